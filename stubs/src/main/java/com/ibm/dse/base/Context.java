package com.ibm.dse.base;

import java.util.Hashtable;

/**
 * Stand-in for IBM Branch Transformation Toolkit's Context: a named set of data elements that the
 * toolkit keeps for the client. A context is found by its name once the host has made it.
 */
public class Context extends KeyedCollection {
	private static Hashtable contexts = new Hashtable();

	public Context(String name) {
		contexts.put(name, this);
	}

	/** The context of that name, or null. */
	public static Context getContextByName(String name) {
		return (Context) contexts.get(name);
	}
}
