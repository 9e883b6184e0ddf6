package com.obmerex.echannels.property.convertor;

/**
 * 属性的转换器，实现String与转换对象之间的转换。
 */
public interface PropertyConvertor {
	/**
	 * 
	 * @return 将内部的变量以文本形式输出
	 */
	public String getAsText();

	/**
	 * 
	 * @return 获取内部的属性变量
	 */
	public Object getValue();

	/**
	 * 设置为文本
	 * 
	 * @param text
	 * @throws IllegalArgumentException
	 */
	public void setAsText(String text) throws IllegalArgumentException;

	/**
	 * 设置属性变量的值
	 * 
	 * @param value
	 */
	public void setValue(Object value);
}
