/*
 * Translates between three parallel lists held as comma-joined strings: focus-in display text,
 * focus-out display text and stored values, matched by position. The first public call loads the
 * lists through initFromCtx. It looks up a Context by the "contextName" property and walks the
 * indexed collection named by "iCollName". From each record it reads the three fields whose names
 * were stored by the setters. Each lookup splits the lists again and returns the entry at the
 * matching index from the other list. Any failure is printed and turned into an empty string.
 */
package com.obmerex.echannels.pattern;

import com.ibm.dse.base.Context;
import com.ibm.dse.base.IndexedCollection;
import com.ibm.dse.base.KeyedCollection;

import java.util.Vector;

public class WsbccExternalizePattern extends Pattern {
	
	private String focusInTextFormat = "";//界面显示
	private String focusOutTextFormat = "";//界面显示
	private String valueFormat = ""; //数据库存储格式
	
	
	/**
	 * Becomes true only after a complete load, so if loading throws, the next call tries again.
	 */
	private boolean hasInitedFromCtx  = false;
	
	/**
	 * Splits on every delimiter and keeps empty pieces: "a,,b" gives ["a","","b"] and "a," gives
	 * ["a",""]. Null or empty input gives null. Before a successful load the fields are still "",
	 * so callers that read .length then throw NullPointerException, which their catch turns into
	 * "".
	 */
	private final String[] getArrayFromStr(String str,char delim){
		if(str==null){
			return null;
		}else if(str.length() == 0){
			return null;
		}else{
			Vector temp = new Vector();
			while(str.indexOf(delim)!=-1){
				String value = str.substring(0,str.indexOf(delim));
				temp.add(value);
				str = str.substring(str.indexOf(delim) + 1);
			}
			temp.add(str);
			
			String[] result = new String[temp.size()];
			for(int i=0;i<temp.size();i++){
				result[i] = (String)temp.elementAt(i);
			}
			
			
			return result;
		}
	}
	/**
	 * Returns the focus-in entry at the first index whose stored value equals the argument. For
	 * example, values "1,2" and focus-in "Yes,No" with value "2" match index 1 and give "No". A
	 * shorter focus-in list or a null argument throws inside the try, and the result is "".
	 */
	public String getFocusInTextFromValue(String value){
		try{
			initFromCtx();
			
			String[] focusInColl = getArrayFromStr(this.focusInTextFormat,',');
			String[] valueColl = getArrayFromStr(this.valueFormat,',');
			for(int i=0;i<valueColl.length;i++){
				if(value.equals(valueColl[i])){
					return focusInColl[i];
				}
			}
							
		   return "";
		}catch(Exception e){
			System.out.println("WsbccExternalizePattern.getFocunInTextFromValue"+e.toString());
			return "";
		}
	}
	
	/**
	 * Same positional lookup as the focus-in version, returning the focus-out entry at the first
	 * matching stored value.
	 */
	public String getFocusOutTextFromValue(String value){
		try{
			initFromCtx();
			
			String[] focusOutColl = getArrayFromStr(this.focusOutTextFormat,',');
			String[] valueColl = getArrayFromStr(this.valueFormat,',');
			for(int i=0;i<valueColl.length;i++){
				if(value.equals(valueColl[i])){
					return focusOutColl[i];
				}
			}
							
		   return "";
		}catch(Exception e){
			System.out.println("WsbccExternalizePattern.getFocunInTextFromValue"+e.toString());
			return "";
		}
	}
	
	
	/**
	 * Reverse lookup: the first focus-in text equal to the argument picks the stored value at the
	 * same index.
	 */
	public String getValueFromFocusInText(String text){
		try{
			initFromCtx();
			
			String[] focusInColl = getArrayFromStr(this.focusInTextFormat,',');
			String[] valueColl = getArrayFromStr(this.valueFormat,',');
			for(int i=0;i<focusInColl.length;i++){
				if(text.equals(focusInColl[i])){
					return valueColl[i];
				}
			}
							
		   return "";
		}catch(Exception e){
			System.out.println("WsbccExternalizePattern.getFocunInTextFromValue"+e.toString());
			return "";
		}
	}
	
	
	/**
	 * Reverse lookup on the focus-out list, returning the stored value at the first matching
	 * index.
	 */
	public String getValueFromFocusOutText(String text){
		try{
			initFromCtx();
			
			String[] focusOutColl = getArrayFromStr(this.focusOutTextFormat,',');
			String[] valueColl = getArrayFromStr(this.valueFormat,',');
			for(int i=0;i<focusOutColl.length;i++){
				if(text.equals(focusOutColl[i])){
					return valueColl[i];
				}
			}
							
		   return "";
		}catch(Exception e){
			System.out.println("WsbccExternalizePattern.getFocunInTextFromValue"+e.toString());
			return "";
		}
	}
	
	
	
	/**
	 * Builds the three lists in collection order, so index i refers to the same record in all of
	 * them. A field value containing a comma would split into two entries during lookups and move
	 * the later entries out of line.
	 */
	private void initFromCtx(){
		if(hasInitedFromCtx){
			return;
		}

		System.out.println("wsbccExternalization pattern init from context "+
				 getPropertyValue("contextName"));

		try{
			Context ctx = Context.getContextByName(getPropertyValue("contextName"));
			IndexedCollection iColl = (IndexedCollection)ctx.getValueAt(getPropertyValue("iCollName"));

			String focusInField = getPropertyValue("focusInTextFormatField");
			String focusOutField = getPropertyValue("focusOutTextFormatField");
			String valueField = getPropertyValue("valueFormatField");
			StringBuffer focusIn = new StringBuffer();
			StringBuffer focusOut = new StringBuffer();
			StringBuffer value = new StringBuffer();
			for(int i=0;i<iColl.size();i++){
				KeyedCollection record = (KeyedCollection)iColl.getElementAt(i);
				// Puts a separator before every record except the first, so n records give n-1
				// commas.
				if(i>0){
					focusIn.append(',');
					focusOut.append(',');
					value.append(',');
				}
				// StringBuffer.append writes a null field as the text "null", which then takes
				// part in matching.
				focusIn.append(record.getValueAt(focusInField));
				focusOut.append(record.getValueAt(focusOutField));
				value.append(record.getValueAt(valueField));
			}
			// The fields are assigned only after the whole loop succeeds, so an exception part way
			// through leaves the previous lists unchanged.
			this.focusInTextFormat = focusIn.toString();
			this.focusOutTextFormat = focusOut.toString();
			this.valueFormat = value.toString();
			hasInitedFromCtx = true;
		}catch(Exception e){
			System.out.println("WsbccExternalizePattern.initFromCtx"+e.toString());
		}
	}
	
	/**
	 * The setters do not clear hasInitedFromCtx, so property changes made after a successful load
	 * are ignored.
	 */
	public void setContextName(String contextName){
		this.setPropertyValue("contextName",contextName);
	}
	
	public void setICollName(String iCollName){
		this.setPropertyValue("iCollName",iCollName);
	}
	
	
	public void setFocusInTextFormatField(String focusInTextFormatField){
		this.setPropertyValue("focusInTextFormatField",focusInTextFormatField);
	}
	
	public void setFocusOutTextFormatField(String focusOutTextFormatField){
		this.setPropertyValue("focusOutTextFormatField",focusOutTextFormatField);
	}
	
	public void setValueFormatField(String valueFormatField){
		this.setPropertyValue("valueFormatField",valueFormatField);
	}
	
	/**
	 * Returns a new array on each call, or null when nothing has been loaded or the collection was
	 * empty. Errors during loading are caught inside initFromCtx.
	 */
	public String[] getValueColl(){
		initFromCtx();
		
		String[] valueColl = getArrayFromStr(this.valueFormat,',');
		
		return valueColl;
		
	}
	public String[] getFocusInColl(){
		initFromCtx();
		
		String[] focusInColl = getArrayFromStr(this.focusInTextFormat,',');
		
		return focusInColl;
		
	}
	
	public String[] getFocusOutColl(){
		initFromCtx();
		
		String[] focusOutColl = getArrayFromStr(this.focusOutTextFormat,',');
		
		return focusOutColl;
		
	}
	
	
}
