package cn.fensadex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in, written here, for the app's own server (R.string.app_url) and for the
 * cell-location service CellLocator asks. It serves everything from one folder:
 * <ul>
 * <li>GET any path: the file at that path under the folder (query string ignored), else 404.</li>
 * <li>POST /upgrade.php (DownloadManager's update form: update, lastime, ...): when the folder
 * holds &lt;update&gt;.zip modified after lastime (Unix seconds), 200 with Project-Name: shqh,
 * Project-Update: &lt;update&gt;, Last-Updated: the file's time in Unix seconds and the zip as
 * body; else 304.</li>
 * <li>POST /message.php (HttpRequestTask's form: lastime, userid, ...): the newest line of
 * messages.txt ("&lt;unixtime&gt;;&lt;js args&gt;") whose time is after lastime, else an empty
 * body.</li>
 * <li>POST /glm/mmap: CellLocator's 55-byte request (cell id at bytes 31-34, area code at bytes
 * 35-38, big-endian), answered from cells.txt ("cid lac lat lon" a line, decimal degrees) with
 * short, byte, int status (0 found, 1 unknown), int latitude x 1e6, int longitude x 1e6.</li>
 * </ul>
 * Run: java -cp target/classes cn.fensadex.server.StandInServer &lt;folder&gt; [port]
 */
public class StandInServer {

	private final File folder;
	private final HttpServer server;

	public StandInServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		StandInServer s = new StandInServer(new File(args[0]), port);
		s.start();
		System.out.println("serving " + args[0] + " at http://localhost:" + s.getPort() + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (ex.getRequestMethod().equals("POST")) {
				byte[] body = ex.getRequestBody().readAllBytes();
				if (path.equals("/upgrade.php")) {
					upgrade(ex, parseForm(body));
				} else if (path.equals("/message.php")) {
					message(ex, parseForm(body));
				} else if (path.equals("/glm/mmap")) {
					cell(ex, body);
				} else {
					send(ex, 404, "text/plain", new byte[0]);
				}
			} else {
				File file = new File(folder, path);
				if (file.isFile()) {
					send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				} else {
					send(ex, 404, "text/plain", new byte[0]);
				}
			}
		} finally {
			ex.close();
		}
	}

	private void upgrade(HttpExchange ex, Map<String, String> form) throws IOException {
		String name = form.get("update");
		long lastime = parseLong(form.get("lastime"));
		File zip = new File(folder, name + ".zip");
		long time = zip.lastModified() / 1000;
		if (name == null || !zip.isFile() || time <= lastime) {
			ex.sendResponseHeaders(304, -1);
			return;
		}
		ex.getResponseHeaders().set("Project-Name", "shqh");
		ex.getResponseHeaders().set("Project-Update", name);
		ex.getResponseHeaders().set("Last-Updated", "" + time);
		send(ex, 200, "application/zip", Files.readAllBytes(zip.toPath()));
	}

	private void message(HttpExchange ex, Map<String, String> form) throws IOException {
		long lastime = parseLong(form.get("lastime"));
		String newest = "";
		long newestTime = lastime;
		File file = new File(folder, "messages.txt");
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				int i = line.indexOf(';');
				if (i < 1)
					continue;
				long time = Long.parseLong(line.substring(0, i).trim());
				if (time > newestTime) {
					newestTime = time;
					newest = line.trim();
				}
			}
		}
		send(ex, 200, "text/plain; charset=utf-8", newest.getBytes(StandardCharsets.UTF_8));
	}

	private void cell(HttpExchange ex, byte[] req) throws IOException {
		int cid = readInt(req, 31);
		int lac = readInt(req, 35);
		int status = 1;
		int lat = 0;
		int lon = 0;
		File file = new File(folder, "cells.txt");
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.trim().split("\\s+");
				if (f.length >= 4 && Integer.parseInt(f[0]) == cid && Integer.parseInt(f[1]) == lac) {
					status = 0;
					lat = (int) Math.round(Double.parseDouble(f[2]) * 1000000);
					lon = (int) Math.round(Double.parseDouble(f[3]) * 1000000);
					break;
				}
			}
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		// the request's leading short and its byte 16, echoed back before the status
		out.writeShort(((req[0] & 0xFF) << 8) | (req[1] & 0xFF));
		out.writeByte(req[16]);
		out.writeInt(status);
		out.writeInt(lat);
		out.writeInt(lon);
		out.close();
		send(ex, 200, "application/binary", buf.toByteArray());
	}

	private static int readInt(byte[] b, int at) {
		return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
	}

	private static long parseLong(String s) {
		return s == null || s.length() == 0 ? 0 : Long.parseLong(s.trim());
	}

	private static Map<String, String> parseForm(byte[] body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			if (pair.length() == 0)
				continue;
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	private static String contentType(String name) {
		if (name.endsWith(".html"))
			return "text/html";
		if (name.endsWith(".json"))
			return "application/json";
		return "application/octet-stream";
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// -1 sends Content-Length: 0; a length of 0 would mean chunked
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
