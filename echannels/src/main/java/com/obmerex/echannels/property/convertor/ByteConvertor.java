/*
 * Parses decimal text into a Byte, so text outside -128..127 or non-numeric text throws
 * NumberFormatException.
 */
package com.obmerex.echannels.property.convertor;

public class ByteConvertor extends PropertyConvertorSurport {

	/* （非 Javadoc）
	 * @see com.obmerex.echannels.property.convertor.PropertyConvertor#setAsText(java.lang.String)
	 */
	public void setAsText(String text) throws IllegalArgumentException {
		Byte abyte = new Byte(text);
		setValue(abyte);

	}

}
