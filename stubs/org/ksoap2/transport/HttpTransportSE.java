// Stand-in for the ksoap2 SOAP client library (org.ksoap2), written here with only the members
// this app calls.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Posts SOAP requests to one service URL over HttpURLConnection.
 */
public class HttpTransportSE {
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Sends envelope.bodyOut and fills envelope.bodyIn from the reply. The envelope must be a
	 * SoapSerializationEnvelope, the only kind there is here.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
		byte[] request = env.writeRequest().getBytes("UTF-8");

		// No connect or read timeout is set here, whereas ksoap2 applies its default timeout to
		// the connection.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		OutputStream os = conn.getOutputStream();
		os.write(request);
		os.close();

		// A fault comes back with status 500, its envelope in the error stream.
		InputStream is;
		try {
			is = conn.getInputStream();
		} catch (IOException e) {
			is = conn.getErrorStream();
			if (is == null) {
				throw e;
			}
		}
		try {
			env.parseResponse(is);
		} finally {
			is.close();
		}
	}
}
