package com.ibm.dse.base;

/**
 * Stand-in for IBM Branch Transformation Toolkit's TagAttribute: a name and its value.
 */
public class TagAttribute {
	private String name;
	private Object value;

	public TagAttribute(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
