/*
 * Stand-in for the push server and its server-list source, which can't be had here: a plain Java
 * program on 127.0.0.1 that speaks the push protocol and computes each answer from the request.
 *
 *   java stubs/server/stubserver/PushServer.java [port] [interval]
 *
 * port: the push port (9000 if not given); the server list ("127.0.0.1:port") is served over
 * HTTP on port + 1 at /servers. interval: the heartbeat interval in seconds that each strategy
 * gives (2 if not given). Each line of standard input is the JSON body of a 1006 message pushed
 * to every connected device. Each packet received and sent is printed.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {
	/** Each packet received, as "msgId seq body". */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final List<Socket> devices = new CopyOnWriteArrayList<Socket>();
	private final ServerSocket server;
	private final HttpServer http;
	private final int interval;
	private int seq = 0;

	public PushServer(int port, int interval) throws IOException {
		this.interval = interval;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port + 1), 0);
		http.createContext("/servers", exchange -> {
			byte[] list = ("127.0.0.1:" + port + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, list.length);
			exchange.getResponseBody().write(list);
			exchange.close();
		});
		http.start();
		new Thread(this::accept).start();
	}

	private void accept() {
		try {
			while (true) {
				Socket device = server.accept();
				devices.add(device);
				new Thread(() -> serve(device)).start();
			}
		} catch (IOException e) {
			System.out.println("server closed");
		}
	}

	private void serve(Socket device) {
		try {
			DataInputStream in = new DataInputStream(device.getInputStream());
			while (true) {
				int[] head = new int[6];
				for (int i = 0; i < head.length; i++) {
					head[i] = in.readInt();
				}
				byte[] body = new byte[head[1]];
				in.readFully(body);
				String text = new String(body, StandardCharsets.UTF_8);
				received.add(head[2] + " " + head[3] + " " + text);
				System.out.println("<- " + head[2] + " seq=" + head[3] + " " + text);
				String answer = answer(head[2], text);
				if (answer != null) {
					send(device, head[2], head[3], answer);
				}
			}
		} catch (IOException e) {
			devices.remove(device);
			System.out.println("device gone");
		}
	}

	private String answer(int msgId, String body) {
		String strategy = "\"strategy\":{\"interval\":" + interval + ",\"timeout\":" + interval * 3 + ",\"retrys\":3}";
		switch (msgId) {
		case 1001:
			return "{\"ret_code\":0,\"ret_msg\":\"ok\"," + strategy + "}";
		case 1002:
			return "{\"ret_code\":0," + strategy + "}";
		case 1003:
			return "{\"ret_code\":0," + fields(body, "appid", "pkg", "action") + "}";
		case 1004:
			Matcher tags = Pattern.compile("\"tags\":(\\[[^\\]]*\\])").matcher(body);
			return "{\"ret_code\":0," + fields(body, "appid", "cmd", "pkg") + ",\"succeed_tags\":"
					+ (tags.find() ? tags.group(1) : "[]") + ",\"failed_tags\":[]}";
		case 1005:
			return "{\"ret_code\":0," + fields(body, "alias", "pkg") + "}";
		case 2002:
			return "{\"ret_code\":0,\"ret_msg\":\"ok\"}";
		default:
			return null; // a device's feedback to a push
		}
	}

	/** The string fields of the request with these keys, as JSON members. */
	private static String fields(String body, String... keys) {
		List<String> members = new ArrayList<String>();
		for (String key : keys) {
			Matcher value = Pattern.compile("\"" + key + "\":(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(body);
			members.add("\"" + key + "\":" + (value.find() ? value.group(1) : "\"\""));
		}
		return String.join(",", members);
	}

	private static void send(Socket device, int msgId, int seq, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		synchronized (device) {
			DataOutputStream out = new DataOutputStream(device.getOutputStream());
			for (int value : new int[] {1, data.length, msgId, seq, 0, 0}) {
				out.writeInt(value);
			}
			out.write(data);
			out.flush();
		}
		System.out.println("-> " + msgId + " seq=" + seq + " " + body);
	}

	/** Pushes a 1006 message with this body to every connected device; says to how many. */
	public synchronized int push(String body) {
		int count = 0;
		seq++;
		for (Socket device : devices) {
			try {
				send(device, 1006, seq, body);
				count++;
			} catch (IOException e) {
				System.out.println("push failed: " + e);
			}
		}
		return count;
	}

	public void close() throws IOException {
		http.stop(0);
		server.close();
		for (Socket device : devices) {
			device.close();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		PushServer server = new PushServer(port, args.length > 1 ? Integer.parseInt(args[1]) : 2);
		System.out.println("push server on 127.0.0.1:" + port + ", server list on http://127.0.0.1:" + (port + 1) + "/servers");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.trim().isEmpty()) {
				System.out.println("pushed to " + server.push(line.trim()) + " devices");
			}
		}
	}
}
