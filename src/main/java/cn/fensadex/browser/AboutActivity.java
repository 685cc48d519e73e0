/*
 * Shows the about screen and sets its title by formatting the app_name string with the
 * application's own label, read from the package's ApplicationInfo. A fixed fallback label is used
 * when that lookup fails. Pause and resume are reported to the AndroidApp application object, as
 * the other activities do.
 */
package cn.fensadex.browser;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

public class AboutActivity extends Activity {
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		String labelStr = "shqh";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			// labelRes is a resource id, and getString throws if it does not resolve; the catch
			// then leaves the fallback label in place.
			int labelRes = pi.applicationInfo.labelRes;
			labelStr = getString(labelRes);
		} catch (Exception ignored) {}
		setTitle(getString(R.string.app_name, labelStr));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		((AndroidApp)getApplication()).onActivityPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		((AndroidApp)getApplication()).onActivityResume(this);
	}
}
