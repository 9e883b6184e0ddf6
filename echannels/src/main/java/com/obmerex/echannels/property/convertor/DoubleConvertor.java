/*
 * Parses text as a Double, trimming surrounding whitespace, so " 1.5e3 " stores 1500.0. Malformed
 * text throws NumberFormatException.
 */
package com.obmerex.echannels.property.convertor;

public class DoubleConvertor extends PropertyConvertorSurport {

	/**
	 * @see com.obmerex.echannels.property.convertor.PropertyConvertor#setAsText(java.lang.String)
	 */
	public void setAsText(String text) throws IllegalArgumentException {
		Double value = new Double(text);
		setValue(value);
	}
}
