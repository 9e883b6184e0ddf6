package com.obmerex.echannels.dp.base;

/**
 * Points the services at a fresh in-memory H2 database through the WebSphere naming stand-in,
 * and every test's log at one file in target/.
 */
public class TestDatabase {
    public static final String LOG_FILE = "target/dp-";

    public static void use(String name) {
        Log.setLogFileName(LOG_FILE);
        System.setProperty("dp.jndi." + name, "jdbc:h2:mem:" + name + ";MODE=DB2;DB_CLOSE_DELAY=-1");
        DBAccessService.setDataSourceName(name, "V5.0");
    }
}
