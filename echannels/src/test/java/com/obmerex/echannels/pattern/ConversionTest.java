/*
 * Checks conversions in both directions between a stored value, the text shown while a field has
 * focus and the text shown after it, for shipped and hand-built patterns. A rejected input gives
 * an empty string. The last test puts a currency list into a toolkit context, from which a list
 * pattern and the amount's precision are read.
 */
package com.obmerex.echannels.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.dse.base.Context;
import com.ibm.dse.base.IndexedCollection;
import com.ibm.dse.base.KeyedCollection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ConversionTest {
    private static PatternManager manager;

    @BeforeAll
    public static void loadShippedPatterns() {
        // Both file names are set before getPatternManager, which reads them when it builds the
        // manager.
        PatternManager.setPatternProfile("PatternProfile.xml");
        PatternManager.setPatternDefineFile("Patterns.xml");
        manager = PatternManager.getPatternManager();
    }

    /** value → focus-in text, value → focus-out text → value. */
    private static void assertRoundTrip(Pattern pattern, String value, String focusIn, String focusOut, String back) {
        assertEquals(focusIn, pattern.getFocusInTextFromValue(value));
        assertEquals(focusOut, pattern.getFocusOutTextFromValue(value));
        // The focus-out text is parsed back too; the value may come back normalised, as amounts
        // gain a second decimal.
        assertEquals(back, pattern.getValueFromFocusOutText(focusOut));
        assertEquals(back, pattern.getValueFromFocusInText(focusIn));
    }

    @Test
    public void dateChecksMonthsAndLeapDays() {
        Pattern date = manager.getPatternById("date");
        // 2024 is a leap year, so February 29 passes; 2023 below is not, and gives an empty
        // string.
        assertRoundTrip(date, "20240229", "20240229", "2024-02-29", "20240229");
        assertEquals("", date.getFocusInTextFromValue("20230229"));
        assertEquals("", date.getValueFromFocusInText("20241301"));
        // A value one digit short, or one written with slashes, is rejected.
        assertEquals("", date.getFocusOutTextFromValue("2024031"));
        assertEquals("", date.getFocusOutTextFromValue("2024/03/15"));
        assertEquals("", date.getValueFromFocusOutText("2024-13-01"));

        // Hand-built formats without a day, or with a two-digit year, read back the same value:
        // 202403 and 000101.
        DatePattern yearMonth = new DatePattern();
        yearMonth.setValueFormat("yyyyMM");
        yearMonth.setFocusInTextFormat("yyyyMM");
        assertEquals("202403", yearMonth.getValueFromFocusInText("202403"));
        DatePattern twoDigitYear = new DatePattern();
        twoDigitYear.setValueFormat("yyMMdd");
        twoDigitYear.setFocusInTextFormat("yyMMdd");
        assertEquals("000101", twoDigitYear.getValueFromFocusInText("000101"));
    }

    @Test
    public void timeAndMask() {
        assertRoundTrip(manager.getPatternById("time"), "093015", "093015", "09:30:15", "093015");
        Pattern phone = manager.getPatternById("phone");
        assertRoundTrip(phone, "13800138000", "13800138000", "138-0013-8000", "13800138000");
        // A short value is padded with leading zeros to the mask's eleven digits before the dashes
        // go in, so 42 becomes 000-0000-0042.
        assertEquals("000-0000-0042", phone.getFocusOutTextFromValue("42"));
        // One letter where the mask wants a digit rejects the whole text.
        assertEquals("", phone.getValueFromFocusOutText("138-0013-800a"));
        MaskPattern noTextFormat = new MaskPattern();
        noTextFormat.setValueFormat("999");
        // Without a focus-in format, a mask pattern gives an empty string.
        assertEquals("", noTextFormat.getFocusInTextFromValue("123"));
    }

    @Test
    public void currencyDelimitersPrecisionAndSign() {
        Pattern amount = manager.getPatternById("amount");
        // The value -1234567.5 gains a second decimal in every form, and thousands separators
        // appear only after focus leaves.
        assertRoundTrip(amount, "-1234567.5", "-1234567.50", "-1,234,567.50", "-1234567.50");
        // A stored value without a point is read in hundredths, so 12345 shows as 123.45, while
        // typed 12 becomes 12.00.
        assertEquals("123.45", amount.getFocusOutTextFromValue("12345"));
        assertEquals("12.00", amount.getValueFromFocusInText("12"));
        // A value this long does not fit the pattern and is rejected.
        assertEquals("", amount.getFocusOutTextFromValue("12345678901.5"));
        // NoNegative drops the sign. The manager hands out a fresh copy on each lookup, so this
        // affects only this instance.
        amount.setPropertyValue("NoNegative", "true");
        assertEquals("5.50", amount.getFocusOutTextFromValue("-5.5"));

        CurrencyPattern whole = new CurrencyPattern();
        whole.setValueFormat("0000");
        whole.setFocusInTextFormat("0000");
        whole.setFocusOutTextFormat("0,000");
        // The pattern is initialised from an empty property string; with the four-digit formats,
        // 9999 shows as 9,999 and reads back unchanged.
        whole.initFromPropertyString("");
        assertEquals("9,999", whole.getFocusOutTextFromValue("9999"));
        assertEquals("9999", whole.getValueFromFocusInText("9999"));
    }

    @Test
    public void listsFromPropertiesAndPassThrough() {
        // The sex list shows value 2 as 女; a value not in the list, such as 3, gives an empty
        // string.
        assertRoundTrip(manager.getPatternById("sex"), "2", "2", "女", "2");
        assertEquals("", manager.getPatternById("sex").getFocusOutTextFromValue("3"));
        assertRoundTrip(manager.getPatternById("text"), "abc", "abc", "abc", "abc");
        // The text pattern passes values through unchanged, and null comes back as an empty
        // string.
        assertEquals("", manager.getPatternById("text").getValueFromFocusOutText(null));
    }

    @Test
    public void listsAndPrecisionFromTheToolkitContext() {
        // Creating the context registers it by this name. The currency pattern's iCollName,
        // CurrencyIColl, names the list it reads from the context.
        Context ctx = new Context("TellerCltCtx");
        IndexedCollection currencies = new IndexedCollection();
        String[][] rows = {{"CNY", "人民币", "2"}, {"JPY", "日元", "0"}};
        for (int i = 0; i < rows.length; i++) {
            KeyedCollection record = new KeyedCollection();
            record.setValueAt("CurrencyCode", rows[i][0]);
            record.setValueAt("CurrencyName", rows[i][1]);
            record.setValueAt("DotNumber", rows[i][2]);
            currencies.addElement(record);
        }
        ctx.setValueAt("CurrencyIColl", currencies);

        WsbccExternalizePattern currency = (WsbccExternalizePattern) manager.getPatternById("currency");
        assertRoundTrip(currency, "JPY", "JPY", "日元", "JPY");
        // Each record becomes a choice: its code is the value and its name is the focus-out text.
        assertEquals(2, currency.getValueColl().length);
        assertEquals("人民币", currency.getFocusOutColl()[0]);

        CurrencyPattern amount = (CurrencyPattern) manager.getPatternById("amount");
        // Precision follows the chosen currency's DotNumber. With JPY's 0, 1234.5 shows as 1,234;
        // with CNY's 2, it shows as 1,234.50.
        amount.updateCurrencyCode("JPY");
        assertEquals(0, amount.getPrecision());
        assertEquals("1,234", amount.getFocusOutTextFromValue("1234.5"));
        amount.updateCurrencyCode("CNY");
        assertEquals(2, amount.getPrecision());
        assertEquals("1,234.50", amount.getFocusOutTextFromValue("1234.5"));
    }
}
