package COM.ibm.db2.jdbc.app;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for DB2's app driver: takes jdbc:db2: URLs and opens, with the user and password it is
 * given, the JDBC URL that the system property dp.db.url names; by default an H2 file database
 * dpdemo in the working directory, in DB2 mode.
 */
public class DB2Driver implements Driver {

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		return DriverManager.getConnection(System.getProperty("dp.db.url", "jdbc:h2:./dpdemo;MODE=DB2"), info);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:db2:");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
