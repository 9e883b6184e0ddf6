package com.ibm.dse.base;

import java.io.IOException;

/**
 * Stand-in for IBM Branch Transformation Toolkit's Service, the base of the services that the
 * toolkit creates from their definitions: it builds them and hands them their Tag.
 */
public class Service {

	public Service() {
	}

	public Service(String name) throws IOException {
	}

	/** The toolkit calls this with the service's definition; subclasses read their attributes. */
	public Object initializeFrom(Tag aTag) {
		return this;
	}
}
