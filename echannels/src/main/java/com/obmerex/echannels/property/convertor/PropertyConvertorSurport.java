/*
 * Holds one value and supplies default text conversions; subclasses usually override only
 * setAsText.
 */
package com.obmerex.echannels.property.convertor;

/**
 * 定义了默认的属性转换标准实现
 */
public class PropertyConvertorSurport implements PropertyConvertor {
	private Object value;

	/**
	 * 缺省情况下为直接以String的形式输出变量
	 */
	public String getAsText() {
		if (value instanceof String) {
			return (String) value;
		} else {
			// Non-string values use their toString, and a null value gives "null".
			return value + "";
		}
	}

	/**
	 * 获取内部属性值
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * 缺省情况下，如果内部属性是String的类型则直接设置，否则抛出异常
	 * 
	 * @param text
	 * @throws IllegalArgumentException
	 */
	public void setAsText(String text) throws java.lang.IllegalArgumentException {
		// Checks the type of the currently stored value, not the text, so a convertor whose value
		// is still null rejects any text.
		if (value instanceof String) {
			setValue(text);
		} else {
			throw new IllegalArgumentException(text);
		}

	}

	/**
	 * 设置属性的值
	 * 
	 * @param value
	 */
	public void setValue(Object value) {
		this.value = value;
	}

}
