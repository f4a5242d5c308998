/*
 * Tests InterHelpJms by building ActiveMQ text messages in memory and reading them back into
 * ServerInteraction and ClientInteraction objects, with no broker involved. Each test sets the
 * interceptor's system properties it needs. SettingsManagerImpl reads them again on every call, so
 * a property set inside a test takes effect at once. The checks cover the correlation header,
 * transport fields, producer peer addresses, reply-to peer addresses, the stop switch and
 * malformed headers.
 */
package com.ixderio.lg.interceptor.sdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTempQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.After;
import org.junit.Test;

public class InterHelpJmsTest {
	/**
	 * System property names read through SettingsManager. Tests set them to "true" and
	 * clearSettings removes them.
	 */
	private static final String HIDE = "com.ixderio.lg.interceptor.jms.hideJmsHeaders";
	private static final String DEBUG = "com.ixderio.lg.interceptor.debug";
	private static final String STOP = "com.ixderio.lg.interceptor.stopSendingCorrelation";

	/**
	 * Clearing after each test keeps one test's settings from leaking into the next, since the
	 * settings are live system properties.
	 */
	@After
	public void clearSettings() {
		System.clearProperty(HIDE);
		System.clearProperty(DEBUG);
		System.clearProperty(STOP);
	}

	/** A request from app-a to queue orders, with a property. */
	private static ActiveMQTextMessage request() throws Exception {
		ActiveMQTextMessage msg = new ActiveMQTextMessage();
		msg.setJMSDestination(new ActiveMQQueue("orders"));
		msg.setStringProperty("Customer", "c-42");
		// The correlation header written here is "app-a|broker-1/orders": the self address and the
		// peer address joined by '|'.
		InterHelpJms.writeHeaders(new ClientInteraction(null, "app-a", "broker-1/orders"), msg);
		return msg;
	}

	@Test
	public void headersCarryCorrelationAndTransportFields() throws Exception {
		ServerInteraction server = new ServerInteraction("app-b", null);
		assertTrue(InterHelpJms.extractTransportHeaders(request(), server));
		assertEquals("app-a", server.getCallerAddress());
		assertEquals("broker-1/orders", server.getCalleeAddress());
		// The property was set as "Customer". The evaluators lower-case the asked name, so the
		// lookup is by "customer".
		assertEquals("c-42", server.getMsgField("customer"));
		assertEquals("queue://orders", server.getMsgField("JMSDestination"));
		// The correlation header must not also appear as a message field, under any spelling of
		// its name.
		assertNull(server.getMsgField("LG_Header"));
	}

	@Test
	public void hideJmsHeadersKeepsOnlyProperties() throws Exception {
		// With the JMS headers hidden, only user properties such as Customer stay readable as
		// fields.
		System.setProperty(HIDE, "true");
		ServerInteraction server = new ServerInteraction("app-b", null);
		assertTrue(InterHelpJms.extractTransportHeaders(request(), server));
		assertEquals("c-42", server.getMsgField("customer"));
		assertNull(server.getMsgField("jmsdestination"));
		assertNull(server.getMsgField("jmspriority"));
		assertNull(server.getMsgField("jmsredelivered"));
	}

	@Test
	public void producerPeerAddressBecomesPeerAddress() throws Exception {
		// Debug on, so the interaction collects the debug text that the WARNING check reads.
		System.setProperty(DEBUG, "true");
		ActiveMQTextMessage msg = request();
		// UplinkConfig.getNodeRealName reduces this address to "broker-2" and the header's callee
		// "broker-1/orders" to "broker-1". The test expects a WARNING for this mismatch.
		InterHelpJms.writeProducerPeerAddress(msg, "tcp://Broker-2:61616/orders");
		ServerInteraction server = new ServerInteraction("app-b", "unknown");
		InterHelpJms.extractTransportHeaders(msg, server);
		InterHelpJms.extractProducerPeerAddress(msg, server);
		// The producer's address replaces the "unknown" peer address, even when it names another
		// node.
		assertEquals("tcp://Broker-2:61616/orders", server.getPeerAddr());
		assertTrue(server.getDebugInfo().contains("WARNING"));

		// the same node, spelled another way
		InterHelpJms.writeProducerPeerAddress(msg, "tcp://user@Broker-1:61616/orders");
		server = new ServerInteraction("app-b", "unknown");
		InterHelpJms.extractTransportHeaders(msg, server);
		InterHelpJms.extractProducerPeerAddress(msg, server);
		assertFalse(server.getDebugInfo().contains("WARNING"));
	}

	@Test
	public void replyToPeerAddressReachesTheReply() throws Exception {
		ActiveMQTempQueue temp = new ActiveMQTempQueue("ID:conn-1:1:1");
		ActiveMQTextMessage msg = request();
		msg.setJMSReplyTo(temp);
		InterHelpJms.writeReplyToPeerAddress(msg, "broker-1/orders");
		ServerInteraction server = new ServerInteraction("app-b", "broker-1/orders");
		// Stores the reply-to peer address as context data on server, where a ClientInteraction
		// built on server can read it.
		InterHelpJms.cacheReplyToPeerAddress(msg, server);

		ClientInteraction reply = new ClientInteraction(server, "app-b", "temp");
		// A reply to a destination other than the cached temporary one keeps its own peer address.
		InterHelpJms.retrieveReplyToPeerAddress(new ActiveMQTextMessage(), new ActiveMQQueue("other"), reply);
		assertEquals("temp", reply.getPeerAddr());
		InterHelpJms.retrieveReplyToPeerAddress(new ActiveMQTextMessage(), temp, reply);
		// The cached value is the peer address with " (Reply-To)" appended.
		assertEquals("broker-1/orders (Reply-To)", reply.getPeerAddr());

		msg.setJMSReplyTo(new ActiveMQQueue("replies"));
		InterHelpJms.writeReplyToPeerAddress(msg, "broker-1/orders");
		// A non-temporary reply-to destination gets the DO_NOT_REPLACE marker instead of an
		// address.
		assertEquals(InterHelpJms.DO_NOT_REPLACE, msg.getStringProperty(InterHelpJms.REPLY_TO_PEER_ADDRESS));
	}

	@Test
	public void consumerDerivesReplyToPeerAddressOnlyForTemporaryDestinations() throws Exception {
		ActiveMQTempQueue temp = new ActiveMQTempQueue("ID:conn-1:1:1");
		// No reply-to property is written on this message. The cached value is derived from
		// server's peer address: "broker-1/orders" becomes "broker-1/orders (Reply-To)".
		ActiveMQTextMessage msg = new ActiveMQTextMessage();
		msg.setJMSReplyTo(temp);
		ServerInteraction server = new ServerInteraction("app-b", "broker-1/orders");
		InterHelpJms.cacheReplyToPeerAddress(msg, server);
		assertEquals("broker-1/orders (Reply-To)", server.getContextData(InterHelpJms.REPLY_TO_PEER_ADDRESS));

		msg.setJMSReplyTo(new ActiveMQQueue("replies"));
		server = new ServerInteraction("app-b", "broker-1/orders");
		InterHelpJms.cacheReplyToPeerAddress(msg, server);
		assertNull(server.getContextData(InterHelpJms.REPLY_TO_PEER_ADDRESS));
	}

	@Test
	public void stopSendingCorrelationWritesNothing() throws Exception {
		System.setProperty(STOP, "true");
		ActiveMQTextMessage msg = new ActiveMQTextMessage();
		// The reply-to destination is a JMS header, not a property, so it does not count in
		// getPropertyNames.
		msg.setJMSReplyTo(new ActiveMQTempQueue("ID:conn-1:1:1"));
		InterHelpJms.writeHeaders(new ClientInteraction(null, "app-a", "broker-1/orders"), msg);
		InterHelpJms.writeProducerPeerAddress(msg, "broker-1/orders");
		InterHelpJms.writeReplyToPeerAddress(msg, "broker-1/orders");
		// With the stop switch on, none of the three write calls may add any property.
		assertFalse(msg.getPropertyNames().hasMoreElements());
	}

	@Test
	public void headerRules() throws Exception {
		ActiveMQTextMessage msg = new ActiveMQTextMessage();
		ServerInteraction server = new ServerInteraction("app-b", null);
		// A message with no correlation header, and a null server, each give false.
		assertFalse(InterHelpJms.extractTransportHeaders(msg, server));
		assertFalse(InterHelpJms.extractTransportHeaders(request(), null));

		msg.setStringProperty("LG_Header", "app-a");
		// A header with no '|' is rejected, and readHeader changes nothing, so the caller address
		// stays null.
		assertFalse(InterHelpJms.extractTransportHeaders(msg, server));
		assertNull(server.getCallerAddress());

		// a null address travels as an empty one and comes back null
		msg = new ActiveMQTextMessage();
		InterHelpJms.writeHeaders(new ClientInteraction(null, null, "broker-1/orders"), msg);
		// The header is "|broker-1/orders". The empty part before '|' becomes a null caller.
		assertTrue(InterHelpJms.extractTransportHeaders(msg, server));
		assertNull(server.getCallerAddress());
		assertEquals("broker-1/orders", server.getCalleeAddress());
	}
}
