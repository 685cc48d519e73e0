/*
 * Drives the browser's location, shake, timer-notification and connectivity handling through
 * Robolectric shadows, then checks what the page would see: bridge replies from call("app/0/..."),
 * the last script handed to the page, shared preferences and posted notifications. Each test sets
 * up a shadow service, fires an event or broadcast and pumps the main looper, because the app
 * delivers its results there. The cell-location tests start a StandInServer on port 18080 over a
 * cells.txt in a temporary folder. They must stop it and reset the features in finally, so the
 * port and the feature state don't leak into later tests.
 */
package cn.fensadex.browser;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import cn.fensadex.server.StandInServer;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Location, shake, timers and network state through Robolectric's shadows (cell lookups at the stand-in, port 18080). */
@Config(shadows = DeviceSensorsTest.GpsStatusShadow.class)
public class DeviceSensorsTest extends BrowserTestCase {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void gpsFixReachesPage() throws Exception {
		// The GPS provider is enabled before the feature call, so the app sees GPS as available.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals("true", call("app/0/setFeatures/5"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the registered listeners, but the page is told later
		// on the looper, hence the await that follows.
		shadowOf(lm).simulateLocation(fix);
		await("app_location", () -> lastScript().contains("app_location"));
		// The page gets JSON in the order provider, lon, lat, time, and the time is the fix's own
		// time, not the time of delivery.
		assertEquals("javascript:if (app_location) app_location({\"provider\":\"gps\",\"lon\":121.5,\"lat\":31.2,\"time\":"
			+ fix.getTime() + "})", lastScript());
		// lastLocation prints five decimals, so 31.2 becomes 31.20000 and 121.5 becomes 121.50000.
		assertTrue(call("app/0/lastLocation").startsWith("{lat: 31.20000, lng: 121.50000, provider:'gps', stamp: "));
		// a language with a decimal comma gives the page the same numbers
		Locale locale = Locale.getDefault();
		// Under a locale that formats numbers by default, 31.2 would print as 31,20000; the same
		// prefix here shows the output is independent of the default locale. The finally block
		// restores the locale so later tests aren't affected.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertTrue(call("app/0/lastLocation").startsWith("{lat: 31.20000, lng: 121.50000, provider:'gps', stamp: "));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void cellLocationFromServiceWhenGpsIsOff() throws Exception {
		// cid 12345 and lac 678 is the one cell listed in cells.txt, so the lookup resolves to lat
		// 31.23, lng 121.47.
		StandInServer server = cellService(12345, 678);
		try {
			assertEquals("true", call("app/0/setFeatures/4"));
			await("app_location", () -> lastScript().contains("app_location({\"provider\":\"lbs\",\"lon\":121.47,\"lat\":31.23,"));
			// The lookup result is cached in prefs, keyed by the query "cid=...&lac=..." with the
			// value "lat=...&lng=...".
			assertEquals("lat=31.23&lng=121.47", prefs().getString("cid=12345&lac=678", null));
			assertTrue(call("app/0/lastLocation").startsWith("{lat: 31.23000, lng: 121.47000, provider:'lbs', stamp: "));
		} finally {
			// This runs even when an assertion fails, so the feature set by this test and the
			// server on port 18080 don't outlive it.
			call("app/0/setFeatures/1");
			server.stop();
		}
	}

	@Test
	public void unknownCellGivesNoLocationUntilThePhoneMoves() throws Exception {
		// Cell 999/1 is not in cells.txt, so the lookup finds no coordinates.
		StandInServer server = cellService(999, 1);
		try {
			call("app/0/setFeatures/4");
			// A one-second pause gives the failed lookup time to finish before the test checks
			// that nothing reached the page.
			Thread.sleep(1000);
			idle();
			assertFalse(lastScript().contains("app_location"));
			// Nothing is cached for a cell the service doesn't know.
			assertNull(prefs().getString("cid=999&lac=1", null));
			// With no fix at all, lastLocation answers the string "null".
			assertEquals("null", call("app/0/lastLocation"));
			GsmCellLocation known = new GsmCellLocation();
			// setLacAndCid takes lac first, so this puts the phone into the known cell cid 12345,
			// lac 678.
			known.setLacAndCid(678, 12345);
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(known);
			// The new cell is picked up only after a delay; the 9 s sleep plus await's 10 s
			// deadline give the app that much time to notice the move.
			Thread.sleep(9000);
			await("app_location after moving into a known cell", () -> lastScript().contains("app_location({\"provider\":\"lbs\""));
		} finally {
			call("app/0/setFeatures/1");
			server.stop();
		}
	}

	@Test
	public void shakeCallsOnshake() throws Exception {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the feature call, so a sensor is present when the app
		// registers its listener.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		assertEquals("true", call("app/0/setFeatures/3"));
		for (float x : new float[] {25, -25}) // two jolts over 18 m/s2
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0, 9}).build());
		Thread.sleep(650); // the shake is counted once it has calmed for 600 ms
		// A calm reading after the pause ends the shake, and the page receives the jolt count, 2
		// here.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9}).build());
		idle();
		assertEquals("javascript:if (app_onshake) app_onshake(2)", lastScript());
	}

	@Test
	public void timersNotifyOnTickAndOpenTheirUrls() throws Exception {
		finishLoad("http://localhost:18080/index.html");
		// Timers take "yyyy-MM-dd HH:mm" in the default zone; using the current minute makes the
		// timer due at the next tick.
		String now = enc(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		// The nanoTime suffixes keep the texts unique, so shown() can't match a notice left over
		// from another test.
		String tea = "tea " + System.nanoTime(), cake = "cake " + System.nanoTime();
		// The path segments are time, text, title and url, each URL-encoded.
		assertEquals("true", call("app/0/addTimer/" + now + "/" + enc(tea) + "/Tea/" + enc("http://localhost:18080/tea.html")));
		assertEquals("true", call("app/0/addTimer/" + now + "/" + enc(cake) + "/Cake/cake.html"));
		// Pending timers are kept as a JSON string under the key "timed".
		assertTrue(prefs().getString("timed", "").contains(tea));
		tick();
		assertEquals("Tea", shown(tea).extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(shown(tea).contentIntent).getSavedIntent();
		assertEquals(BrowserActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("http://localhost:18080/tea.html", tap.getStringExtra("url"));
		assertEquals("http://localhost:18080/cake.html", shadowOf(shown(cake).contentIntent).getSavedIntent().getStringExtra("url"));
		// A fired timer is removed from "timed".
		assertFalse(prefs().getString("timed", "").contains(tea));
		// a notice of a later tick doesn't replace the ones still shown
		assertEquals("true", call("app/0/addTimer/" + now + "/pie"));
		tick();
		shown("pie");
		// Tea's notice is still present with its own url after the pie tick, so each timer posts
		// its own notification.
		assertEquals("http://localhost:18080/tea.html", shadowOf(shown(tea).contentIntent).getSavedIntent().getStringExtra("url"));
	}

	@Test
	public void storedTimerWithoutUrlIsReloadedAndOpensApp() throws Exception {
		String text = "stored " + System.nanoTime();
		// Stored times are in whole minutes since the epoch; the current minute makes this timer
		// due at the first tick.
		long time = System.currentTimeMillis() / 60000;
		prefs().edit().putString("timed", "[{\"time\":" + time + ",\"text\":\"" + text + "\",\"title\":\"Reminder\"}]").commit();
		NoticeScheduler.getInstance().start(app); // as AndroidApp.onCreate does
		tick();
		Intent tap = shadowOf(shown(text).contentIntent).getSavedIntent();
		// Without a url, the tap intent is ACTION_MAIN and carries no "url" extra.
		assertEquals(Intent.ACTION_MAIN, tap.getAction());
		assertNull(tap.getStringExtra("url"));
	}

	@Test
	public void pastTimerFiresAtNextTickAndRemoveTimerDropsTimers() throws Exception {
		String old = "old " + System.nanoTime();
		// A time in the past still fires at the next tick rather than being dropped.
		assertEquals("true", call("app/0/addTimer/" + enc("2001-02-03 04:05") + "/" + enc(old)));
		tick();
		// With no title given, the notice is titled "Reminder".
		assertEquals("Reminder", shown(old).extras.getString(Notification.EXTRA_TITLE));
		assertFalse(prefs().getString("timed", "").contains(old));

		// "soon" doesn't parse as a time, so both addTimer and removeTimer answer "false".
		assertEquals("false", call("app/0/addTimer/soon/x"));
		assertEquals("false", call("app/0/removeTimer/soon"));
		assertEquals("true", call("app/0/addTimer/" + enc("2099-01-01 08:00") + "/later"));
		assertEquals("true", call("app/0/addTimer/" + enc("2099-01-01 09:00") + "/kept"));
		// removeTimer with a time drops only the timers set for that minute: "later" goes and
		// "kept" stays.
		assertEquals("true", call("app/0/removeTimer/" + enc("2099-01-01 08:00")));
		String timed = prefs().getString("timed", "");
		assertTrue(timed, !timed.contains("later") && timed.contains("kept"));
		// With no argument, removeTimer drops every timer and deletes the "timed" key.
		assertEquals("true", call("app/0/removeTimer"));
		assertFalse(prefs().contains("timed"));
	}

	@Test
	public void networkStateFollowsConnectivity() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection; the CONNECTIVITY_ACTION broadcast makes the
		// app read it again.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// No network gives type "0" and a toast with err_network; a connected WiFi network gives
		// "1".
		assertEquals("0", call("app/0/networkType"));
		assertEquals(app.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("1", call("app/0/networkType"));
	}

	/** The platform lets an app that targets SDK 30 or lower (this one targets 17) use GpsStatus; Robolectric refuses it above SDK 30. */
	@Implements(LocationManager.class)
	public static class GpsStatusShadow extends ShadowLocationManager {
		/**
		 * Returns true without storing the listener, so the app's registration succeeds but no GPS
		 * status events ever arrive.
		 */
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}

		/**
		 * Nothing was stored, so there is nothing to remove.
		 */
		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	/** GPS off, the phone in GSM cell cid/lac, js_lbs_url at the stand-in, which knows cell 12345/678. */
	private StandInServer cellService(int cid, int lac) throws IOException {
		// The one line maps cid 12345, lac 678 to lat 31.23, lng 121.47, as the assertions in the
		// cell tests expect.
		Files.write(new File(tmp.getRoot(), "cells.txt").toPath(), "12345 678 31.23 121.47\n".getBytes(UTF_8));
		StandInServer server = new StandInServer(tmp.getRoot(), 18080);
		server.start();
		// With GPS disabled, the location has to come from the cell lookup.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		// Lac comes first in setLacAndCid, so the arguments appear in the reverse order of this
		// method's parameters.
		cell.setLacAndCid(lac, cid);
		shadowOf(tm).setCellLocation(cell);
		shadowOf(tm).setNetworkOperator("46000");
		assertEquals("true", call("app/0/setValue/lbs_url/" + enc("http://localhost:18080/glm/mmap")));
		return server;
	}

	private void tick() {
		// The system normally sends ACTION_TIME_TICK once a minute; here it is sent by hand, and
		// idle() lets the receivers run and post their notices.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
	}

	private Notification shown(String text) {
		// Matches on EXTRA_TEXT; if no notice matches, it throws AssertionError, so the test fails
		// instead of getting null.
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (text.equals(n.extras.getString(Notification.EXTRA_TEXT)))
				return n;
		throw new AssertionError("no notification " + text);
	}

	private static String enc(String s) throws IOException {
		// URLEncoder writes a space as '+', which a path segment doesn't read as a space, so it is
		// replaced by %20.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	private android.content.SharedPreferences prefs() {
		// The prefs file named after the package, opened in mode 0 (private).
		return app.getSharedPreferences(app.getPackageName(), 0);
	}

	private static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
		// A 10-second deadline; once it passes, assertTrue fails with "no " plus the description.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("no " + what, System.currentTimeMillis() < end);
			// Each round idles the main looper so posted callbacks run, then sleeps so background
			// threads can progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
