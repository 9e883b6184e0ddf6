/*
 * Maps values to display texts and back through parallel comma-separated lists held in the
 * properties valueFormat, focusInTextFormat and focusOutTextFormat. Each lookup splits both lists,
 * finds the first exact, case-sensitive match in one list and returns the entry at the same
 * position in the other. Example: valueFormat "M,F" with focusInTextFormat "Male,Female" turns "F"
 * into "Female" and "Male" into "M". When nothing matches, the lookup returns an empty string.
 */
package com.obmerex.echannels.pattern;

import java.util.Vector;

/**
 * This class implements Externalize Pattern
 */
public class ExternalizePattern extends Pattern {

	/**
	 * getArrayFromStr
	 *
	 * @param str String delimited String
	 * @param delim char delimiter
	 * @return String[]
	 */
        private final String[] getArrayFromStr(String str, char delim) {
                // A null or empty string gives null, and the callers then throw a
                // NullPointerException when they read length.
                if (str == null)
                        return null;
                if (str.length() == 0)
                        return null;
                String value="";
                Vector temp = new Vector();

                // Splits at every delimiter, keeps empty fields and trims nothing, so "a,,b" gives
                // {"a", "", "b"} and a trailing comma adds a final empty entry.
                while (str.indexOf(delim) != -1) {
                        value = str.substring(0,str.indexOf(delim));
                        temp.add(value);
                        str = str.substring(str.indexOf(delim) + 1);
                }
                temp.add(str);
                String result[] = new String[temp.size()];
                for (int i=0;i<temp.size(); i++)
                        result[i] = (String)temp.elementAt(i);
                return result;
        }

	/**
	 * getFocusInTextFromValue
	 *
	 * @param value
	 * @return String
	 */
        public String getFocusInTextFromValue(String value) {
                String focusInFormat = getPropertyValue("focusInTextFormat");
                String valueFormat = getPropertyValue("valueFormat");
                String[] focusInColl = getArrayFromStr(focusInFormat, ',');
                String[] valueColl = getArrayFromStr(valueFormat, ',');
                // The two lists must have the same number of entries in matching order, because a
                // value's index is used directly in the text list. A null value throws on equals.
                for (int i = 0; i < valueColl.length; i++)
                        if (value.equals(valueColl[i]))
                                return focusInColl[i];
                return "";
        }

	/**
	 * getFocusOutTextFromValue
	 *
	 * @param value
	 * @return String
	 */
        public String getFocusOutTextFromValue(String value) {
                String focusOutFormat = getPropertyValue("focusOutTextFormat");
                String valueFormat = getPropertyValue("valueFormat");
                String focusOutColl[] = getArrayFromStr(focusOutFormat, ',');
                String valueColl[] = getArrayFromStr(valueFormat, ',');
                for (int i = 0; i < valueColl.length; i++)
                        if (value.equals(valueColl[i]))
                            return focusOutColl[i];
                return "";
        }

	/**
	 * getValueFromFocusInText
	 *
	 * @param text
	 * @return String
	 */
        public String getValueFromFocusInText(String text) {
                String focusInFormat = getPropertyValue("focusInTextFormat");
                String valueFormat = getPropertyValue("valueFormat");
                String focusInColl[] = getArrayFromStr(focusInFormat, ',');
                String valueColl[] = getArrayFromStr(valueFormat, ',');
                // Reverse lookup: the first text in the list that equals the input wins, so a
                // repeated text maps to the value at its earliest position.
                for (int i = 0; i < focusInColl.length; i++)
                        if (text.equals(focusInColl[i]))
                        return valueColl[i];
                return "";
        }

	/**
	 * getValueFromFocusOutText
	 *
	 * @param text
	 * @return String
	 */
        public String getValueFromFocusOutText(String text) {
                String focusOutFormat = getPropertyValue("focusOutTextFormat");
                String valueFormat = getPropertyValue("valueFormat");
                String focusOutColl[] = getArrayFromStr(focusOutFormat, ',');
                String valueColl[] = getArrayFromStr(valueFormat, ',');
                // Spaces count: " Beta" does not match "Beta", because entries are compared as
                // split, untrimmed.
                for (int i = 0; i < focusOutColl.length; i++)
                        if (text.equals(focusOutColl[i]))
                                return valueColl[i];
                return "";
        }
}
