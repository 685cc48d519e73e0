/*
 * Builds a widget by reflection from the page's activity, the info string and the page. It stores
 * the widget, or the error message, in AppBridge fields, then wakes one thread waiting on this
 * task's monitor.
 */
package cn.fensadex.jsbridge;

import java.lang.reflect.Constructor;

class ConstructorTask implements Runnable {
	final AppBridge host;
	final Constructor constructor;
	final AppWebView page;
	final String info;
	
	ConstructorTask(AppBridge host, Constructor constructor, AppWebView page, String info) {
		this.host = host;
		this.constructor = constructor;
		this.page = page;
		this.info = info;
	}

	public void run() {
		try {
			host.createdObject = (WidgetBridge)constructor.newInstance(page.getActivity(), info, page);
		} catch (Exception e) {
			host.lastError = e.getMessage();
		}
		synchronized (this) {
			this.notify();
		}
	}

}
