package com.ibm.ejs.ns.jndi;

import com.ibm.websphere.naming.WsnInitialContextFactory;

/**
 * Stand-in for the naming of WebSphere before V5.0: the same lookups as WsnInitialContextFactory.
 */
public class CNInitialContextFactory extends WsnInitialContextFactory {
}
