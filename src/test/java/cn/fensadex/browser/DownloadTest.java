package cn.fensadex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.fensadex.server.StandInServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Downloads, updates and installed apps against the server stand-in (run under the port 18080 lock). */
public class DownloadTest extends BrowserTestCase {
	/**
	 * Updates, installed apps and shqh.db land under this directory, which is where the assertions
	 * look.
	 */
	static final File root = AndroidApp.rootDir;
	static File served;
	static StandInServer server;
	/** Answers the stand-in never gives: /bad?NAME a package of another project, /slow 100 of 1000 bytes until release. */
	static HttpServer other;
	/**
	 * A cached pool, so a /slow handler blocked on release doesn't hold up other requests.
	 */
	static ExecutorService otherPool = Executors.newCachedThreadPool();
	/**
	 * Volatile because handler threads read it while tests replace it; the initial count of 0
	 * means /slow waits only after a test installs a latch of count 1.
	 */
	static volatile CountDownLatch release = new CountDownLatch(0);
	/**
	 * One shared instance, so tasks left in dm.tasks are seen by every later test.
	 */
	final DownloadManager dm = DownloadManager.getInstance();

	@BeforeClass
	public static void startServers() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		new File(served, "version").mkdir();
		// The version file the start-up check reads; it lists version 2.0 and a download link to
		// new.apk.
		write(new File(served, "version/android.json"), "{\"version\": \"2.0\", \"download\": \"http://localhost:18080/new.apk\"}");
		server = new StandInServer(served, 18080);
		server.start();
		// Port 0 takes any free port; task() reads the actual port back from getAddress().
		other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.setExecutor(otherPool);
		other.createContext("/bad", ex -> {
			// The query names both the zip entry and the Project-Update header, so /bad?x serves
			// x.txt.
			String name = ex.getRequestURI().getQuery();
			byte[] body = zip(name + ".txt", "bad");
			// The headers name a project other than this one; in the tests below, tasks fed this
			// answer end in STATE_ERROR with nothing unpacked.
			ex.getResponseHeaders().set("Project-Name", "other");
			ex.getResponseHeaders().set("Project-Update", name);
			ex.getResponseHeaders().set("Last-Updated", "" + System.currentTimeMillis() / 1000);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		other.createContext("/range", ex -> { // 1000 bytes of 1, from the Range start when one is asked
			String range = ex.getRequestHeaders().getFirst("Range");
			// "bytes=100-" gives from = 100, so the answer is 206 with 900 bytes; with no Range
			// header it is 200 with all 1000.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			ex.sendResponseHeaders(range == null ? 200 : 206, 1000 - from);
			byte[] ones = new byte[1000 - from];
			Arrays.fill(ones, (byte) 1);
			ex.getResponseBody().write(ones);
			ex.close();
		});
		other.createContext("/slow", ex -> {
			// Announces 1000 bytes but sends only 100 before blocking, so a task sits at
			// downloaded == 100 while still running.
			ex.sendResponseHeaders(200, 1000);
			OutputStream out = ex.getResponseBody();
			out.write(new byte[100]);
			out.flush();
			try {
				// The wait is capped at 20 s, so a test that never releases the latch can't block
				// the handler forever.
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.close();
		});
		other.start();
	}

	@AfterClass
	public static void stopServers() {
		server.stop();
		other.stop(0);
		// shutdownNow interrupts any handler still waiting on release.
		otherPool.shutdownNow();
	}

	@After
	public void releaseSlow() {
		// Counts down whichever latch is current, so a /slow request from a failed test can
		// finish.
		release.countDown();
	}

	@Test
	public void updateUnzipsRunsSqlAndTellsPage() throws Exception {
		// A unique name avoids clashes with files in root and with tasks in the shared manager.
		String name = unique("upd");
		File zip = new File(served, name + ".zip");
		Files.write(zip.toPath(), zip(name + ".html", "<p>new</p>",
				"update.sql", "create table " + name + " (v text); insert into " + name + " values ('ok');"));
		// The second segment is the display title, encoded because it holds non-ASCII characters
		// and a space.
		assertEquals("void", call("app/0/update/" + name + "/" + enc("内容 更新")));
		// Done means the task has left the list and the page has been told.
		waitFor(() -> find(name) == null && lastScript().contains(name));
		assertEquals("javascript:app_download('" + name + "', 'update', false)", lastScript());
		assertEquals("<p>new</p>", read(new File(root, "Updates/" + name + ".html")));
		// update.sql runs against the database and is not left among the unpacked files.
		assertFalse(new File(root, "Updates/update.sql").exists());
		assertFalse(new File(root, name + ".zip").exists());
		// "lastime_<name>" keeps the served file's modified time in seconds; the 304 test below
		// relies on this value matching.
		assertEquals(zip.lastModified() / 1000, prefs().getInt("lastime_" + name, 0));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(root, "shqh.db").getPath(), null, 0);
		Cursor c = db.rawQuery("select v from " + name, null);
		assertTrue(c.moveToFirst());
		assertEquals("ok", c.getString(0));
		c.close();
		db.close();
	}

	@Test
	public void resumeOnWifiUpdatesCriticalOncePerInterval() throws Exception {
		// On the default network, a pause and resume must not attempt an update, so update_trytime
		// stays 0.
		app.onActivityPause(activity);
		app.onActivityResume(activity);
		assertEquals(0, prefs().getInt("update_trytime", 0)); // not on the mobile network
		String mark = unique("crit");
		Files.write(new File(served, "critical.zip").toPath(), zip(mark + ".txt", "x"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Makes the app read the shadowed WiFi state, so the next resume sees WiFi.
		app.updateNetworkState();
		app.onActivityPause(activity);
		app.onActivityResume(activity);
		waitFor(() -> find("critical") == null && lastScript().contains("critical"));
		assertEquals("javascript:app_download('critical', 'update', false)", lastScript());
		assertTrue(new File(root, "Updates/" + mark + ".txt").isFile());
		// A try time 100 seconds in the past, in seconds like the stored value.
		int tried = (int) (System.currentTimeMillis() / 1000) - 100;
		prefs().edit().putInt("update_trytime", tried).commit();
		app.onActivityPause(activity);
		app.onActivityResume(activity);
		assertNull(find("critical")); // tried 100 s ago: not again within 12 h
		assertEquals(tried, prefs().getInt("update_trytime", 0));
	}

	@Test
	public void installThenListStartAndUninstall() throws Exception {
		String name = unique("App");
		String lower = name.toLowerCase();
		// The zip is named in lower case although install is called with mixed case.
		Files.write(new File(served, lower + ".zip").toPath(), zip("index.html", "<p>app</p>", lower + ".db", "db"));
		assertEquals("void", call("app/0/install/" + name + "/" + enc("应用")));
		waitFor(() -> find(lower) == null && lastScript().contains(lower));
		// Install reports the name in double quotes, while update uses single quotes.
		assertEquals("javascript:app_download(\"" + lower + "\", 'install', false)", lastScript());
		assertEquals(app.getString(R.string.str_updated), ShadowToast.getTextOfLatestToast());
		// The <name>.db entry is moved up into root rather than left inside the app's folder.
		assertEquals("db", read(new File(root, lower + ".db")));
		assertFalse(new File(root, lower + "/" + lower + ".db").exists());
		assertEquals("true", call("app/0/hasInstalled/" + name));
		assertTrue(call("app/0/listInstalled").contains("\"" + lower + "\""));
		assertEquals("void", call("app/0/start/" + lower));
		// start launches an activity; building it from that intent shows what it loads.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Robolectric.buildActivity(BrowserActivity.class, intent).setup();
		idle();
		assertEquals(new File(root, lower + "/index.html").toURI().toString(), shadowOf(app.findView("main")).getLastLoadedUrl());
		assertEquals("true", call("app/0/uninstall/" + lower));
		assertEquals("false", call("app/0/hasInstalled/" + lower));
	}

	@Test
	public void downloadListShowsRowsTapsAndRedownloads() throws Exception {
		// A fresh latch of 1 holds every /slow request open until this test releases it.
		release = new CountDownLatch(1);
		String id = unique("list");
		DownloadTask waiting = task("/slow", id + "w", null);
		DownloadTask connecting = task("/slow", id + "c", null);
		connecting.state = DownloadTask.STATE_RUNNING;
		DownloadTask part = task("/slow", id + "p", null);
		part.state = DownloadTask.STATE_RUNNING;
		part.total = 1000;
		part.downloaded = 250;
		DownloadTask failed = task("/bad?" + id + "f", id + "f", null);
		failed.state = DownloadTask.STATE_ERROR;
		failed.displayName = "Failed " + id;
		// Added straight to the list without addDownloadTask, so none of them starts until the
		// test acts on it.
		Collections.addAll(dm.tasks, waiting, connecting, part, failed);
		int active = active();
		assertEquals("true", call("app/0/showDownload"));
		ActivityController<DownloadManager.DownloadActivity> shown = Robolectric.buildActivity(
				DownloadManager.DownloadActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		DownloadManager.DownloadActivity list = shown.get();
		idle();
		ListView rows = list.listView;
		// The first child of the list's parent is the title bar.
		ViewGroup bar = (ViewGroup) ((ViewGroup) rows.getParent()).getChildAt(0);
		assertEquals(2, bar.getChildCount()); // back and title, no settings button
		assertEquals(id + "w", row(rows, waiting).nameText.getText().toString());
		assertEquals(app.getString(R.string.str_waiting), status(rows, waiting));
		assertEquals(app.getString(R.string.str_connect), status(rows, connecting));
		// 250 of 1000 bytes shows as "25.0%" and sets the progress bar to 25.
		assertEquals("25.0%", status(rows, part));
		assertEquals(25, row(rows, part).progressBar.getProgress());
		assertEquals("Failed " + id, row(rows, failed).nameText.getText().toString());
		assertEquals(app.getString(R.string.str_failed), status(rows, failed));

		// Tapping a waiting task starts it; /slow sends 100 of its 1000 bytes, so the row shows
		// 10.0% and activeCount rises by one.
		tap(rows, waiting);
		waitFor(() -> waiting.downloaded == 100);
		assertEquals("10.0%", status(rows, waiting));
		assertEquals(active + 1, active());
		// Snapshot of the completed count, to tell when the stopped download's worker returns.
		long done = pool().getCompletedTaskCount();
		// A second tap stops the task; releasing the latch then lets the blocked read end so the
		// worker can finish.
		tap(rows, waiting);
		release.countDown();
		waitFor(() -> pool().getCompletedTaskCount() > done);
		assertSame(waiting, find(id + "w")); // a stopped task stays listed
		assertEquals(DownloadTask.STATE_CANCELED, waiting.state);
		assertEquals(active, active());

		int pos = dm.tasks.indexOf(failed);
		// A long press on the failed row offers a retry, and the positive button confirms it; with
		// no callback set, the /bad answer simply completes.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, failed), pos, pos);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> find(id + "f") == null);
		assertEquals(DownloadTask.STATE_FINISHED, failed.state);
		assertEquals(active, active());

		// The bar's first child is the back button.
		bar.getChildAt(0).performClick();
		assertTrue(list.isFinishing());
		shown.pause();
		// Drops the tasks that remain in the shared list so they don't reach later tests; failed
		// has already left it.
		dm.tasks.removeAll(Arrays.asList(waiting, connecting, part));
	}

	@Test
	public void downloadListFromPageOpensSettingsInCallingWindow() throws Exception {
		String url = "http://localhost:18080/settings.html";
		// Passing a url adds a third child to the bar, between back and the title.
		assertEquals("true", call("app/0/showDownload/" + enc(url)));
		ActivityController<DownloadManager.DownloadActivity> shown = Robolectric.buildActivity(
				DownloadManager.DownloadActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		DownloadManager.DownloadActivity list = shown.get();
		ViewGroup bar = (ViewGroup) ((ViewGroup) list.listView.getParent()).getChildAt(0);
		assertEquals(3, bar.getChildCount());
		// Clicking it hands the url to the calling window, which becomes the last script, and
		// finishes the list.
		bar.getChildAt(1).performClick();
		assertEquals(url, lastScript());
		idle();
		assertTrue(list.isFinishing());
		shown.pause();
	}

	@Test
	public void pausedDownloadGoesOnAfterWhatItsFileHolds() throws Exception {
		String name = unique("part");
		DownloadTask task = task("/range", name, null);
		// The file already holds 100 zero bytes, so the resume asks for bytes=100- and /range
		// supplies the remaining 900 bytes of 1.
		Files.write(task.file.toPath(), new byte[100]);
		task.total = 1000;
		task.state = DownloadTask.STATE_PAUSED;
		dm.tasks.add(task);
		dm.resumeTaskAt(dm.tasks.indexOf(task));
		waitFor(() -> task.state == DownloadTask.STATE_FINISHED);
		byte[] got = Files.readAllBytes(task.file.toPath());
		assertEquals(1000, got.length);
		// Byte 99 is still 0 and byte 100 is 1, so the data was appended and the download didn't
		// start over.
		assertEquals("the first 100 bytes are kept", 0, got[99]);
		assertEquals(1, got[100]);
	}

	@Test
	public void removeDownloadStopsRunningTask() throws Exception {
		release = new CountDownLatch(1);
		String name = unique("rm");
		int active = active();
		// Unlike adding to dm.tasks, addDownloadTask starts the download at once and answers true.
		assertTrue(dm.addDownloadTask(task("/slow", name, null).url, name, new File(root, name + ".bin"), null, null));
		waitFor(() -> find(name).downloaded == 100);
		long done = pool().getCompletedTaskCount();
		// Removal stops the running task and takes it off the list.
		assertEquals("true", call("app/0/removeDownload/" + name));
		assertNull(find(name));
		release.countDown();
		waitFor(() -> pool().getCompletedTaskCount() > done);
		assertEquals(active, active()); // the stopped task isn't finished a second time
		// The second removal finds nothing, so it answers "false".
		assertEquals("false", call("app/0/removeDownload/" + name));
	}

	@Test
	public void pageLinkIsSavedToDownloads() throws Exception {
		String name = unique("link") + ".txt";
		write(new File(served, name), "hello");
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The page's download listener saves into the public Downloads directory under the url's
		// last path segment, without the query.
		page().getDownloadListener().onDownloadStart("http://localhost:18080/" + name + "?from=page", "ua", null, "text/plain", 5);
		File saved = new File(dir, name);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(name));
		assertEquals("Download to:\n" + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		assertEquals("hello", read(saved));
	}

	@Test
	public void versionCheckAtStartPostsNotification() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The version check runs at app start and posts a notice with id R.string.app_name.
		waitFor(() -> shadowOf(nm).size() > 0);
		Notification n = shadowOf(nm).getNotification(R.string.app_name);
		assertEquals(app.getString(R.string.app_name), n.tickerText.toString());
		// The tap intent carries the download link from android.json as its data.
		assertEquals("http://localhost:18080/new.apk", shadowOf(n.contentIntent).getSavedIntent().getDataString());
		assertTrue(prefs().getInt("checkVer", 0) > 0);
		File json = new File(served, "version/android.json");
		String listed = read(json);
		try {
			// A version string the app counts as its own, so the check posts no notice; finally
			// restores the file for the other tests.
			write(json, "{\"version\": \"{ver: 1.0, build: 350}\", \"download\": \"x\"}");
			nm.cancelAll();
			app.bridge.updateChecker.run();
			assertEquals(0, shadowOf(nm).size()); // same version: no notice
		} finally {
			write(json, listed);
		}
	}

	@Test
	public void updateTaskEndsQuietlyOn304AndFailsForAnotherProject() throws Exception {
		String name = unique("old");
		File zip = new File(served, name + ".zip");
		Files.write(zip.toPath(), zip(name + ".txt", "x"));
		// In seconds, the same unit the app stores under lastime_.
		int time = (int) (zip.lastModified() / 1000);
		prefs().edit().putInt("lastime_" + name, time).commit();
		// The trailing "true" makes the task repeat, and a repeat task is only queued, not
		// started.
		assertEquals("void", call("app/0/update/" + name + "/Old/true"));
		DownloadTask old = find(name);
		assertEquals(DownloadTask.STATE_QUEUED, old.state); // a repeat task is only queued
		dm.resumeTaskAt(dm.tasks.indexOf(old));
		// Ended states are numbered above STATE_RUNNING, so this waits for any outcome.
		waitFor(() -> old.state > DownloadTask.STATE_RUNNING);
		// The stored time matches the file, so the server answers 304; the task ends FINISHED
		// without unpacking, telling the page or changing lastime_.
		assertEquals(DownloadTask.STATE_FINISHED, old.state);
		assertFalse(new File(root, "Updates/" + name + ".txt").exists());
		assertFalse(lastScript().contains(name));
		assertEquals(time, prefs().getInt("lastime_" + name, 0));
		assertTrue(dm.removeTask(name));

		// Both the update callback and the download callback must reject a package from another
		// project.
		for (DownloadCallback callback : new DownloadCallback[] { app.updateCallback, app.downloadCallback }) {
			String bad = unique("bad");
			DownloadTask task = task("/bad?" + bad, bad, callback);
			task.stopped = true;
			dm.tasks.add(task);
			dm.resumeTaskAt(dm.tasks.indexOf(task));
			waitFor(() -> task.state > DownloadTask.STATE_RUNNING);
			assertEquals(DownloadTask.STATE_ERROR, task.state);
			assertFalse(new File(root, "Updates/" + bad + ".txt").exists());
			// Nothing is unpacked under root either.
			assertFalse(new File(root, bad).exists());
			assertFalse(lastScript().contains(bad));
			assertTrue(dm.removeTask(bad));
		}
	}

	@Test
	public void taskListSurvivesSaveAndLoad() throws Exception {
		// saveTasks and loadState work on the whole shared list, so the other tasks are set aside
		// here and put back in finally.
		ArrayList others = new ArrayList(dm.tasks);
		dm.tasks.clear();
		try {
			String name = unique("keep");
			// A title with a quote and a backslash checks the escaping in the saved form.
			assertEquals("void", call("app/0/update/" + name + "/" + enc("Title \"A\\") + "/true"));
			DownloadTask repeat = find(name);
			repeat.etag = "\"v1\"";
			repeat.state = DownloadTask.STATE_ERROR;
			DownloadTask half = new DownloadTask(dm, new URL("http://localhost:18080/" + name + ".bin"), name + "h");
			half.state = DownloadTask.STATE_RUNNING;
			half.redirectUrl = new URL("http://localhost:18080/r.bin");
			half.file = new File(root, name + "h.bin");
			Files.write(half.file.toPath(), new byte[100]);
			half.total = 1000;
			DownloadTask ended = new DownloadTask(dm, half.url, name + "e");
			ended.state = DownloadTask.STATE_FINISHED;
			Collections.addAll(dm.tasks, half, ended);
			// The list is written to prefs, then rebuilt as new objects, as after a restart.
			dm.saveTasks(true);
			dm.tasks.clear();
			dm.loadState(app);
			assertEquals(2, dm.getTaskCount()); // an ended task that doesn't repeat isn't kept
			DownloadTask a = find(name);
			assertEquals("Title \"A\\", a.displayName); // quotes and backslashes survive
			// The reloaded repeat task keeps stopped set.
			assertTrue(a.stopped);
			assertEquals("\"v1\"", a.etag);
			assertEquals(DownloadTask.STATE_ERROR, a.state);
			assertEquals(repeat.postBody, a.postBody);
			assertEquals(repeat.file, a.file);
			assertEquals(repeat.url, a.url);
			DownloadTask h = find(name + "h");
			assertEquals(DownloadTask.STATE_PAUSED, h.state); // a running task comes back waiting
			assertFalse(h.stopped);
			assertEquals(half.redirectUrl, h.redirectUrl);
			assertEquals(1000, h.total);
			// downloaded is recomputed from the 100 bytes the file already holds.
			assertEquals(100, h.downloaded); // resumes after what the file holds
		} finally {
			dm.tasks.clear();
			dm.tasks.addAll(others);
		}
	}

	@Test
	public void reloadedUpdateTaskKeepsItsCallback() throws Exception {
		String name = unique("again");
		Files.write(new File(served, name + ".zip").toPath(), zip(name + ".txt", "x"));
		assertEquals("void", call("app/0/update/" + name + "/Again/true"));
		// A task with the download callback, to check that this callback is restored after a
		// reload.
		dm.tasks.add(task("/bad?" + name, name + "i", app.downloadCallback));
		// a restart: the list is saved, then read back from the prefs as new tasks
		dm.saveTasks(true);
		dm.tasks.clear();
		dm.loadState(app);
		// After the reload, the task points at the same app.downloadCallback instance.
		assertSame(app.downloadCallback, find(name + "i").callback);
		assertTrue(dm.removeTask(name + "i"));
		DownloadTask again = find(name);
		// The reloaded update task still unpacks and tells the page, so its update callback came
		// back too.
		dm.resumeTaskAt(dm.tasks.indexOf(again));
		waitFor(() -> again.state > DownloadTask.STATE_RUNNING && lastScript().contains(name));
		assertEquals("javascript:app_download('" + name + "', 'update', false)", lastScript());
		assertTrue(new File(root, "Updates/" + name + ".txt").isFile());
		assertTrue(dm.removeTask(name));
	}

	private static String unique(String tag) {
		return "dl" + tag + System.nanoTime();
	}

	private static String enc(String s) throws Exception {
		// Spaces become %20 rather than '+', as path segments need.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/**
	 * Arguments alternate entry name and content, so zip("a.txt", "x") makes one entry; an odd
	 * count throws ArrayIndexOutOfBoundsException.
	 */
	private static byte[] zip(String... entries) throws java.io.IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(buf);
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
		}
		out.close();
		return buf.toByteArray();
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Downloads run on the manager's executor: poll, idling the main looper, for at most 20 s. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// A 20-second deadline; the final idle() runs anything posted during the last round.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		idle();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), 0);
	}

	private DownloadTask find(String name) {
		// Iterates a toArray snapshot, since download threads may change the list meanwhile.
		for (Object task : dm.tasks.toArray())
			if (((DownloadTask) task).name.equals(name))
				return (DownloadTask) task;
		return null;
	}

	private DownloadTask task(String path, String name, DownloadCallback callback) throws Exception {
		DownloadTask task = new DownloadTask(dm, new URL("http://localhost:" + other.getAddress().getPort() + path), name);
		task.file = new File(root, name + ".zip");
		task.callback = callback;
		return task;
	}

	private int active() throws Exception {
		// activeCount is private, so it is read by reflection.
		Field f = DownloadManager.class.getDeclaredField("activeCount");
		f.setAccessible(true);
		return f.getInt(dm);
	}

	private ThreadPoolExecutor pool() {
		// Cast to ThreadPoolExecutor for getCompletedTaskCount, which tells when a worker has
		// returned.
		return (ThreadPoolExecutor) dm.executor;
	}

	private DownloadItemView row(ListView rows, DownloadTask task) {
		// Child index is list position minus the first visible position; a row scrolled out of
		// view gives null.
		return (DownloadItemView) rows.getChildAt(dm.tasks.indexOf(task) - rows.getFirstVisiblePosition());
	}

	private String status(ListView rows, DownloadTask task) {
		return row(rows, task).statusText.getText().toString();
	}

	private void tap(ListView rows, DownloadTask task) {
		int pos = dm.tasks.indexOf(task);
		// After the click, idle() lets the list refresh before the caller reads the rows.
		rows.performItemClick(row(rows, task), pos, pos);
		idle();
	}
}
