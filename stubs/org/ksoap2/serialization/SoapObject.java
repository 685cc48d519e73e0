// Stand-in for the ksoap2 SOAP client library (org.ksoap2), written here with only the members
// this app calls.
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * A SOAP element: the request (method name in its namespace) or the response object, holding
 * its child elements as properties in order.
 */
public class SoapObject {
	final String namespace;
	final String name;
	final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * Returns nothing, where ksoap2's addProperty returns the object itself.
	 */
	public void addProperty(PropertyInfo pi) {
		properties.add(pi);
	}

	/**
	 * The text of the property at index; throws IndexOutOfBoundsException when there is none.
	 */
	public String getPropertyAsString(int index) {
		Object value = properties.get(index).value;
		return value == null ? null : value.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (PropertyInfo pi : properties) {
			sb.append(pi.name).append('=').append(pi.value).append("; ");
		}
		return sb.append('}').toString();
	}
}
