/*
 * Passes every value through unchanged in all four conversion directions, mapping null to an empty
 * string so callers never receive null.
 */
package com.obmerex.echannels.pattern;


public class NoFuncPattern extends Pattern {
	
	public String getFocusInTextFromValue(String value){
		if(value == null) return "";
		return value;
	}
	public String getFocusOutTextFromValue(String value){
		if(value == null) return "";
		return value;
	}
	public String getValueFromFocusInText(String value){
		if(value == null) return "";
		return value;
	}
	public String getValueFromFocusOutText(String value){
		if(value == null) return "";
		return value;
	}

}
