package com.ibm.websphere.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Stand-in for WebSphere's naming: lookup(name) gives a DataSource on the JDBC URL that the
 * system property dp.jndi.NAME names (an H2 URL; put USER and PASSWORD in it where the database
 * has them). An unknown name throws NameNotFoundException.
 */
public class WsnInitialContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable environment) throws NamingException {
		return new InitialContext(true) {
			public Object lookup(String name) throws NamingException {
				String url = System.getProperty("dp.jndi." + name);
				if (url == null) {
					throw new NameNotFoundException(name);
				}
				JdbcDataSource dataSource = new JdbcDataSource();
				dataSource.setURL(url);
				return dataSource;
			}
		};
	}
}
