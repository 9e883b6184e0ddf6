/*
 * Stores the text unchanged as the value, accepting any input including null.
 */
package com.obmerex.echannels.property.convertor;

public class StringConvertor extends PropertyConvertorSurport {

	/**
	 * @see com.obmerex.echannels.property.convertor.PropertyConvertor#setAsText(java.lang.String)
	 */
	public void setAsText(String text) throws IllegalArgumentException {
		setValue(text);
	}
}
