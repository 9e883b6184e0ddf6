/*
 * Converts time strings between a stored value format and the display formats used on focus in and
 * focus out, all read through getPropertyValue. A conversion runs only when both formats reduce to
 * the same six-letter h/m/s layout. Each two-digit field is range-checked and copied, in order,
 * into the letter positions of the target format. An empty string means no conversion applied.
 */
package com.obmerex.echannels.pattern;

public class TimePattern extends Pattern {
	 private int format1 = 1;
	 /**
	  * Keeps only lowercase h, m and s from each format; the check comes before lowercasing, so
	  * uppercase letters are dropped. The two results must then be equal and six letters long,
	  * with h first, m third and s last. Example: "hh:mm:ss" and "hhmmss" both reduce to hhmmss
	  * and match.
	  */
	 public boolean comparePatterns(String textFormat, String valueFormat)
	 {
	 	if (textFormat == null || textFormat.length() == 0)
	 	 return false;
	 	if (valueFormat == null || valueFormat.length() == 0)
	 	 return false;

	 	int idx1 = 0, idx2 = 0;
	 	String textf="";
	 	String valuef="";
	 	for (idx1 = 0; idx1 < textFormat.length(); idx1++) {
			 char ch1 = textFormat.charAt(idx1);
			 if (isGoodChar(ch1))
			 {
			  textf=textf+ch1;
			 }
	 	}
	 	for (;idx2 < valueFormat.length(); idx2++) {
	 	
			 char ch2 = valueFormat.charAt(idx2);
			 if (isGoodChar(ch2))
			 {
			  valuef=valuef+ch2;
			 }
	 	}
	 	textf=textf.toLowerCase();
	 	valuef=valuef.toLowerCase();

	 	if(!textf.equals(valuef))
	 	 return false;
	 	 
	 	if(!(textf.length()==6 && textf.substring(0,1).equals("h")&& textf.substring(2,3).equals("m")&&textf.substring(5,6).equals("s")))
	 	    return false;
	 	return true;
	 }
	 
	 private boolean isGoodChar(char ch)
	 {
	 	if (ch == 'h' || ch == 'm' || ch == 's') 
	 	 return true;
	 	return false;
	 	
	 	
	 }
	 /**
	  * Maps value from valueFormat to textFormat. The trimmed value must be exactly as long as
	  * valueFormat; each h, m or s starts a two-digit field (hours 0 to 24, minutes and seconds 0
	  * to 59), and every other character must match literally. Example: value "134502" with
	  * "hhmmss" converted to "hh:mm:ss" yields "13:45:02". Non-digits in a field make parseInt
	  * throw out of this method.
	  */
	 private String getTextFromFormat( String value, String textFormat, String valueFormat)
	 {
	  if (textFormat == null || textFormat.length() == 0)
	   return "";
	  if (valueFormat == null || valueFormat.length() == 0)
	   return "";

	  if (!comparePatterns(textFormat, valueFormat))
	   return "";
	  if (value == null || value.length() == 0)
	   return "";
	  value = value.trim();
	  if (value.length() != valueFormat.length())
	   return "";
	  int i = 0;
	  int chIdx = 0;
	  boolean flag = true;

	  char chars[] = new char[valueFormat.length()];
	  for (; i < valueFormat.length() && flag; ){
	   char ch = valueFormat.charAt(i);
	   switch (ch)
	   {
	    case 'h':
	     if (Integer.parseInt(value.substring(i, i+2))<=24 && Integer.parseInt(value.substring(i, i+2))>=0)
	     {
	      chars[chIdx] = value.charAt(i);
	      chIdx ++;
	      chars[chIdx] = value.charAt(i + 1);
	      chIdx++;
	      i += 2;
	     }
	     else flag = false;
	     break;
	    case 'm':
	     if (Integer.parseInt(value.substring(i, i+2))<=59 && Integer.parseInt(value.substring(i, i+2))>=0)
	     {
	      chars[chIdx] = value.charAt(i);
	      chIdx ++;
	      chars[chIdx] = value.charAt(i + 1);
	      chIdx++;
	      i += 2;
	     }
	     else flag = false;	    
	     break;
	    case 's':
	     if (Integer.parseInt(value.substring(i, i+2))<=59 && Integer.parseInt(value.substring(i, i+2))>=0)
	     {
	      chars[chIdx] = value.charAt(i);
	      chIdx ++;
	      chars[chIdx] = value.charAt(i + 1);
	      chIdx++;
	      i += 2;
	     }
	     else flag = false;	    
	     break;
	    default:
	     if (value.charAt(i) != valueFormat.charAt(i))
	     {
	      flag = false;
	     }
	     i++;
	     break;
	   }
	  }
	  if (!flag)
	   return "";

	  String temp = new String(chars);
	  i = 0;
	  chIdx = 0;
	  char chars2[] = new char[textFormat.length()];
	  // The collected digits are placed, in order, at the letter positions of textFormat; its
	  // other characters are copied as they are.
	  for (; i < textFormat.length(); i ++){
	   char ch = textFormat.charAt(i);
	   if (isGoodChar(ch)){
	    chars2[i] = temp.charAt(chIdx);
	    chIdx++;
	   }
	   else chars2[i] = textFormat.charAt(i);
	  

	  }
	  String result = new String(chars2);
	  return result;
	 }
	 
	 /**
	  * Tries the stored value format first, then inputFormat, then the focus-in format itself, and
	  * returns the first non-empty conversion or else the empty string.
	  */
	 public String getFocusInTextFromValue(String value)
	 {
	  String textFormat = getPropertyValue("focusInTextFormat");
	  String valueFormat = getPropertyValue("valueFormat");   
	  String result=null;
	    
	  result = getTextFromFormat(value, textFormat, valueFormat);
	  
	  if(result.length()>0)
	  	return result;
	  	
	  valueFormat = getPropertyValue("inputFormat");
	  result = getTextFromFormat( value, textFormat, valueFormat);
	  
	  if(result.length()>0)
	  	return result;
	  
	   valueFormat = getPropertyValue("focusInTextFormat");
	  result = getTextFromFormat( value, textFormat, valueFormat);  
	  
	  if(result.length()>0)
	  	return result;
	  
	
	  return result;
		 	

	 }

	 
	 /**
	  * Same fallback order as the focus-in case, targeting focusOutTextFormat.
	  */
	 public String getFocusOutTextFromValue(String value)
	 {
	  
	  String textFormat = getPropertyValue("focusOutTextFormat");
	  String valueFormat = getPropertyValue("valueFormat");        
	  
	  String result=null;
	  
	  result = getTextFromFormat( value, textFormat, valueFormat);
	  
	  if(result.length()>0)
	  	return result;
	  
	  valueFormat = getPropertyValue("inputFormat");
	  result = getTextFromFormat( value, textFormat, valueFormat);
	  
	  if(result.length()>0)
	  	return result;
	  
	  valueFormat = getPropertyValue("focusOutTextFormat");
	  result = getTextFromFormat( value, textFormat, valueFormat);
	  
	  if(result.length()>0)
	  	return result;
	  return result;
	 }
	 
	 
	 /**
	  * Reverse direction: swapping the format arguments parses text in the focus-in format and
	  * renders it in the value format, with no fallback.
	  */
	 public String getValueFromFocusInText(String text)
	 {
	  
	  String textFormat = getPropertyValue("focusInTextFormat");
	  String valueFormat = getPropertyValue("valueFormat");
	    
	  return getTextFromFormat( text, valueFormat, textFormat);
	  	 	
	 }
	 
	 
	 public String getValueFromFocusOutText(String text)
	 {
	  
	  String textFormat = getPropertyValue("focusOutTextFormat");
	  String valueFormat = getPropertyValue("valueFormat");
	    
	  return getTextFromFormat( text, valueFormat, textFormat);
	  
	 }
}
