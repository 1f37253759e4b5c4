package com.cocos.push.service;

import com.cocos.push.service.util.PushLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The socket under PushConnection: a thread that connects once connect() names the server, then
 * reads each packet (a header of six big-endian ints: version, body length, msgId, seq, checksum,
 * flag; then the JSON body) and hands it on. A transport is used for one connection.
 */
public class PushTransport extends Thread {
	private final Socket socket = new Socket();
	private volatile DataOutputStream out = null;
	private volatile boolean closed = false;
	private String host = null;
	private int port;

	public PushTransport() {
		super("PushTransport");
	}

	public synchronized void connect(String host, int port) {
		if (this.host == null) {
			this.host = host;
			this.port = port;
			notifyAll();
		}
	}

	@Override
	public void run() {
		DataInputStream in;
		try {
			synchronized (this) {
				while (host == null && !closed) {
					wait();
				}
			}
			if (closed) {
				return;
			}
			PushLog.debug("connect to " + host + ":" + port);
			socket.connect(new InetSocketAddress(host, port), 30000);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(socket.getOutputStream());
		} catch (Exception e) {
			if (!closed) {
				PushLog.error("connect to " + host + ":" + port + " failed: " + e);
				PushConnection.onConnectFailed();
			}
			return;
		}
		PushConnection.onConnectSucceed();
		try {
			while (true) {
				PushPacket pack = new PushPacket();
				pack.setPackVersion(in.readInt());
				byte[] body = new byte[in.readInt()];
				pack.setDataLength(body.length);
				pack.setMsgId(in.readInt());
				pack.setSeq(in.readInt());
				pack.setChecksum(in.readInt());
				pack.setFlag(in.readInt());
				in.readFully(body);
				pack.setData(new String(body, "UTF-8"));
				PushConnection.dispatchReceived(pack);
			}
		} catch (IOException e) {
			PushLog.debug("connection ended: " + e);
		}
		if (!closed) {
			PushConnection.onConnectionClosed();
		}
	}

	public synchronized boolean send(byte[] bytes) {
		try {
			out.write(bytes);
			out.flush();
			return true;
		} catch (Exception e) {
			PushLog.error("send failed: " + e);
			return false;
		}
	}

	public void close() {
		closed = true;
		synchronized (this) {
			notifyAll();
		}
		try {
			socket.close();
		} catch (IOException e) {
			PushLog.debug("close: " + e);
		}
	}
}
