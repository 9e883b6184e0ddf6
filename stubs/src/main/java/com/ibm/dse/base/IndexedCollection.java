package com.ibm.dse.base;

import java.util.Vector;

/**
 * Stand-in for IBM Branch Transformation Toolkit's IndexedCollection: records in order.
 */
public class IndexedCollection {
	private Vector elements = new Vector();

	public int size() {
		return elements.size();
	}

	public Object getElementAt(int index) {
		return elements.elementAt(index);
	}

	public void addElement(Object element) {
		elements.addElement(element);
	}
}
