/*
 * Tests the bridge's network jobs: fetchUrl with caching, posts, uploads and broken downloads,
 * message polling on resume, bitmap loading, and SOAP registration and calls. They run against
 * StandInServer, which serves a temporary folder on port 18080, and against a JDK HttpServer on a
 * free loopback port when a test must see what was sent. startApp is overridden so the server
 * starts before the app. Jobs answer from their own threads, so await pumps the main looper until
 * the expected script shows up, and both servers stop after each test.
 */
package cn.fensadex.browser;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Vibrator;

import cn.fensadex.server.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** fetchUrl, message polling and SOAP against the server stand-in (port 18080, run under the flock). */
public class ServerJobsTest extends BrowserTestCase {
	static final String SERVER = "http://localhost:18080/";
	/**
	 * Declares the operations Add and Echo under a targetNamespace. For /nons, serve renames that
	 * attribute to name.
	 */
	static final String WSDL = "<?xml version=\"1.0\"?><wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\""
		+ " targetNamespace=\"http://tempuri.org/\"><wsdl:portType name=\"Calc\"><wsdl:operation name=\"Add\"/>"
		+ "<wsdl:operation name=\"Echo\"/></wsdl:portType></wsdl:definitions>";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public TestName test = new TestName();
	private StandInServer server;
	/**
	 * Created by serve or by the image test, and stopped in stopServers only if it was set.
	 */
	private HttpServer own;
	/** What the test's own server was sent: "METHOD path SOAPAction Content-Type\nbody". */
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	@Before
	@Override
	public void startApp() {
		// The polling test must have its message file in place before the server starts and the
		// app resumes, because the poll happens on resume.
		boolean poll = test.getMethodName().equals("pollsMessageOnResume");
		try {
			if (poll)
				write("messages.txt", "1700000000;'hi', 2\n");
			server = new StandInServer(tmp.getRoot(), 18080);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		server.start();
		if (!poll) {
			super.startApp();
			return;
		}
		// as at any later resume, the main window (registered 100 ms after create) is there when the app polls
		app = (AndroidApp) RuntimeEnvironment.getApplication();
		// The activity is created and idled before the rest of the lifecycle so that the main
		// window is registered when resume triggers the poll.
		ActivityController<BrowserActivity> launch = Robolectric.buildActivity(BrowserActivity.class).create();
		idle();
		activity = launch.start().postCreate(null).resume().postResume().visible().get();
		view = app.findView("main");
	}

	@After
	public void stopServers() {
		server.stop();
		if (own != null)
			own.stop(0);
	}

	@Test
	public void fetchUrlGetsAndCachesForCacheTime() throws Exception {
		write("page.txt", "one");
		// A unique query keeps cache entries from earlier runs from answering.
		String url = enc(SERVER + "page.txt?run=" + System.nanoTime());
		assertEquals("one", call("app/0/fetchUrl/" + url));
		write("page.txt", "two");
		// The file has changed, but the cached copy still answers.
		assertEquals("one", call("app/0/fetchUrl/" + url));
		// app.setValue stores a string; 0 turns the cache off
		assertEquals("true", call("app/0/setValue/cache_time/0"));
		assertEquals("two", call("app/0/fetchUrl/" + url));
		// The answer is the Base64 of two, trimmed because the encoder adds a newline.
		assertEquals("dHdv", call("app/0/fetchUrl/" + url + "/base64").trim());
	}

	@Test
	public void fetchUrlRefusesSystemFilesAndReportsHttpErrors() throws Exception {
		// File URLs into the app's data directory and into /sys both answer false, and the first
		// sets lastError to uri access forbidden.
		assertEquals("false", call("app/0/fetchUrl/" + enc("file:///data/data/cn.fensadex.browser/shared_prefs/x.xml")));
		assertEquals("uri access forbidden", call("app/0/lastError"));
		assertEquals("false", call("app/0/fetchUrl/" + enc("file:///sys/class")));
		// An HTTP error answers an empty string rather than false and records the status code.
		assertEquals("", call("app/0/fetchUrl/" + enc(SERVER + "missing.txt")));
		assertEquals("Status code: 404", call("app/0/lastError"));
	}

	@Test
	public void fetchUrlPostsFormAndUploadsFileWithCallback() throws Exception {
		String url = serve("ok") + "form";
		// A query-string body is posted as a form, the space is sent as a plus sign, and no
		// SOAPAction header appears, so it logs as null.
		assertEquals("ok", call("app/0/fetchUrl/" + enc(url) + "/" + enc("a=1&b=x y")));
		assertEquals("POST /form null application/x-www-form-urlencoded\na=1&b=x+y", requests.get(0));

		File upload = new File(AndroidApp.rootDir, "Updates/up" + System.nanoTime() + ".txt");
		Files.write(upload.toPath(), "file body".getBytes(UTF_8));
		// Callback id 2 makes the call answer null at once and later evaluate app._result(2,
		// "ok"). A JSON body together with a file map goes out as multipart, with fields as text
		// parts and the file with its name and text/plain type.
		assertEquals("null", call("app/2/fetchUrl/" + enc(url) + "/" + enc("{\"note\":\"hi\"}") + "/"
			+ enc("{\"doc\":\"" + upload.getName() + "\"}")));
		awaitScript("app._result(2, \"ok\")");
		String sent = requests.get(1);
		assertTrue(sent, sent.contains("multipart/form-data; boundary="));
		assertTrue(sent, sent.contains("name=\"note\"\r\n\r\nhi\r\n"));
		assertTrue(sent, sent.contains("name=\"doc\"; filename=\"" + upload.getName() + "\"\r\nContent-Type: text/plain\r\n\r\nfile body\r\n"));

		// a query-string post goes as text fields beside the file
		call("app/0/fetchUrl/" + enc(url) + "/" + enc("note=winter&crate=7") + "/" + enc("{\"doc\":\"" + upload.getName() + "\"}"));
		sent = requests.get(2);
		assertTrue(sent, sent.contains("name=\"note\"\r\n\r\nwinter\r\n") && sent.contains("name=\"crate\"\r\n\r\n7\r\n"));
		assertTrue(sent, sent.contains("name=\"doc\"; filename=\"" + upload.getName() + "\""));
	}

	@Test
	public void fetchUrlCachesNoBrokenDownload() throws Exception {
		// A raw socket server on a free port answers two connections. It skips the request headers
		// up to the blank line, then sends the reply: first a chunked body that breaks off
		// mid-chunk, then a whole four-byte body.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				// the first answer breaks off within its body, the second is whole
				for (String answer : new String[] {"Transfer-Encoding: chunked\r\n\r\n5\r\nhalf-", "Content-Length: 4\r\n\r\nfull"})
					try (Socket s = socket.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
						while (!in.readLine().isEmpty());
						s.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + answer).getBytes(UTF_8));
					} catch (IOException e) {
						return;
					}
			}).start();
			String url = enc("http://127.0.0.1:" + socket.getLocalPort() + "/cut");
			// The broken download answers an empty string and leaves nothing cached, so the same
			// URL fetched again yields full.
			assertEquals("", call("app/0/fetchUrl/" + url));
			assertEquals("full", call("app/0/fetchUrl/" + url));
		}
	}

	@Test
	public void pollsMessageOnResume() {
		final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// A new message makes the resume poll vibrate for 100 ms. After idling, the number before
		// the semicolon is stored as message_lastime, and the rest, trailing newline included, is
		// passed to app_message.
		await("vibration", () -> shadowOf(vibrator).getMilliseconds() == 100);
		idle();
		assertEquals(1700000000, prefs().getInt("message_lastime", 0));
		assertEquals("javascript:app_message('hi', 2\n)", lastScript());
	}

	@Test
	public void netImageIsCachedOnlyWhenWhole() throws Exception {
		assertNull(AndroidApp.loadBitmap("https://localhost:1/a.png", app)); // fetched, not looked up as a file
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Counts the requests served. The first sends 10 bytes of the PNG and then throws, so the
		// exchange breaks off; later requests send the whole image. A response length of 0 means
		// chunked.
		int[] answers = new int[1];
		own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		own.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(png.toByteArray(), 0, answers[0] == 0 ? 10 : png.size());
			ex.getResponseBody().flush();
			if (answers[0]++ == 0)
				throw new IOException("the first answer breaks off");
			ex.close();
		});
		own.start();
		String url = "http://127.0.0.1:" + own.getAddress().getPort() + "/a" + System.nanoTime() + ".png";
		// The broken first load gives null and caches nothing, so the second request fetches the
		// complete 3 by 2 image.
		assertNull(AndroidApp.loadBitmap(url, app));
		assertEquals(3, AndroidApp.loadBitmap(url, app).getWidth());
	}

	@Test
	public void soapRegistDefinesObjectAndCallsIt() throws Exception {
		String url = serve(reply("<AddResponse xmlns=\"http://tempuri.org/\"><AddResult>5</AddResult></AddResponse>")) + "calc.asmx";
		// soapRegist fetches url?wsdl and reads the operation names and the namespace. It then
		// evaluates a script that defines calc, with _KEY and the space-joined names in _fn, and
		// applies _jsbridge to it.
		call("app/0/soapRegist/calc/" + enc(url));
		awaitScript("_jsbridge.apply(calc)");
		assertEquals("javascript:var calc = {_KEY:\"calc\",_fn:\"Add Echo\"};_jsbridge.apply(calc);", lastScript());
		assertEquals("GET /calc.asmx?wsdl null null\n", requests.get(0));

		// numbers go as integers, "true" as a boolean, pass... names stay strings
		assertEquals("5", call("calc/0/Add/" + enc("{\"a\":\"02\",\"on\":\"true\",\"password\":\"0042\"}")));
		String sent = requests.get(1);
		assertTrue(sent, sent.startsWith("POST /calc.asmx \"http://tempuri.org/Add\" text/xml"));
		assertTrue(sent, sent.contains("<Add xmlns=\"http://tempuri.org/\"><a>2</a><on>true</on><password>0042</password></Add>"));

		// only whole numbers in int range go as integers: a decimal, an empty value and a long number stay text
		assertEquals("5", call("calc/0/Add/" + enc("{\"a\":2.5,\"b\":4,\"c\":\"\",\"d\":12345678901}")));
		assertTrue(requests.get(2), requests.get(2).contains("<a>2.5</a><b>4</b><c></c><d>12345678901</d>"));

		// Callback id 4 answers null at once and later evaluates calc._result(4, 5), with the
		// result as a bare number.
		assertEquals("null", call("calc/4/Add/" + enc("{\"a\":\"1\"}")));
		awaitScript("calc._result(4, 5)");
	}

	@Test
	public void soapFaultAnswersNullAndWsdlWithoutNamespaceDefinesNothing() throws Exception {
		// Every POST to this server answers a SOAP fault with status 500.
		String url = serve(reply("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>bad</faultstring></soap:Fault>"));
		call("app/0/soapRegist/nons/" + enc(url + "nons"));
		call("app/0/soapRegist/calc/" + enc(url + "calc"));
		awaitScript("_jsbridge.apply(calc)");
		assertEquals("null", call("calc/0/Add/" + enc("{\"a\":\"1\"}")));
		// Index 2 is the first POST, because both WSDL GETs come before it.
		assertTrue(requests.toString(), requests.get(2).startsWith("POST /calc "));
		// the WSDL of /nons has no targetNamespace: no page object, no requester
		Thread.sleep(200);
		idle();
		assertFalse(lastScript().contains("nons"));
		assertEquals(null, call("nons/0/Add"));
		assertEquals(3, requests.size());
	}

	private void write(String name, String text) throws IOException {
		Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(UTF_8));
	}

	private static String enc(String s) throws IOException {
		// Spaces are sent as %20 instead of the plus sign that URLEncoder produces.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	private android.content.SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), 0);
	}

	private static String reply(String body) {
		return "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
			+ body + "</soap:Body></soap:Envelope>";
	}

	/** The test's own server: GET answers WSDL (without targetNamespace under /nons), POST answers answer (500 for a fault). */
	private String serve(final String answer) throws IOException {
		own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		own.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			// Each request is logged as method, URI, SOAPAction and Content-Type, then the body on
			// the next line; a missing header shows as null.
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("SOAPAction")
				+ " " + ex.getRequestHeaders().getFirst("Content-Type") + "\n" + body);
			boolean get = ex.getRequestMethod().equals("GET");
			String text = !get ? answer : ex.getRequestURI().getPath().equals("/nons") ? WSDL.replace("targetNamespace", "name") : WSDL;
			byte[] out = text.getBytes(UTF_8);
			// Fault answers carry status 500, and everything else carries 200.
			ex.sendResponseHeaders(!get && answer.contains("soap:Fault") ? 500 : 200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		own.start();
		return "http://127.0.0.1:" + own.getAddress().getPort() + "/";
	}

	private void awaitScript(final String part) {
		// String.valueOf keeps the check working while no script has been evaluated yet.
		await(part, () -> String.valueOf(lastScript()).contains(part));
	}

	/** Runs the main looper until done holds (10 s at most): the jobs answer from their own threads. */
	private static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Each pass checks the deadline, idles the main looper so posted answers are
			// delivered, and sleeps 20 ms to give the worker threads time.
			assertTrue("no " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
