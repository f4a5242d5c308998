/*
 * Runs one request and its reply through an in-process ActiveMQ broker, calling InterHelpJms at
 * each point where an interceptor would act. The producer writes the correlation header, the
 * producer peer address and the reply-to peer address before sending. The consumer extracts them
 * into a ServerInteraction and answers on the temporary reply queue through a ClientInteraction
 * linked to that server. The original side then reads the reply's header. A last request sent
 * without the calls shows that no header is found.
 */
package com.ixderio.lg.interceptor.sdk.helpers;

import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.Interaction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
* Example: a request to queue orders and its reply, through an embedded ActiveMQ broker,
* with the producer's and the consumer's interceptor calls.
*/
public class JmsExample {
	/**
	 * Used as the request's peer address, so it becomes the callee in the header and both written
	 * peer addresses.
	 */
	private static final String QUEUE_ADDR = "vm://localhost/orders";

	public static void main(String[] args) throws Exception {
		// A non-persistent broker without JMX, living only for this run.
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		// create=false makes the vm transport connect to the broker started above rather than
		// start a new one.
		Connection conn = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
		try {
			// A JMS connection delivers no messages to receive() until started.
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createQueue("orders"));
			MessageConsumer consumer = session.createConsumer(session.createQueue("orders"));
			// A temporary reply queue, the kind of reply-to for which a reply-to peer address is
			// carried.
			TemporaryQueue replies = session.createTemporaryQueue();

			// producer: the request
			ClientInteraction request = new ClientInteraction(null, "app-a", QUEUE_ADDR);
			Message msg = session.createTextMessage("order 1");
			msg.setStringProperty("customer", "c-42");
			// The reply-to is set before writeReplyToPeerAddress, whose output depends on whether
			// the destination is temporary.
			msg.setJMSReplyTo(replies);
			InterHelpJms.writeHeaders(request, msg);
			InterHelpJms.writeProducerPeerAddress(msg, request.getPeerAddr());
			InterHelpJms.writeReplyToPeerAddress(msg, request.getPeerAddr());
			producer.send(msg);

			// consumer: the request comes in
			msg = consumer.receive(5000);
			// "unknown" holds the peer address only until extractProducerPeerAddress replaces it
			// with the producer's address.
			ServerInteraction server = new ServerInteraction("app-b", "unknown");
			System.out.println("header found: " + InterHelpJms.extractTransportHeaders(msg, server));
			InterHelpJms.extractProducerPeerAddress(msg, server);
			// This caches the server's peer address plus " (Reply-To)", so it runs after the
			// producer's address has been taken in.
			InterHelpJms.cacheReplyToPeerAddress(msg, server);
			System.out.println("caller: " + server.getCallerAddress() + ", callee: " + server.getCalleeAddress());
			System.out.println("peer address: " + server.getPeerAddr());
			// Field names are matched ignoring case.
			System.out.println("customer: " + server.getMsgField("customer") + ", JMSDestination: " + server.getMsgField("JMSDestination"));
			printDebug("consumer", server);

			// consumer: the reply
			Destination replyTo = msg.getJMSReplyTo();
			// Linking the reply to server lets retrieveReplyToPeerAddress read the cached context
			// data.
			ClientInteraction reply = new ClientInteraction(server, "app-b", replyTo.toString());
			Message answer = session.createTextMessage("order 1 accepted");
			// This runs before writeHeaders, so the reply's header carries the replaced peer
			// address as its callee.
			InterHelpJms.retrieveReplyToPeerAddress(answer, replyTo, reply);
			InterHelpJms.writeHeaders(reply, answer);
			System.out.println("reply peer address: " + reply.getPeerAddr());
			printDebug("reply", reply);
			session.createProducer(replyTo).send(answer);

			// producer: the reply comes in
			ServerInteraction back = new ServerInteraction("app-a", "unknown");
			// The original producer side reads the reply's correlation header.
			InterHelpJms.extractTransportHeaders(session.createConsumer(replies).receive(5000), back);
			System.out.println("reply caller: " + back.getCallerAddress() + ", callee: " + back.getCalleeAddress());

			// a request sent without the calls
			producer.send(session.createTextMessage("order 2"));
			// The message carries no correlation header, so false is expected.
			boolean found = InterHelpJms.extractTransportHeaders(consumer.receive(5000), new ServerInteraction("app-b", "unknown"));
			System.out.println("second request header found: " + found);
		} finally {
			conn.close();
			broker.stop();
		}
	}

	/**
	 * Prints nothing when the interaction has no debug text.
	 */
	private static void printDebug(String name, Interaction interaction) {
		if (!interaction.getDebugInfo().isEmpty())
			System.out.println(name + " debug:\n" + interaction.getDebugInfo());
	}
}
