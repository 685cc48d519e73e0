package cn.fensadex.browser;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONObject;

import cn.fensadex.jsbridge.AppWebView;

/**
 * Calls one SOAP method on the service at serviceUrl. callAsync later hands the result to
 * app.sendResult under callbackTag.
 */
class SoapRequester {
	private String serviceUrl;
	private String namespace;
	final AndroidApp app;
	String callbackTag;
	
	public SoapRequester(AndroidApp app, String callbackTag, String serviceUrl, String namespace) {
		super();
		this.app = app;
		this.callbackTag = callbackTag;
		this.serviceUrl = serviceUrl;
		this.namespace = namespace;
	}

	/**
	 * Returns the literal string "null" when any step throws, never Java null.
	 */
	final String callSoap(String methodName, String jsonStringParams) {
		String retStr = "null";
		try {
			// 直接请求服务
			a.a.b.c httpTransport = new a.a.b.c(serviceUrl);

			// 指定WebService的命名空间和调用的方法名
			a.a.a.h rpc = new a.a.a.h(namespace, methodName);

			// 设置webService接口需要传入的参数
			if (jsonStringParams != null && jsonStringParams.length() > 0) {
				JSONObject params = new JSONObject(jsonStringParams);
				@SuppressWarnings("unchecked")
				Iterator<String> names = params.keys();
				while (names.hasNext()) {
					String name = names.next();
					// Each value is read as a string. A parameter that throws here is left out,
					// and the rest are still sent.
					try {
						String str = params.getString(name);
						a.a.a.g pi = new a.a.a.g();
						pi.a(name);
						// Only the exact strings "true" and "false" become booleans. Names
						// starting with "pass" skip the number check and stay strings.
						if (str.equals("true")) {
							pi.a(a.a.a.g.e);
							pi.a(Boolean.TRUE);
						} else if (str.equals("false")) {
							pi.a(a.a.a.g.e);
							pi.a(Boolean.FALSE);
						} else if (!isPasswordKey(name) && str.matches("[+-]?\\d*(\\.\\d+)?")) {
							pi.a(Integer.valueOf(Integer.parseInt(str)));
							pi.a(a.a.a.g.c);
						} else {
							pi.b((Object) str);
							pi.a(a.a.a.g.b);
						}
						rpc.a(pi);
					} catch (Exception e) {
					}
				}
			}

			// 生成调用WebService方法的SOAP请求信息,并指定SOAP的版本
			a.a.a.j envelope = new a.a.a.j(110);

			envelope.b = (rpc);

			// 如果后台是.asmx格式
			if (serviceUrl.endsWith(".asmx")) {
				envelope.p = true;
			}
			// Namespace and method name are joined with no separator, e.g. "ns/" + "Add" gives
			// "ns/Add".
			httpTransport.a(namespace + methodName, envelope);

			// 获取返回的数据
			a.a.a.h object;
			try {
				// If this result is not an a.a.a.h, the field a_3 is read instead.
				object = (a.a.a.h) envelope.a();
			} catch (ClassCastException e) {
				object = (a.a.a.h) envelope.a_3;
			}

			Log.i("soap", object.toString());
			// 获取返回的结果
			retStr = object.e();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retStr;
	}

	// 以pass开头的参数始终按字符串传递
	private boolean isPasswordKey(String name) {
		// Names shorter than four characters cannot hold the prefix. The match ignores case, so
		// "Password" and "PASSWD" both count.
		if(name==null || name.length()<4)
			return false;
		return name.substring(0, 4).equalsIgnoreCase("pass");
	}

	/**
	 * Returns null at once. The real result reaches the page later through SoapCallThread.
	 */
	public String callAsync(String methodName, String params, AppWebView webView, int callId) {
		new SoapCallThread(this, webView, callId, methodName, params).start();
		return null;
	}
}
