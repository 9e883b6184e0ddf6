/*
 * Parses signed decimal text into a Long. Text beyond the long range or non-numeric text throws
 * NumberFormatException.
 */
package com.obmerex.echannels.property.convertor;

public class LongConvertor extends PropertyConvertorSurport {

	/**
	 * @see com.obmerex.echannels.property.convertor.PropertyConvertor#setAsText(java.lang.String)
	 */
	public void setAsText(String text) throws IllegalArgumentException {
		Long value = new Long(text);
		setValue(value);
	}
}
