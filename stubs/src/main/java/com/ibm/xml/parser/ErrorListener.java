package com.ibm.xml.parser;

/**
 * Stand-in for IBM XML4J's ErrorListener: told of each error the parser finds.
 */
public interface ErrorListener {
	int error(String systemId, int line, int column, Object ex, String msg);
}
