/*
 * Holds one TCP connection to the HSM, identified by serial in log lines. connectHSM opens it,
 * replacing any earlier one, ExchangeData runs one request and its length-prefixed reply, and
 * Close drops it.
 */
package com.em;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnionSocket {

	private static Log logger = LogFactory.getLog(UnionSocket.class);

	public int serial;
	private Socket socket = null;

	public UnionSocket(int serial) {
		this.serial = serial;
	}

	public boolean IsConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public boolean connectHSM(String host, int port) {
		Close();
		try {
			socket = new Socket(host, port);
			return true;
		} catch (Exception e) {
			logger.error("connectHSM failed [" + host + ":" + port + "]: " + e);
			return false;
		}
	}

	public void Close() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
			logger.error("Close failed: " + e);
		}
		// Cleared even when close throws, so IsConnected turns false and connectHSM starts fresh.
		socket = null;
	}

	// sends cmdStr, which already begins with its 2-byte length, and returns the reply without its length
	public String ExchangeData(String cmdStr) {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(cmdStr.getBytes("ISO-8859-1"));
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The reply length is a 2-byte big-endian unsigned value, 0 to 65535. readFully blocks
			// until that many bytes arrive. An early end of stream, or a socket never connected,
			// is caught and yields null.
			byte[] reply = new byte[in.readUnsignedShort()];
			in.readFully(reply);
			return new String(reply, "ISO-8859-1");
		} catch (Exception e) {
			logger.error("ExchangeData failed [" + serial + "]: " + e);
			return null;
		}
	}
}
