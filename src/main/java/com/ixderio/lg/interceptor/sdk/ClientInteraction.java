package com.ixderio.lg.interceptor.sdk;

/**
* The sending side of an interaction.
*/
public class ClientInteraction extends Interaction {
	private final ServerInteraction server;

	/** server: the interaction being processed while this one is sent, or null. */
	public ClientInteraction(ServerInteraction server, String selfAddr, String peerAddr) {
		super(selfAddr, peerAddr);
		this.server = server;
	}

	/** The server interaction's context data, null without a server. */
	public Object getServerContextData(String key) {
		return server == null ? null : server.getContextData(key);
	}
}
