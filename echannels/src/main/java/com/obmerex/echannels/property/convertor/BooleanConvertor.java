/*
 * Parses text into a Boolean. "true" in any letter case gives true, and anything else, including
 * null, gives false.
 */
package com.obmerex.echannels.property.convertor;

public class BooleanConvertor extends PropertyConvertorSurport {

	/**
	 * @see com.obmerex.echannels.property.convertor.PropertyConvertor#setAsText(java.lang.String)
	 */
	public void setAsText(String text) throws IllegalArgumentException {
		Boolean value = new Boolean(text);
		setValue(value);
	}

}
