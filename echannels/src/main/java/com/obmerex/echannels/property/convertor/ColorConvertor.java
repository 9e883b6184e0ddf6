/*
 * Converts a Color to and from three comma-separated integers in red, green, blue order, such as
 * "255,0,128".
 */
package com.obmerex.echannels.property.convertor;

import java.awt.Color;
import java.util.StringTokenizer;

public class ColorConvertor extends PropertyConvertorSurport {
	/**
	 * @see com.obmerex.echannels.property.convertor.PropertyConvertorSurport#getAsText()
	 */
	public String getAsText() {
		// The stored value must be a Color. Alpha is not written, and a null value throws
		// NullPointerException.
		Color color = (Color) getValue();
		String str = String.valueOf(color.getRed()) + "," +
			color.getGreen() + "," + color.getBlue();
		return str;
	}

	/**
	 * @see com.obmerex.echannels.property.convertor.PropertyConvertor#setAsText(java.lang.String)
	 */
	public void setAsText(String text) throws IllegalArgumentException {
		// The tokenizer skips empty tokens, so "1,,2,3" reads 1, 2 and 3. Fewer than three tokens
		// throw NoSuchElementException, extra tokens are ignored, and components outside 0..255
		// are rejected by Color.
		StringTokenizer st = new StringTokenizer(text, ",");
		int r = 0;
		int g = 0;
		int b = 0;
		r = new Integer(st.nextToken()).intValue();
		g = new Integer(st.nextToken()).intValue();
		b = new Integer(st.nextToken()).intValue();
		Color value = new Color(r, g, b);
		setValue(value);
	}

}
