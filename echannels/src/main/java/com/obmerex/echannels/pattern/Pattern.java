/*
 * Base type for conversions between a stored value and its focus-in and focus-out display texts.
 * All configuration is kept as strings in one Hashtable keyed by property name. Subclasses read
 * that table through getPropertyValue. The table can be filled by individual setters, by parsing a
 * "name=value" string, or by copying another pattern's table.
 */
package com.obmerex.echannels.pattern;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public abstract class Pattern {
	Hashtable propertys = new Hashtable();
	private String	inputShowMessage	= "";

	/**
	 * Returns null for a name that was never stored, so callers must handle null formats.
	 */
	public final String getPropertyValue(String name){
		if(propertys.containsKey(name)){
			try {
				return (String)propertys.get(name);
			} catch (Exception e) {
			}
		}
		return null;
	}

	public abstract String getFocusInTextFromValue(String value);
	public abstract String getValueFromFocusInText(String value);
	public abstract String getFocusOutTextFromValue(String value);
	public abstract String getValueFromFocusOutText(String value);
	
	// Parses "name=value" entries separated by '|'; stops at the first entry without '='.
	public void initFromPropertyString(String propertyString){
		if( propertyString == null || propertyString.length() == 0 ){return;}
		// StringTokenizer treats each '|' as a delimiter and skips empty tokens, so "a=1||b=2" and
		// "a=1|b=2" give the same two properties. A value may itself contain '=', because only the
		// first one splits.
		StringTokenizer st = new StringTokenizer(propertyString,"||");
		while(st.hasMoreTokens()){
			String tmp = st.nextToken();
			if(tmp.indexOf("=")==-1)
				return;
			String name = tmp.substring(0, tmp.indexOf("="));
			String value = tmp.substring(tmp.indexOf("=")+1 , tmp.length() );
			if(name.length()>0){
				setPropertyValue(name,value);
			}
		}		
	}
	/**
	 * Hashtable rejects null keys and values with a NullPointerException, which is swallowed here.
	 * Setting a property to null therefore leaves any earlier value in place.
	 */
	public final void setPropertyValue(String name,String value){
		try {
			propertys.put(name,value);
		} catch (Exception e) {
		}
	}
	public final void setFocusInTextFormat(String focusInTextFormat){
		setPropertyValue("focusInTextFormat",focusInTextFormat);
	}
	public final void setFocusOutTextFormat(String focusOutTextFormat){
		setPropertyValue("focusOutTextFormat",focusOutTextFormat);
	}
	public final void setValueFormat(String valueFormat){
		setPropertyValue("valueFormat",valueFormat);
	}
	public final void setId(String id){
		setPropertyValue("id", id);
	}
	/**
	 * Copies every entry of the source table into this one, overwriting matching names; entries
	 * this pattern already has under other names are kept.
	 */
	public void clonePropertyFrom(Pattern pattern){
		setFocusInTextFormat(pattern.getPropertyValue("focusInTextFormat"));
		setFocusOutTextFormat(pattern.getPropertyValue("focusOutTextFormat"));
		setValueFormat(pattern.getPropertyValue("valueFormat"));
		Enumeration enu = pattern.propertys.keys();
		while(enu.hasMoreElements()){
			String name = (String)enu.nextElement();
			setPropertyValue(name,(String)pattern.propertys.get(name));
		}
	}
	public boolean reStrict(){
		return false;
	}
	public void setInputShowMessage(String str) {
		// Stored in both the table and the field; the getter prefers a non-empty field and
		// otherwise falls back to the table, which may have been filled by initFromPropertyString
		// or clonePropertyFrom.
		propertys.put("inputShowMessage", str);
		this.inputShowMessage = str;
	}
	public String getInputShowMessage(){
		if(this.inputShowMessage != null && this.inputShowMessage.length()!=0){
			return this.inputShowMessage;
		}
		return getPropertyValue("inputShowMessage");
	}

}
