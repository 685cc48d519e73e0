/*
 * Callback that delivers a value to the page as the result of one request. sendValue does not
 * store the value; the stored value is kept separately through setValue and getValue.
 */
package cn.fensadex.jsbridge;

class JsCallback implements Callback {
	private final int requestId;
	private String value;
	private final AppWebView page;
	final AppBridge host;
	
	public JsCallback(AppBridge host, int requestId, AppWebView page) {
		this.host = host;
		this.requestId = requestId;
		this.page = page;
	}

	public String getValue() {
		return value;
	}

	public void sendValue(String value) {
		host.app.sendResult(page, "app", requestId, value);
	}

	public void setValue(String value) {
		this.value = value;
	}

}
