/*
 * Stand-in for the carrier's MMS gateway (the real one can't be had here), for local runs and tests.
 * It listens on loopback only (127.0.0.1 unless told otherwise), speaks the line protocol the MMS
 * agent uses (CONNECT, PING, MMSSEND in plain, AES and crypt form, REPORT), and prints everything it
 * gets to System.out.
 */
package mmsgateway;

import com.telvolin.broker.util.encode.AESEncryption;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MmsGatewayStub {
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"([^\"]+)\"");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern CHARSET = Pattern.compile("charset=([\\w-]+)");

	private final String host;
	private final int port;
	private final String id;
	private final String password;
	private final long pingInterval;
	private final AESEncryption aes = new AESEncryption();
	/** Reports waiting for a report connection, per login ID, kept across connections. */
	private final Map<String, LinkedBlockingDeque<String>> reports = new ConcurrentHashMap<>();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private volatile ServerSocket server;

	/** A refused MMSSEND: the code and DESC go back in the ACK. */
	private static final class Refuse extends Exception {
		final int code;
		Refuse(int code, String desc) {
			super(desc);
			this.code = code;
		}
	}

	public MmsGatewayStub(String host, int port, String id, String password, long pingInterval) {
		this.host = host;
		this.port = port;
		this.id = id;
		this.password = password;
		this.pingInterval = pingInterval;
	}

	public int start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		daemon(this::acceptLoop, "mms-gateway-accept");
		return server.getLocalPort();
	}

	public void stop() {
		List<Closeable> all = new ArrayList<>(clients);
		all.add(server);
		for (Closeable c : all) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String host = System.getProperty("gateway.host", "127.0.0.1");
		MmsGatewayStub gw = new MmsGatewayStub(host,
				Integer.parseInt(System.getProperty("gateway.port", "9100")),
				System.getProperty("gateway.id", "magent"),
				System.getProperty("gateway.password", "magent123"),
				Long.parseLong(System.getProperty("gateway.ping-interval", "10000")));
		int bound = gw.start();
		System.out.println("MMS gateway stand-in listening on " + host + ":" + bound);
		Thread.currentThread().join();
	}

	private static void log(String s) {
		System.out.println(s);
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				clients.add(s);
				daemon(() -> serve(s), "mms-gateway-" + s.getPort());
			} catch (IOException e) {
				if (!server.isClosed()) {
					log("accept failed: " + e);
				}
			}
		}
	}

	private void serve(Socket s) {
		String who = String.valueOf(s.getRemoteSocketAddress());
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			List<String> b = readBlock(in);
			if (b == null) {
				log(who + " closed before CONNECT");
				return;
			}
			Map<String, String> m = fields(b);
			if (!b.get(0).equalsIgnoreCase("BEGIN CONNECT")) {
				log(who + " refused, first block is not CONNECT: " + String.join(" | ", b));
				write(out, "BEGIN ACK", "CODE:300", "DESC:connect required", "END");
				return;
			}
			boolean ok = id.equals(m.get("ID")) && password.equals(m.get("PASSWORD"));
			String login = m.get("ID");
			log("login " + who + " ID=" + login + " REPORT=" + m.get("REPORT") + " VERSION=" + m.get("VERSION")
					+ (ok ? " accepted" : " refused"));
			if (!ok) {
				write(out, "BEGIN ACK", "CODE:301", "DESC:invalid id or password", "END");
				return;
			}
			write(out, "BEGIN ACK", "CODE:100", "DESC:OK", "END");
			if ("Y".equalsIgnoreCase(m.get("REPORT"))) {
				reportLoop(login, in, out);
			} else {
				sendLoop(login, in, out);
			}
		} catch (IOException e) {
			log(who + " connection ended: " + e);
		} finally {
			clients.remove(s);
		}
	}

	private void sendLoop(String login, InputStream in, OutputStream out) throws IOException {
		while (true) {
			List<String> b = readBlock(in);
			if (b == null) {
				log("send connection " + login + " closed by agent");
				return;
			}
			String cmd = b.get(0);
			if (cmd.equalsIgnoreCase("BEGIN PING")) {
				String key = clean(fields(b).get("KEY"));
				log("PING " + login + " KEY=" + key);
				write(out, "BEGIN PONG", "KEY:" + key, "END");
			} else if (cmd.equalsIgnoreCase("BEGIN MMSSEND")) {
				handleSend(login, b.subList(1, b.size()), out);
			} else {
				log("unexpected block on send connection " + login + ", closing: " + String.join(" | ", b));
				return;
			}
		}
	}

	private void handleSend(String login, List<String> lines, OutputStream out) throws IOException {
		Map<String, String> h = new HashMap<>();
		String key = "";
		int code = 100;
		String desc = "OK";
		try {
			boolean crypt = !lines.isEmpty() && lines.get(0).matches("\\d{8}");
			List<String> src = lines;
			String text = null;
			if (crypt) {
				String b64 = String.join("", lines.subList(1, lines.size())).replace(" ", "");
				try {
					text = aes.decrypt(Base64.getDecoder().decode(b64));
				} catch (Exception e) {
					throw new Refuse(408, "undecodable message");
				}
				src = Arrays.asList(text.split("\r\n", -1));
			}
			int i = 0;
			for (; i < src.size() && !src.get(i).isEmpty(); i++) {
				put(h, src.get(i));
			}
			// A line after a flushed CRLF may carry the prefix twice ("MDATA:MDATA:"): strip them all.
			List<String> body = src.subList(i, src.size()).stream().filter(l -> l.startsWith("MDATA:"))
					.map(l -> l.replaceFirst("^(MDATA:)+", "")).collect(Collectors.toList());
			key = h.getOrDefault("KEY", "");
			boolean aesForm = !crypt && h.containsKey("PHONESIZE");
			String receiver = h.getOrDefault("RECEIVER", "");
			if (aesForm) {
				try {
					receiver = aes.decrypt(Base64.getDecoder().decode(receiver));
				} catch (Exception e) {
					receiver = "<undecodable " + receiver + ">";
				}
			}
			log("MMSSEND " + login + " form=" + (crypt ? "crypt" : aesForm ? "aes" : "plain") + " KEY=" + key
					+ " RECEIVER=" + receiver + " SENDER=" + h.get("SENDER") + " SUBJECT=" + h.get("SUBJECT"));
			if (crypt && Integer.parseInt(lines.get(0)) != text.getBytes().length) {
				throw new Refuse(407, "size mismatch");
			}
			if (!receiver.matches("\\d+")) {
				throw new Refuse(401, "invalid receiver");
			}
			Map<String, Integer> counts = parseMime(String.join("\r\n", body), crypt);
			check(h, "CONTENTCNT", counts.get("all"), 402, "content count mismatch");
			check(h, "TEXTCNT", counts.get("text"), 403, "text count mismatch");
			if (!crypt) {
				check(h, "IMGCNT", counts.get("image"), 404, "image count mismatch");
				check(h, "AUDCNT", counts.get("audio"), 405, "audio count mismatch");
				check(h, "MPCNT", counts.get("video"), 406, "video count mismatch");
			}
		} catch (Refuse r) {
			code = r.code;
			desc = r.getMessage();
		}
		key = clean(key);
		write(out, "BEGIN ACK", "KEY:" + key, "CODE:" + code, "DESC:" + desc, "END");
		log("ACK " + login + " KEY=" + key + " CODE=" + code + " DESC=" + desc);
		if (code == 100) {
			String net = "Y".equalsIgnoreCase(h.get("PSKTYN")) ? "SKT" : "Y".equalsIgnoreCase(h.get("PKTFYN")) ? "KTF"
					: "Y".equalsIgnoreCase(h.get("PLGTYN")) ? "LGT" : "ETC";
			String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			queue(login).offer(block("BEGIN REPORT", "KEY:" + key, "CODE:1000", "TIME:" + time, "NET:" + net,
					"DESC:delivered", "END"));
		}
	}

	private static void check(Map<String, String> h, String name, int found, int code, String desc) throws Refuse {
		if (!String.valueOf(found).equals(h.get(name))) {
			throw new Refuse(code, desc);
		}
	}

	/** Splits the MIME body into parts, prints each one and returns the part counts by kind. */
	private Map<String, Integer> parseMime(String mime, boolean crypt) throws Refuse {
		String[] ls = mime.split("\r\n", -1);
		Matcher bm = BOUNDARY.matcher(mime);
		String delim = "--" + (bm.find() ? bm.group(1) : "----=_NextPart_000_0049_01C851E9.827BA430");
		List<List<String>> parts = new ArrayList<>();
		List<String> cur = null;
		for (String l : ls) {
			if (l.equals(delim + "--")) {
				break;
			} else if (l.equals(delim)) {
				cur = new ArrayList<>();
				parts.add(cur);
			} else if (cur != null) {
				cur.add(l);
			}
		}
		Map<String, Integer> counts = new HashMap<>(Map.of("all", parts.size(), "text", 0, "image", 0, "audio", 0,
				"video", 0, "other", 0));
		for (int n = 1; n <= parts.size(); n++) {
			List<String> p = parts.get(n - 1);
			Map<String, String> ph = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			int i = 0;
			for (; i < p.size() && !p.get(i).isEmpty(); i++) {
				put(ph, p.get(i));
			}
			List<String> pb = new ArrayList<>(p.subList(Math.min(i + 1, p.size()), p.size()));
			while (!pb.isEmpty() && pb.get(pb.size() - 1).isEmpty()) {
				pb.remove(pb.size() - 1);
			}
			String ct = ph.getOrDefault("Content-Type", "");
			String kind = ct.startsWith("text/") ? "text" : ct.startsWith("image/") ? "image"
					: ct.startsWith("audio/") ? "audio" : ct.startsWith("video/") ? "video" : "other";
			counts.merge(kind, 1, Integer::sum);
			String enc = ph.getOrDefault("Content-Transfer-Encoding", "");
			String info;
			try {
				if (kind.equals("text") && crypt) {
					info = "text=\"" + escape(String.join("\r\n", pb)) + "\"";
				} else {
					byte[] data = Base64.getDecoder().decode(String.join("", pb).replace(" ", ""));
					if (kind.equals("text")) {
						Matcher cm = CHARSET.matcher(ct);
						String t = enc.equalsIgnoreCase("aes_base64") ? aes.decrypt(data)
								: new String(data, cm.find() ? Charset.forName(cm.group(1)) : StandardCharsets.UTF_8);
						info = "text=\"" + escape(t) + "\"";
					} else {
						Matcher nm = NAME.matcher(ct);
						info = "name=" + (nm.find() ? nm.group(1) : "?") + " bytes=" + data.length;
					}
				}
			} catch (Exception e) {
				log("  part " + n + " " + kind + " (" + ct + ") undecodable: " + e);
				throw new Refuse(408, "undecodable part");
			}
			log("  part " + n + " " + kind + " (" + ct + ", " + enc + ", svc " + ph.get("Content-Svc") + ", seq "
					+ ph.get("Content-Seq") + ") " + info);
		}
		return counts;
	}

	private void reportLoop(String login, InputStream in, OutputStream out) {
		LinkedBlockingDeque<String> q = queue(login);
		while (true) {
			String rep;
			try {
				rep = q.poll(pingInterval, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
			try {
				if (rep != null) {
					out.write(rep.getBytes(StandardCharsets.UTF_8));
					out.flush();
					log("REPORT sent to " + login + ": " + rep.replace("\r\n", " | "));
				} else {
					write(out, "BEGIN PING", "KEY:PING REQ", "END");
					log("PING sent on report connection " + login);
				}
				List<String> reply = readBlock(in);
				if (reply == null) {
					throw new EOFException("closed by agent");
				}
				log("reply on report connection " + login + ": " + String.join(" | ", reply));
			} catch (IOException e) {
				if (rep != null) {
					q.offerFirst(rep);
				}
				log("report connection " + login + " ended" + (rep != null ? ", report requeued" : "") + ": " + e);
				return;
			}
		}
	}

	private LinkedBlockingDeque<String> queue(String login) {
		return reports.computeIfAbsent(login, k -> new LinkedBlockingDeque<>());
	}

	/** Reads lines up to END (not included). Returns null on end of stream before the first line. */
	private static List<String> readBlock(InputStream in) throws IOException {
		List<String> lines = new ArrayList<>();
		while (true) {
			String l = readLine(in);
			if (l == null) {
				if (lines.isEmpty()) {
					return null;
				}
				throw new EOFException("end of stream inside block: " + String.join(" | ", lines));
			}
			if (l.equalsIgnoreCase("END")) {
				return lines;
			} else if (!lines.isEmpty() || !l.isEmpty()) {
				lines.add(l);	// blank lines before the command line are skipped
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b == -1) {
				return buf.size() == 0 ? null : buf.toString(StandardCharsets.UTF_8);
			}
			buf.write(b);
		}
		String l = buf.toString(StandardCharsets.UTF_8);
		return l.endsWith("\r") ? l.substring(0, l.length() - 1) : l;
	}

	private static Map<String, String> fields(List<String> block) {
		Map<String, String> m = new HashMap<>();
		for (String l : block.subList(1, block.size())) {
			put(m, l);
		}
		return m;
	}

	private static void put(Map<String, String> m, String line) {
		int c = line.indexOf(':');
		if (c > 0) {
			m.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
		}
	}

	private static String block(String... lines) {
		return String.join("\r\n", lines) + "\r\n";
	}

	private static void write(OutputStream out, String... lines) throws IOException {
		out.write(block(lines).getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Echoed values are kept to one line, with no colon in them. */
	private static String clean(String v) {
		return v == null ? "" : v.replace(":", "").replace("\r", "").replace("\n", "");
	}

	private static String escape(String s) {
		return s.replace("\r", "\\r").replace("\n", "\\n");
	}
}
