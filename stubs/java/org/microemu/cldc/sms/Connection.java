package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in of the phone network for Connector.open("sms://NUMBER"). MicroEmulator's own class of this name
 * (microemu-jsr-120 2.0.3) opens no connection (open returns null), so a sent text would vanish; this one,
 * ahead of it on the host's class path, prints each text message with its number on the host's output. As a
 * phone does (JSR-120), it refuses an address that is no number ("sms://" ["+"] digits [":" port]).
 */
public class Connection implements MessageConnection, ClosedConnection {
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		if (!name.substring(name.indexOf("://") + 3).matches("(\\+?[0-9]+)?(:[0-9]+)?")) {
			throw new IllegalArgumentException("no SMS address: " + name);
		}
		Connection c = new Connection();
		c.address = name;
		return c;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String to) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("the stand-in sends text messages only");
		}
		Text m = new Text();
		m.setAddress(to);
		return m;
	}

	/**
	 * Always 1 here; JSR-120 counts the segments the text needs.
	 */
	public int numberOfSegments(Message m) {
		return 1;
	}

	/**
	 * JSR-120 blocks here until a message arrives; this stub always throws.
	 */
	public Message receive() throws IOException {
		throw new IOException("the stand-in of the phone network delivers no messages");
	}

	public void send(Message m) throws IOException {
		String to = m.getAddress();
		System.out.println("[phone network] SMS to " + to.substring(to.indexOf("://") + 3) + ": "
				+ ((TextMessage) m).getPayloadText());
	}

	public void setMessageListener(MessageListener l) {
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		private String address, text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String a) {
			address = a;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String t) {
			text = t;
		}
	}
}
