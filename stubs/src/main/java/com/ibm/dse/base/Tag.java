package com.ibm.dse.base;

import java.util.Vector;

/**
 * Stand-in for IBM Branch Transformation Toolkit's Tag: one element of a definition, with its
 * attributes in the order they were added.
 */
public class Tag {
	private Vector attrList = new Vector();

	/** What the host does while it reads a definition. */
	public void addAttr(String name, String value) {
		attrList.addElement(new TagAttribute(name, value));
	}

	public Vector getAttrList() {
		return attrList;
	}
}
