/*
 * Checks start-up: the view named main first loads the app_url home page, and once finishLoad
 * reports that page done, the last script run is a javascript: URL that defines the page's app
 * object, then calls app_onload and the apploaded bridge.
 */
package cn.fensadex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends BrowserTestCase {

	@Test
	public void launcherLoadsHomePageAndInjectsBridge() {
		String home = app.getString(R.string.app_url);
		assertEquals("main", view.getName());
		assertEquals(home, lastScript());

		finishLoad(home);
		String script = lastScript();
		String userId = app.getSharedPreferences(app.getPackageName(), 0).getString("deviceId", "");
		assertTrue(script.startsWith("javascript:var app = {name: \"shqh\", title: \"App Browser\""));
		assertTrue(script.contains("userid: \"" + userId + "\""));
		assertTrue(script.contains("url: \"" + home + "\""));
		// Every @ placeholder must be filled in before the script reaches the page.
		assertFalse(script.contains("@version") || script.contains("@camera") || script.contains("@lastime"));
		assertTrue(script.endsWith("window.name='main';try{app_onload();}catch(e){};_jself.bridge('jself://apploaded');"));
	}
}
