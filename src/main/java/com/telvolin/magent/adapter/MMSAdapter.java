package com.telvolin.magent.adapter;

import com.telvolin.broker.annotation.MemberField;
import com.telvolin.magent.AuthEvent;
import com.telvolin.magent.AuthFailException;
import com.telvolin.magent.MessageResource;
import com.telvolin.magent.ServerCommunicationException;
import com.telvolin.magent.config.MagentConfig;
import com.telvolin.magent.struct.AuthStruct;
import com.telvolin.magent.struct.MMSProtocolController;
import com.telvolin.magent.struct.MMSReportBuffer;
import com.telvolin.magent.struct.MMSSendStruct;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One connection to the MMS gateway. It connects and logs in on first use: REPORT N for send,
 * REPORT Y for receiveReport. A login fires AuthEvent for actor type 2 (send) or 1 (report).
 */
public class MMSAdapter {
	private static final MessageResource resource = MessageResource.getResource(MMSAdapter.class);
	private static final Logger logger = Logger.getLogger("mms_gate");

	@MemberField(nullable = false)
	String host = null;
	@MemberField(nullable = false)
	int port = 0;
	@MemberField(nullable = false)
	String id = null;
	@MemberField(nullable = false)
	String password = null;
	@MemberField
	String version = "1.0";
	/** Idle time after which the monitor pings a send connection, and its check period. */
	@MemberField(elementName = "ping-interval")
	long pingInterval = 30 * 1000;

	private Socket socket = null;
	private MMSProtocolController controller = null;
	/** null until first use, then whether this is a send connection. */
	private Boolean sendMode = null;
	private volatile long lastUse = 0;
	private Thread monitor = null;

	private synchronized MMSProtocolController connect(boolean send) throws IOException {
		sendMode = send;
		if (controller != null) {
			return controller;
		}
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), 10 * 1000);
			MMSProtocolController c = MMSProtocolController.getInstance();
			c.setStream(new BufferedInputStream(s.getInputStream()), new BufferedOutputStream(s.getOutputStream()));
			c.auth(new AuthStruct(id, password, version), new HashMap<String, String>(), send);
			socket = s;
			controller = c;
		} catch (AuthFailException afe) {
			s.close();
			logger.error(resource.getBundle("gateway.auth.fail", afe.getMessage()));
			AuthEvent.fire(send ? 2 : 1, false);
			throw afe;
		} catch (IOException ioe) {
			s.close();
			throw new ServerCommunicationException(resource.getBundle("gateway.connect.fail",
					host, String.valueOf(port), ioe.toString()));
		}
		lastUse = System.currentTimeMillis();
		logger.info(resource.getBundle("gateway.connected", host, String.valueOf(port), send ? "N" : "Y"));
		AuthEvent.fire(send ? 2 : 1, true);
		notifyAll();
		return controller;
	}

	/**
	 * Sends the message and returns the gateway's ack (KEY, CODE, DESC).
	 */
	public Map<String, String> send(MMSSendStruct struct) throws Exception {
		MMSProtocolController c = connect(true);
		Map<String, String> map = new HashMap<String, String>();
		if (MagentConfig.getProperty("mms.encryptType", "false").equalsIgnoreCase("aes_crypt")) {
			c.msgSendCrypt(struct, map, 0, 0);
		} else {
			c.msgSend(struct, map, 0, 0);
		}
		lastUse = System.currentTimeMillis();
		return map;
	}

	/**
	 * Reads one block from the gateway: true when it was a report, which then goes into result.
	 */
	public boolean receiveReport(MMSReportBuffer result, int count, long interval) throws Exception {
		MMSProtocolController c = connect(false);
		Map<String, String> map = new HashMap<String, String>();
		if (!c.msgReport(result, map, count, interval)) {
			return false;
		}
		result.setReportLog(map.get("KEY"), map.get("CODE"), map.get("TIME"), map.get("DESC"), map.get("NET"),
				MagentConfig.getProperty("mms.send.use.buffer", "true").equalsIgnoreCase("true"));
		return true;
	}

	public synchronized void releaseConnection() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ioe) {
				logger.warn(resource.getBundle("gateway.close.fail"), ioe);
			}
		}
		socket = null;
		controller = null;
	}

	/**
	 * Returns once connected, or after timeout ms.
	 */
	public synchronized void waitForConnection(long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		for (long left = timeout; controller == null && left > 0; left = end - System.currentTimeMillis()) {
			wait(left);
		}
	}

	/**
	 * Starts the thread that reconnects a dropped connection and pings an idle send connection.
	 */
	public synchronized void startMonitorThread() {
		if (monitor != null) {
			return;
		}
		monitor = new Thread(this::monitor, "mms-gate-monitor-" + host + ":" + port);
		monitor.setDaemon(true);
		monitor.start();
	}

	private void monitor() {
		while (true) {
			try {
				Thread.sleep(pingInterval);
			} catch (InterruptedException ie) {
				return;
			}
			Boolean send;
			MMSProtocolController c;
			synchronized (this) {
				send = sendMode;
				c = controller;
			}
			try {
				if (send == null) {
					continue;
				} else if (c == null) {
					connect(send);
				} else if (send && System.currentTimeMillis() - lastUse >= pingInterval) {
					c.ping(new HashMap<String, String>());
					lastUse = System.currentTimeMillis();
				}
			} catch (Throwable thw) {
				logger.warn(resource.getBundle("gateway.monitor.fail", thw.toString()));
				if (c != null) {
					releaseConnection();
				}
			}
		}
	}
}
