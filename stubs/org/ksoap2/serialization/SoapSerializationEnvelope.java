// Stand-in for the ksoap2 SOAP client library (org.ksoap2), written here with only the members
// this app calls.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Writes bodyOut as a SOAP 1.1 request and reads a reply into bodyIn. Only SOAP 1.1 is spoken,
 * whatever version is given.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	/** .NET services expect the parameter elements in the method's namespace too. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super();
	}

	/**
	 * The response object of the reply. Throws an IOException with the faultstring when the
	 * reply was a soap:Fault.
	 */
	public Object getResponse() throws IOException {
		if (bodyIn instanceof IOException) {
			throw (IOException) bodyIn;
		}
		// Returns bodyIn itself, the whole body element, whereas ksoap2 returns its first property
		// (the result value) and throws a SoapFault rather than a plain IOException.
		return bodyIn;
	}

	/**
	 * The request document for bodyOut (a SoapObject), used by HttpTransportSE.
	 */
	public String writeRequest() {
		SoapObject rpc = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		sb.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"").append(ENV_NS).append("\">");
		sb.append("<soap:Body>");
		// With a default namespace the children are in it as well; otherwise a prefix keeps
		// them unqualified.
		String tag = dotNet ? rpc.name : "n0:" + rpc.name;
		sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"");
		sb.append(escape(rpc.namespace)).append("\">");
		for (PropertyInfo pi : rpc.properties) {
			sb.append('<').append(pi.name).append('>');
			if (pi.value != null) {
				// Each value is written as its toString text with no type attribute, so a nested
				// SoapObject becomes text rather than child elements as in ksoap2.
				sb.append(escape(pi.value.toString()));
			}
			sb.append("</").append(pi.name).append('>');
		}
		sb.append("</").append(tag).append('>');
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/**
	 * Reads a reply document: the first element in soap:Body becomes bodyIn, its child elements
	 * its properties (name and text). A soap:Fault sets bodyIn to an IOException instead.
	 */
	public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, null);

		int type = parser.next();
		while (!(type == XmlPullParser.START_TAG && "Body".equals(parser.getName())
				&& ENV_NS.equals(parser.getNamespace()))) {
			if (type == XmlPullParser.END_DOCUMENT) {
				throw new IOException("no soap:Body in the reply");
			}
			type = parser.next();
		}
		do {
			type = parser.next();
		} while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_TAG);
		if (type == XmlPullParser.END_TAG) {
			bodyIn = null;
			return;
		}

		boolean fault = "Fault".equals(parser.getName()) && ENV_NS.equals(parser.getNamespace());
		SoapObject response = new SoapObject(parser.getNamespace(), parser.getName());
		int depth = parser.getDepth();
		while ((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (type == XmlPullParser.START_TAG) {
				PropertyInfo pi = new PropertyInfo();
				pi.setName(parser.getName());
				// Nested elements are flattened into one string, whereas ksoap2 reads them into
				// nested SoapObjects.
				pi.setValue(readText(parser));
				response.addProperty(pi);
			}
		}

		if (fault) {
			String message = "soap:Fault";
			for (PropertyInfo pi : response.properties) {
				if ("faultstring".equals(pi.name)) {
					message = (String) pi.value;
				}
			}
			bodyIn = new IOException(message);
		} else {
			bodyIn = response;
		}
	}

	// All text inside the current element, nested elements included; ends on its end tag.
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		StringBuilder sb = new StringBuilder();
		int depth = parser.getDepth();
		int type;
		while ((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (type == XmlPullParser.TEXT) {
				sb.append(parser.getText());
			}
		}
		return sb.toString();
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
