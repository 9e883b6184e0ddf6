/*
 * Converts dates between three string forms kept as properties: a stored value in valueFormat and
 * display texts in focusInTextFormat and focusOutTextFormat, each a SimpleDateFormat pattern. Each
 * conversion first runs verifyDate on the digits of its input, then parses the input into the
 * shared yearMonthDay calendar and formats it with the target pattern. verifyDate also sets
 * yearLen, which getOutputFromValueFormat reads later to set the century of a two-digit year, so
 * verification has to come before formatting. yearMonthDay and yearLen are instance state, so all
 * calls on one instance share them.
 */
package com.obmerex.echannels.pattern;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class DatePattern extends Pattern{
  String focusInFormat = "";
    String focusOutFormat = "";
    String valueForamt = "";
    /**
     * Calendar shared by the conversions. getYearMonthDay parses into it and returns it, so it
     * must be non-null before each parse. getYear, getMonth and getDay read it.
     */
    GregorianCalendar yearMonthDay = null;
    String inputMode = "";
    String value = "";
    String delim = "";
    int year = 0;
    int month = 0;
    int day = 0;
    /**
     * Set by verifyDate as the index of the last y minus the index of the first y in the stripped
     * format: 1 for "yy", 3 for "yyyy".
     */
    int yearLen = 0;

public String getFocusInTextFromValue(String value)
{

      try{
          String focusInText = "";
          String textFormat = getPropertyValue("focusInTextFormat");
          String valueFormat = getPropertyValue("valueFormat");

          // A throw from verifyDate, such as for a format with no y, is caught below and gives an
          // empty string.
          if(!verifyDate(value,valueFormat))
	      return "";
          
          if (value==null || textFormat==null || value.trim().length()==0)
        return "";
          // getValue parses the value and formats it again in valueFormat, and it leaves the
          // parsed date in yearMonthDay for the two-digit-year step in getOutputFromValueFormat.
          value = getValue(value);
          focusInText = getOutputFromValueFormat(value, textFormat);
  		 return focusInText;

      }catch(Exception e)
          { 
    	  	  System.out.println("DatePattern:getFocusInTextFromValue"+e.toString());
    	  	  return "";
          }
    } 

public String getFocusOutTextFromValue(String value)

{
        String focusOutText = "";
        String textFormat = getPropertyValue("focusOutTextFormat");
        String valueFormat = getPropertyValue("valueFormat");
        
        // Same steps as getFocusInTextFromValue, but with no catch; a value that does not parse
        // gives an empty string.
        if(!verifyDate(value,valueFormat))
            return "";

        if (value==null || textFormat==null || value.trim().length()==0)
		     return "";
        value = getValue(value);
        focusOutText = getOutputFromValueFormat(value, textFormat);
        return focusOutText;

}

public int getYear()
{
  if (yearMonthDay !=null )
       return yearMonthDay.get(GregorianCalendar.YEAR);
   return 0;
}

public int getMonth()
{
      if (yearMonthDay !=null )
       return yearMonthDay.get(GregorianCalendar.MONTH);
     return 0;
 }

public int getDay()
{
       if (yearMonthDay !=null )
              return yearMonthDay.get(GregorianCalendar.DATE);
    return 0;
}

public String getValue(String text)
{
      String newValue ;
      if(text == null || text.trim().length() ==0)
          return "";
      // getYearMonthDay calls setTime on this field, so the field needs a calendar here even
      // though the result replaces it right after.
      yearMonthDay = new GregorianCalendar();


      SimpleDateFormat SDFValue = new SimpleDateFormat(getPropertyValue("valueFormat"));
      yearMonthDay = getYearMonthDay(text,getPropertyValue("valueFormat"));
      if (yearMonthDay == null)
          return "";
      newValue = SDFValue.format(yearMonthDay.getTime());

      return newValue;

}

public String getValueFromFocusInText(String text)
{
      String formatValue = "";
      String textFormat = getPropertyValue("focusInTextFormat");
      String ValueFormat = getPropertyValue("valueFormat");
      SimpleDateFormat dateFormat = null;
       yearMonthDay = new GregorianCalendar();
       try{

           // Example with focusInTextFormat "dd/MM/yyyy" and valueFormat "yyyyMMdd": "05/03/2024"
           // gives the digits "05032024", which match "ddMMyyyy", and the result is "20240305".
           if(!verifyDate(text,textFormat))
              return "";
           if (text == null ||  textFormat==null || text.trim().length()==0 )
              return "";
              
	       yearMonthDay = getYearMonthDay(text,textFormat);

          if (yearMonthDay == null ){

		  return "";
	   }

	   dateFormat = new SimpleDateFormat(ValueFormat);
	   formatValue = dateFormat.format(yearMonthDay.getTime());

           return formatValue;

        }catch(Exception e)
        {	System.out.println("DatePattern:getValueFromFocusInText"+e.toString());
             return "";
        }

} 

public String getValueFromFocusOutText(String text)
{

        String formatValue = "";
        String textFormat = getPropertyValue("focusOutTextFormat");
        String ValueFormat = getPropertyValue("valueFormat");
        SimpleDateFormat dateFormat = null;
        try{
             // As in getValueFromFocusInText, verifyDate rejects dates that the lenient parse
             // would roll over.
             if(!verifyDate(text,textFormat))
                return "";
             if (text == null ||  textFormat==null || text.trim().length()==0 )
              return "";
             yearMonthDay = new GregorianCalendar();

	     yearMonthDay = getYearMonthDay(text,textFormat);

	     
	     // After a failed parse yearMonthDay is null, the format call throws, and the catch turns
	     // that into an empty string.
	     dateFormat = new SimpleDateFormat(ValueFormat);

             formatValue = dateFormat.format(yearMonthDay.getTime());

             return formatValue;
        }catch(Exception e)
        {		System.out.println("DatePattern:getValueFromFocusOutText"+e.toString());
                return "";

	}

} 

public String getInputMode(){

       String inputmode = getPropertyValue("inputMode");
       return  inputmode;
}

public void setDelim(String delim)
{
       // Stored as a property through setPropertyValue, not in the delim or inputMode field.
       setPropertyValue("delim",delim);
}


public void setInputMode(String inoutMode)
{
       setPropertyValue("inputMode",inoutMode);

}

private String getOutputFromValueFormat(String value, String format)
{
     String formatText = "";
     GregorianCalendar cal = new GregorianCalendar();
     String valueFormat = getPropertyValue("valueFormat");
     SimpleDateFormat sdf = null;
     int year = 0;

     if (value==null || format ==null || value.trim().length()==0)
	    return "";
  
     // two-digit year: 50-99 become 19xx, 00-49 become 20xx
     if(yearMonthDay != null && format.length()>6 && yearLen != 0 && yearLen==1)
        {
                // This runs only for an output format longer than six characters after verifyDate
                // has seen a two-digit year. Example: a parsed year of 1949 or 2049 gives 49,
                // which becomes 2049 whatever century SimpleDateFormat's own two-digit window
                // chose.
                year = getYear();
                year = year % 100;

                if(year >=50)
                year = year + 1900;
                else
                year = year + 2000;
        }

    try{

        // cal is the yearMonthDay field itself, so setting its year below also changes what
        // getYear returns afterwards.
        cal = getYearMonthDay(value,valueFormat);
        if(year != 0)
               cal.set(GregorianCalendar.YEAR,year);

          sdf = new SimpleDateFormat(format);

        formatText = sdf.format(cal.getTime());
        }catch(Exception e)
        {	System.out.println("DatePattern:getOutputFromFormat"+e.toString());
                return "";
        }

        return formatText;
}

public boolean verifyDate(String date, String textFormat)
{

    String tmpDate ="";
    int[] yearMonDAY = new int[4];
    int start = 0;
    int end =0;
    String fmtAvail = "";

      if(textFormat==null)
      return false;

      fmtAvail = getValueFormat(textFormat);
    
    if(date ==null )
      return false;

       // Keeps only the ASCII digits 0-9, so separators and spaces drop out. Example: "2024-03-05"
       // becomes "20240305".
       for(int i=0; i<date.length();i++){
            if(date.charAt(i)<48 || date.charAt(i)>57)
            { continue;}
            tmpDate = tmpDate + date.charAt(i);
       }
      if(tmpDate.trim().length()==0)
      return false;
      else
      date = tmpDate.trim();
     
      // The digit count must equal the number of y, M, d and D letters, because each field is cut
      // from the digits at the positions of its letters in fmtAvail.
      if(date.length() != fmtAvail.length())
      return false;

      start = fmtAvail.indexOf("y");
      end = fmtAvail.lastIndexOf("y");
      yearLen = end-start;
      // There is no try here, so for a format without y, substring(-1, 0) throws out of
      // verifyDate.
      yearMonDAY[0] = new Integer(date.substring(start,end+1)).intValue();

      start = 0;
      end = 0;
      try{
         start = fmtAvail.indexOf("M");
         end = fmtAvail.lastIndexOf("M");
         // For a format without M, indexOf returns -1 and substring throws. The empty catch leaves
         // the month at 0, and a month of 0 skips the month range check below.
         yearMonDAY[1] = new Integer(date.substring(start,end+1)).intValue();
      }catch(Exception e)
          {}

      start = 0;
      end = 0;
      try{
         start = fmtAvail.indexOf("d");
          end = fmtAvail.lastIndexOf("d");
          yearMonDAY[2] = new Integer(date.substring(start,end+1)).intValue();
      }catch(Exception e)
          {}
            
      start = 0;
      end = 0;
      try{
        start = fmtAvail.indexOf("D");
        end = fmtAvail.lastIndexOf("D");
        // D is the day of the year. When the format has no D it stays 0, and the month rules below
        // apply instead.
        yearMonDAY[3] = new Integer(date.substring(start,end+1)).intValue();
      }catch(Exception e)
        {
          //nop
        }

        // All-zero year digits are rejected, except a two-digit "00", which is 2000.
        if (yearMonDAY[0] <=0 && yearLen != 1)
           return false;
           
        // Six letters are taken to mean a two-digit year, as in "yyMMdd": 49 becomes 2049 and 50
        // becomes 1950.
        if(fmtAvail.length() == 6)
        {
          if( yearMonDAY[0] >= 50)
              yearMonDAY[0] = yearMonDAY[0] + 1900;
          else
              yearMonDAY[0] = yearMonDAY[0] + 2000;
        }else
        {
             yearMonDAY[0] = yearMonDAY[0] + 2000;
        }
        
        // A format without d has no day to check.
        if (yearMonDAY[1] !=0 && (yearMonDAY[1] > 12 || yearMonDAY[1] <= 0 || yearMonDAY[2] > 31 || (yearMonDAY[2] <= 0 && fmtAvail.indexOf("d") != -1) || yearMonDAY[0] < 0))
           return false;

        if (yearMonDAY[3] > 366 || yearMonDAY[3] < 0)
           return false;
        
        // A year is a leap year when it divides by 4, except centuries that do not divide by 400.
        // A day of year of 366 passes only in a leap year.
        if(yearMonDAY[3] != 0)
        {
                if(yearMonDAY[0]%100 == 0){
                        if(yearMonDAY[0]%400 == 0){
                           if( yearMonDAY[3] > 366 )
                                return false;
                        }else {
                                if(yearMonDAY[3] > 365)
                                     return false;
                        }
                }else if(yearMonDAY[0]%4 == 0){
                        if( yearMonDAY[3] > 366 )
                                return false;
                }else {
                        if(yearMonDAY[3] > 365)
                                return false;
                }
         }
	 else
	{
     
       // Example with "yyMMdd": "230229" gives the year 2023, which is not a leap year, so day 29
       // > 28 fails. "240229" passes.
       if(yearMonDAY[1] ==2)
	  {
                if(yearMonDAY[0]%100 == 0){
                        if(yearMonDAY[0]%400 == 0){
                                if( yearMonDAY[2] > 29)
                                    return false;
                        }else {
                                if(yearMonDAY[2] > 28)
                                return false;
                        }
               }else if(yearMonDAY[0]%4 == 0){
                        if( yearMonDAY[2] > 29 )
                                return false;
               }else {
                        if(yearMonDAY[2] > 28)
                                return false;
               }
	 }else if(yearMonDAY[1] ==1 || yearMonDAY[1] ==3 || yearMonDAY[1] ==5 ||
      	  yearMonDAY[1] ==7 || yearMonDAY[1] ==8 ||yearMonDAY[1] ==10 || yearMonDAY[1] ==12)
         {
           if(yearMonDAY[2] > 31)
                        return false;  
		
	 }else{
           // April, June, September and November end at day 30.
           if(yearMonDAY[2] > 30)
                        return false;
	 }
         
	}


      return true;
}
 //keeps only the y, M, d and D letters of the format.
 private String getValueFormat(String format){
    if(format == null)
       return null;
    String formatValue ="";
    char fmtChar='0';
    char ymdChar[] = {'y','M','d','D'};
    int len=0;
    int i=0;
    int j=0;

    len = format.length();
    for(;i<len; i++)
    {
      fmtChar = format.charAt(i);

      for(j=0; j<ymdChar.length; j++)
      {
	    if(fmtChar==ymdChar[j])
	    {
		formatValue = formatValue + fmtChar;
		break;
	    }
      }

    }

    return formatValue;

}

  //parses the date with the format into the yearMonthDay field.
 private GregorianCalendar getYearMonthDay(String date, String format)
 {
        SimpleDateFormat sdf=null;

     try{
         if(date == null || date.trim().length()==0)
         return null;
        if(format ==null)
         return null;
		sdf = new SimpleDateFormat(format);
		// SimpleDateFormat is lenient by default, so month 13 rolls into the next year instead of
		// failing. verifyDate, which the conversions call first, rejects such input.
		yearMonthDay.setTime(sdf.parse(date));
                      // toString never returns null, so a successful parse returns the field
                      // itself, not a copy. A parse failure returns null through the catch.
                      if(!(yearMonthDay.toString() ==null))
                         return yearMonthDay;
                      return null;

    }catch(Exception e)
    {     System.out.println("DatePattern:getYearMonthDay"+e.toString());
          return null;
    }
 }

 




}
