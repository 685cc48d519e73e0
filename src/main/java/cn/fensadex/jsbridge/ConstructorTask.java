package cn.fensadex.jsbridge;

import java.lang.reflect.Constructor;

class ConstructorTask implements Runnable {
	final AppBridge host;
	final Constructor constructor;
	final AppWebView page;
	final String tagName;
	
	ConstructorTask(AppBridge host, Constructor constructor, AppWebView page, String tagName) {
		this.host = host;
		this.constructor = constructor;
		this.page = page;
		this.tagName = tagName;
	}

	public void run() {
		try {
			host.createdObject = (WidgetBridge)constructor.newInstance(page.getActivity(), tagName, page);
		} catch (Exception e) {
			host.lastError = e.getMessage();
		}
		synchronized (this) {
			this.notify();
		}
	}

}
