package com.ixderio.lg.interceptor.sdk;

import java.util.Map;

/**
* Gives the value of a transport header, the name ignoring case.
*/
public class MsgFieldTransportEvaluator {
	private final Map<String, String> headers;

	/** headers: keys in lower case. */
	public MsgFieldTransportEvaluator(Map<String, String> headers) {
		this.headers = headers;
	}

	public String evaluate(String name) {
		return headers.get(name.toLowerCase());
	}
}
