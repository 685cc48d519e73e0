/*
 * Serves as the application-wide hub behind a set of WebView pages. onCreate builds the bridge
 * script by filling placeholders with device and config values, creates the storage folders under
 * rootDir and, when the version string changes, copies the bundled database and clears Updates and
 * Caches. callScript routes each command string from a page to a window command, the app bridge,
 * the file system, the database or a per-view object, and returns or pushes results back as
 * JavaScript. Activities must call onActivityResume and onActivityPause in pairs, because those
 * attach and detach the shared sensor, location and connectivity listeners. Static helpers cover
 * paths, streams, hashing and JS literal encoding.
 */
package cn.fensadex.browser;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fensadex.jsbridge.AppBridge;
import cn.fensadex.jsbridge.AppWebView;
import cn.fensadex.jsbridge.DatabaseObject;
import cn.fensadex.jsbridge.FileSystemObject;
import cn.fensadex.jsbridge.WidgetBridge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class AndroidApp extends Application 
implements SensorEventListener, GpsStatus.Listener, LocationListener {
	
	/**
	 * Filled in once by onCreate from the version text and the platform release.
	 */
	public static String userAgent = "";
	public static final File rootDir = new File(Environment.getExternalStorageDirectory(), "shqh");
	/**
	 * Mutable on purpose of the code below: resolveFile prefixes relative paths with it, and
	 * loadHome switches from the stored home URL to its index.html once it differs from "Updates".
	 */
	public static String updatesDir = "Updates";
	private boolean debugMode = false;
	String jsBridgeScript = null;
	String appUrl = null;
	AppBridge bridge = null;
	private FileSystemObject fileSystem = null;
	DatabaseObject database = null;
	/**
	 * Holds the DEVICE_ID header that loadHome sends with every home page request.
	 */
	private Map loadHeaders = null;
	/**
	 * Maps a view name such as "main" or "web03" to its view; callScript and findView cast values
	 * to BrowserView.
	 */
	Map webViews = null;
	TextView statusView;
	private Handler mainHandler = new Handler();
	/**
	 * Seconds since the epoch of the last message poll, seeded from "message_lastime" and compared
	 * in onActivityResume.
	 */
	private int lastMessageTime = 0;
	int lastUpdated = 0;
	private BroadcastReceiver connectivityReceiver;
	
	/**
	 * Bit 1 enables message polling on resume, bit 2 the accelerometer, bit 4 location updates.
	 */
	private int listenerFlags = 1;
	/**
	 * Shake state: the number of spikes within 600 ms of each other, and the time of the last one.
	 */
	private int shakeCount = 0;
	private long lastShakeTime = 0;
	private IntResultCallback sensorListener = null;
	String locationProvider = "";
	private JsonResultCallback locationCallback = null;
	private Runnable lbsTask = new CellLocator(this);
	
	/**
	 * Keys are page object keys whose values callScript casts to SoapRequester; openPage skips
	 * keys already here.
	 */
	Map jsObjects = new HashMap();
	public DownloadCallback updateCallback = new UpdateDownloadCallback(this);
	public DownloadCallback downloadCallback = new AppUpdateCallback(this);
	View.OnTouchListener touchListener = new TextDismissListener(this);
	
	
  public void onCreate() {
  	super.onCreate();

    loadHeaders = new HashMap();
    webViews = new HashMap();
  	
  	appUrl = getResources().getString(R.string.app_url);
  	if(appUrl.indexOf('/', 8) < 0) appUrl += "/";
  	SharedPreferences conf = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
  	String url = conf.getString("homeurl", "");
  	Editor editor = conf.edit();
  	// First run only: prefer a bundled index.html when the asset opens, otherwise the remote app
  	// URL, and persist the choice.
  	if(url.length() < 1){
  		try{
  			InputStream is = getAssets().open("index.html");
  			is.close();
  			url = "file:///android_asset/index.html";
  		} catch(Exception ex){
  			url = appUrl;
  		}
  		editor.putString("homeurl", url);
  		editor.putBoolean("com.iflytek.isr.showhelp", false);
  	}
    
		try {
    	InputStream is = getResources().openRawResource(R.raw.jself);
    	jsBridgeScript = "javascript:" + readStream(is, "utf-8");
    	is.close();
    } catch (Exception ex) {
    	Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
    	jsBridgeScript = null;
    }

		int i = url.lastIndexOf("/");
  	String baseUrl = i < 8 ? url+"/" : url.substring(0, i+1);
  	// Placeholders are replaced only in the text before the first "hash"; the rest is re-appended
  	// unchanged at the end of this block.
  	i = jsBridgeScript.indexOf("hash");
  	String script = jsBridgeScript.substring(0, i).replace("@name", "shqh");
  	script = script.replace("@title", getResources().getString(R.string.app_name));
    String verStr = "{ver: 1.0,"+" build: 350}";
    script = script.replace("@version", verStr);
  	
    {
    	PackageManager pm = getPackageManager();
    	if(pm != null) {
    		boolean b = pm.hasSystemFeature("android.hardware.camera");
    		script = script.replace("@camera", "" + b);
    	}
    }
    
  	lastMessageTime = conf.getInt("message_lastime", 0);
  	script = script.replace("@lastime", "" + conf.getInt("lastime", 0));
  	script = script.replace("@url", getResources().getString(R.string.app_url));
  	script = script.replace("@fileUrl", "file://" + rootDir.getAbsolutePath() +"/");
  	script = script.replace("@baseUrl", baseUrl);
  	editor.putInt("lastime", (int)(System.currentTimeMillis() / 1000));
  	String userId = conf.getString("deviceId", "");
  	// The device id is computed once and persisted: the MD5 of ANDROID_ID, or of a random UUID
  	// when that is missing, since md5 returns null on empty input.
  	if(userId == null || userId.length() < 1){
    	userId = md5(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    	if(userId == null || userId.length() < 1)
    		userId = md5(UUID.randomUUID().toString());
  		
  		editor.putString("deviceId", userId);
  	}
  	script = script.replace("@userid", userId);
  	loadHeaders.put("DEVICE_ID", userId);
  	
  	userId = conf.getString("phone", "");
  	script = script.replace("@phone", userId);
  	
    script = script + jsBridgeScript.substring(i);
  	jsBridgeScript = script;
  	
  	try{
  		if(!rootDir.exists())
  			rootDir.mkdir();
  		
  		File path = new File(rootDir, "Caches");
  		if(!path.exists()) path.mkdir();
  		
  		path = new File(rootDir, AndroidApp.updatesDir);
  		if(!path.exists()) path.mkdir();
  		
  		path = new File(rootDir, "Pictures");
  		if(!path.exists()) path.mkdir();
  	} catch(Exception ex){
  		Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
  	}
  	
  	// The version name is the text from index 5 up to the comma that ends the ver field of verStr.
  	i = verStr.indexOf(',', 5);
  	String verName = verStr.substring(5, i);
  	userAgent = "Mozilla/5.0 (compatible; cn.fensadex; shqh";
  	userAgent += "/" + verName + "; Android/" + Build.VERSION.RELEASE + ")";
  	
  	String savedVersion = conf.getString("currentVersion", "");
  	// Runs on first install and on every version change, so a new build replaces the copied
  	// database and discards stale downloaded updates and caches.
  	if(isFalsy(savedVersion) || !savedVersion.equals(verName)){
    	try{
    		InputStream is = getAssets().open("shqh.db");
    		File f = new File(rootDir, "shqh.db");
    		OutputStream os = new FileOutputStream(f);
    		byte[] buf = new byte[8192];
    		// Copies in 8 KB chunks; read returns -1 at end, which ends the loop.
    		while((i = is.read(buf)) > 0)
    			os.write(buf, 0, i);
    		os.close();
    		is.close();
    	} catch(Exception ex){}
    	
    	fileSystem = new FileSystemObject(this);
    	try{
    		fileSystem.deleteFiles(new File(rootDir, AndroidApp.updatesDir), false);
    		fileSystem.deleteFiles(new File(rootDir, "Caches"), false);
    	} catch(Exception ex) {}
    	
    	editor.putString("currentVersion", verName);
  	}
  	// commit is synchronous, so every preference written above is on disk before the services
  	// below start.
  	editor.commit();
  	
  	// Order matters: updateNetworkState reads bridge.networkState, so the bridge must exist first;
  	// the receiver is only created here and is registered in onActivityResume.
  	DownloadManager.getInstance().loadState(this);
  	bridge = new AppBridge(this);
  	new Thread(bridge.updateChecker).start();
  	updateNetworkState();
  	connectivityReceiver = new AppRefreshReceiver(this);
  	NoticeScheduler.getInstance().start(this);
  }
  
  /**
   * Stores the new network class on the bridge and shows a toast only on a change to "none", so
   * repeated broadcasts with the same state stay silent.
   */
  final void updateNetworkState() {
 		ConnectivityManager cm = (ConnectivityManager)
  		getSystemService(Context.CONNECTIVITY_SERVICE);
 		NetworkInfo ni = cm.getActiveNetworkInfo();
 		int state = networkType(ni);
 		if(state == bridge.networkState)
 			return;
 		bridge.networkState = state;
 		if(state < 1)
 			Toast.makeText(this, 
 					getResources().getString(R.string.err_network),
 					Toast.LENGTH_SHORT).show();
  }
  
  // 0: none, 1: wifi or ethernet, 2: mobile, 3: other
  private int networkType(NetworkInfo ni) {
  	// A network that exists but is not available counts as none (0).
  	if(ni != null && ni.isAvailable()) {
  		switch(ni.getType()) {
  		case ConnectivityManager.TYPE_MOBILE: return 2;
  		case ConnectivityManager.TYPE_WIFI:
  		case ConnectivityManager.TYPE_ETHERNET: return 1;
  		default: return 3;
  		}
  	} else return 0;
  }
  
  public void onTerminate() {
  	// Download tasks are saved before teardown, while the managers are still usable.
  	DownloadManager.getInstance().saveTasks(true);
  	super.onTerminate();
  	jsBridgeScript = null;
  	if(bridge != null) {
  		bridge.stopPlayback();
  		bridge = null;
  	}
  	if(database != null) {
  		database.close();
  		database = null;
  	}
  	fileSystem = null;
  	loadHeaders = null;	
  }
  
  /**
   * In debug mode the failed URL is reported to the page first; the view is then always redirected
   * to the bundled error page.
   */
  public void onLoadError(AppWebView view, String url) {
  	if(debugMode)
  		showError(url, view);
  	view.openUrl("file:///android_asset/_error404.html", true);
  }
  
  /**
   * The view id is the map size after insertion, so the first view gets 1; re-registering an
   * existing name leaves the size, and so the id, unchanged. Always returns false.
   */
  public boolean registerView(View webView, String webId) {
  	webViews.put(webId, webView);
  	webView.setId(webViews.size());
  	return false;
  }
  
  /**
   * Finds the name by reverse lookup and detaches the view; it expects the view to still sit in a
   * ViewGroup parent.
   */
  public boolean unregisterView(View webView) {
		String webId = findKeyByValue(webViews, webView);
		if(webId == null) return false;
		webViews.remove(webId);
  	  ViewGroup oldParent = (ViewGroup) webView.getParent();
  	  oldParent.removeView(webView);
  	  return true;
  }

	/**
	 * Linear scan that returns the first key whose value equals the given one, or null when none
	 * matches.
	 */
	public static String findKeyByValue(Map map, Object value) {
		Iterator itor = map.keySet().iterator();
		for(String webId; itor.hasNext(); ) {
			webId = (String) itor.next();
			if(map.get(webId).equals(value)) return webId;
		}
		return null;
	}
  
  /**
   * Returns 32 lowercase hex digits of the UTF-8 bytes, or null for null or empty input or when
   * hashing fails; "%02x" keeps leading zeros.
   */
  public static String md5(String raw) {
  	if(raw == null || raw.length() < 1)
  		return null;
  	try {
  		MessageDigest md = MessageDigest.getInstance("MD5");
  		md.update(raw.getBytes("utf-8"));
  		byte bytes[] = md.digest();
  		StringBuilder sb = new StringBuilder(32);
  		for(int b : bytes) {
  			sb.append(String.format("%02x", b & 0xFF));
  		}
  		return sb.toString();
  	} catch(Exception ex) {
  		return null;
  	}
  }
  
	/**
	 * True for null, "", "0", "false" and "no" in any case; any other text, such as "off", is
	 * truthy.
	 */
	public static boolean isFalsy(String s) {
		if(s == null) return true;
		if(s.length() < 1 || s.equals("0")) return true;
		s = s.toLowerCase();
		return s.equals("false") || s.equals("no");
	}

	/**
	 * "/Pictures/a.png" becomes rootDir/Pictures/a.png, "Pictures/a.png" stays under rootDir, and
	 * "img/a.png" becomes rootDir/Updates/img/a.png.
	 */
	public static File resolveFile(String path) {
		if(path.startsWith("/")) {
			path = path.substring(1);
		} else if(!path.startsWith(updatesDir)
				&& !path.startsWith("Pictures")){
			path = updatesDir + "/" + path;
		}
		return new File(rootDir, path);
	}
  
  /** Whether target, with links and ".." resolved, lies inside rootDir. */
  public static boolean isInsideRootDir(File target) {
  	try {
  		String base = new File(rootDir, ".").getCanonicalPath();
  		// The trailing separator keeps a sibling such as "shqh2" from passing as a prefix match;
  		// failures to canonicalize answer false.
  		if(!base.endsWith(File.separator))
  			base += File.separator;
  		return target.getCanonicalPath().startsWith(base);
  	} catch(Exception e) {
  		return false;
  	}
  }
  
  /**
   * Every line is re-terminated with "\n", including the last; errors end reading silently,
   * returning what was read so far, and the caller closes the stream.
   */
  public static String readStream(InputStream is, String charset) {
  	StringBuilder sb = new StringBuilder();
  	try {
  		BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
  		String line;
  		while((line = reader.readLine()) != null) {
  			sb.append(line).append("\n");
  		}
  	} catch(Exception ex) {}
  	return sb.toString();
  }
  
  // accepts a JSON object or a query string; keys are lower-cased
  public static Map parseParams(String text) {
  	Map map = null;
  	// Returns null for null or one-character text, for invalid JSON and for text that is neither
  	// JSON nor contains '='.
  	if(text == null || text.length() < 2)
  		return map;
  	if(text.charAt(0) == '{') {
  		JSONObject jo;
  		try {
  			jo = new JSONObject(text);
  		} catch(Exception ex) {
  			return map;
  		}
  		map = new HashMap();
  		Iterator keys = jo.keys();
  		while(keys.hasNext()) {
  			String key = keys.next().toString();
  			try {
  				String value = jo.getString(key);
  				map.put(key.toLowerCase(Locale.US), value);
  			} catch(Exception ex) {}
  		}
  	} else if(text.indexOf('=') >= 0) {
  		map = new HashMap();
  		// "a=1&B=2" gives {a=1, b=2}; pairs without '=' or with an empty name are skipped, values
  		// are not URL-decoded, and a repeated key keeps its last value.
  		for(String pair : text.split("&")) {
  			int i = pair.indexOf('=');
  			if(i >= 1) {
  				map.put(pair.substring(0, i).toLowerCase(Locale.US), pair.substring(i + 1));
  			}
  		}
  	}
  	return map;
  }
  
  public static InputStream openCachedStream(String url, Context context) {
  	InputStream is = null;
  	try{
  		File file;
  		if(url.startsWith("file://")) {
  			int i = url.indexOf('?');
  	  	if(i < 0) i = url.indexOf('#');
  	  	if(i == 0) return null;
  	  	if(i > 0) url = url.substring(0, i);
  	  	if(url.startsWith("/android_asset", 7)) {  
    			is = context.getAssets().open(url.substring(22));
  	  	} else is = new FileInputStream(url.substring(7));
  			return is;
  		} else {
    		// Remote URLs are cached in the app cache dir under a name made from the URL's MD5
    		// hex, so the same URL maps to the same file.
    		file = context.getCacheDir();
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		md.update(url.getBytes());
    		byte[] digest = md.digest();
    		StringBuilder sb = new StringBuilder();
    		for(byte b: digest){
    			sb.append(Integer.toHexString(b & 0xFF));
    		}
    		file = new File(file, sb.toString());
    	}
    	
  		if(!file.exists()) {
  			HttpURLConnection conn = (HttpURLConnection)
  				(new URL(url)).openConnection();
  			conn.setRequestProperty("User-agent", "Mozilla/4.0");
  			conn.connect();
  			InputStream in = new BufferedInputStream(conn.getInputStream());
  			// Downloads to a ".part" file and renames only after the copy completes, so an
  			// interrupted download is never taken as a cached file.
  			OutputStream out = new FileOutputStream(file + ".part");
  			byte[] buffer = new byte[1024];
  			int len;
  			while((len = in.read(buffer)) != -1) {
  				out.write(buffer, 0, len);
  			}
  			in.close();
  			out.flush();
  			out.close();
  			new File(file + ".part").renameTo(file);
  		}
  		
  		is = new FileInputStream(file);
  	} catch (Exception ex) {
  		// Any failure leaves the result null, so callers must check it.
  		ex.printStackTrace();
  	}
  	return is;
  }
  
  public static Bitmap loadBitmap(String url, Context context)
  throws IOException {
  	InputStream is = null;
  	// Remote images go through the cache; other paths are tried as files under rootDir, then as
  	// asset names using the unresolved path.
  	if(url.startsWith("http:") || url.startsWith("https:")) {
  		is = openCachedStream(url, context);
      if(is == null) return null;
  	} else {
  		File file = resolveFile(url);
  		if(!file.isFile()) {
  			is = context.getAssets().open(url);
  		} else is = new FileInputStream(file);
  	}
  	Bitmap btm = BitmapFactory.decodeStream(is, null, null);
  	is.close();
  	return btm;
  }
  
	public Map getExtraHeaders() {
		return loadHeaders;
	}
  
  /**
   * With the default "Updates" folder the stored home URL is used; otherwise the page is that
   * folder's index.html.
   */
  public void loadHome(WebView view) {
  	String url = updatesDir.equals("Updates")
  		? getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("homeurl", "")
  		: new File(rootDir, updatesDir + "/index.html").toURI().toString();
  	view.loadUrl(url, loadHeaders);
  }
  
  /**
   * Prepends the prepared bridge script, then emits assignments chained by closing quotes, e.g.
   * name "web01" with search "?a=1" yields
   * "window.name='web01';app.search='?a=1';try{app_onload()...", and ends by signalling
   * "apploaded" to the native side.
   */
  public void injectBridge(WebView view, String search, String hash) {
  	StringBuilder sb = new StringBuilder(8192+1024);
  	sb.append(jsBridgeScript);
  	String name = "main";
  	if(view instanceof BrowserView){
  		name = ((BrowserView) view).getName();
  		// Only views opened by another view get an "opener" proxy whose listed methods route back
  		// through callScript.
  		if(((BrowserView) view).getOpener() != null){
  	  	sb.append("var opener = {_KEY: \"opener\",");
  	  	sb.append("_fn: \"open close navigate back forward eval\"};");
  	  	sb.append("_jsbridge.apply(opener);");
  		}
  	}
  	sb.append("window.name='").append(name);
  	if(search != null && search.length() > 0)
  		sb.append("';app.search='").append(search);
  	if(hash != null && hash.length() > 0)
  		sb.append("';app.hash='").append(hash);
  	sb.append("';try{app_onload();}catch(e){};_jself.bridge('jself://apploaded');");
    view.loadUrl(sb.toString());
    
    // Extra script from the "js_online_hijack" preference runs only in secondary views, never in
    // "main".
    if(!name.equals("main")){
    	SharedPreferences conf = 
    		getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    	String hijack = conf.getString("js_online_hijack", null);
    	if(hijack != null && hijack.length()>1)
    		view.loadUrl("javascript:" + hijack);
    }
  }
  
  public void sendResult(AppWebView atView, String key, int callid, String result) {
  	if(atView == null || result == null) return;
  	StringBuilder sb = new StringBuilder(256);
  	// callid 0 stores a synchronous value in window._jsret; a positive id calls key._result(id,
  	// value), e.g. "app._result(5, \"ok\")"; a negative id omits the dot, giving key + "_result(".
  	if(callid == 0) {
  		sb.append("window._jsret=").append(toJsLiteral(result));
  	} else {
  		sb.append(key);
  		if(callid > 0) sb.append('.');
  		sb.append("_result(").append(callid).append(", ");
  		sb.append(toJsLiteral(result)).append(')');
  	}
  	Log.i("execResult", sb.toString());
  	atView.evalJs(sb.toString());
  }
  
  /**
   * "null" and null become null, "" becomes a quoted empty string, booleans and plain decimals
   * such as "12.5" pass through while "007" is quoted, and text starting with '[' or '{' is
   * emitted raw as JSON.
   */
  public static String toJsLiteral(String text) {
  	if (text == null || text.equals("null")) 
  		return "null";
  	if(text.length() == 0)
  		return "\"\"";
  	if (text.equals("true") || text.equals("false") 
  			|| text.matches("[+-]?((0|[1-9]\\d*)(\\.\\d+)?|\\.\\d+)")) 
  		return text;
  	char c = text.charAt(0);
  	if (c == '[' || c == '{')
  		return text;
  	char[] arr = text.toCharArray();
  	StringBuilder builder = new StringBuilder(arr.length + 200);
  	builder.append('"');
  	// Only backslash, double quote, CR and LF are escaped; all other characters are copied as they
  	// are.
  	for (char ch: arr) {
  		if (ch == '\\')
  	    builder.append("\\\\");
  		else if (ch == '\"') 
  			builder.append("\\\"");
  		else if (ch == 0x0D) 
  			builder.append("\\r");
  		else if (ch == 0x0A) 
  			builder.append("\\n");
  	  else
  			builder.append(ch);
  	}
  	builder.append('"');
  	return builder.toString();
  }
  
  /**
   * Produces text such as {_KEY:"_obj3", _fn:"...", toString:...}, the form the page script turns
   * into a proxy object.
   */
  public static String toJsObject(WidgetBridge obj) {
  	StringBuilder sb = new StringBuilder(64);
  	sb.append("{_KEY:\"").append(objectId(obj.getId()));
  	sb.append("\", _fn:\"").append(obj.getMethods());
  	return sb.append("\", toString:function(){return this._KEY}}").toString();
  }
  
  public static String objectId(int objectId) {
  	return "_obj" + objectId;
  }
  
  /**
   * Inverse of objectId: "_obj3" gives 3, keys without the prefix give -1, and a non-numeric
   * suffix throws NumberFormatException.
   */
  public static int parseObjectId(String key) {
  	return key.startsWith("_obj") ? Integer.parseInt(key.substring(4)) : -1;
  }
  
  public void openPage(String objKey, String url) {
  	if(jsObjects.containsKey(objKey))
  		return;
  	new Thread(new HttpRequestTask(this, objKey, url)).start();
  }
  
  public void setDebugMode(boolean debug) {
  	debugMode = debug;
  }
  
  /**
   * Expects "time;args": the digits before the first ';' become "message_lastime", the rest is
   * passed to app_message. A leading ';' or no ';' leaves it without effect, and non-numeric time
   * throws.
   */
  void notifyMessage(BrowserView atView, String result) {
  	int index = result.indexOf(';');
  	if(index >= 1) {
  		int time = Integer.parseInt(result.substring(0, index));
  		String args = result.substring(index+1);
  		atView.evalJs("app_message(" + args + ")");
    	SharedPreferences conf = 
    		getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    	Editor editor = conf.edit();
      editor.putInt("message_lastime", time);
      editor.commit();
      Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);		
      vibrator.vibrate(100);
  	}
  }
  
  /**
   * Commands arrive as "object/callid/method/arg...", split with limit -1 so trailing empty
   * arguments survive.
   */
  public String callScript(AppWebView fromView, String cmd) {
  	String result = null;
  	String error = null;
  	String target = null;
  	String objKey = null;
  	int callid = 0;
  	String[] args = cmd.split("/", -1);
  	Log.i("script", cmd);
  	WidgetBridge toObj = null;
  	try{
  		if(args.length < 3) {
  			error = "procotol error";
  		} else if(isFalsy(objKey = args[0])) {
      	error = "object is empty";
      } else if(isFalsy(target = args[2])) {
      	error = "method is empty";
  		} else if(objKey.equals("win") || objKey.equals("opener")) {
  			String toName;
  			// stays the result when the opener is missing or the command fails
  			result = "false";
  			boolean found = true;
  			if(objKey.equals("opener")) {
  				String opener = fromView.getView().getOpener();
  				if(opener == null || opener.length() < 1) {
  					found = false;
  	  		} else {
  	  			AppWebView openerView = (BrowserView) webViews.get(opener);
    				if(openerView == null) found = false;
    				else fromView = openerView;
  	  		}
  			}
  	  	if(found) {
  	  		BridgeCommandTask cmdTask = new BridgeCommandTask(this, fromView, target);
  	  		if(args.length > 3) {
  	  			cmdTask.setValue(args[3], true);
  	  		}
  	  		
  	  		if(target.equals("open")) {
  	  			toName = args.length > 4 ? args[4] : null;
  	  			if(toName == null || toName.length() < 1) {
  	  				// An unnamed new window takes the first free "webNN" starting at the current
  	  				// count, e.g. three views try "web03" first.
  	  				int n = webViews.size();
  	  				while(webViews.containsKey(toName = String.format("web%02d", n))) n++;
  	  			}
  	  			cmdTask.setTarget(toName, false);
  	  		}
  	  		fromView.getActivity().runOnUiThread(cmdTask);
  	  		result = "void";
  	  	}
      } else if(objKey.equals("app")) {
    		toObj = bridge;
  		} else if(objKey.equals("fso")) {
  			if(fileSystem == null)
  				fileSystem = new FileSystemObject(this);
  			toObj = fileSystem;
  		} else if(objKey.equals("dbi")) {
  			// "close" is handled here so it never opens a database just to close it; other calls
  			// open "shqh.db" lazily.
  			if(target.equals("close")){
    			if(database != null) {
    				database.close();
    				database = null;
    				result = "true";
    			} else result = "false";
    		} else {
  				if(database == null) {
  					database = new DatabaseObject(this, "shqh.db");
  				}
  				toObj = database;
    		}
  		} else if(jsObjects.containsKey(objKey)) {
  			callid = Integer.parseInt(args[1]);
  			String arg = args.length>3 ? 
  					URLDecoder.decode(args[3], "utf-8") : null;
  			SoapRequester sr = (SoapRequester) jsObjects.get(objKey);
  			// A positive call id runs the request asynchronously against this view; otherwise the
  			// request completes before returning.
  			if(callid > 0) {
  				result = sr.callAsync(target, arg, fromView, callid);
  			} else result = sr.callSoap(target, arg);
  		} else {
  			toObj = fromView.getJsObject(parseObjectId(objKey));
  			if(toObj == null) error = objKey + " not found";
  		}
  		if(toObj != null) {
  			// The call id is parsed and then nulled in args so targets see only object, method and
  			// decoded arguments from index 3 on.
  			callid = Integer.parseInt(args[1]);
  			args[1] = null;
  			for(int i=3; i<args.length; i++) {
  				args[i] = URLDecoder.decode(args[i], "utf-8");
  			}
  			result = toObj.invoke(callid, args, fromView);
  			error = toObj.getError();
  		}
  	} catch(Exception ex) {
  		ex.printStackTrace();
  		error = ex.getMessage();
  	}
  	Log.i("result", "" + result);
  	if(debugMode && error != null) {
  		showError(error, fromView);
  	}
  	// Asynchronous calls also push the result into the page; a missing result is returned as the
  	// string "null". Window commands keep callid 0 and are never pushed.
  	if(callid > 0) {
  		if(result != null) {
  			sendResult(fromView, objKey, callid, result);
  		} else result = "null";
  	}
  	return result;
  }
  
	/**
	 * The flags are always stored; the exception only skips re-registration while no activity
	 * callback is attached, and onActivityResume applies the flags later.
	 */
	public void setListenerMode(int listenerMode) {
  	listenerFlags = listenerMode;
  	try {
  		if(sensorListener == null)
  			throw new Exception("Listener null");
  		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
    	if((listenerFlags & 2) == 0)
    		sm.unregisterListener(this);
    	else {
    		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	  sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    	}
  	} catch(Exception ex) {
  	}

  	try {
  		if(locationCallback == null)
  			throw new Exception("Listener null");
  		locationProvider = "";
  		Location lastlt = null;
  		LocationManager manager = (LocationManager)
  			getSystemService(Context.LOCATION_SERVICE);
  		if((listenerFlags & 4) == 0) {
  			manager.removeUpdates(this);
  			manager.removeGpsStatusListener(this);
  		} else {
    		// Without GPS the cell-based locator runs on its own thread and the user is asked to
    		// enable GPS; with GPS, updates arrive every 3 s at any distance.
    		if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
    			locationProvider = LocationManager.GPS_PROVIDER;
    			manager.addGpsStatusListener(this);
    		  manager.requestLocationUpdates(locationProvider, 3000, 0, this);
    		} else {
    			showMessage(R.string.str_opengps);
    			locationProvider = "lbs";
  				new Thread(lbsTask).start();
    		}
    	}
  		if((listenerFlags & 4) != 0) {
  			lastlt = getBestLocation(manager);
    		if(lastlt != null) onLocationChanged(lastlt);
  		}
  	} catch(Exception ex) {
  		locationProvider = "";
  	}
	}
	
	/**
	 * Prefers GPS, then network fixes no older than 60 s, then the cell position, and finally the
	 * newer of the last-known fixes no older than 11 minutes.
	 */
	public Location getBestLocation(LocationManager manager) {
		if(manager == null)
			return null;
		long expired = System.currentTimeMillis() - 60000;
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(location != null && location.getTime() >= expired)
			return location;
		Location netLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(netLocation != null && netLocation.getTime() >= expired)
			return netLocation;
		
		CellLocation cell = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getCellLocation();
		if(cell != null) {
			Location lbs = new Location("lbs");
			lbs.setTime(System.currentTimeMillis());
			if(cell instanceof CdmaCellLocation) {
				// base station coordinates are given in quarter seconds
				CdmaCellLocation cdma = (CdmaCellLocation) cell;
				// There are 4 × 3600 = 14400 quarter seconds per degree, so 450000 gives 31.25°.
				lbs.setLatitude(cdma.getBaseStationLatitude() / 14400.0);
				lbs.setLongitude(cdma.getBaseStationLongitude() / 14400.0);
				return lbs;
			}
			if(cell instanceof GsmCellLocation) {
				int lac = ((GsmCellLocation) cell).getLac();
				int cid = ((GsmCellLocation) cell).getCid();
				// cached as "lat=...&lon=..."
				String saved = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
					.getString("cid=" + cid + "&lac=" + lac, null);
				if(saved != null) {
					int i = saved.indexOf('&');
					// For "lat=31.2&lon=121.5", i is 8, so the latitude is "31.2" and the
					// longitude starts at 13 with "121.5".
					lbs.setLatitude(Double.parseDouble(saved.substring(4, i)));
					lbs.setLongitude(Double.parseDouble(saved.substring(i + 5)));
					return lbs;
				}
			}
		}
		
		// 60000 + 600000 ms puts this cut-off 11 minutes back; on equal times the network fix
		// wins.
		long outdated = expired - 600000;
		if(location != null && location.getTime() < outdated)
			location = null;
		if(netLocation != null && netLocation.getTime() < outdated)
			netLocation = null;
		if(location == null) {
			location = netLocation;
		} else if(netLocation != null && location.getTime() <= netLocation.getTime()) {
			location = netLocation;
		}
		return location;
	}
	
	public void forwardActivityResult(int action, Intent intent) {
		bridge.handleResult(action, intent);
	}
	
	public BrowserView findView(String webId) {
		return (BrowserView) webViews.get(webId);
	}

	public void broadcastScript(String script) {
		for(Object view : webViews.values())
			((BrowserView) view).evalJs(script);
	}

	/**
	 * Every entry is resolved canonically; one that lands outside target aborts the extraction and
	 * returns false, while files already written stay. Any I/O error also yields false.
	 */
	public boolean unzip(File file, File target) {
		try{
  		ZipEntry zipEntry;
  		FileOutputStream out;
  	  int b;
  	  byte[] buf = new byte[8192];
  		String basePath = target.getCanonicalPath();
  		ZipInputStream zin = new ZipInputStream(new FileInputStream(file));
  		for(; (zipEntry = zin.getNextEntry()) != null; ){
  			File f = new File(target, zipEntry.getName());
  			String entryPath = f.getCanonicalPath();
  			if(!entryPath.equals(basePath)
  					&& !entryPath.startsWith(basePath + File.separator)) {
  				zin.close();
  				throw new IOException("Invalid zip entry: " + zipEntry.getName());
  			}
    		if(!zipEntry.isDirectory()) {
    			// The parameter is reused to hold the entry's parent folder, created before the
    			// file is written.
    			file = f.getParentFile();
        	if(file != null && !file.exists())
        		file.mkdirs();
        	out = new FileOutputStream(f);
        	BufferedOutputStream bout = new BufferedOutputStream(out, 8192);
        	while ((b = zin.read(buf, 0, 8192)) != -1)
        		bout.write(buf, 0, b);
        	bout.flush();
        	bout.close();
        }	else if(!f.exists()) {
    			f.mkdirs();
    		}
  		}
  		zin.close();
  		return true;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * With a view, the message goes to its page as a sendError command; otherwise it is appended
	 * to statusView, if one is set.
	 */
	private void showError(String errMsg, AppWebView atView) {
		if(atView != null) {
			BridgeCommandTask task = new BridgeCommandTask(this, atView, "sendError");
			task.setValue(errMsg, false);
	  	atView.getActivity().runOnUiThread(task);
		} else if(statusView == null)
			return;
		else statusView.setText(statusView.getText() + "\n" + errMsg);
	}
	
	void showMessage(final int messageId) {
		// Posting through the handler lets background threads, such as those started from
		// setListenerMode, show toasts on the thread that created the application.
		mainHandler.post(new Runnable(){
			@Override public void run(){
				Toast.makeText(AndroidApp.this, 
						getResources().getString(messageId), 
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Clearing the callbacks stops event delivery and lets onActivityResume attach the next
	 * activity; unregisterReceiver needs the matching registerReceiver from onActivityResume.
	 */
	public void onActivityPause(Activity activity) {
		if((listenerFlags & 2) != 0 && sensorListener != null) {
			sensorListener = null;
			try{
				SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		  	sm.unregisterListener(this);
			} catch(Exception ex){}
		}
		if((listenerFlags & 4) != 0 && locationCallback != null) {
  		locationCallback = null;
  		try{
  			locationProvider = "";
  			LocationManager lm = (LocationManager) 
  				getSystemService(Context.LOCATION_SERVICE);
  			lm.removeUpdates(this);
  			lm.removeGpsStatusListener(this);
  		} catch(Exception ex) {}
  	}
		bridge.pause();
		unregisterReceiver(connectivityReceiver);
	}
	
	public void onActivityResume(Activity activity) {
		if(activity instanceof IntResultCallback) {
			sensorListener = (IntResultCallback) activity;
			if((listenerFlags & 2) != 0) {
				try{
					SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		    	Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		    	sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
				} catch(Exception ex) {
				}
			}
		}
		if(activity instanceof JsonResultCallback) {
			locationCallback = (JsonResultCallback) activity;
			if((listenerFlags & 4) != 0) {
	  		try{
	  			Location lastlt;
	  			LocationManager manager = (LocationManager)
	  				getSystemService(Context.LOCATION_SERVICE);
	    		if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	    			locationProvider = LocationManager.GPS_PROVIDER;
	    			manager.addGpsStatusListener(this);
	    		  manager.requestLocationUpdates(locationProvider, 3000, 0, this);
	    		} else {
	    			locationProvider = "lbs";
	  				new Thread(lbsTask).start();
	    		}
	    		lastlt = getBestLocation(manager);
	    		if(lastlt != null) onLocationChanged(lastlt);
	  		} catch(Exception ex) {
	  			locationProvider = "";
	  		}
	  	}
		}
		// Polls messages when "js_message_time" seconds, 600 by default, have passed since the
		// last poll, e.g. last 1000 and now 1600 triggers.
		if((listenerFlags & 1) != 0) {
			int now = (int)(System.currentTimeMillis() / 1000);
			SharedPreferences conf = 
				getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			String seconds = conf.getString("js_message_time", "0");
			int timeout = Integer.parseInt(seconds);
			if(timeout < 1) timeout = 600;
			timeout += lastMessageTime;
			if(timeout <= now) {
				lastMessageTime = now;
				new Thread(new HttpRequestTask(this, null, null)).start();
			}
		}
		bridge.resume();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
		// Automatic update checks run only on Wi-Fi or Ethernet, at most once per "js_update_time"
		// seconds, 12 hours by default, counted from the last try.
		if(bridge.networkState == 1) {
			SharedPreferences conf = 
				getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			int trytime = conf.getInt("update_trytime", 0);
			int now = (int)(System.currentTimeMillis() / 1000);
			String seconds = conf.getString("js_update_time", "0");
			int timeout = Integer.parseInt(seconds);
			if(timeout < 1) timeout = 12 * 60 * 60;
			timeout += trytime;
			if(timeout <= now) {
				DownloadManager dm = DownloadManager.getInstance();
				dm.addUpdateTask("critical", "系统自动更新", false, 
						updateCallback);
				conf.edit().putInt("update_trytime", now).commit();
			}
		}
	}

  /**
   * Location reaches the current activity as JSON with provider, lon, lat and time; with no
   * callback attached it is dropped.
   */
  @Override public void onLocationChanged(Location location) {
  	if(locationCallback != null) {
  		JSONObject jo = new JSONObject();
  		try{
  			jo.put("provider", location.getProvider());
  			jo.put("lon", location.getLongitude());
  			jo.put("lat", location.getLatitude());
  			jo.put("time", location.getTime());
  			locationCallback.onResult(jo);
  		} catch(Exception ex) {}
  	}
  }
  
  @Override public void onAccuracyChanged(Sensor sensor, int accuracy){}
  @Override public void onProviderDisabled(String provider){}
  @Override public void onProviderEnabled(String provider){}
  @Override public void onStatusChanged(String provider, int status, Bundle extras){}

	@Override public void onGpsStatusChanged(int change) {
  	// Zero satellites switch to cell positioning; two or more mark GPS active; exactly one leaves
  	// the provider unchanged.
  	if(change == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
	  	LocationManager manager = (LocationManager)
			getSystemService(Context.LOCATION_SERVICE);
  		GpsStatus gs = manager.getGpsStatus(null);
  		int count = 0;
  		for(Iterator its = gs.getSatellites().iterator(); its.hasNext(); its.next())
  			++count; 
  		if(count < 1) {
  			locationProvider = "lbs";
  			new Thread(lbsTask).start();
  		} else if(count > 1) {
  			locationProvider = LocationManager.GPS_PROVIDER;
  		}
  	}
  }
  
	@Override public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;
		float[] values = event.values;
		// A shake is any axis above 18 m/s². Spikes under 600 ms apart add to the count, e.g. at
		// 0, 300 and 500 ms giving 3, and a calm reading at least 600 ms after the last spike
		// reports that count and resets.
		boolean shake = (Math.abs(values[0]) > 18) || (Math.abs(values[1]) > 18)
    	|| (Math.abs(values[2]) > 18);
    if(shake || shakeCount != 0) {
    	long now = System.currentTimeMillis();
    	if(!shake) {
      	if(now >= (lastShakeTime + 600) && sensorListener != null){
      		sensorListener.onCode(shakeCount);
      		shakeCount = 0;
      		lastShakeTime = 0;
      	}
      } else {
      	shakeCount = now < (lastShakeTime + 600) ? shakeCount + 1 : 1;
      	lastShakeTime = now;
      }
    }
	}

}
