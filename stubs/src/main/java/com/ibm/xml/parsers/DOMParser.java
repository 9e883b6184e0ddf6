package com.ibm.xml.parsers;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stand-in for IBM XML4J's DOMParser: parses with the JDK's DOM parser and keeps the document of
 * the last parse (none after a failed one).
 */
public class DOMParser {
	private Document document;

	public void parse(String systemId) throws SAXException, IOException {
		parse(new InputSource(systemId));
	}

	public void parse(InputSource source) throws SAXException, IOException {
		document = null;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			document = builder.parse(source);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	public Document getDocument() {
		return document;
	}
}
