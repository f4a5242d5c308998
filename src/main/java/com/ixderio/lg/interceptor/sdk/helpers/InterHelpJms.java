package com.ixderio.lg.interceptor.sdk.helpers;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.SdkSettings;
import com.ixderio.lg.interceptor.internal.config.BooleanSetting;
import com.ixderio.lg.interceptor.internal.config.SettingsManagerImpl;
import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.MsgFieldTransportEvaluator;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.SettingsManager;
import com.ixderio.lg.interceptor.sdk.UplinkConfig;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

/**
* Helps with JMS interceptors.
* The methods in this class write correlation headers on the producer side
* and read them back on the consumer side, including the peer address
* handling for reply-to temporary Destinations.
*/
@Deprecated
public class InterHelpJms extends InterHelpBase {
	/**
	* Whether to send JMS headers.
	*/
	public static final boolean SEND_JMS_HEADERS = !SettingsManager.getSettings().getBoolean("com.ixderio.lg.interceptor.jms.hideJmsHeaders", false);

	// Dynamic form of the setting, checked on each message.
	private static final BooleanSetting DYNAMIC_SEND_JMS_HEADERS = SettingsManagerImpl.singleton().getBooleanSetting("!com.ixderio.lg.interceptor.jms.hideJmsHeaders", false);

	/**
	* Optional string that ends the peer address created for a reply-to temporary Destination.
	* This has no impact on its internal representation.
	*/
	public static final String REPLY_TO_ADDR_DEFAULT_ENDING = "(Reply-To)";

	/**
	* Use this key to declare and retrieve the peer address of a producer when dealing with reply-to temporary destinations.
	*/
	public static final String PRODUCER_PEER_ADDRESS = "LG_Header_Producer_PeerAddress";

	/**
	* Use this name to set and retrieve the reply-to peer address (to determine with which JMS producer it is associated).
	*/
	public static final String REPLY_TO_PEER_ADDRESS = "LG_Header_ReplyTo_PeerAddress";

	/**
	* Use this name to set and retrieve the name of the reply-to Destination the reply-to peer address belongs to.
	*/
	public static final String REPLY_TO_DEST_NAME = "ReplyTo_DestName";

	/**
	* If a JMS producer sets the reply-to peer address to this value, there is no need to correlate its reply-to Destination with its peer address (e.g. it is not a temporary Queue nor a temporary Topic).
	*/
	public static final String DO_NOT_REPLACE = "LG_Header_ReplyTo_Not_Temporary";

	/**
	* Returns true if a header was found, false otherwise.
	* No header will be found, for example, when an invocation
	* hits the server but was not issued by an LG-enabled client.
	*/
	public static boolean extractTransportHeaders(Message message, ServerInteraction interaction) throws Exception {
		// A missing interaction or message is treated the same as "no header found".
		if (interaction == null)
			return false;

		if (message == null)
			return false;

		Map<String, String> jmsProperties = new HashMap<String, String>();

		// collect the message properties
		{
			Enumeration<?> enumer = message.getPropertyNames();
			while (enumer.hasMoreElements()) {
				String key = (String) enumer.nextElement();
				// getStringProperty applies the JMS conversion rules, so non-string properties
				// arrive as their string form.
				String value = message.getStringProperty(key);
				// Property names are lower-cased so header lookups ignore case; two properties
				// that differ only in case collapse to one entry, the later one winning.
				jmsProperties.put(key.toLowerCase(), value); // keys are stored in lower case
			}
		}

		// Read on every message, so toggling the setting takes effect without a restart, unlike
		// SEND_JMS_HEADERS, which is fixed when the class loads.
		if (DYNAMIC_SEND_JMS_HEADERS.getValue()) {
			// JMS Basic Headers (do not include JMS Properties)
			jmsProperties.put("jmsredelivered",
					Boolean.toString(message.getJMSRedelivered()));
			// Standard JMS headers go in after the properties, so they overwrite any property with
			// the same lower-cased name.
			jmsProperties.put("jmsdeliverymode",
					Integer.toString(message.getJMSDeliveryMode()));
			jmsProperties.put("jmsexpiration",
					Long.toString(message.getJMSExpiration()));
			jmsProperties.put("jmstimestamp",
					Long.toString(message.getJMSTimestamp()));
			jmsProperties.put("jmspriority",
					Integer.toString(message.getJMSPriority()));

			Destination dest = message.getJMSDestination();
			if (dest != null) {
				jmsProperties.put("jmsdestination",
					dest.toString());
			}
			dest = message.getJMSReplyTo();
			if (dest != null) {
				jmsProperties.put("jmsreplyto",
					dest.toString());
			}

			// Optional headers
			setIfNonNull(jmsProperties, "jmsmessageid", message.getJMSMessageID());
			setIfNonNull(jmsProperties, "jmscorrelationid", message.getJMSCorrelationID());
			setIfNonNull(jmsProperties, "jmstype", message.getJMSType());
		}

		// 1. the LG header is taken out of the transport headers
		String compositeHeader = jmsProperties.remove(LG_TRANSPORT_LC);

		// 2. just blindly add all transport headers in order for sub-processes to be able to get to transport headers
		if (!GeneralUtil.isBlank(jmsProperties)) {
			// The LG header has already been removed, so sub-processes see every transport header
			// except the correlation header itself.
			MsgFieldTransportEvaluator eval = new MsgFieldTransportEvaluator(jmsProperties);
			interaction._addMsgFieldEvaluator(eval);
		}

		// 3. we now handle LG header detection
		if (compositeHeader == null)
			return false;

		// otherwise, we have a header; let's extract the info for real
		return InterHelpBase.readHeader(compositeHeader, interaction);
	}

	/**
	* Attempts to determine the "peer address" of the message
	* producer. Relies on the header being there. If the middleware
	* product is more loose about this and the header is missing, this
	* will have no effect.
	*/
	public static void extractProducerPeerAddress(Message message, ServerInteraction interaction) throws Exception {
		boolean debugOn = SdkSettings.isDebugOn();
		StringBuilder buf = null;
		if (debugOn) {
			buf = new StringBuilder("Debugging InterHelpJms.extractProducerPeerAddress");
			buf.append("\nSelf Address = ");
			buf.append(interaction.getSelfAddr());
			buf.append("\nPeer Address = ");
			buf.append(interaction.getPeerAddr());
			buf.append("\nCaller = ");
			buf.append(interaction.getCallerAddress());
			buf.append("\nCallee = ");
			buf.append(interaction.getCalleeAddress());
			buf.append("\nProducer peer addr = ");
			buf.append(message.getStringProperty(PRODUCER_PEER_ADDRESS));
		}

		// The finally block records the debug trace even when reading the property throws.
		try {
			String addr = message.getStringProperty(PRODUCER_PEER_ADDRESS);
			if (addr != null) {
				if (debugOn) {
					String calleeAddr = interaction.getCalleeAddress();
					if (calleeAddr != null) {
						// compare the node names both addresses resolve to
						UplinkConfig uplink = UplinkConfig.getCurrent();
						// Both addresses are resolved to node names so that two spellings of the
						// same node are not reported as a mismatch.
						String calleeName = uplink.getNodeRealName(calleeAddr, (short) -256);
						String producerName = uplink.getNodeRealName(addr, (short) -256);
						if (!calleeName.equals(producerName)) {
							buf.append("\nWARNING: Callee and producer address are not referring to the same node ('");
							buf.append(calleeName);
							buf.append("' and '");
							buf.append(producerName);
							buf.append("' respectively); link correlation might be affected.");
						}
					}
					buf.append("\nPeer address set to be what the JMS producer reported: ");
					buf.append(addr);
				}
				// The producer-reported address replaces whatever peer address the interaction
				// had; without the property it is left unchanged.
				interaction.setPeerAddr(addr);
			} else {
				if (debugOn) {
					buf.append("\nINFO: Unable to figure out a peer address.");
				}
			}
		} finally {
			if (debugOn)
				interaction.addDebugInfo(buf.toString(), true, true);
		}
	}

	/**
	 * Stores the reply-to peer address and destination name as context data, where
	 * retrieveReplyToPeerAddress finds them. A non-blank producer value wins and is stored as is,
	 * including the DO_NOT_REPLACE marker. Otherwise it is derived from the current peer address,
	 * so running extractProducerPeerAddress first makes that the producer-reported one.
	 */
	public static void cacheReplyToPeerAddress(Message message, ServerInteraction interaction) throws Exception {
		Destination replyTo = message.getJMSReplyTo();
		if (replyTo == null)
			return;

		String addr = message.getStringProperty(REPLY_TO_PEER_ADDRESS);
		if (!GeneralUtil.isBlank(addr)) {
			// The producer provided the reply-to peer address
			interaction.setContextData(REPLY_TO_PEER_ADDRESS, addr);
			// Destinations that are neither Queue nor Topic give no name, and then no name is
			// stored.
			String name = getDestName(replyTo);
			if (name != null)
				interaction.setContextData(REPLY_TO_DEST_NAME, name);

			if (SdkSettings.isDebugOn())
				interaction.addDebugInfo("Reply-to peer address set from upstream JMS producer: " + addr, true, true);
		} else {
			// The producer did not provide a reply-to peer address
			String producerAddr = interaction.getPeerAddr();
			if (GeneralUtil.isBlank(producerAddr)) {
				if (SdkSettings.isDebugOn())
					interaction.addDebugInfo("No peer address - cannot create reply-to peer address", true, true);
				return;
			}

			// Only temporary destinations get a derived address; for others nothing is cached.
			if (replyTo instanceof TemporaryQueue || replyTo instanceof TemporaryTopic) {
				String calculatedAddr = createReplyToPeerAddress(producerAddr);
				interaction.setContextData(REPLY_TO_PEER_ADDRESS, calculatedAddr);
				String name = getDestName(replyTo);
				if (name != null)
					interaction.setContextData(REPLY_TO_DEST_NAME, name);

				if (SdkSettings.isDebugOn())
					interaction.addDebugInfo("Reply to peer address set from JMS consumer request processing: " + calculatedAddr, true, true);
			} else {
				if (SdkSettings.isDebugOn()) {
					String name = getDestName(replyTo);
					if (name == null)
						name = "UNKNOWN-NEITHER-TOPIC-NOR-QUEUE";
					interaction.addDebugInfo("No reply-to peer address cached - reply-to Destination has type " + replyTo.getClass().getName() + " and name " + name);
				}
			}
		}
	}

	/**
	 * The cached address becomes the peer address only when this reply destination's name matches
	 * the name cached while the request was processed.
	 */
	public static void retrieveReplyToPeerAddress(Message message, Destination replyTo, ClientInteraction interaction) throws Exception {
		// Look for a reply-to peer address cached while the request was
		// processed, to use it for the response sent to the reply-to destination.
		String addr = (String) interaction.getServerContextData(REPLY_TO_PEER_ADDRESS);
		// With the DO_NOT_REPLACE marker the peer address is deliberately left untouched.
		if (addr == null) {
			// No peer address available
			return;
		} else if (DO_NOT_REPLACE.equals(addr)) {
			// The producer told us here that there is no mapping to expect
			if (SdkSettings.isDebugOn())
				interaction.addDebugInfo("JMS producer hint: reply-to is not a temporary Destination");
		} else {
			// OK, we have an address candidate
			String savedName = (String) interaction.getServerContextData(REPLY_TO_DEST_NAME);
			String destName = getDestName(replyTo);
			if (GeneralUtil.equals(savedName, destName)) {
				// This is a match!
				if (SdkSettings.isDebugOn())
					interaction.addDebugInfo("Reply to peer address for JMS response processing: " + addr, true, true);
				interaction.setPeerAddr(addr);
			} else {
				if (SdkSettings.isDebugOn())
					interaction.addDebugInfo("This does not look like the reply-to destination we're looking for.\nLooking for \""+savedName+"\"\nFound \""+destName+"\".\nNote: this is a debug trace; it does not mean that something is wrong.", true, true);
			}
		}
	}

	/**
	* After you called <tt>writeHeader</tt> on a <tt>ClientInteraction</tt>
	* (using interaction methods or the several helpers provided in
	* this class), you then call this method in order to "write to a message header".
	* You pass in the current JMS message.
	*/
	public static void writeHeaders(ClientInteraction interaction, Message message) throws Exception {
		String headerValue = InterHelpBase.writeHeader(interaction);
		if (!GeneralUtil.isBlank(headerValue)) {
			// The consumer side lower-cases property names before looking up the LG header.
			message.setStringProperty("LG_Header", headerValue);
		}
	}

	public static void writeProducerPeerAddress(Message message, String producerPeerAddressSelf) throws Exception {
		// Nothing is written once correlation sending has been stopped, nor for a null address.
		if (SdkSettings.mustStopSendingCorrelation())
			return;

		if (producerPeerAddressSelf == null)
			return;

		message.setStringProperty(PRODUCER_PEER_ADDRESS, producerPeerAddressSelf);
	}

	public static void writeReplyToPeerAddress(Message message, String producerPeerAddressSelf) throws Exception {
		if (SdkSettings.mustStopSendingCorrelation())
			return;

		if (producerPeerAddressSelf == null)
			return;

		Destination replyTo = message.getJMSReplyTo();
		if (replyTo == null)
			return;

		String replyToAddress;
		// Temporary destinations get a derived address. Any other destination gets the
		// DO_NOT_REPLACE marker, so the consumer will not try to map it.
		if (replyTo instanceof TemporaryQueue || replyTo instanceof TemporaryTopic) {
			replyToAddress = createReplyToPeerAddress(producerPeerAddressSelf);
		} else {
			// The reply-to is not a temporary Destination.
			// We cannot infer a reply-to peer address
			replyToAddress = DO_NOT_REPLACE;
		}

		message.setStringProperty(REPLY_TO_PEER_ADDRESS, replyToAddress);
	}

	private static String createReplyToPeerAddress(String producerPeerAddressSelf) {
		// Capacity is exact: the address, one space and the ending. For example, "nodeA" (5 chars)
		// gives "nodeA (Reply-To)", which is 5 + 1 + 10 = 16 chars.
		StringBuilder replyToAddress = new StringBuilder(producerPeerAddressSelf.length() + REPLY_TO_ADDR_DEFAULT_ENDING.length() + 1);
		replyToAddress.append(producerPeerAddressSelf);
		replyToAddress.append(" ");
		replyToAddress.append(REPLY_TO_ADDR_DEFAULT_ENDING);
		return replyToAddress.toString();
	}

	private static void setIfNonNull(Map<String, String> map, String key, String value) {
		if (value != null)
			map.put(key, value);
	}

	/**
	* Only for Queue or Topic destinations.
	*/
	private static String getDestName(Destination dest) throws JMSException {
		// TemporaryQueue and TemporaryTopic extend Queue and Topic, so temporary destinations are
		// named here too.
		if (dest instanceof Queue)
			return ((Queue) dest).getQueueName();
		if (dest instanceof Topic)
			return ((Topic) dest).getTopicName();
		return null;
	}
}
