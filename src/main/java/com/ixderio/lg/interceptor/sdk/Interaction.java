package com.ixderio.lg.interceptor.sdk;

import java.util.logging.Logger;

/**
* What both sides of an interaction have: addresses and debug text.
*/
public abstract class Interaction {
	private static final Logger LOG = Logger.getLogger(Interaction.class.getName());

	private final String selfAddr;
	private String peerAddr;
	private final StringBuilder debugInfo = new StringBuilder();

	protected Interaction(String selfAddr, String peerAddr) {
		this.selfAddr = selfAddr;
		this.peerAddr = peerAddr;
	}

	public String getSelfAddr() {
		return selfAddr;
	}

	public String getPeerAddr() {
		return peerAddr;
	}

	public void setPeerAddr(String peerAddr) {
		this.peerAddr = peerAddr;
	}

	/** Appends info to the debug text, on a new line if newLine, and logs it if log. */
	public void addDebugInfo(String info, boolean newLine, boolean log) {
		if (newLine && debugInfo.length() > 0)
			debugInfo.append('\n');
		debugInfo.append(info);
		if (log)
			LOG.info(info);
	}

	public void addDebugInfo(String info) {
		addDebugInfo(info, true, false);
	}

	public String getDebugInfo() {
		return debugInfo.toString();
	}
}
