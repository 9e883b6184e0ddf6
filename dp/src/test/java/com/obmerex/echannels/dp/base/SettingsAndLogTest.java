/*
 * Reads the shipped settings.xml by dotted id, where a group such as allowedClient comes back as a
 * Hashtable. It also checks that Log appends a tab-separated line to a file named from a prefix
 * and the current date.
 */
package com.obmerex.echannels.dp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

public class SettingsAndLogTest {

    @Test
    public void shippedSettingsAreReadByDottedId() {
        Settings.loadXMLSettings("settings.xml");
        assertEquals("jdbc/dp", Settings.getSettingValue("DBResource.resourceName"));
        assertEquals("23456789ABCDEFGHIJKLMNPQRSTUVWXYZ", Settings.getSettingValue("cardSettings.cardChars"));
        Hashtable clients = (Hashtable) Settings.getSettingValue("allowedClient");
        assertEquals("localhost", clients.get("branch"));
        assertEquals(2, clients.size());
    }

    @Test
    public void logLineLandsInTheDailyFile() throws Exception {
        Log.setLogFileName(TestDatabase.LOG_FILE);
        String msg = "log test " + System.nanoTime();
        Log.log("teller9", null, msg);
        // The path joins the configured prefix, today's date in yyyy-MM-dd form and .log.
        File file = new File(TestDatabase.LOG_FILE + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        // The user and message must be joined by a single tab, so the null second argument adds
        // nothing between them.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("teller9\t" + msg));
    }
}
