/*
 * Parses signed decimal text into an Integer. Text beyond the int range, such as "2147483648",
 * throws NumberFormatException.
 */
package com.obmerex.echannels.property.convertor;

public class IntegerConvertor extends PropertyConvertorSurport {

	/**
	 * @see com.obmerex.echannels.property.convertor.PropertyConvertor#setAsText(java.lang.String)
	 */
	public void setAsText(String text) throws IllegalArgumentException {
		Integer value = new Integer(text);
		setValue(value);
	}

}
