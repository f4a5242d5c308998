package com.ixderio.lg.interceptor.sdk;

import java.util.regex.Pattern;

/**
* Maps addresses to node names.
*/
public class UplinkConfig {
	private static final UplinkConfig CURRENT = new UplinkConfig();

	// scheme, user, host, then port or path
	private static final Pattern ADDRESS = Pattern.compile("^([^:/]+://)?([^@/]*@)?([^:/]*).*$");

	public static UplinkConfig getCurrent() {
		return CURRENT;
	}

	/** The address's host, lower-cased. nodeType is not used: this configuration knows one kind of node. */
	public String getNodeRealName(String address, short nodeType) {
		return ADDRESS.matcher(address).replaceFirst("$3").toLowerCase();
	}
}
