/*
 * Shows the status bar by clearing the window's full-screen flag, or hides it by adding the flag.
 * As a Runnable it can be posted to the UI thread.
 */
package cn.fensadex.jsbridge;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 在UI线程显示或隐藏状态栏
 */
class StatusBarTask implements Runnable {
	final AppBridge host;
	final boolean show;
	final Activity activity;
	
	StatusBarTask(AppBridge host, boolean show, Activity activity) {
		this.host = host;
		this.show = show;
		this.activity = activity;
	}

	public void run() {
		if (show) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

}
