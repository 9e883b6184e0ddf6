/*
 * Checks the HTML answer table and query string that DynamicCardBean builds for a challenge, using
 * an 80-cell card whose cells are easy to tell apart. It also checks DynamicUserBean's default
 * user id.
 */
package com.obmerex.echannels.dp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class DynamicCardBeanTest {

    /**
     * Counts occurrences of part, overlapping ones included, because each search restarts one past
     * the previous hit.
     */
    private static int count(String html, String part) {
        int n = 0;
        for (int i = html.indexOf(part); i != -1; i = html.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void inputTableAndQueryStringFollowTheChallenge() {
        // These are static fields, so setting them here changes the layout for every bean in the
        // JVM.
        DynamicCardBean.cardLen = 80;
        DynamicCardBean.lenPerUnit = 2;
        DynamicCardBean.columnNum = 10;
        DynamicCardBean bean = new DynamicCardBean();
        StringBuffer card = new StringBuffer();
        for (int i = 0; i < 80; i++) {
            // Cell i holds 'A'+i%26 then 'a'+i/26, so cell 15 is Pa, 79 (79%26 = 1, 79/26 = 3) is
            // Bd, and 03 is Da.
            card.append((char) ('A' + i % 26)).append((char) ('a' + i / 26));
        }
        String serial = "157903";

        String filled = bean.getUserInputTable(serial, card.toString(), null, "c");
        assertTrue(filled.contains("name=\"passField0\" size=\"2\" maxlength=\"2\" value=\"Pa\""));
        assertTrue(filled.contains("name=\"passField1\" size=\"2\" maxlength=\"2\" value=\"Bd\""));
        assertTrue(filled.contains("name=\"passField2\" size=\"2\" maxlength=\"2\" value=\"Da\""));
        assertEquals(3, count(filled, "type=\"password\""));

        String labels = "ABCDEFGHIJKLMNOPQR";
        String[] forms = {bean.getUserInputTable(serial, "c"), bean.getUserInputTable(serial, labels, "c")};
        for (int f = 0; f < forms.length; f++) {
            assertEquals(3, count(forms[f], "type=\"password\""));
            // 8 header rows, because 80 cells in 10 columns fill 80/10 = 8 rows.
            assertEquals(8, count(forms[f], "<tr> <th"));
            for (int k = 0; k < 3; k++) {
                assertEquals(1, count(forms[f], "name=\"passField" + k + "\""));
            }
        }
        // The 18 labels split into 10 for columns and 8 for rows, so J heads the last column and R
        // labels the last row, which holds challenged cell 79 and is drawn highlighted.
        assertTrue(forms[1].contains("<th>J</th>") && forms[1].contains("bgcolor=\"#FF9999\">R</th>"));

        assertEquals("passField0=Pa&passField1=Bd&passField2=Da", bean.getUserInputParam(serial, card.toString()));
        assertTrue(new DynamicUserBean().getUserId(null).startsWith("User"));
    }
}
