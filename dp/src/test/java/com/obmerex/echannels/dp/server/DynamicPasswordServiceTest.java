/*
 * Runs one dynamic password service through a card's life on a new test database. Two cards are
 * issued and printed once, and one is bound to a customer. A password made from that card's key
 * and counter is accepted once, and failures then freeze the customer until it is unfrozen.
 * Finally a card is invalidated.
 */
package com.obmerex.echannels.dp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmerex.echannels.dp.algorithm.DynamicPassword;
import com.obmerex.echannels.dp.base.DynamicPasswordException;
import com.obmerex.echannels.dp.base.TestDatabase;

import org.junit.jupiter.api.Test;

public class DynamicPasswordServiceTest {

    @Test
    public void tokenIssueBindValidateAndFreeze() throws Exception {
        // System.nanoTime makes the database name different on each run.
        TestDatabase.use("tokens" + System.nanoTime());
        DynamicPasswordService service = new DynamicPasswordService();
        service.initialize();
        // With an error count of 2, the second failed check freezes the customer, as traced below.
        service.setErrorCount(2);
        service.setEncKey("bankKey");

        assertEquals("1", service.generateCardInfo(2, "t1"));
        String printed = service.enquiryCardInfos("1", 0);
        assertTrue(printed.contains("ClientID: 1") && printed.contains("ClientID: 2"));
        // A second enquiry from the same start prints nothing, because both cards were printed by
        // the first.
        assertEquals("", service.enquiryCardInfos("1", 0));
        DynamicPasswordClient client = service.getClientInfo("1");
        assertEquals(1, client.clientState);
        // The printed sheet carries each card's private key, so the stored key must match what was
        // printed.
        assertTrue(printed.contains("PrivateKey:" + client.privateKey + "\n"));

        service.linkCardToUser("1", "c1", null, "t1");
        assertEquals(2, service.getClientInfo("1").clientState);
        assertEquals(client.privateKey, service.getUserInfo("c1", null).privateKey);

        DynamicPassword token = new DynamicPassword();
        // The token gets the stored key and counter, so its password is the one the service
        // expects next, and accepting it raises the stored counter by one.
        token.setPrivateKey(String.valueOf(client.privateKey));
        token.setCounter(client.counter);
        String password = token.getPassword();
        assertTrue(service.validateUserPassword("c1", null, password));
        // The same password again is a replay: it fails and counts as the first error.
        assertFalse(service.validateUserPassword("c1", null, password));
        assertEquals(client.counter + 1, service.getUserInfo("c1", null).counter);

        // two failures (the replay above was the first) freeze the customer: even a right one fails
        assertFalse(service.validateUserPassword("c1", null, "00000000"));
        assertEquals(1, service.getUserInfo("c1", null).state);
        assertFalse(service.validateUserPassword("c1", null, token.getPassword()));
        service.unfrozenUser("c1", "t1");
        assertEquals(0, service.getUserInfo("c1", null).state);
        service.frozenUser("c1", "t1");
        assertEquals(1, service.getUserInfo("c1", null).state);

        // Card 2 was printed (state 1) but never bound, and invalidating it gives state 3.
        assertEquals(3, service.invalidCardInfo("2", "t1").clientState);

        // the keys are stored under the service's key: a service without it can't read them
        assertThrows(DynamicPasswordException.class, () -> new DynamicPasswordService().getUserInfo("c1", null));
    }
}
