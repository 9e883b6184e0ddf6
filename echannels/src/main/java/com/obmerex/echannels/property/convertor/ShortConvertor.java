/*
 * Parses decimal text into a Short. Text outside -32768..32767 throws NumberFormatException.
 */
package com.obmerex.echannels.property.convertor;

public class ShortConvertor extends PropertyConvertorSurport {

	/* （非 Javadoc）
	 * @see com.obmerex.echannels.property.convertor.PropertyConvertor#setAsText(java.lang.String)
	 */
	public void setAsText(String text) throws IllegalArgumentException {
		Short value = new Short(text);
		setValue(value);

	}

}
