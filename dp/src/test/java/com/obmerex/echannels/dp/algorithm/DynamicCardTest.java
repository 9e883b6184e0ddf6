/*
 * Checks DynamicCard on its own, with no database. It tests the shape of a generated card, how a
 * challenge marks cells in the user's cardInfo, and which answers pass. It also checks that a
 * challenge is refused once every cell has been used, unless repeats are allowed.
 */
package com.obmerex.echannels.dp.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmerex.echannels.dp.base.DynamicPasswordException;
import com.obmerex.echannels.dp.server.CardInfo;
import com.obmerex.echannels.dp.server.UserInfo;

import org.junit.jupiter.api.Test;

public class DynamicCardTest {

    @Test
    public void cardHasCellsFromCharsAndDistinctLabels() {
        DynamicCard card = new DynamicCard();
        card.setNeedRadomIdx(true);
        CardInfo info = card.generateCard();
        // 160 characters means 80 cells of two characters each, the layout the answer code below
        // relies on when it reads cell*2.
        assertEquals(160, info.cardString.length());
        for (int i = 0; i < info.cardString.length(); i++) {
            assertTrue(DynamicCard.chars.indexOf(info.cardString.charAt(i)) >= 0);
        }
        // idxStr holds 18 labels, and indexOf(charAt(i)) == i holds only when no label appears
        // twice.
        assertEquals(18, info.idxStr.length());
        for (int i = 0; i < info.idxStr.length(); i++) {
            assertEquals(i, info.idxStr.indexOf(info.idxStr.charAt(i)));
        }
    }

    @Test
    public void challengeMarksItsCellsAndOnlyTheirCharactersPass() throws Exception {
        DynamicCard card = new DynamicCard();
        UserInfo user = new UserInfo();
        user.cardString = card.generateCard().cardString;
        // The serial is three two-digit cell numbers: for example, 157903 challenges cells 15, 79
        // and 03.
        String serial = card.generateReqSerial(user);
        assertEquals(6, serial.length());
        user.lastSerial = serial;

        StringBuffer answer = new StringBuffer();
        int used = 0;
        for (int i = 0; i < 3; i++) {
            int cell = Integer.parseInt(serial.substring(2 * i, 2 * i + 2));
            // The challenged cells are read back as '1' in cardInfo, set on the user by
            // generateReqSerial.
            assertEquals('1', user.cardInfo.charAt(cell));
            answer.append(user.cardString.substring(cell * 2, cell * 2 + 2));
        }
        for (int i = 0; i < user.cardInfo.length(); i++) {
            if (user.cardInfo.charAt(i) == '1') {
                used++;
            }
        }
        assertEquals(3, used);
        assertTrue(card.validatePassward(user, answer.toString()));
        // Rotating the answer by one cell changes it only when the three pairs are not all equal,
        // so refusal is expected exactly when the strings differ.
        String wrong = answer.substring(2) + answer.substring(0, 2);
        assertEquals(!wrong.equals(answer.toString()), !card.validatePassward(user, wrong));
        assertFalse(card.validatePassward(user, "ZZZZZ1"));

        // a customer with failures gets the same challenge again
        user.errorCounter = 1;
        assertEquals(serial, card.generateReqSerial(user));
    }

    @Test
    public void usedUpCardIsRefusedUnlessRepeatsAreAllowed() throws Exception {
        DynamicCard card = new DynamicCard();
        UserInfo user = new UserInfo();
        StringBuffer full = new StringBuffer();
        for (int i = 0; i < 80; i++) {
            full.append('1');
        }
        user.cardInfo = full.toString();
        // With all 80 cells marked '1' there is nothing left to challenge, so it throws.
        // setAllowRepeat lets used cells be drawn again.
        assertThrows(DynamicPasswordException.class, () -> card.generateReqSerial(user));
        card.setAllowRepeat(true);
        assertEquals(6, card.generateReqSerial(user).length());
    }
}
