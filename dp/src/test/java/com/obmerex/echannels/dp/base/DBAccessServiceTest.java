/*
 * Checks that DBAccessService, given a data source name it cannot resolve, connects through the
 * JDBC URL in the dp.db.url property instead. It also checks that the two services' main methods
 * create the tables and seed rows in that database.
 */
package com.obmerex.echannels.dp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmerex.echannels.dp.server.DynamicCardService;
import com.obmerex.echannels.dp.server.DynamicPasswordService;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

public class DBAccessServiceTest {

    @Test
    public void unknownDataSourceFallsBackToTheDriverWhereTheMainsMakeTheTables() throws Exception {
        Log.setLogFileName(TestDatabase.LOG_FILE);
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after the mains release their
        // connections, so the later connection still sees their tables.
        System.setProperty("dp.db.url", "jdbc:h2:mem:driver;MODE=DB2;DB_CLOSE_DELAY=-1");
        DBAccessService.setDataSourceName("no/such/resource", "V4.0");
        DynamicCardService.main(new String[0]);
        DynamicPasswordService.main(new String[0]);

        DBAccessService service = new DBAccessService();
        Connection conn = service.getDBConnection();
        assertTrue(conn.getMetaData().getURL().startsWith("jdbc:h2:mem:driver"));
        // The fallback connection logs in as DBUSER, as the metadata reports.
        assertEquals("DBUSER", conn.getMetaData().getUserName());
        String[] tables = {"CardInfo", "UserInfo", "dpSysUser", "DPClientInfo", "DPUserInfo"};
        for (int i = 0; i < tables.length; i++) {
            conn.createStatement().executeQuery("select count(*) from " + tables[i]).close();
        }
        ResultSet res = conn.createStatement().executeQuery("select count(*) from dpSysUser");
        res.next();
        // The mains leave exactly two dpSysUser rows, and DPSequenceNo starts with sequence ids 1
        // and 2.
        assertEquals(2, res.getInt(1));
        res = conn.createStatement().executeQuery("select sequenceID from DPSequenceNo order by sequenceID");
        res.next();
        assertEquals(1, res.getInt(1));
        res.next();
        assertEquals(2, res.getInt(1));
        service.releaseConnection(conn);
    }
}
