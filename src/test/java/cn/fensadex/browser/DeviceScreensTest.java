/*
 * Drives the device-facing screens through the bridge as a page would. Each test sends a command
 * with call and takes the activity the bridge started from the shadow activity. It then builds
 * that activity with Robolectric, plays the camera, surface, media player or dialog events by
 * hand, and checks both the screen and the script the page finally receives. Files are written
 * under AndroidApp.rootDir, with names made unique by System.nanoTime so tests do not meet each
 * other's files.
 */
package cn.fensadex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Camera, QR scan, video player, about, full-screen page video, pickers, system camera and gallery. */
public class DeviceScreensTest extends BrowserTestCase {

	static String enc(String s) throws Exception {
		// URLEncoder turns spaces into '+', while a literal plus is already %2B, so only spaces
		// become %20.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/**
	 * Makes a solid w x h bitmap compressed at quality 95. Decoding it back gives the same size,
	 * which the tests use to tell pictures apart.
	 */
	static byte[] image(int w, int h, int color, Bitmap.CompressFormat format) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(format, 95, out);
		return out.toByteArray();
	}

	static File write(File f, byte[] data) throws Exception {
		// mkdirs comes first because Files.write does not create directories.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	/** The string the page's callback id received. */
	String result(int id) {
		// The whole last script must be the _result call for this id. The assertion message shows
		// the script when it is not.
		Matcher m = Pattern.compile("javascript:app\\._result\\(" + id + ", \"(.*)\"\\)").matcher(lastScript());
		assertTrue(lastScript(), m.matches());
		return m.group(1);
	}

	IntentForResult started() {
		// Each call takes the next request off the shadow's queue, so a test reads it once per
		// started screen.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	AlertDialog press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Both the bridge thread and the main thread are idled after the click, so whatever the
		// button posted to either has run before the test reads a result.
		shadowOf(bridgeThread.getLooper()).idle();
		idle();
		return dialog;
	}

	/** The camera screen as the page's takePhoto starts it. */
	CameraActivity open(String json) throws Exception {
		call("app/1/takePhoto/" + enc(json));
		IntentForResult req = started();
		assertEquals(13, req.requestCode);
		// The intent the bridge built is replayed into a real CameraActivity, as the system would
		// do.
		return Robolectric.buildActivity(CameraActivity.class, req.intent).setup().get();
	}

	/** The page's takePhoto; the camera, reporting 800x600 pictures, shoots a JPEG; then OK. */
	CameraActivity shoot(String json) throws Exception {
		return shoot(open(json), "1600x1200,800x600,640x480", 800, 600);
	}

	/** The camera, reporting the picture sizes, shoots a JPEG of w x h; then OK. */
	CameraActivity shoot(CameraActivity cam, String sizes, int w, int h) throws Exception {
		// Picture sizes go in as the camera parameter text: a comma-separated list of WxH entries.
		cam.camera.getParameters().set("picture-size-values", sizes);
		// The preview is expected to be running once the surface has reported its size.
		shadowOf(cam.surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 800, 600);
		assertTrue(shadowOf(cam.camera).isPreviewing());
		// ShadowCamera.takePicture hands over an empty array: the device's JPEG comes here
		cam.pictureCallback.onPictureTaken(image(w, h, 0xff0000ff, Bitmap.CompressFormat.JPEG), cam.camera);
		idle();
		// pictures are named by the second and never overwritten: wait for a free name
		while (new File(AndroidApp.rootDir, "Pictures" + DateFormat.format("/yyyy-MM-dd kk.mm.ss", System.currentTimeMillis()) + ".jpg").exists())
			Thread.sleep(100);
		// Save is tapped only once a free name exists, so the new file cannot collide with a
		// picture from an earlier test.
		cam.saveButton.performClick();
		return cam;
	}

	@Test
	public void takePhotoSavesPictureWithFrameLayer() throws Exception {
		// A fresh directory per run keeps a frame.png from an earlier run out of this one.
		String dir = "cam" + System.nanoTime();
		write(AndroidApp.resolveFile(dir + "/frame.png"), image(80, 60, 0xffff0000, Bitmap.CompressFormat.PNG));
		CameraActivity cam = shoot("{\"base\":\"" + dir + "\",\"items\":[{\"name\":\"frame\",\"path\":\"frame.png\"}]}");
		// The first list entry is the frame layer, loaded from base plus path. Its bitmap width of
		// 80 shows the PNG written above was read.
		ListItem layer = (ListItem) cam.itemAdapter.getItem(0);
		assertEquals("frame", layer.text);
		assertEquals(80, ((BitmapDrawable) ((ImageView) layer.view).getDrawable()).getBitmap().getWidth());
		assertTrue(cam.isFinishing());
		// The camera's result is handed back to the main activity, which must pass the saved path
		// to callback id 1.
		shadowOf(activity).receiveResult(cam.getIntent(), Activity.RESULT_OK, shadowOf(cam).getResultIntent());
		String path = result(1);
		assertTrue(path, path.startsWith("Pictures/") && path.endsWith(".jpg"));
		// The saved JPEG keeps the 800-pixel width of the shot.
		assertEquals(800, BitmapFactory.decodeFile(new File(AndroidApp.rootDir, path).getPath()).getWidth());
	}

	@Test
	public void takePhotoFramesAtGivenSizeAndMovesTappedLayerToTop() throws Exception {
		String dir = "cam" + System.nanoTime();
		write(AndroidApp.resolveFile(dir + "/a.png"), image(8, 6, 0xffff0000, Bitmap.CompressFormat.PNG));
		CameraActivity cam = open("{\"width\":640,\"height\":480,\"base\":\"" + dir + "\",\"items\":["
			+ "{\"name\":\"Alpha\",\"path\":\"a.png\"},{\"name\":\"Beta\",\"path\":\"a.png\"}]}");
		// The frame aspect is height over width: 480 / 640 = 0.75.
		assertEquals(0.75f, cam.framesLayout.getAspect(), 0);
		// Tapping the entry at position 1, Beta, moves it to the top without adding or removing
		// entries.
		cam.itemList.performItemClick(null, 1, 0);
		assertEquals(2, cam.itemAdapter.getCount());
		assertEquals("Beta", ((ListItem) cam.itemAdapter.getItem(0)).text);
		assertEquals("Alpha", ((ListItem) cam.itemAdapter.getItem(1)).text);
	}

	/**
	 * NATIVE graphics draws real pixels, so the saved picture's content can be read back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void takePhotoSavesOnlyATakenPhotoWithLayersOverAllOfIt() throws Exception {
		String dir = "cam" + System.nanoTime();
		write(AndroidApp.resolveFile(dir + "/frame.png"), image(80, 60, 0xffff0000, Bitmap.CompressFormat.PNG));
		CameraActivity cam = open("{\"base\":\"" + dir + "\",\"items\":[{\"name\":\"frame\",\"path\":\"frame.png\"}]}");
		// Save before any shot does nothing, and the screen stays open.
		cam.saveButton.performClick();
		assertFalse(cam.isFinishing());
		// a larger picture than the target, and no preview size of its aspect
		Camera.Parameters params = cam.camera.getParameters();
		String was = params.flatten();
		params.set("preview-size-values", "1280x720,640x360");
		// The shot is 1024x768 and neither preview size shares its aspect. The saved width of 1024
		// below shows the whole shot was kept.
		shoot(cam, "1600x1200,1024x768,640x480", 1024, 768);
		params.unflatten(was);
		String path = shadowOf(cam).getResultIntent().getStringExtra("result");
		byte[] jpeg = Files.readAllBytes(new File(AndroidApp.rootDir, path).toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(1024, saved.getWidth());
		// The pixel just inside the bottom-right corner must carry the frame layer's colour in the
		// top four bits of each channel. That shows the layer reaches the far corner, and the mask
		// ignores JPEG error.
		assertEquals(0xf00000, saved.getPixel(1020, 764) & 0xf0f0f0);
	}

	@Test
	public void takePhotoSendsNoPathOfAPictureNotWritten() throws Exception {
		File pictures = new File(AndroidApp.rootDir, "Pictures"), away = new File(AndroidApp.rootDir, "Pictures.away");
		// Without the Pictures directory the JPEG cannot be written.
		assertTrue(pictures.renameTo(away));
		try {
			CameraActivity cam = shoot("{\"items\":[]}");
			assertTrue(cam.isFinishing());
			// A failed write finishes with RESULT_CANCELED, so no path goes to the page.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(cam).getResultCode());
		} finally {
			// The directory is renamed back in finally, so later tests find it.
			away.renameTo(pictures);
		}
	}

	@Test
	public void takePhotoSavesOnceWhenSaveIsTappedAgainWhileTheNextPageLoads() throws Exception {
		String next = "file:///android_asset/next" + System.nanoTime() + ".html";
		CameraActivity cam = shoot("{\"width\":600,\"height\":800,\"nextStep\":\"" + next + "\",\"funcName\":\"got\",\"items\":[]}");
		// A second tap on save while the next page is still loading.
		cam.saveButton.performClick();
		finishLoad(next);
		// After loading, got receives a single path string starting with Pictures/, and the camera
		// screen finishes.
		assertTrue(lastScript(), lastScript().startsWith("javascript:got(\"Pictures/"));
		assertTrue(cam.isFinishing());
	}

	@Test
	public void takePhotoWorksWithoutItemsOrJson() throws Exception {
		// a tap on the picture hides the layer list
		for (String cmd : new String[] {"app/1/takePhoto/%7B%7D", "app/1/takePhoto"}) {
			// Both an encoded empty JSON object and no argument at all must open the camera
			// screen.
			call(cmd);
			CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, started().intent).setup().get();
			// A single ACTION_UP at the origin stands for the tap.
			cam.findViewById(R.id.touchView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			assertEquals(cmd, View.GONE, cam.itemList.getVisibility());
		}
	}

	/** Another app holds the camera. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int id) {
			// Both open variants fail, so every camera screen in the test meets the failure.
			throw new RuntimeException("Fail to connect to camera service");
		}

		@Implementation
		protected static Camera open() {
			return open(0);
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraScreensWithoutCameraIgnoreShutterOrClose() throws Exception {
		CameraActivity cam = open("{\"items\":[]}");
		cam.takePhotoButton.performClick();
		// Without a camera, the shutter tap must not leave the screen marked busy.
		assertFalse(cam.busy);
		call("app/2/scanCode");
		ScancodeActivity scan = Robolectric.buildActivity(ScancodeActivity.class, started().intent).setup().get();
		// The scan screen closes itself at once when it cannot open the camera.
		assertTrue(scan.isFinishing());
	}

	static void emitSurfaceCreated(SurfaceView view) {
		// Calls surfaceCreated on every registered callback, as the system does when the surface
		// first appears.
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(view.getHolder());
	}

	@Test
	public void cameraScreensPreviewAndFocusAgainAfterPauseAndResume() throws Exception {
		CameraActivity cam = open("{\"items\":[]}");
		emitSurfaceCreated(cam.surfaceView);
		shadowOf(cam.surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 800, 600);
		// a dialog over the screen: paused and resumed, the surface kept
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(cam);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(cam);
		// After resume on a kept surface, the preview runs again without a new surfaceCreated.
		assertTrue(shadowOf(cam.camera).isPreviewing());
		call("app/2/scanCode");
		ScancodeActivity scan = Robolectric.buildActivity(ScancodeActivity.class, started().intent).setup().get();
		SurfaceView view = (SurfaceView) scan.findViewById(R.id.surface);
		emitSurfaceCreated(view);
		// the preview is turned upright: the view is as tall as the screen and narrower
		assertEquals((int) (view.getLayoutParams().height * 0.75f), view.getLayoutParams().width);
		// Two seconds of main-looper clock are given for the auto-focus request to go out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(scan.camera).hasRequestedAutoFocus());
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(scan);
		// The same pause and resume on the scan screen, which must preview and ask for focus
		// again.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(scan);
		assertTrue(shadowOf(scan.camera).isPreviewing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(scan.camera).hasRequestedAutoFocus());
	}

	@Test
	public void photoModeStaysOpenWhenThePhotoIsNotWritten() throws Exception {
		// The scan screen is opened directly in PHOTO mode, without the bridge.
		Intent intent = new Intent(app, ScancodeActivity.class).putExtra("mode", "PHOTO");
		ScancodeActivity scan = Robolectric.buildActivity(ScancodeActivity.class, intent).setup().get();
		File away = new File(AndroidApp.rootDir.getPath() + ".away");
		// Moving the whole root directory away makes the photo write fail.
		assertTrue(AndroidApp.rootDir.renameTo(away));
		try {
			new PhotoSaveCallback(scan).onPictureTaken(image(64, 48, 0xff0000ff, Bitmap.CompressFormat.JPEG), scan.camera);
		} finally {
			away.renameTo(AndroidApp.rootDir);
		}
		// A failed write keeps the screen open with the preview running for another try.
		assertFalse(scan.isFinishing());
		assertTrue(shadowOf(scan.camera).isPreviewing());
	}

	@Test
	public void takePhotoWithNextStepCallsFunctionOnNextPage() throws Exception {
		String next = "file:///android_asset/next" + System.nanoTime() + ".html";
		CameraActivity cam = shoot("{\"nextStep\":\"" + next + "\",\"funcName\":\"got\",\"param\":\"abc\",\"items\":[]}");
		// The camera first loads the next page into the main view and stays open until that page
		// has loaded.
		assertEquals(next, lastScript());
		assertFalse(cam.isFinishing());
		// Once it has, got receives an object holding the saved path, the param text and an empty
		// options array, and the file at that path must exist.
		finishLoad(next);
		Matcher m = Pattern.compile("javascript:got\\(\\{\"path\":\"(Pictures/.*\\.jpg)\", \"param\":\"abc\", \"options\":\\[\\]\\}\\)").matcher(lastScript());
		assertTrue(lastScript(), m.matches());
		assertTrue(new File(AndroidApp.rootDir, m.group(1)).isFile());
		assertTrue(cam.isFinishing());
	}

	@Test
	public void scanCodeReturnsTextOfQrFrame() throws Exception {
		call("app/2/scanCode");
		IntentForResult req = started();
		assertEquals(15, req.requestCode);
		ScancodeActivity scan = Robolectric.buildActivity(ScancodeActivity.class, req.intent).setup().get();
		// An NV21 preview frame holds 1.5 bytes per pixel: 640x480 luminance bytes followed by the
		// colour plane. Left all zero, it holds no code and the screen stays open.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		shadowOf(scan.camera).invokePreviewCallback(frame);
		assertFalse(scan.isFinishing());
		BitMatrix qr = new QRCodeWriter().encode("http://localhost:18080/item?id=42", BarcodeFormat.QR_CODE, 640, 480);
		// Only the luminance plane is drawn, with QR modules at 0 and the rest at 255.
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				frame[y * 640 + x] = (byte) (qr.get(x, y) ? 0 : 255);
		shadowOf(scan.camera).invokePreviewCallback(frame);
		assertTrue(scan.isFinishing());
		shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
		// The decoded text reaches callback id 2 unchanged.
		assertEquals("http://localhost:18080/item?id=42", result(2));
	}

	@Test
	public void scanCodeReadsTheMiddleOfALargePreview() throws Exception {
		call("app/2/scanCode");
		ScancodeActivity scan = Robolectric.buildActivity(ScancodeActivity.class, started().intent).setup().get();
		Camera.Parameters params = scan.camera.getParameters();
		// The preview size is set to 1920x1080 so the frame is read at that size.
		params.setPreviewSize(1920, 1080);
		scan.camera.setParameters(params);
		byte[] frame = new byte[1920 * 1080 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		BitMatrix qr = new QRCodeWriter().encode("0042", BarcodeFormat.QR_CODE, 600, 600);
		// The 600x600 code is centred at (1920 - 600) / 2 = 660 across and (1080 - 600) / 2 = 240
		// down, so only the middle of the frame holds it.
		for (int y = 0; y < 600; y++)
			for (int x = 0; x < 600; x++)
				frame[(240 + y) * 1920 + 660 + x] = (byte) (qr.get(x, y) ? 0 : 255);
		shadowOf(scan.camera).invokePreviewCallback(frame);
		assertTrue(scan.isFinishing());
		assertEquals("0042", shadowOf(scan).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void playVideoPlaysWithToolbarAndSeekBar() throws Exception {
		File movie = write(AndroidApp.resolveFile("v" + System.nanoTime() + ".mp4"), new byte[16]);
		// The shadow player treats this file as a video of 65000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), new MediaInfo(65000, 10));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
				// the shadow has no setter for the video size
				ReflectionHelpers.setField(shadow, "videoWidth", 320);
				ReflectionHelpers.setField(shadow, "videoHeight", 240);
			}
		});
		// playVideo answers "true" and starts the player as a plain activity, not for a result.
		assertEquals("true", call("app/0/playVideo/" + enc("file://" + movie.getPath())));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The started intent must resolve to PlayerActivity through the package manager.
		assertEquals(PlayerActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		idle();
		// Playback begins once the player's surface exists.
		for (SurfaceHolder.Callback cb : shadowOf(player.surfaceView).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(player.surfaceHolder);
		idle();
		assertTrue(player.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, player.toolbar.getVisibility());
		// 65000 ms gives a seek bar of 65 seconds and a total label of 01:05.
		assertEquals(65, player.seekBar.getMax());
		assertEquals("/01:05", ((TextView) player.findViewById(R.id.total)).getText().toString());
		// A user drag to 30 seeks to 30 seconds.
		shadowOf(player.seekBar).getOnSeekBarChangeListener().onProgressChanged(player.seekBar, 30, true);
		idle();
		assertEquals(30, player.mediaPlayer.getCurrentPosition() / 1000);
		// The play button toggles playback, here pausing it.
		player.playButton.performClick();
		assertFalse(player.mediaPlayer.isPlaying());
		// The end of the video closes the player.
		shadowOf(player.mediaPlayer).invokeCompletionListener();
		assertTrue(player.isFinishing());
	}

	@Test
	public void playVideoKeepsOnePlayerAndStopsTicksOnLeavingOrClosesOnABadSource() throws Exception {
		File movie = write(AndroidApp.resolveFile("v" + System.nanoTime() + ".mp4"), new byte[16]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), new MediaInfo(65000, 10));
		// Counts the MediaPlayer instances made during this test.
		final int[] made = new int[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
				made[0]++;
				// EMULATE makes a call in the wrong player state act as it would on a device
				// rather than pass silently.
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
				ReflectionHelpers.setField(shadow, "videoWidth", 320);
				ReflectionHelpers.setField(shadow, "videoHeight", 240);
			}
		});
		call("app/0/playVideo/" + enc("file://" + movie.getPath()));
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		PlayerActivity player = controller.get();
		idle();
		emitSurfaceCreated(player.surfaceView);
		idle();
		// the app goes to the background and comes back: the surface is made again
		for (SurfaceHolder.Callback cb : shadowOf(player.surfaceView).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceDestroyed(player.surfaceHolder);
		emitSurfaceCreated(player.surfaceView);
		idle();
		// Losing and regaining the surface reuses the same player: one instance was made and it is
		// still playing.
		assertEquals(1, made[0]);
		assertTrue(player.mediaPlayer.isPlaying());
		// left with the back key before the end: the toolbar ticks stop
		controller.pause().stop().destroy();
		// The counter is reset after destroy; any tick still scheduled would raise it again while
		// idling.
		player.idleCounter = 0;
		idle();
		assertEquals(0, player.idleCounter);
		// a file that cannot be opened
		File missing = AndroidApp.resolveFile("gone" + System.nanoTime() + ".mp4");
		// Opening this path throws IOException inside the shadow player.
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing.getPath()), new IOException("No such file"));
		call("app/0/playVideo/" + enc("file://" + missing.getPath()));
		player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		idle();
		emitSurfaceCreated(player.surfaceView);
		// A source that cannot be opened closes the player as soon as its surface appears.
		assertTrue(player.isFinishing());
	}

	@Test
	public void pageVideoFullScreenEndsByPageOrBack() {
		// Counts how often the page's custom view callback is told the video was hidden.
		final int[] hidden = new int[1];
		WebChromeClient.CustomViewCallback callback = new WebChromeClient.CustomViewCallback() {
			public void onCustomViewHidden() {
				hidden[0]++;
			}
		};
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Round 0 ends full screen from the page with onHideCustomView, and round 1 ends it with
		// the back key.
		for (int n = 0; n < 2; n++) {
			View video = new View(activity);
			page().getWebChromeClient().onShowCustomView(video, callback);
			idle();
			// While shown, the video is the content's first child and the window is full screen.
			assertSame(video, content.getChildAt(0));
			assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
			if (n == 0) page().getWebChromeClient().onHideCustomView();
			else activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle();
			assertEquals(n + 1, hidden[0]);
			// After hiding, the page's container is back in the content and the full-screen flag
			// is cleared. The callback has also run once more.
			assertSame(view.getParent(), content.getChildAt(0));
			assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Test
	public void aboutIsTitledWithAppName() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The about screen takes its title from the app_name string.
		assertEquals(app.getString(R.string.app_name), about.getTitle().toString());
	}

	@Test
	public void pickersSendValueOnOkAndCancelOnCancel() throws Exception {
		call("app/3/pickDate/2024-02-29");
		// The positive button sends the date, a leap day, to callback 3 exactly as it was given.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2024-02-29", result(3));
		call("app/4/pickTime/21:45");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("21:45", result(4));
		// Each picker is cancelled with the negative button, and its dialog must close and report
		// the cancel.
		for (String cmd : new String[] {"app/5/pickDate/2024-01-01", "app/6/pickTime/08:00"}) {
			call(cmd);
			final boolean[] cancelled = new boolean[1];
			ShadowAlertDialog.getLatestAlertDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					cancelled[0] = true;
				}
			});
			assertFalse(press(DialogInterface.BUTTON_NEGATIVE).isShowing());
			assertTrue(cmd, cancelled[0]);
			// The last script is still the time result, so cancelling sent no new result.
			assertEquals("21:45", result(4));
		}
		bridgeThread.quit();
	}

	@Test
	public void takeImageResizesPhotoAndMakesThumbnail() throws Exception {
		// Without external storage mounted, takeImage refuses with "false".
		assertEquals("false", call("app/7/takeImage"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		call("app/7/takeImage/" + enc("{\"width\":100,\"thumbnail\":{\"width\":20}}"));
		IntentForResult req = started();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
		// The test writes a 400x300 JPEG itself to the EXTRA_OUTPUT file, where the camera app
		// would write.
		File photo = new File(((Uri) req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		write(photo, image(400, 300, 0xff00ff00, Bitmap.CompressFormat.JPEG));
		shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, null);
		// The page receives the path relative to the root. The photo is scaled to width 100 in
		// place, and a PNG thumbnail of width 20 sits beside it.
		assertEquals("Pictures/" + photo.getName(), result(7));
		assertEquals(100, BitmapFactory.decodeFile(photo.getPath()).getWidth());
		assertEquals(20, BitmapFactory.decodeFile(photo.getPath().replace(".jpg", ".png")).getWidth());
	}

	/** The gallery's media provider: every picture is /sdcard/DCIM/a.jpg. */
	public static class Gallery extends ContentProvider {
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Every query returns one row whose DATA column holds the same file path.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {"/sdcard/DCIM/a.jpg"});
			return c;
		}
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void pickImageSendsFilePathOfPickedPicture() throws Exception {
		// Registered under the authority that the content URI in the gallery result uses.
		ShadowContentResolver.registerProviderInternal("gallery.test", new Gallery());
		call("app/8/pickImage/2");
		IntentForResult req = started();
		assertEquals(11, req.requestCode);
		assertEquals("image/*", req.intent.getType());
		// The picked content URI is resolved through the provider's DATA column into a file: URL
		// for callback 8.
		shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
		assertEquals("file:///sdcard/DCIM/a.jpg", result(8));
	}
}
