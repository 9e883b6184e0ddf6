package com.ibm.dse.base;

import java.util.Hashtable;

/**
 * Stand-in for IBM Branch Transformation Toolkit's KeyedCollection: data elements by name.
 */
public class KeyedCollection {
	private Hashtable elements = new Hashtable();

	/** The element of that name, or null. */
	public Object getValueAt(String name) {
		return elements.get(name);
	}

	public void setValueAt(String name, Object value) {
		elements.put(name, value);
	}
}
