/*
 * Supplies JDBC connections, either from a JNDI data source found by setDataSourceName or, failing
 * that, from a driver and URL built into getDBConnection. The data source is static, so one lookup
 * serves every instance.
 */
package com.obmerex.echannels.dp.base;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class DBAccessService {
	private static boolean needLog = true;
	private static DataSource dataSource;

	public static void setDataSourceName(String value,String version) {
		Hashtable parms = new Hashtable();
		// "V5.0" selects one initial context factory class, and any other version string selects
		// the other.
		if("V5.0".equals(version)){
			parms.put(Context.INITIAL_CONTEXT_FACTORY,"com.ibm.websphere.naming.WsnInitialContextFactory");		
		}else{
			parms.put(Context.INITIAL_CONTEXT_FACTORY,"com.ibm.ejs.ns.jndi.CNInitialContextFactory");		
		}
		try {
			dataSource = null;
			Context ctx = new InitialContext(parms);
			// If the lookup fails, dataSource stays null, so later connections take the fallback
			// path.
			dataSource = (DataSource) ctx.lookup(value);
		}catch(Exception e) {
			System.out.println("Failed to initialize the JDBCResource["+value+"]["+version+"] \nException: " + e.getMessage()
				);
			e.printStackTrace();
		}
	}

	public Connection getDBConnection() {

		try {
			if (dataSource != null) {
				Connection conn = dataSource.getConnection();
				// Pooled connections have auto-commit off, so callers must commit.
				// releaseConnection rolls back anything not committed.
				conn.setAutoCommit(false);
				return conn;
			} else {
				final String dbDriver = "COM.ibm.db2.jdbc.app.DB2Driver";
				final String dbURL = "jdbc:db2:demo";
				final String dbUserName = "dbuser";
				final String dbPassword = "DB_PASSWORD";

				try {
					Class clazz = Class.forName(dbDriver);
					Driver driver = (Driver) clazz.newInstance();
					DriverManager.registerDriver(driver);
				} catch (Exception e) {
					System.out.println("Exception from ConnectionManager.initialize():" + e);
				}
				return DriverManager.getConnection(dbURL, dbUserName, dbPassword);
			}
		} catch (Exception e) {
			e.printStackTrace();

			// Any failure yields null, so callers must check the result.
			return null;
		}
	}

	public void releaseConnection(Connection connection) {
		try {
			// Rollback errors are ignored so that close still runs.
			connection.rollback();
		} catch (Exception ex) {
		}
		try {
			connection.close();
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
	}
}
