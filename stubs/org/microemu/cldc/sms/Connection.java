/*
 * Stand-in for the phone's SMS sending: what Connector.open("sms://<address>") opens inside
 * MicroEmulator (its Connector loads org.microemu.cldc.<scheme>.Connection from the JVM class path;
 * microemu-jsr-120's own one returns null). Must come before microemu-jsr-120 on the class path.
 * Written from the game's only caller, SmsSender: open, newMessage(TEXT_MESSAGE), setPayloadText,
 * send, close.
 *
 * A send to a short code (an address without a leading '+', the form billing numbers take) is
 * premium billing: it is refused as unpaid with an IOException and nothing is delivered, unless a
 * test sets billingPaid. A send to a '+' number is appended to the outbox file named by the
 * system property sms.outbox as one line "<address><TAB><text>" (line breaks in the text written
 * as \n). Without that property every send throws an IOException.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
	/** Only test code may set this; no start code does. */
	public static boolean billingPaid = false;

	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		address = strip(name);
		if (address.length() == 0) {
			throw new IOException("no address in " + name);
		}
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, "sms://" + address);
	}

	public Message newMessage(String type, String to) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		Text text = new Text();
		text.setAddress(to);
		return text;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public void send(Message message) throws IOException {
		if (!(message instanceof TextMessage)) {
			throw new IllegalArgumentException("not a text message");
		}
		String to = message.getAddress();
		to = to == null ? address : strip(to);
		if (!to.startsWith("+") && !billingPaid) {
			throw new IOException("premium SMS to " + to + " refused: not paid");
		}
		String outbox = System.getProperty("sms.outbox");
		if (outbox == null) {
			throw new IOException("no outbox: set -Dsms.outbox=FILE");
		}
		String body = ((TextMessage) message).getPayloadText();
		body = body == null ? "" : body.replace("\n", "\\n");
		synchronized (Connection.class) {
			Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
			try {
				out.write(to + "\t" + body + "\n");
			} finally {
				out.close();
			}
		}
	}

	/** "sms://+123:5000" gives "+123". */
	private static String strip(String url) {
		String rest = url.startsWith("sms://") ? url.substring(6) : url;
		int port = rest.indexOf(':');
		return port < 0 ? rest : rest.substring(0, port);
	}

	public Message receive() throws IOException {
		throw new IOException("receiving is not supported");
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("receiving is not supported");
	}

	public void close() {
	}

	/** The text message that newMessage hands out. */
	static final class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
