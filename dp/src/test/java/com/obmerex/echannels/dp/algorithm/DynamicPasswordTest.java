/*
 * Exercises the counter-based 8-character token. A client from generateClient supplies the key and
 * starting counter. One DynamicPassword plays the phone that produces passwords, and another plays
 * the server that validates them. validCounterStep and tryCount limit how far ahead the server
 * accepts or searches.
 */
package com.obmerex.echannels.dp.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmerex.echannels.dp.server.DynamicPasswordClient;

import org.junit.jupiter.api.Test;

public class DynamicPasswordTest {

    /**
     * Builds a DynamicPassword from the client's key and a chosen counter, used both as phone and
     * as server.
     */
    private static DynamicPassword token(DynamicPasswordClient client, int counter) {
        DynamicPassword dp = new DynamicPassword();
        dp.setPrivateKey(String.valueOf(client.privateKey));
        dp.setCounter(counter);
        return dp;
    }

    @Test
    public void newTokenPasswordIsAcceptedOnceAndWrongOneRefused() {
        DynamicPasswordClient client = new DynamicPassword().generateClient();
        String password = token(client, client.counter).getPassword();
        assertEquals(8, password.length());

        DynamicPassword server = token(client, client.counter);
        // The guess is always different from the real password, so its refusal cannot happen by
        // coincidence.
        assertFalse(server.validatePassword("00000000".equals(password) ? "11111111" : "00000000"));
        assertTrue(server.validatePassword(password));
        // Success leaves the server counter one past the counter of the accepted password.
        assertEquals(client.counter + 1, server.getCounter());
        // the counter has moved past it: the same password again is refused
        assertFalse(server.validatePassword(password));
    }

    @Test
    public void counterJumpOfValidCounterStepIsRefused() {
        DynamicPasswordClient client = new DynamicPassword().generateClient();
        // within and tooFar are successive passwords from the phone started 14 ahead, falling on
        // either side of the 16-step limit as the server counts it.
        DynamicPassword phone = token(client, client.counter + 14);
        String within = phone.getPassword();
        String tooFar = phone.getPassword();

        DynamicPassword server = token(client, client.counter);
        server.setValidCounterStep(16);
        assertTrue(server.validatePassword(within));

        server = token(client, client.counter);
        server.setValidCounterStep(16);
        assertFalse(server.validatePassword(tooFar));

        // outside the try window it is not found at all
        server = token(client, client.counter);
        // With only 10 tries the server's search stops short of the phone's counter, so even the
        // in-step password is refused.
        server.setTryCount(10);
        assertFalse(server.validatePassword(within));
    }
}
