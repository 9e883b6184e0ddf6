/*
 * Configures DPService from a Tag for local mode against a database where DynamicCardService has
 * bound a card. It checks that a right answer passes. It then checks that after two wrong answers,
 * the tag's errorCount, the next challenge is refused.
 */
package com.obmerex.echannels.dp.btt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dse.base.Tag;
import com.obmerex.echannels.dp.base.DynamicPasswordException;
import com.obmerex.echannels.dp.base.TestDatabase;
import com.obmerex.echannels.dp.server.DynamicCardService;
import com.obmerex.echannels.dp.server.DynamicCardServiceTest;

import org.junit.jupiter.api.Test;

public class DPServiceTest {

    @Test
    public void localModeChecksAndLocksAtTheTagsErrorCount() throws Exception {
        String name = "btt" + System.nanoTime();
        TestDatabase.use(name);
        DynamicCardService cards = new DynamicCardService();
        cards.initialize();
        String card = DynamicCardServiceTest.issueAndBind(cards, "u1", "key1");

        Tag tag = new Tag();
        tag.addAttr("remoteAccess", "false");
        tag.addAttr("dbResource", name);
        tag.addAttr("dbResourceVersion", "V5.0");
        tag.addAttr("errorCount", "2");
        DPService service = new DPService();
        service.initializeFrom(tag);

        String challenge = service.generateUserPasswordIdx("u1", "key1");
        // The challenge text carries the serial before the first semicolon, and only that part is
        // used here.
        String serial = challenge.substring(0, challenge.indexOf(';'));
        assertTrue(service.validateUserPassword("u1", "key1", DynamicCardServiceTest.answer(serial, card)));

        // A fresh challenge is issued first, so the two wrong answers are given against it.
        service.generateUserPasswordIdx("u1", "key1");
        assertFalse(service.validateUserPassword("u1", "key1", "ZZZZZZ"));
        assertFalse(service.validateUserPassword("u1", "key1", "ZZZZZZ"));
        assertThrows(DynamicPasswordException.class, () -> service.generateUserPasswordIdx("u1", "key1"));
    }
}
