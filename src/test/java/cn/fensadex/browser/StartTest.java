package cn.fensadex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends BrowserTestCase {

	@Test
	public void startsHomePageWithBridge() {
		assertEquals("main", view.getName());
		assertEquals(app.getString(R.string.app_url), app.getSharedPreferences(app.getPackageName(), 0).getString("homeurl", ""));
		System.out.println("LOADED " + page().getLastLoadedUrl());
	}
}
