/*
 * Converts text between a stored value layout and display layouts using mask characters: '9'
 * digit, 'a' lowercase, 'A' uppercase, '$' digit or letter, 'Z' letter, 'H' digit or A-F, 'B' '0'
 * or '1'; any other format character is a literal. Formats and switches are read from the
 * inherited property table under "format", "valueFormat", "focusInTextFormat",
 * "focusOutTextFormat", "autoMakeup" and "restrict". Each public conversion goes through
 * getTextFromFormat and then getStrFrom2Fmt. getStrFrom2Fmt checks the value against the source
 * format, collects its mask characters in order and lays them into the target format's mask
 * positions. Every failure yields an empty string, never null.
 */
package com.obmerex.echannels.pattern;

public class MaskPattern extends Pattern {
	public String restrict = "false";
	public String autoMakeup = "false";

	/**
	 * Strips both formats down to their mask characters and lowercases them, so only the sequence
	 * of mask kinds matters; for example "(999) aa" and "999AA" both reduce to "999aa" and match.
	 */
	public boolean comparePatterns(String textFormat, String valueFormat) {
		if (textFormat == null || textFormat.length() == 0)
			return false;
		if (valueFormat == null || valueFormat.length() == 0)
			return false;

		char ch1, ch2;
		int idx1, idx2 = 0;
		String textf = "";
		String valuef = "";
		for (idx1 = 0; idx1 < textFormat.length(); idx1++) {
			ch1 = textFormat.charAt(idx1);
			if (isGoodChar(ch1))
				textf += ch1;
		}
		for (; idx2 < valueFormat.length(); idx2++) {
			ch2 = valueFormat.charAt(idx2);
			if (isGoodChar(ch2))
				valuef += ch2;
		}

		textf = textf.toLowerCase();
		valuef = valuef.toLowerCase();

		// A format with no mask characters, such as "--", never matches, even against itself.
		if (textf.length() != 0 && textf.equals(valuef))
			return true;

		return false;
	}

	private String getPattern() {
		String fieldPattern = this.getPropertyValue("format");
		return (fieldPattern);
	}

	/**
	 * Validates typed input against the "format" property position by position; it is independent
	 * of the conversion formats.
	 */
	public boolean testCorr(String maskStr) {
		try {
			boolean flag = true;
			String str = maskStr;
			String pattern = getPattern();
			// Without a format, every character must be an ASCII letter or digit, so an empty
			// string passes.
			if (pattern == null || pattern.length() == 0) {
				for (int i = 0; i < str.length(); i++) {
					if (!isMatchNumOrLetter(str.charAt(i))) {
						flag = false;
					}
				}
				return flag;
			}
			// Because flag is part of the loop condition, checking stops at the first failing
			// position.
			for (int i = 0; i < pattern.length() && i < str.length() && flag; i++) {
				char ch = pattern.charAt(i);
				switch (ch) {
				case '9':
					if (!isMatchNum(str.charAt(i)))
						flag = false;
					break;
				case 'a':
					if (!isMatchLower(str.charAt(i)))
						flag = false;
					break;
				case 'A':
					if (!isMatchUpper(str.charAt(i)))
						flag = false;
					break;
				case '$':
					if (!isMatchNumOrLetter(str.charAt(i)))
						flag = false;
					break;
				case 'Z':
					if (!isMatchLetter(str.charAt(i)))
						flag = false;
					break;
				case 'H':
					if (!isMatchHex(str.charAt(i)))
						flag = false;
					break;
				case 'B':
					if (!isMatchOctal(str.charAt(i)))
						flag = false;
					break;
				// A literal format character must appear unchanged at the same position.
				default:
					if (str.charAt(i) != pattern.charAt(i))
						flag = false;
					break;
				}
			}
			if (flag) {
				if (str.length() != pattern.length()) {
				}
			}
			return flag;
		} catch (Exception e) {
			// Any exception, for example from a null maskStr, is reported as a mismatch instead of
			// propagating.
			return false;
		}
	}

	/**
	 * Only these seven characters count as mask positions; comparePatterns and the output loop of
	 * getStrFrom2Fmt treat every other character as a literal.
	 */
	private boolean isGoodChar(char ch) {
		if (ch == '9' || ch == 'a' || ch == 'A' || ch == 'Z' || ch == '$'
				|| ch == 'H' || ch == 'B')
			return true;
		return false;
	}

	private boolean isMatchHex(char ch) {
		// Only uppercase A-F are accepted, so 'a'-'f' fail an 'H' position.
		if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F'))
			return true;
		return false;
	}

	private boolean isMatchLetter(char ch) {
		if (isMatchLower(ch) || isMatchUpper(ch))
			return true;
		return false;
	}

	private boolean isMatchLower(char ch) {
		if (ch >= 'a' && ch <= 'z')
			return true;
		return false;
	}

	private boolean isMatchNum(char ch) {
		if (ch >= '0' && ch <= '9')
			return true;
		return false;
	}

	private boolean isMatchNumOrLetter(char ch) {
		if (isMatchNum(ch) || isMatchLetter(ch))
			return true;
		return false;
	}

	private boolean isMatchOctal(char ch) {
		// Accepts only '0' and '1'.
		if (ch >= '0' && ch <= '1')
			return true;
		return false;
	}

	private boolean isMatchUpper(char ch) {
		if (ch >= 'A' && ch <= 'Z')
			return true;
		return false;
	}

	// Checks value against valueFormat and rewrites its mask characters into textFormat's layout.
	private String getStrFrom2Fmt(String value, String textFormat,
			String valueFormat) {
		if (textFormat == null || textFormat.length() == 0)
			return "";
		if (valueFormat == null || valueFormat.length() == 0)
			return "";
		if (!comparePatterns(textFormat, valueFormat))
			return "";
		if (value == null || value.length() == 0)
			return "";

		try {
			// Left-pads with '0' once for each '9' among the first (format length - value length)
			// format positions. For example, "42" against "9999" becomes "0042". "5" against
			// "A-99" gets only one zero ("05") and then fails the length check.
			if ("true".equals(getPropertyValue("autoMakeup"))) {
				int length = value.length();
				if (length < valueFormat.length()) {
					int i = 0;
					for (; i < valueFormat.length() - length; i++) {
						if (valueFormat.charAt(i) == '9') {
							value = '0' + value;
						}
					}
				}
			}
		} catch (Exception e) {

		}

		value = value.trim();

		// After padding and trimming, the value must be exactly as long as valueFormat; no partial
		// input is converted.
		if (value.length() != valueFormat.length())
			return "";

		int i = 0, chIdx = 0;
		char ch;
		char tempch;
		boolean flag = true;
		// Holds only the collected mask characters, in order, with chIdx counting them; slots for
		// literal positions stay unused at the end.
		char[] chars = new char[valueFormat.length()];
		for (; i < valueFormat.length() && i < value.length() && flag; i++) {
			char ch2 = valueFormat.charAt(i);
			switch (ch2) {
			case '9':
				if (!isMatchNum(value.charAt(i))) {
					flag = false;
				} else {
					chars[chIdx] = value.charAt(i);
					chIdx++;
				}
				break;
			case 'a':
				if (!isMatchLower(value.charAt(i))) {
					if (isMatchUpper(value.charAt(i))) {
						ch = value.charAt(i);
						// ASCII upper and lower case letters differ by 32, so an uppercase letter
						// in an 'a' position is stored lowercased rather than rejected.
						ch += 32;
						chars[chIdx] = ch;
						chIdx++;
					} else {
						flag = false;
					}
				} else {
					chars[chIdx] = value.charAt(i);
					chIdx++;
				}
				break;
			case 'A':
				if (!isMatchUpper(value.charAt(i))) {
					if (isMatchLower(value.charAt(i))) {
						ch = value.charAt(i);
						ch -= 32;
						chars[chIdx] = ch;
						chIdx++;
					} else {
						flag = false;
					}
				} else {
					chars[chIdx] = value.charAt(i);
					chIdx++;
				}
				break;
			case '$':
				if (!isMatchNumOrLetter(value.charAt(i))) {
					flag = false;
				} else {
					chars[chIdx] = value.charAt(i);
					chIdx++;
				}
				break;
			case 'Z':
				if (!isMatchLetter(value.charAt(i))) {
					flag = false;
				} else {
					chars[chIdx] = value.charAt(i);
					chIdx++;
				}
				break;
			case 'H':
				if (!isMatchHex(value.charAt(i))) {
					flag = false;
				} else {
					chars[chIdx] = value.charAt(i);
					chIdx++;
				}
				break;
			case 'B':
				if (!isMatchOctal(value.charAt(i))) {
					flag = false;
				} else {
					chars[chIdx] = value.charAt(i);
					chIdx++;
				}
				break;
			default:
				// Literal positions must match exactly and contribute nothing to the collected
				// characters.
				if (value.charAt(i) != valueFormat.charAt(i)) {
					flag = false;
				}
				break;
			}
		}
		if (!flag)
			return "";

		String temp = new String(chars);
		i = 0;
		chIdx = 0;
		chars = new char[textFormat.length()];
		// comparePatterns has already ensured that textFormat has the same number of mask
		// positions as valueFormat, so chIdx stays within the collected characters. For example,
		// "12345" with valueFormat "99999" and textFormat "99-999" yields "12-345".
		while (i < textFormat.length()) {
			ch = textFormat.charAt(i);
			if (isGoodChar(ch)) {
				// 'a' and 'A' positions force the case of the character placed there, so case
				// differences between the two formats are resolved here.
				if (ch == 'a') {
					tempch = temp.charAt(chIdx);
					if (isMatchLower(tempch)) {
						chars[i] = temp.charAt(chIdx);
					} else {
						chars[i] = (char) (tempch + 32);
					}
					chIdx++;
					i++;
					continue;
				} else if (ch == 'A') {
					tempch = temp.charAt(chIdx);
					if (isMatchUpper(tempch)) {
						chars[i] = temp.charAt(chIdx);
					} else {
						chars[i] = (char) (tempch - 32);
					}
					chIdx++;
					i++;
					continue;
				}

				chars[i] = temp.charAt(chIdx);
				chIdx++;
			} else {
				// Literal characters of the target format are copied at their own positions.
				chars[i] = textFormat.charAt(i);
			}
			i++;
		}
		String result = new String(chars);
		return result;
	}

	// On failure, retries with the first character of both formats dropped.
	private String getTextFromFormat(String value, String textFormat,
			String valueFormat) {
		String str = getStrFrom2Fmt(value, textFormat, valueFormat);
		// The value itself is never shortened, so this helps only when the formats carry extra
		// leading positions. For example, value "12" with formats "X99" and "Y99" fails on length,
		// then succeeds as "12" against "99" and "99". Recursion ends once either format has one
		// character left.
		if ((str == null || str.length() == 0) && textFormat != null
				&& valueFormat != null && textFormat.length() > 1
				&& valueFormat.length() > 1)
			str = getTextFromFormat(value, textFormat.substring(1, textFormat
					.length()), valueFormat.substring(1, valueFormat.length()));
		return str;
	}

	public String getFocusInTextFromValue(String value) {
		String textFormat = this.getPropertyValue("focusInTextFormat");
		String valueFormat = this.getPropertyValue("valueFormat");
		String result = getTextFromFormat(value, textFormat, valueFormat);
		if (result.length() > 0) {
			return result;
		}
		// On failure, retries with focusInTextFormat on both sides, accepting a value already in
		// display layout; this validates it and normalises the case of 'a' and 'A' positions.
		valueFormat = this.getPropertyValue("focusInTextFormat");
		result = getTextFromFormat(value, textFormat, valueFormat);
		if (result.length() > 0) {
			return result;
		}
		return result;
	}

	public String getFocusOutTextFromValue(String value) {
		String textFormat = this.getPropertyValue("focusOutTextFormat");
		String valueFormat = this.getPropertyValue("valueFormat");
		String result = getTextFromFormat(value, textFormat, valueFormat);
		if (result.length() > 0) {
			return result;
		}
		return result;
	}

	public String getValueFromFocusInText(String text) {
		String textFormat = this.getPropertyValue("focusInTextFormat");
		String valueFormat = this.getPropertyValue("valueFormat");
		// The format arguments are swapped here, so the text is parsed with the display format and
		// rebuilt in valueFormat layout.
		return getTextFromFormat(text, valueFormat, textFormat);
	}

	public String getValueFromFocusOutText(String text) {
		String textFormat = this.getPropertyValue("focusOutTextFormat");
		String valueFormat = this.getPropertyValue("valueFormat");
		return getTextFromFormat(text, valueFormat, textFormat);
	}

	public boolean reStrict() {
		try {
			// True only when the "restrict" property is exactly "true"; a missing property yields
			// false.
			if ("true".equals(getPropertyValue("restrict"))) {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	public void setRestrict(String flag) {
		// Stores the flag in the property table, which is what reStrict reads.
		setPropertyValue("restrict", flag);
	}

	public void setAutoMakeup(String flag) {
		setPropertyValue("autoMakeup", flag);
	}
}
