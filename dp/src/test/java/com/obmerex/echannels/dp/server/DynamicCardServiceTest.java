/*
 * Runs DynamicCardService against a fresh in-memory database for each test. It covers issuing,
 * printing and binding cards, challenge and answer with lockout, freezing, key change, expiry and
 * voiding. Two static helpers are shared with DPServiceTest: issueAndBind takes a card through
 * issue, download and binding, and answer reads the challenged cells off a card string.
 */
package com.obmerex.echannels.dp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmerex.echannels.dp.base.DynamicPasswordException;
import com.obmerex.echannels.dp.base.TestDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DynamicCardServiceTest {
    private DynamicCardService service;

    @BeforeEach
    public void freshDatabase() {
        // Each test gets its own database name. initialize and addUserTable then prepare the
        // service and the user tables before the test body runs.
        TestDatabase.use("cards" + System.nanoTime());
        service = new DynamicCardService();
        service.initialize();
        service.addUserTable();
    }

    /** The characters of the challenged cells, as the customer reads them off the card. */
    public static String answer(String serial, String cardString) {
        StringBuffer buf = new StringBuffer();
        // Each two digits of the serial name a cell two card characters long: serial 157903 gives
        // characters 30-31, 158-159 and 6-7.
        for (int i = 0; i + 2 <= serial.length(); i += 2) {
            int cell = Integer.parseInt(serial.substring(i, i + 2));
            buf.append(cardString.substring(cell * 2, cell * 2 + 2));
        }
        return buf.toString();
    }

    /** Issues a card, downloads it and binds it to the customer under key. */
    public static String issueAndBind(DynamicCardService service, String userId, String key) throws Exception {
        String cardNo = service.generateCardInfo(1, "t1");
        // Printing a batch moves a card from state 0 to 1, and the bind then sets state 2, as the
        // test below checks.
        service.enquiryCardInfos(cardNo, 1, "t1");
        String cardString = service.getCardInfo(cardNo).cardString;
        service.linkCardToUser(cardNo, userId, key, "t1");
        return cardString;
    }

    @Test
    public void issueDownloadBindAndRebind() throws Exception {
        // Card numbers run on from 1 and the call returns the first of the batch: two cards get 1
        // and 2, so the next single card is 3.
        assertEquals("1", service.generateCardInfo(2, "t1"));
        assertEquals("3", service.generateCardInfo(1, "t1", "cardKey"));
        assertEquals(0, service.getCardInfo("3").cardState);

        String printed = service.enquiryCardInfos("1", 10, "t1");
        assertTrue(printed.contains("CardNo: 1") && printed.contains("CardNo: 2") && printed.contains("CardNo: 3"));
        // Cards already printed are not printed again, so the same range now gives an empty
        // string.
        assertEquals("", service.enquiryCardInfos("1", 10, "t1"));
        assertEquals(1, service.getCardInfo("3").cardState);

        String card1 = service.getCardInfo("1").cardString;
        String encrypted3 = service.getCardInfo("3").cardString;
        // Card 3, issued with a card key, is not stored as the 160-character plain string, but
        // binding it with that key yields a 160-character card again.
        assertNotEquals(160, encrypted3.length());
        service.linkCardToUser("1", "u1", "pw", "t1");
        assertEquals(card1, service.getUserInfo("u1", "pw").cardString);
        assertEquals(2, service.getCardInfo("1").cardState);
        assertThrows(DynamicPasswordException.class, () -> service.linkCardToUser("1", "u2", "pw", "t1"));

        // Rebinding u1 to card 3 replaces card 1's characters and resets the customer's state to
        // 0.
        service.linkCardToUser("3", "u1", "cardKey", "pw2", "t1");
        UserInfo user = service.getUserInfo("u1", "pw2");
        assertEquals(160, user.cardString.length());
        assertNotEquals(card1, user.cardString);
        assertEquals(0, user.state);
    }

    @Test
    public void challengeAndAnswerLockAndUnlock() throws Exception {
        String card = issueAndBind(service, "u1", "pw");
        String serial = service.generateUserPasswordIdx("u1", "pw", "test").lastSerial;
        // getUserPasswordIdx returns the pending challenge with the card, without drawing a new
        // one.
        UserInfo again = service.getUserPasswordIdx("u1", "pw");
        assertEquals(serial, again.lastSerial);
        assertEquals(card, again.cardString);
        assertTrue(service.validateUserPassword("u1", "pw", answer(serial, card), "test"));

        serial = service.generateUserPasswordIdx("u1", "pw", "test").lastSerial;
        // Four wrong answers move the customer to state 1, and in that state no new challenge is
        // issued.
        for (int i = 0; i < 4; i++) {
            assertFalse(service.validateUserPassword("u1", "pw", "XXXXXX", "test"));
        }
        assertEquals(1, service.getUserInfo("u1", "pw").state);
        assertThrows(DynamicPasswordException.class, () -> service.generateUserPasswordIdx("u1", "pw", "test"));

        service.unfrozenUser("u1", "t1");
        serial = service.generateUserPasswordIdx("u1", "pw", "test").lastSerial;
        service.frozenUser("u1", "t1");
        assertThrows(DynamicPasswordException.class, () -> service.getUserPasswordIdx("u1", "pw"));
        // a frozen customer's right answer neither passes nor unfreezes, in either form
        String frozenAnswer = answer(serial, card);
        String frozenSerial = serial;
        assertThrows(DynamicPasswordException.class, () -> service.validateUserPassword("u1", "pw", frozenAnswer, "test"));
        assertThrows(DynamicPasswordException.class, () -> service.validateUserPassword("u1", "pw", frozenAnswer, frozenSerial, "test"));
        assertEquals(1, service.getUserInfo("u1", "pw").state);
        service.unfrozenUser("u1", "t1");

        // the five-argument form checks against the challenge it is given
        service.changeKey("u1", "pw", "pw3", "test");
        serial = service.getUserPasswordIdx("u1", "pw3").lastSerial;
        assertTrue(service.validateUserPassword("u1", "pw3", answer(serial, card), serial, "test"));
    }

    @Test
    public void expiredCardIsRefused() throws Exception {
        issueAndBind(service, "u1", "pw");
        Connection conn = service.getDBConnection();
        // Back-dating generateDateTime makes the bound card count as expired on the next
        // challenge.
        PreparedStatement update = conn.prepareStatement("update UserInfo set generateDateTime = ? where UserID = ?");
        update.setString(1, "200001010000");
        update.setString(2, "u1");
        update.executeUpdate();
        // The change is committed before the connection is released, so the service's own
        // connection sees it.
        conn.commit();
        service.releaseConnection(conn);
        assertThrows(DynamicPasswordException.class, () -> service.generateUserPasswordIdx("u1", "pw", "test"));
    }

    @Test
    public void voidOneCardAndARange() throws Exception {
        service.generateCardInfo(4, "t1");
        // State 3 marks a voided card, and invalidCardInfo returns the updated record.
        assertEquals(3, service.invalidCardInfo("2", "t1").cardState);
        assertEquals(3, service.getCardInfo("2").cardState);
        // The range is inclusive at both ends, and card 1 outside it keeps state 0.
        service.batchInvalidCardInfo("3", "4", "t1");
        assertEquals(0, service.getCardInfo("1").cardState);
        assertEquals(3, service.getCardInfo("4").cardState);
        // Voiding a card number that was never issued throws instead of doing nothing.
        assertThrows(DynamicPasswordException.class, () -> service.invalidCardInfo("9", "t1"));
    }
}
