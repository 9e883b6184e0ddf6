/*
 * Picks a converter for a property's declared class by exact match with ==, so subclasses get the
 * default. Each primitive shares a converter with its wrapper, except int, whose wrapper Integer
 * has its own.
 */
package com.obmerex.echannels.property.convertor;

import java.awt.Color;

/**
 * 根据属性的类型取得属性转换器
 */
public class PropertyConvertorManager {

	/**
	 * @param type 属性的类型
	 * @return 该类型的转换器, 没有专用转换器时为PropertyConvertorSurport
	 */
	public static PropertyConvertor findConvertor(Class type) {
		if (type == String.class) {
			return new StringConvertor();
		} else if (type == int.class) {
			return new IntConvertor();
		} else if (type == Integer.class) {
			return new IntegerConvertor();
		} else if (type == boolean.class || type == Boolean.class) {
			return new BooleanConvertor();
		} else if (type == byte.class || type == Byte.class) {
			return new ByteConvertor();
		} else if (type == short.class || type == Short.class) {
			return new ShortConvertor();
		} else if (type == long.class || type == Long.class) {
			return new LongConvertor();
		} else if (type == double.class || type == Double.class) {
			return new DoubleConvertor();
		} else if (type == Color.class) {
			return new ColorConvertor();
		}
		// Any class not matched above, including every class not listed, falls back to a new
		// PropertyConvertorSurport.
		return new PropertyConvertorSurport();
	}
}
