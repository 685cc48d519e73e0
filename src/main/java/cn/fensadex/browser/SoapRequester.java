/*
 * Calls a SOAP 1.1 web service for web pages. callAsync starts a SoapCallThread, which runs
 * callSoap and sends the text back through the app, tagged with callbackTag and the call id.
 * callSoap turns a flat JSON object into typed request properties, posts the request to
 * serviceUrl, and returns the first property of the response as text.
 */
package cn.fensadex.browser;

import android.util.Log;

import java.math.BigInteger;
import java.util.Iterator;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import cn.fensadex.jsbridge.AppWebView;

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

	final String callSoap(String methodName, String jsonStringParams) {
		// Stays the literal text "null" when building, sending or reading the call throws.
		String retStr = "null";
		try {
			// 直接请求服务
			HttpTransportSE httpTransport = new HttpTransportSE(serviceUrl);

			// 指定WebService的命名空间和调用的方法名
			SoapObject rpc = new SoapObject(namespace, methodName);

			// 设置webService接口需要传入的参数
			if (jsonStringParams != null && jsonStringParams.length() > 0) {
				JSONObject params = new JSONObject(jsonStringParams);
				@SuppressWarnings("unchecked")
				Iterator<String> names = params.keys();
				while (names.hasNext()) {
					String name = names.next();
					// A property that fails to convert is skipped and the others are still sent.
					try {
						String value = params.getString(name);
						PropertyInfo pi = new PropertyInfo();
						pi.setName(name);
						// Only the exact strings "true" and "false" become booleans. Names
						// starting with "pass" skip the number check and stay strings, as do
						// numbers beyond int range.
						if (value.equals("true")) {
							pi.setType(PropertyInfo.BOOLEAN_CLASS);
							pi.setValue(Boolean.TRUE);
						} else if (value.equals("false")) {
							pi.setType(PropertyInfo.BOOLEAN_CLASS);
							pi.setValue(Boolean.FALSE);
						} else if (!isPasswordKey(name) && value.matches("[+-]?\\d+") && new BigInteger(value).bitLength() < 32) {
							pi.setValue(Integer.valueOf(Integer.parseInt(value)));
							pi.setType(PropertyInfo.INTEGER_CLASS);
						} else {
							pi.setValue(value);
							pi.setType(PropertyInfo.STRING_CLASS);
						}
						rpc.addProperty(pi);
					} catch (Exception e) {
					}
				}
			}

			// 生成调用WebService方法的SOAP请求信息,并指定SOAP的版本
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.bodyOut = rpc;

			// 如果后台是.asmx格式
			if (serviceUrl.endsWith(".asmx")) {
				envelope.dotNet = true;
			}
			// The SOAPAction is the namespace and method name joined directly, so the namespace
			// must already end with its separator, such as a slash.
			httpTransport.call(namespace + methodName, envelope);

			// 获取返回的数据
			SoapObject object;
			try {
				// If this result is not a SoapObject, the field bodyIn is read instead.
				object = (SoapObject) envelope.getResponse();
			} catch (ClassCastException e) {
				object = (SoapObject) envelope.bodyIn;
			}

			// The whole response is logged under the tag soap before its first property is read.
			Log.i("soap", object.toString());
			// 获取返回的结果
			retStr = object.getPropertyAsString(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retStr;
	}

	// 以pass开头的参数始终按字符串传递
	private boolean isPasswordKey(String name) {
		// Null names and names shorter than four characters never match; the check ignores case,
		// so Password and PASSWD both count.
		if(name==null || name.length()<4)
			return false;
		return name.substring(0, 4).equalsIgnoreCase("pass");
	}

	/**
	 * Returns null at once; the real result arrives later from the new thread through the app's
	 * sendResult.
	 */
	public String callAsync(String methodName, String params, AppWebView webView, int callId) {
		new SoapCallThread(this, webView, callId, methodName, params).start();
		return null;
	}
}
