/*
 * Runs one SOAP call off the calling thread: the requester makes the call, and its string result,
 * the text "null" if it failed, goes back to the web view with the callback tag and this call's
 * id.
 */
package cn.fensadex.browser;

import cn.fensadex.jsbridge.AppWebView;

class SoapCallThread extends Thread {
	final SoapRequester owner;
	final AppWebView webView;
	final int callId;
	final String methodName;
	final String paramsJson;

	SoapCallThread(SoapRequester owner, AppWebView webView, int callId,
			String methodName, String paramsJson) {
		super();
		this.owner = owner;
		this.webView = webView;
		this.callId = callId;
		this.methodName = methodName;
		this.paramsJson = paramsJson;
	}

	@Override
	public void run() {
		String ret = owner.callSoap(methodName, paramsJson);
		owner.app.sendResult(webView, owner.callbackTag, callId,
				ret);
	}
}
