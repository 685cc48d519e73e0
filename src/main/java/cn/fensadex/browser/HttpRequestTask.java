/*
 * Background HTTP request for the web pages, in two modes chosen by the constructor. Without a URL
 * it POSTs a form to the app's message.php and hands the reply text to the main view through
 * app.notifyMessage. With a URL it GETs the service's WSDL, collects the namespace and operation
 * names, registers a SoapRequester under the given name in app.jsObjects and runs a script
 * defining that name in all pages. The kind of request follows wsdlUrl, while the handling of the
 * reply follows bridgeKey; any failure is only printed.
 */
package cn.fensadex.browser;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * JS接口请求
 */
public class HttpRequestTask implements Runnable
{
    final AndroidApp app;

    private String wsdlUrl;
    private String bridgeKey;
    private String postBody;

    public HttpRequestTask(AndroidApp _app, String _name, String _url) {
        app = _app;
        bridgeKey = _name;

        if(_url == null) {
            final String  appvers = "{ver: 1.0, build: 350}";
            // Takes the text from index 5, just after "ver:", up to the first comma, the space
            // included.
            String version = appvers.substring(5, appvers.indexOf(',', 5));

            postBody = "device=Android&project=shqh&version=" + version + "&lastime=";

            // The body is built once here; lastime is the saved message_lastime, and a non-empty
            // js_message_post adds further form fields.
            SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

            postBody += prefs.getInt("message_lastime", 0);
            postBody += "&userid=" + prefs.getString("deviceId", "");

            String post = prefs.getString("js_message_post", "");
            if(post.length() > 0) {
                postBody += "&" + post;
            }
        }
        else {
            wsdlUrl = _url;
        }
    }

    /**
     * Escapes s for use inside a double-quoted JS string by quoting it as JSON and cutting off the
     * outer quotes: a"b becomes a\"b.
     */
    static String escapeJsString(String s) {
        String quoted = JSONObject.quote(s);
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    public void run()
    {
        try
        {
            HttpURLConnection conn;

            if(wsdlUrl == null) {
                URL url = new URL(app.appUrl + "message.php");
                conn = (HttpURLConnection)url.openConnection();
            }
            else {
                URL url = new URL(wsdlUrl + "?wsdl");
                conn = (HttpURLConnection)url.openConnection();
            }

            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setDoInput(true);

            if(postBody != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(this.postBody);
                dos.flush();
                dos.close();
            }
            else {
                conn.setRequestMethod("GET");
            }

            InputStream is = conn.getInputStream();
            String content = AndroidApp.readStream(is, "utf-8");
            BrowserView wv = (BrowserView) app.webViews.get("main");

            if(bridgeKey == null){
                if(wv != null) {
                    app.notifyMessage(wv, content);
                }
            }
            else {
                // 得到命名空间
                String key = "targetNamespace=\"";
                int i = content.indexOf(key);
                // No targetNamespace attribute, or one at index 0, ends the task with no script
                // and no registration.
                if (i < 1) {
                    return;
                }

                i += key.length();
                String name = content.substring(i, content.indexOf('\"', i));

                StringBuilder sb = new StringBuilder();
                // Builds for example var K = {_KEY:"K",_fn:"Login Logout"};_jsbridge.apply(K);
                // with the operation names joined by spaces.
                sb.append("var ").append(bridgeKey).append(" = {_KEY:\"");
                sb.append(bridgeKey).append("\",_fn:\"");

                i = content.indexOf("<wsdl:operation name=\"", 0);
                boolean isFirst = true;

                while(i > 0){
                    // 22 is the length of the search text <wsdl:operation name=", so i lands on
                    // the first character of the name.
                    i += 22;
                    int j = content.indexOf('"', i);
                    if(j < 0){
                        break;
                    }

                    if(isFirst){
                        isFirst = false;
                    }
                    else{
                        sb.append(' ');
                    }

                    sb.append(escapeJsString(content.substring(i, j)));
                    // The next search starts after the closing quote of the name just taken.
                    i = content.indexOf("<wsdl:operation name=\"", j + 1);
                }

                sb.append("\"};_jsbridge.apply(" + bridgeKey + ");");

                // 保存其对象
                SoapRequester sr = new SoapRequester(app, bridgeKey, wsdlUrl, name);
                app.jsObjects.put(bridgeKey, sr);

                app.broadcastScript(sb.toString());

                if(wv != null) {
                    wv.evalJs(sb.toString());
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
