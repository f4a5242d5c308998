package com.ixderio.lg.interceptor.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* The receiving side of an interaction.
*/
public class ServerInteraction extends Interaction {
	private String callerAddress;
	private String calleeAddress;
	private final Map<String, Object> contextData = new HashMap<String, Object>();
	private final List<MsgFieldTransportEvaluator> evaluators = new ArrayList<MsgFieldTransportEvaluator>();

	public ServerInteraction(String selfAddr, String peerAddr) {
		super(selfAddr, peerAddr);
	}

	/** Null until a correlation header is read. */
	public String getCallerAddress() {
		return callerAddress;
	}

	/** Null until a correlation header is read. */
	public String getCalleeAddress() {
		return calleeAddress;
	}

	/** Sets the addresses read from a correlation header. */
	public void _setCorrelation(String callerAddress, String calleeAddress) {
		this.callerAddress = callerAddress;
		this.calleeAddress = calleeAddress;
	}

	public void setContextData(String key, Object value) {
		contextData.put(key, value);
	}

	public Object getContextData(String key) {
		return contextData.get(key);
	}

	public void _addMsgFieldEvaluator(MsgFieldTransportEvaluator eval) {
		evaluators.add(eval);
	}

	/** The first non-null value that the evaluators give, else null. */
	public String getMsgField(String name) {
		for (MsgFieldTransportEvaluator eval : evaluators) {
			String value = eval.evaluate(name);
			if (value != null)
				return value;
		}
		return null;
	}
}
