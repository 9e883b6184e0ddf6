/*
 * Converts money amounts between a stored value string and two display texts, one shown while an
 * input field has focus and one shown after it loses focus. initFromPropertyString reads three
 * format strings from the inherited property map and splits each into a prefix, a suffix, digit
 * counts and padding and comma flags held in fields. The four conversion entry points strip a
 * leading minus, run the matching method ending in 1 on the magnitude and put the sign back unless
 * NoNegative is "true"; they turn any exception into an empty string. The methods ending in 1
 * share one pipeline: keep only digits and dots, place the decimal point, strip zeros, check digit
 * counts against scale and precision, then pad, group with commas and wrap. updateCurrencyCode can
 * reset precision from a currency table held in a named context.
 */
package com.obmerex.echannels.pattern;

import com.ibm.dse.base.Context;
import com.ibm.dse.base.IndexedCollection;
import com.ibm.dse.base.KeyedCollection;

public class CurrencyPattern extends Pattern {

	/**
	 * Raw format strings from the property map; initFromPropertyString leaves a field unchanged
	 * when its key is absent, and parsing a null format then throws out of that method.
	 */
	private String focusInTextFormat;
	private String focusOutTextFormat;
	private String valueFormat;

	private boolean needInputDot = false;

	/**
	 * Handles fraction digits beyond precision: 2 cuts them off without rounding, 1 makes the
	 * conversion return an empty string, and 0 keeps them. The field is private and has no setter
	 * here, so 2 applies.
	 */
	private int truncateORround = 2;

	/**
	 * precision is the number of fraction digits and scale the number of all digits in a text
	 * format, so scale minus precision is the most integer digits a value may have. Both text
	 * parses write these fields, so the focus-out format, parsed second, sets the values all four
	 * conversions use.
	 */
	private int precision;
	private int scale;
	/**
	 * The dotted magnitude before zero stripping, saved by the two value-to-text conversions; for
	 * "12345" with precision 2 it is "123.45".
	 */
	private String trueValue;

	/**
	 * Focus-in layout: the text around the digits, left padding to full integer width, right
	 * padding to full precision, and comma grouping.
	 */
	private String textPreString;
	private String textSufString;
	private boolean textAppendPreZero;
	private boolean textAppendZero;
	private boolean textShowDelim;

	/**
	 * The same settings for the focus-out text.
	 */
	private String textPreString1;
	private String textSufString1;
	private boolean textAppendPreZero1;
	private boolean textAppendZero1;
	private boolean textShowDelim1;

	/**
	 * Settings for the stored value; when valueNeedDot is false, the dot is removed from the
	 * result.
	 */
	private String valuePreString;
	private String valueSufString;
	private boolean valueAppendPreZero;
	private boolean valueAppendZero;
	private boolean valueShowDelim;
	private boolean valueNeedDot;

	/**
	 * Reads a dotless string as a count of minor units by putting a dot precision digits from the
	 * right. With precision 2, "12345" gives "123.45", "45" gives "0.45", and "5" is padded to
	 * "0.05". With precision 0 the dot lands at the end, so "123" gives "123.".
	 */
	private String addValueDot(String dotString) {

		int datastrlen = dotString.length();

		if (datastrlen > getPrecision()) {
			dotString = dotString.substring(0, datastrlen - getPrecision())
					+ "." + dotString.substring(datastrlen - getPrecision());
		}

		if (datastrlen == getPrecision()) {
			dotString = "0." + dotString;
		}
		if (datastrlen < getPrecision()) {
			for (int i = 0; i < getPrecision() - datastrlen; i++) {
				dotString = "0" + dotString;
			}
			dotString = "0." + dotString;
		}
		return dotString;
	}

	/**
	 * The sign is handled here because trimString would drop the minus. An empty result is
	 * returned as it is, so no lone "-" appears, and a null input throws inside the try and yields
	 * "".
	 */
	public String getFocusInTextFromValue(String strValue) {

		try {

			if (strValue.startsWith("-")) {

				strValue = strValue.substring(1, strValue.length());
				String result = getFocusInTextFromValue1(strValue);

				if (result.length() == 0)
					return result;

				if (this.getNoNegative()) {
					return result;
				} else {
					return "-" + result;
				}
			} else {
				return getFocusInTextFromValue1(strValue);
			}

		} catch (Exception e) {
			return "";

		}
	}
	
	public String getFocusInTextFromValue1(String strValue) {
		try {
			if (strValue == null) {
				return "";
			}

			// Keeps only digits and dots, so commas, currency text and other marks in the input
			// are dropped before parsing.
			strValue = this.trimString(strValue);

			if (strValue.length() == 0) {
				return "";
			}

			// Two or more dots cannot form a number and give an empty result.
			if (strValue.indexOf(".") != strValue.lastIndexOf(".")) {
				return "";
			}

			if (strValue.indexOf(".") < 0) {
				strValue = addValueDot(strValue);
			}

			this.trueValue = strValue;

			// Stripping at both ends stops at the dot, so "0012.500" becomes "12.5" and "0.00"
			// becomes "."; the steps below put a "0" back before a leading dot and after a
			// trailing one.
			strValue = this.removeZeroBefore(strValue);
			strValue = this.removeZeroAfter(strValue);

			int dotLocation = strValue.indexOf('.');

			// Rejects values with more integer digits than the format allows: with scale 6 and
			// precision 2 the limit is 4, and "12345.6" has its dot at 5, so it gives "".
			if (dotLocation > this.scale - this.getPrecision()) {

				return "";
			} else {
				int stringLength = strValue.length();
				// Counts the fraction digits; with precision 2 and mode 2, "1.2345" is cut to
				// "1.23".
				if (stringLength - dotLocation - 1 > this.getPrecision()) {
					switch (this.truncateORround) {
					case 2:
						strValue = strValue.substring(0, dotLocation
								+ this.getPrecision() + 1);
						break;
					case 1:
						return "";
					case 0:
						break;
					default:
					}
				}

				if (strValue.startsWith(".")) {

					strValue = "0" + strValue;
				}
				if (strValue.endsWith(".")) {

					strValue = strValue + "0";
				}
				stringLength = strValue.length();
				dotLocation = strValue.indexOf('.');
				int currentDotlength = stringLength - dotLocation - 1;

				// Pads the fraction to full precision only when the format's digit part ends in
				// "1", so "1.5" becomes "1.50".
				if (this.textAppendZero && currentDotlength < this.getPrecision()) {

					for (int i = 1; i <= this.getPrecision() - currentDotlength; i++) {
						strValue = strValue + "0";

					}

				}

				// With precision 0 the text ends in ".0" at this point: the dot comes from
				// addValueDot or truncation, and the "0" from the step above. Cutting two
				// characters turns "123.0" into "123", and the dot is then taken as at the end.
				if (this.getPrecision() == 0) {
					strValue = strValue.substring(0, strValue.length() - 2);
				}

				// Appending a dot makes indexOf return the string length when the dot was cut off,
				// so dotLocation is the integer digit count either way.
				dotLocation = (strValue + ".").indexOf('.');

				// Left-pads with zeros to scale minus precision integer digits when the format
				// starts with "1": with scale 6 and precision 2, "12.50" becomes "0012.50".
				if (this.textAppendPreZero
						&& dotLocation < (this.scale - this.getPrecision())) {

					for (int i = 1; i <= (this.scale - this.getPrecision())
							- dotLocation; i++) {
						strValue = "0" + strValue;
					}

				}

				if (this.textShowDelim) {

					dotLocation = (strValue + ".").indexOf('.');

					// Each pass puts a comma three digits further left of the dot, leaving earlier
					// commas to its right in place: "1234567.89" becomes "1234,567.89" and then
					// "1,234,567.89".
					int count = dotLocation / 3;

					for (int i = 1; i <= count; i++) {

						String s1 = strValue.substring(0, dotLocation - (i * 3));
						String s2 = strValue.substring(dotLocation - (3 * i));

						strValue = s1 + "," + s2;

					}

					// When the integer part has a multiple of three digits, the last comma lands
					// at index 0, as in ",123,456.00", so it is removed.
					if (strValue.indexOf(",") == 0) {
						strValue = strValue.substring(1);
					}

				}
			}

			// Wraps the number in the prefix and suffix cut from the focus-in format.
			strValue = this.textPreString + strValue + this.textSufString;

			return strValue;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Same sign handling as getFocusInTextFromValue, here for the focus-out layout.
	 */
	public String getFocusOutTextFromValue(String strValue) {

		try {
			if (strValue.startsWith("-")) {

				strValue = strValue.substring(1, strValue.length());
				String result = getFocusOutTextFromValue1(strValue);
				if (result.length() == 0)
					return result;

				if (this.getNoNegative()) {
					return result;
				} else {
					return "-" + result;
				}
			} else {
				return getFocusOutTextFromValue1(strValue);
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Unlike getFocusInTextFromValue1, it has no null check or try, so a direct call can throw;
	 * through getFocusOutTextFromValue, failures become "". The steps match the focus-in pipeline
	 * but use the fields ending in 1.
	 */
	public String getFocusOutTextFromValue1(String strValue) {

		strValue = this.trimString(strValue);

		if (strValue.length() == 0) {
			return "";
		}

		if (strValue.indexOf(".") != strValue.lastIndexOf(".")) {
			return "";
		}

		if (strValue.indexOf(".") < 0) {
			strValue = addValueDot(strValue);
		}

		this.trueValue = strValue;

		strValue = this.removeZeroBefore(strValue);
		strValue = this.removeZeroAfter(strValue);

		int dotLocation = strValue.indexOf('.');

		if (dotLocation > this.scale - this.getPrecision()) {

			return "";
		} else {
			int stringLength = strValue.length();
			if (stringLength - dotLocation - 1 > this.getPrecision()) {
				switch (this.truncateORround) {
				case 2:
					strValue = strValue.substring(0, dotLocation
							+ this.getPrecision() + 1);
					break;
				case 1:
					return "";
				case 0:
					break;
				default:
				}
			}

			if (strValue.startsWith(".")) {

				strValue = "0" + strValue;

			}

			if (strValue.endsWith(".")) {

				strValue = strValue + "0";

			}
			stringLength = strValue.length();
			dotLocation = strValue.indexOf('.');
			int currentDotlength = stringLength - dotLocation - 1;

			if (this.textAppendZero1 && currentDotlength < this.getPrecision()) {

				for (int i = 1; i <= this.getPrecision() - currentDotlength; i++) {
					strValue = strValue + "0";
				}
			}

			if (this.getPrecision() == 0) {
				strValue = strValue.substring(0, strValue.length() - 2);
			}

			dotLocation = (strValue + ".").indexOf('.');

			if (this.textAppendPreZero1
					&& dotLocation < (this.scale - this.getPrecision())) {
				for (int i = 1; i <= (this.scale - this.getPrecision())
						- dotLocation; i++) {

					strValue = "0" + strValue;
				}

			}

			if (this.textShowDelim1) {
				dotLocation = (strValue + ".").indexOf('.');
				int count = dotLocation / 3;
				for (int i = 1; i <= count; i++) {

					String s1 = strValue.substring(0, dotLocation - (i * 3));
					String s2 = strValue.substring(dotLocation - (3 * i));
					strValue = s1 + "," + s2;
				}

				if (strValue.indexOf(",") == 0) {
					strValue = strValue.substring(1);
				}
			}
		}

		strValue = this.textPreString1 + strValue + this.textSufString1;

		return strValue;
	}

	/**
	 * A non-empty dotless text gets a trailing dot when precision is above zero. Then a typed
	 * "123" means 123 whole units, not the 1.23 that addValueDot would make of it.
	 */
	public String getValueFromFocusInText(String strText) {

		try {

			if (this.precision > 0) {

				if (strText != null) {

					if (strText.length() > 0) {

						if (strText.indexOf(".") == -1) {

							strText = strText + ".";

						}

					}

				}

			}
		} catch (Exception e) {
		}

		try {

			if (strText.startsWith("-")) {

				strText = strText.substring(1, strText.length());
				String result = getValueFromFocusInText1(strText);
				if (result.length() == 0)
					return result;

				if (this.getNoNegative()) {
					return result;
				} else {
					return "-" + result;
				}
			} else {
				return getValueFromFocusInText1(strText);
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Parses display text into the stored form. It still checks against scale and precision from
	 * the text formats, because setValueProperty sets no digit counts.
	 */
	public String getValueFromFocusInText1(String strText) {

		try {
			strText = this.trimString(strText);

			if (strText.length() == 0) {
				return "";
			}

			if (strText.indexOf(".") != strText.lastIndexOf(".")) {
				return "";
			}

			if (strText.indexOf(".") < 0) {
				strText = addValueDot(strText);
			}

			strText = this.removeZeroBefore(strText);
			strText = this.removeZeroAfter(strText);

			int dotLocation = strText.indexOf('.');

			if (dotLocation > this.scale - this.getPrecision()) {
				return "";
			} else {
				int stringLength = strText.length();
				if (stringLength - dotLocation - 1 > this.getPrecision()) {
					switch (this.truncateORround) {
					case 2:
						strText = strText.substring(0, dotLocation
								+ this.getPrecision() + 1);
						break;
					case 1:
						return "";
					case 0:

						break;
					default:
					}
				}
				stringLength = strText.length();
				dotLocation = strText.indexOf('.');
				int currentDotlength = stringLength - dotLocation - 1;
				// Fraction padding here follows the value format's last digit, so "1234.5" becomes
				// "1234.50".
				if (this.valueAppendZero && currentDotlength < this.getPrecision()) {

					for (int i = 1; i <= this.getPrecision() - currentDotlength; i++) {
						strText = strText + "0";
					}
				}
				dotLocation = strText.indexOf('.');

				if (this.valueAppendPreZero
						&& dotLocation < (this.scale - this.getPrecision())) {
					for (int i = 1; i <= (this.scale - this.getPrecision())
							- dotLocation; i++) {
						strText = "0" + strText;
					}
				}

				// A zero input reduced to a lone dot, with no padding applied, becomes an empty
				// number.
				if (".".equals(strText)) {
					strText = "";
				}

				if (strText.startsWith(".")) {
					strText = "0" + strText;
				}

				// Grouping works as in the text conversions, but dotLocation is found here without
				// appending a dot, so an empty number gives -1 and no commas.
				if (this.valueShowDelim) {
					dotLocation = strText.indexOf('.');
					int count = dotLocation / 3;
					for (int i = 1; i <= count; i++) {
						String s1 = strText.substring(0, dotLocation - (i * 3));
						String s2 = strText.substring(dotLocation - (3 * i));
						strText = s1 + "," + s2;
					}
					if (strText.indexOf(",") == 0) {
						strText = strText.substring(1);
					}
				}
			}
			strText = this.valuePreString + strText + this.valueSufString;

			// Removing the dot gives a count of minor units. With scale 6, precision 2, fraction
			// padding, no grouping and no text around the number, "1,234.5" becomes "1234.50" and
			// then "123450". The search covers the prefix too; if it finds no dot, the substring
			// throws and the catch returns "".
			if (!this.valueNeedDot) {
				dotLocation = strText.indexOf(".");
				strText = strText.substring(0, dotLocation)
						+ strText.substring(dotLocation + 1);
			}
			return strText;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Unlike getValueFromFocusInText, no dot is appended first, so a dotless "123" with precision
	 * 2 is read by addValueDot as "1.23".
	 */
	public String getValueFromFocusOutText(String strText) {
		try {
			if (strText.startsWith("-")) {

				strText = strText.substring(1, strText.length());
				String result = getValueFromFocusOutText1(strText);
				if (result.length() == 0)
					return result;
				if (this.getNoNegative()) {
					return result;
				} else {
					return "-" + result;
				}
			} else {
				return getValueFromFocusOutText1(strText);
			}
		} catch (Exception e) {
			return "";
		}
	}

	public String getValueFromFocusOutText1(String strText) {
		try {
			strText = this.trimString(strText);

			if (strText.length() == 0) {
				return "";
			}

			if (strText.indexOf(".") != strText.lastIndexOf(".")) {
				return "";
			}

			if (strText.indexOf(".") < 0) {
				strText = addValueDot(strText);
			}

			strText = this.removeZeroBefore(strText);
			strText = this.removeZeroAfter(strText);

			int dotLocation = strText.indexOf('.');

			if (dotLocation > this.scale - this.getPrecision()) {
				return "";
			} else {
				int stringLength = strText.length();
				if (stringLength - dotLocation - 1 > this.getPrecision()) {
					switch (this.truncateORround) {
					case 2:
						strText = strText.substring(0, dotLocation
								+ this.getPrecision() + 1);
						break;
					case 1:
						return "";
					case 0:
						break;
					default:
					}
				}
				stringLength = strText.length();
				dotLocation = strText.indexOf('.');
				int currentDotlength = stringLength - dotLocation - 1;
				if (this.valueAppendZero && currentDotlength < this.getPrecision()) {

					for (int i = 1; i <= this.getPrecision() - currentDotlength; i++) {

						strText = strText + "0";

					}

				}
				dotLocation = strText.indexOf('.');

				if (this.valueAppendPreZero
						&& dotLocation < (this.scale - this.getPrecision())) {
					for (int i = 1; i <= (this.scale - this.getPrecision())
							- dotLocation; i++) {
						strText = "0" + strText;
					}
				}

				if (".".equals(strText)) {
					strText = "";
				}

				if (strText.startsWith(".")) {
					strText = "0" + strText;
				}

				if (this.valueShowDelim) {
					dotLocation = strText.indexOf('.');
					int count = dotLocation / 3;
					for (int i = 1; i <= count; i++) {
						String s1 = strText.substring(0, dotLocation - (i * 3));
						String s2 = strText.substring(dotLocation - (3 * i));
						strText = s1 + "," + s2;
					}
					if (strText.indexOf(",") == 0) {
						strText = strText.substring(1);
					}
				}
			}
			strText = this.valuePreString + strText + this.valueSufString;

			if (!this.valueNeedDot) {
				dotLocation = strText.indexOf(".");
				strText = strText.substring(0, dotLocation)
						+ strText.substring(dotLocation + 1);
			}
			return strText;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Reads only the inherited property map and ignores its argument. The focus-out parse runs
	 * after the focus-in one, so its scale and precision stay in effect.
	 */
	public void initFromPropertyString(String propertysStr) {
		if (this.propertys.get("focusInTextFormat") != null) {
			this.focusInTextFormat = (String) this.propertys
					.get("focusInTextFormat");
		}

		if (this.propertys.get("focusOutTextFormat") != null) {
			this.focusOutTextFormat = (String) this.propertys
					.get("focusOutTextFormat");
		}

		if (this.propertys.get("valueFormat") != null) {
			this.valueFormat = (String) this.propertys.get("valueFormat");
		}

		setFocusInTextProperty();

		setFocusOutTextProperty();

		setValueProperty();

	}

	/**
	 * Removes every comma; a string without a comma comes back unchanged.
	 */
	private String removeDelim(String sourceString) {

		int dotLocation = -1;

		while (true) {

			dotLocation = sourceString.indexOf(',');

			if (dotLocation < 0) {
				break;
			}

			sourceString = sourceString.substring(0, dotLocation)
					+ sourceString.substring(dotLocation + 1);
		}

		return sourceString;
	}

	/**
	 * Strips every trailing '0'. Callers run it only once a dot is in place, so the zeros of
	 * "100." stop at the dot.
	 */
	private String removeZeroAfter(String sourceString) {

		while (sourceString.endsWith("0")) {
			sourceString = sourceString.substring(0, sourceString.length() - 1);
		}
		return sourceString;
	}

	/**
	 * Strips every leading '0', so "0.5" becomes ".5"; the callers put the "0" back.
	 */
	private String removeZeroBefore(String sourceString) {

		while (sourceString.startsWith("0")) {
			sourceString = sourceString.substring(1);
		}
		return sourceString;
	}

	// The format's digit part lies between a prefix and a suffix of
	// non-digit characters; a format without digits fails here.
	private void setFocusInTextProperty() {
		char tempChar;

		String tempString = this.focusInTextFormat;

		// Scans forward for the first digit to cut the prefix, then back from the end for the last
		// digit to cut the suffix. Everything between, commas and dots included, forms the digit
		// part, so "$ 1,234.00 USD" gives the prefix "$ " and the suffix " USD".
		for (int i = 0; ; i++) {

			tempChar = tempString.charAt(i);

			if (tempChar >= '0' && tempChar <= '9') {

				this.textPreString = this.focusInTextFormat.substring(0, i);

				tempString = this.focusInTextFormat.substring(i);

				int j = tempString.length();

				while (true) {

					tempChar = tempString.charAt(j - 1);

					if (tempChar >= '0' && tempChar <= '9') {

						this.textSufString = tempString.substring(j);

						tempString = tempString.substring(0, j);

						break;
					}
					j--;
				}

				break;
			}
		}

		// Any comma in the digit part turns on grouping; the commas are then dropped so they do
		// not count as digits.
		int i = tempString.indexOf(',');

		if (i >= 0) {
			this.textShowDelim = true;

			tempString = this.removeDelim(tempString);

		}

		int dotLocation = tempString.indexOf('.');

		if (dotLocation == -1) {
			// With no dot in the format, it is read as ending in one, so precision comes out as 0
			// and every digit is an integer digit. For example, "1234" gives scale 4 and precision 0.
			tempString = tempString + ".";
			dotLocation = tempString.length() - 1;
		}

		// scale counts the digits without the dot: "1,234.00" becomes "1234.00", which gives scale
		// 6 and precision 6 minus 4, which is 2.
		this.scale = tempString.length() - 1;

		this.setPrecision(this.scale - dotLocation);

		// A leading "1" asks for zero padding to full integer width, and a trailing "1" for
		// padding to full precision; with "1,234.00" only left padding is on.
		if (tempString.startsWith("1")) {
			this.textAppendPreZero = true;
		} else {
			this.textAppendPreZero = false;
		}

		if (tempString.endsWith("1")) {
			this.textAppendZero = true;
		} else {
			this.textAppendZero = false;
		}
	}

	/**
	 * Parses the focus-out format the same way, into the fields ending in 1, and overwrites the
	 * shared scale and precision.
	 */
	private void setFocusOutTextProperty() {
		char tempChar;

		String tempString = this.focusOutTextFormat;

		for (int i = 0; ; i++) {

			tempChar = tempString.charAt(i);

			if (tempChar >= '0' && tempChar <= '9') {

				this.textPreString1 = this.focusOutTextFormat.substring(0, i);

				tempString = this.focusOutTextFormat.substring(i);

				int j = tempString.length();

				while (true) {

					tempChar = tempString.charAt(j - 1);

					if (tempChar >= '0' && tempChar <= '9') {

						this.textSufString1 = tempString.substring(j);

						tempString = tempString.substring(0, j);

						break;
					}
					j--;
				}

				break;
			}
		}

		int i = tempString.indexOf(',');

		if (i >= 0) {
			this.textShowDelim1 = true;

			tempString = this.removeDelim(tempString);

		}

		int dotLocation = tempString.indexOf('.');

		if (dotLocation == -1) {
			tempString = tempString + ".";
			dotLocation = tempString.length() - 1;
		}

		this.scale = tempString.length() - 1;

		this.setPrecision(this.scale - dotLocation);

		if (tempString.startsWith("1")) {
			this.textAppendPreZero1 = true;
		} else {
			this.textAppendPreZero1 = false;
		}

		if (tempString.endsWith("1")) {
			this.textAppendZero1 = true;
		} else {
			this.textAppendZero1 = false;
		}
	}

	/**
	 * Sets the fraction digit count used by every conversion. scale is left as it is, so raising
	 * precision lowers the integer digit limit.
	 */
	public void setPrecision(int precesion) {
		this.precision = precesion;
	}

	public int getPrecision() {
		return precision;
	}

	public void setTextSufString(String suf) {
		textSufString = suf;
	}

	/**
	 * Splits the value format like the text formats but sets no digit counts. It resets the comma
	 * flag to false when there is no comma, and it records whether a dot is present.
	 */
	private void setValueProperty() {
		char tempChar;

		String tempString = this.valueFormat;

		for (int i = 0; ; i++) {

			tempChar = tempString.charAt(i);

			if (tempChar >= '0' && tempChar <= '9') {

				this.valuePreString = this.valueFormat.substring(0, i);

				tempString = this.valueFormat.substring(i);

				int j = tempString.length();

				while (true) {

					tempChar = tempString.charAt(j - 1);

					if (tempChar >= '0' && tempChar <= '9') {

						this.valueSufString = tempString.substring(j);

						tempString = tempString.substring(0, j);

						break;
					}
					j--;
				}

				break;
			}
		}

		int i = tempString.indexOf(',');

		if (i >= 0) {
			this.valueShowDelim = true;

			tempString = this.removeDelim(tempString);

		} else {
			this.valueShowDelim = false;
		}

		i = tempString.indexOf('.');

		if (i >= 0) {

			this.valueNeedDot = true;

		} else {
			this.valueNeedDot = false;
		}

		if (tempString.startsWith("1")) {
			this.valueAppendPreZero = true;
		} else {
			this.valueAppendPreZero = false;
		}

		if (tempString.endsWith("1")) {
			this.valueAppendZero = true;
		} else {
			this.valueAppendZero = false;
		}

	}

	/**
	 * Deletes every character that is not a digit or dot. i does not advance after a deletion
	 * because the next character moves into its place, so "$-1,234.5" becomes "1234.5".
	 */
	private String trimString(String sourceString) {
		String stand = "0123456789.";

		int i = 0;
		while (i < sourceString.length()) {
			char curChar = sourceString.charAt(i);
			if (stand.indexOf(curChar) >= 0) {
				i++;
				continue;
			}
			sourceString = sourceString.substring(0, i)
					+ sourceString.substring(i + 1);
		}

		return sourceString;
	}

	public String currCodeFieldName = "CurrencyCode";
	/**
	 * Keys used by updateCurrencyCode to find the context, its currency list, and each record's
	 * code and fraction digit fields.
	 */
	public String CurrencyICollName = "CurrencyIColl";
	public String CurrencyCodeName = "CurrencyCode";
	public String DotNumberName= "DotNumber";

	public String contextRootName = "TellerCltCtx";

	/**
	 * Finds the first record in the context's currency list whose code equals item and sets
	 * precision from its trimmed digit field. Empty names or an empty item, no matching record, or
	 * a non-numeric field leave precision unchanged, the last case because the exception is
	 * swallowed.
	 */
	public void updateCurrencyCode(String item) {
		try {


			if (CurrencyICollName == null || CurrencyICollName.length() == 0) {
				return;
			}

			if (CurrencyCodeName == null || CurrencyCodeName.length() == 0) {
				return;
			}

			if (DotNumberName == null || DotNumberName.length() == 0) {
				return;
			}

			if (item == null || item.length() == 0) {
				return;
			}

			Context ctx = Context.getContextByName(contextRootName);
			IndexedCollection iColl = (IndexedCollection) ctx.getValueAt(CurrencyICollName);
			for (int i = 0; i < iColl.size(); i++) {
				KeyedCollection record = (KeyedCollection) iColl.getElementAt(i);
				if (item.equals(record.getValueAt(CurrencyCodeName))) {
					setPrecision(Integer.parseInt(String.valueOf(record.getValueAt(DotNumberName)).trim()));
					return;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Turns a dotless minor-unit string into a dotted one: with precision 2, "5" is padded to
	 * "005" and gives "0.05", and "12345" gives "123.45". Text that has a dot is returned as it
	 * is, and a null or empty input gives "0".
	 */
	public String getActualValue(String strValue) {
		if (strValue == null || strValue.length() == 0) {
			return "0";
		}
		try {
			if (strValue.indexOf(".") != -1) {
				return strValue;
			}
			String strActualValue = strValue;
			while (strActualValue.length() < this.precision + 1) {
				strActualValue = "0" + strActualValue;
			}
			
			strActualValue = strActualValue.substring(0, strActualValue.length() - this.precision) + "."
					+ strActualValue.substring(strActualValue.length() - this.precision,strActualValue.length());
			return strActualValue;
		} catch (Exception e) {
		}
		return "0";
	}

	/**
	 * Fits a dotted amount to precision fraction digits: precision 0 cuts at the dot, and a
	 * dotless "12" with precision 2 gets ".00" appended.
	 */
	public String getValueFromActual(String strActualValue) {
		if (strActualValue == null || strActualValue.length() == 0) {
			return "";
		}
		String strValue = strActualValue;
		if (this.precision == 0) {
			if (strActualValue.indexOf(".") != -1) {
				strValue = strValue.substring(0, strActualValue.indexOf("."));
			}
			return strValue;
		}

		if (strValue.indexOf(".") == -1) {
	
			strValue = strValue + ".";
			for (int i = 0; i < this.precision; i++) {
				
				strValue = strValue + "0";
			}
			return strValue;
		}
		
		// Length minus the dot's index is one more than the number of fraction digits, so this
		// branch takes amounts with at least precision fraction digits: "1.234" is cut to "1.23",
		// and "1.23" passes unchanged.
		if (strValue.length() - strValue.indexOf(".") > this.precision) {
			strValue = strValue.substring(0, strValue.indexOf(".") + this.precision + 1);
			return strValue;
		}
		
		// Shorter fractions are padded with zeros, so "1.5" becomes "1.50".
		if (strValue.length() - strValue.indexOf(".") <= this.precision) {
			while (strValue.length() - strValue.indexOf(".") <= this.precision) {
				strValue = strValue + "0";
			}
			return strValue;
		}
		
		if (strValue.length() - strValue.indexOf(".") == this.precision) {
			return strValue;
		}		

		return strActualValue;
	}

 
	
	/**
	 * Stored as a string in the property map; only the exact text "true" reads back as set.
	 */
	public void setNoNegative(String bp) {
		propertys.put("NoNegative", bp);
	}
	
	/**
	 * Any exception from the lookup counts as false. When true, the sign-handling wrappers return
	 * amounts without a minus.
	 */
	public boolean getNoNegative() {
		try {
			String tmp = this.getPropertyValue("NoNegative");
			if ("true".equals(tmp)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	/**
	 * Stored and read like NoNegative, with the same "true" rule.
	 */
	public void setLinkCurrCode(String bp) {
		propertys.put("linkCurrCode", bp);
	}

	public boolean getLinkCurrCode() {
		try {
			String tmp = this.getPropertyValue("linkCurrCode");
			if ("true".equals(tmp)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}	
}
