// Stand-in for the ksoap2 SOAP client library (org.ksoap2), written here with only the members
// this app calls.
package org.ksoap2;

/**
 * The body of one SOAP exchange: bodyOut is sent, bodyIn is what the reply held.
 */
public class SoapEnvelope {
	public static final int VER11 = 110;

	/** The response object of the reply, or an IOException carrying a fault's faultstring. */
	public Object bodyIn;
	/** The request object, a SoapObject. */
	public Object bodyOut;
}
