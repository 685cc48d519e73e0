/*
 * Checks the app bridge's audio, speech, picture, shortcut, cache and system-intent jobs, as well
 * as how the page's WebViewClient handles followed links, under Robolectric shadows. Started
 * activities are read back with getNextStartedActivity and broadcasts with getBroadcastIntents.
 * Asynchronous answers are read from lastScript as javascript:app._result(id, value), where the id
 * is the one given in the call path. Files go under AndroidApp paths with nanoTime names, and the
 * nested RenderedPage shadow supplies a fixed page picture for the save tests.
 */
package cn.fensadex.browser;

import static cn.fensadex.browser.DeviceScreensTest.enc;
import static cn.fensadex.browser.DeviceScreensTest.image;
import static cn.fensadex.browser.DeviceScreensTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Picture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.fensadex.server.StandInServer;

import com.iflytek.ui.RecognizerDialog;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** Audio, speech, pictures, shortcuts, cache, system intents and followed links. */
public class MediaTest extends BrowserTestCase {

	/**
	 * Asserts that the job answered "true", using the command as the failure message, and returns
	 * the activity it started; the shadow hands each started intent out once, in start order.
	 */
	Intent started(String cmd) {
		assertEquals(cmd, "true", call(cmd));
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Returns the same intent so that callers can go on to check its extras.
	 */
	static Intent assertIntent(Intent it, String action, String data) {
		assertEquals(action, it.getAction());
		assertEquals(data, it.getDataString());
		return it;
	}

	@Test
	public void playAudioPausesWithActivityAndStops() throws Exception {
		File song = write(AndroidApp.resolveFile("a" + System.nanoTime() + ".mp3"), new byte[16]);
		// The shadow player only prepares sources it has MediaInfo for; 5000 is the duration in
		// milliseconds and 0 the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new MediaInfo(5000, 0));
		// A one-slot array, because the anonymous listener can only capture a final local; it
		// holds the player the app creates.
		final MediaPlayer[] made = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
				made[0] = mp;
				// as on a device, a call in the wrong state throws
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			}
		});
		// The trailing /1 asks for looping, which the next assertion checks.
		assertEquals("true", call("app/0/playAudio/" + enc("file://" + song.getPath()) + "/1"));
		assertTrue(made[0].isPlaying() && made[0].isLooping());
		// another track while one plays: the same player takes the new source
		File next = write(AndroidApp.resolveFile("b" + System.nanoTime() + ".mp3"), new byte[16]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(next.getPath()), new MediaInfo(5000, 0));
		assertEquals("true", call("app/0/playAudio/" + enc("file://" + next.getPath()) + "/1"));
		assertEquals(DataSource.toDataSource(next.getPath()), shadowOf(made[0]).getDataSource());
		assertTrue(made[0].isPlaying());
		// Pausing the activity pauses playback and resuming restarts it, so the player follows the
		// activity lifecycle.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		assertFalse(made[0].isPlaying());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		assertTrue(made[0].isPlaying());
		// stopVoice leaves the player in END, the state a released player reaches.
		call("app/0/stopVoice");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(made[0]).getState());
	}

	@Test
	public void playTextNeedsNetworkThenSpeaksEverySentence() throws Exception {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Null network info plus the connectivity broadcast makes the app see no network; idle
		// runs the queued broadcast, so the state is current before the call.
		cm.setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// Without a network, playText answers false at once.
		assertEquals("false", call("app/0/playText/" + enc("你好。")));
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// networkType answers the TYPE_WIFI value, 1, once the wifi connection is broadcast.
		assertEquals("1", call("app/0/networkType"));
		// Three sentences, split on the full-width full stop and exclamation mark, the last with
		// no end mark; the last script is the finish notice for id 9, so it comes after all of
		// them are spoken.
		call("app/9/playText/" + enc("第一句。第二句！第三句"));
		assertEquals("javascript:app._result(9, \"speech finish\")", lastScript());
	}

	@Test
	public void startRecognizeSendsWhatWasHeard() throws Exception {
		// The queued text is what the dialog reports as heard, and it is sent back to id 10.
		RecognizerDialog.queueText("打开地图");
		call("app/10/startRecognize");
		assertEquals("javascript:app._result(10, \"打开地图\")", lastScript());
	}

	@Test
	public void mergePhotoJoinsImagesFromBaseSideBySide() throws Exception {
		String dir = "m" + System.nanoTime();
		write(AndroidApp.resolveFile(dir + "/a.png"), image(40, 30, Color.RED, Bitmap.CompressFormat.PNG));
		write(AndroidApp.resolveFile(dir + "/b.png"), image(40, 30, Color.BLUE, Bitmap.CompressFormat.PNG));
		String saved = "Pictures/" + dir + ".jpg";
		// Style 1 puts the items side by side with a 4-pixel space, so two 40-wide images give 40
		// + 4 + 40 = 84 pixels wide, and the height stays 30.
		String json = "{\"base\":\"" + dir + "\",\"items\":[\"a.png\",\"b.png\"],\"style\":1,\"space\":4,\"saveto\":\"" + saved + "\"}";
		assertEquals(saved, call("app/0/mergePhoto/" + enc(json)));
		Bitmap merged = BitmapFactory.decodeFile(new File(AndroidApp.rootDir, saved).getPath());
		assertEquals(84, merged.getWidth());
		assertEquals(30, merged.getHeight());
		// x=15 falls in the first image and x=60 in the second, which starts at 44; JPEG
		// compression shifts the colours, so the check is a channel above 200, with the pixel in
		// hex as the message.
		assertTrue(Integer.toHexString(merged.getPixel(15, 15)), Color.red(merged.getPixel(15, 15)) > 200);
		assertTrue(Integer.toHexString(merged.getPixel(60, 15)), Color.blue(merged.getPixel(60, 15)) > 200);
		// With a single item and no saveto, the job answers the string null.
		assertEquals("null", call("app/0/mergePhoto/" + enc("{\"base\":\"" + dir + "\",\"items\":[\"a.png\"]}")));
	}

	/** ShadowWebView has no capturePicture: here the engine renders the page as a 64x48 picture. */
	@Implements(WebView.class)
	public static class RenderedPage extends ShadowWebView {
		@Implementation
		protected Picture capturePicture() {
			// Records a 64x48 green fill; the save tests check those sizes on the files written.
			Picture picture = new Picture();
			picture.beginRecording(64, 48).drawColor(Color.GREEN);
			picture.endRecording();
			return picture;
		}
	}

	@Test
	@Config(shadows = RenderedPage.class)
	public void saveImageWritesPageToFileOrGallery() throws Exception {
		String name = "shot" + System.nanoTime();
		// A bare name resolves through AndroidApp.resolveFile, while the encoded slash keeps
		// Pictures/ inside one argument and puts the file under rootDir.
		assertEquals("true", call("app/0/saveImage/" + name + ".png"));
		assertEquals(64, BitmapFactory.decodeFile(AndroidApp.resolveFile(name + ".png").getPath()).getWidth());
		assertEquals("true", call("app/0/saveImage/Pictures%2F" + name + ".jpg"));
		assertEquals(48, BitmapFactory.decodeFile(new File(AndroidApp.rootDir, "Pictures/" + name + ".jpg").getPath()).getHeight());
		// With no name, the picture is inserted into the external MediaStore images collection.
		assertEquals("true", call("app/0/saveImage"));
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(inserts.size() - 1).getUri());
	}

	@Test
	@Config(shadows = RenderedPage.class)
	public void saveImageAndMergePhotoWriteOnlyInsideTheDataFolder() throws Exception {
		String name = "up" + System.nanoTime();
		// "../../" climbs above the data folder, so the job answers false and nothing appears
		// beside rootDir.
		assertEquals("false", call("app/0/saveImage/" + enc("../../" + name + ".png")));
		assertFalse(new File(AndroidApp.rootDir.getParentFile(), name + ".png").exists());
		write(AndroidApp.resolveFile(name + "/a.png"), image(4, 3, Color.RED, Bitmap.CompressFormat.PNG));
		// The item is repeated so there are two items, leaving the saveto path as the only reason
		// to refuse.
		String json = "{\"base\":\"" + name + "\",\"items\":[\"a.png\",\"a.png\"],\"saveto\":\"../../" + name + ".jpg\"}";
		assertEquals("null", call("app/0/mergePhoto/" + enc(json)));
		assertFalse(new File(AndroidApp.rootDir.getParentFile(), name + ".jpg").exists());
	}

	/**
	 * Takes the last broadcast, checks that it is the launcher install-shortcut action with the
	 * given title, and returns the intent the shortcut will launch.
	 */
	Intent shortcutStart(String title) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", last.getAction());
		assertEquals(title, last.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		return last.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	@Test
	public void createIconForAppNameStartsThatApp() throws Exception {
		String name = "icons" + System.nanoTime();
		// The folder named after the app holds icon<size>.png in the four sizes.
		for (String size : new String[] {"48", "72", "96", "144"})
			write(new File(AndroidApp.rootDir, name + "/icon" + size + ".png"), image(48, 48, Color.GREEN, Bitmap.CompressFormat.PNG));
		// The argument is a folder name, not a URL, so the shortcut carries appname and no url; a
		// missing folder answers false.
		assertEquals("true", call("app/0/createIcon/" + name + "/Icons"));
		Intent start = shortcutStart("Icons");
		assertEquals(name, start.getStringExtra("appname"));
		assertNull(start.getStringExtra("url"));
		assertEquals("false", call("app/0/createIcon/missing" + System.nanoTime() + "/X"));
	}

	@Test
	public void createIconForUrlOpensThatUrl() throws Exception {
		File site = new File(AndroidApp.rootDir, "site" + System.nanoTime());
		// The page declares a 48x48 apple-touch-icon whose href is relative to index.html.
		write(new File(site, "index.html"), "<html><head><link rel=\"apple-touch-icon\" sizes=\"48x48\" href=\"icon.png\"></head></html>".getBytes());
		write(new File(site, "icon.png"), image(48, 48, Color.GREEN, Bitmap.CompressFormat.PNG));
		// Serves the site folder on port 18080; it is stopped in finally, so the port is freed
		// even when the assertion fails.
		StandInServer server = new StandInServer(site, 18080);
		server.start();
		try {
			assertEquals("true", call("app/0/createIcon/" + enc("http://localhost:18080/index.html") + "/Site"));
		} finally {
			server.stop();
		}
		Intent start = shortcutStart("Site");
		assertEquals("http://localhost:18080/index.html", start.getStringExtra("url"));
		assertNull(start.getStringExtra("appname"));
	}

	@Test
	public void cleanCacheDeletesCacheFilesAndClearsPage() throws Exception {
		// A nested file under the cache dir; cleanCache must delete it and also clear the WebView
		// cache and history.
		File junk = write(new File(app.getCacheDir(), "c" + System.nanoTime() + "/x.bin"), new byte[8]);
		assertEquals("true", call("app/0/cleanCache"));
		assertFalse(junk.exists());
		assertTrue(page().wasClearCacheCalled() && page().wasClearHistoryCalled());
	}

	@Test
	public void intentJobsOpenSystemScreens() throws Exception {
		// openBrowser also tags its intent with the extra browser=main.
		Intent it = assertIntent(started("app/0/openBrowser/" + enc("http://x.cn/a?b=1")), Intent.ACTION_VIEW, "http://x.cn/a?b=1");
		assertEquals("main", it.getStringExtra("browser"));
		assertIntent(started("app/0/makeCall/10086"), Intent.ACTION_DIAL, "tel:10086");
		it = assertIntent(started("app/0/sendSms/10086/" + enc("hi there")), Intent.ACTION_SENDTO, "smsto:10086");
		assertEquals("hi there", it.getStringExtra("sms_body"));
		it = assertIntent(started("app/0/sendMail/" + enc("a@b.cn") + "/Sub/Body"), Intent.ACTION_SENDTO, "mailto:a@b.cn");
		assertEquals("Sub", it.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", it.getStringExtra(Intent.EXTRA_TEXT));
		// shareAuto starts a chooser with no data, wrapping a send intent that carries the text.
		Intent send = assertIntent(started("app/0/shareAuto/hello"), Intent.ACTION_CHOOSER, null).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
		assertIntent(started("app/0/openWireless"), Settings.ACTION_WIRELESS_SETTINGS, null);
		assertIntent(started("app/0/openLocation"), Settings.ACTION_LOCATION_SOURCE_SETTINGS, null);
	}

	@Test
	public void followedLinksDialComposePlayOrLoadWithDeviceId() throws Exception {
		WebViewClient client = page().getWebViewClient();
		// Each row holds a link, the expected action, the data and the MIME type; null means no
		// type is set.
		String[][] links = {
			{"wtai://wp/mc;10086", Intent.ACTION_DIAL, "tel:10086", null},
			{"sms:10086?body=hi", Intent.ACTION_SENDTO, "smsto:10086", null},
			{"mailto:a@b.cn?subject=S&body=B", Intent.ACTION_SENDTO, "mailto:a@b.cn", null},
			{"http://x.cn/a.mp3", Intent.ACTION_VIEW, "http://x.cn/a.mp3", "audio/*"},
			{"http://x.cn/a.mp4", Intent.ACTION_VIEW, "http://x.cn/a.mp4", "video/*"}};
		Intent[] its = new Intent[links.length];
		for (int i = 0; i < links.length; i++) {
			assertTrue(client.shouldOverrideUrlLoading(view, links[i][0]));
			its[i] = assertIntent(shadowOf(activity).getNextStartedActivity(), links[i][1], links[i][2]);
			assertEquals(links[i][0], links[i][3], its[i].getType());
		}
		// video links and app.playVideo of a server URL open the app's player
		assertEquals(PlayerActivity.class.getName(), app.getPackageManager().resolveActivity(its[4], 0).activityInfo.name);
		Intent video = started("app/0/playVideo/" + enc("http://localhost:18080/media/intro.mp4"));
		assertEquals(PlayerActivity.class.getName(), app.getPackageManager().resolveActivity(video, 0).activityInfo.name);
		assertEquals("hi", its[1].getStringExtra("sms_body"));
		assertEquals("S", its[2].getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("B", its[2].getStringExtra(Intent.EXTRA_TEXT));
		// A plain http link is consumed too; lastScript then holds the URL, so the app loads it
		// itself.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://x.cn/page.html"));
		assertEquals("http://x.cn/page.html", lastScript());
		// The DEVICE_ID header from getExtraHeaders is not empty, and it is sent with that load.
		String id = (String) app.getExtraHeaders().get("DEVICE_ID");
		assertTrue(id.length() > 0);
		assertEquals(id, page().getLastAdditionalHttpHeaders().get("DEVICE_ID"));
	}
}
