// Stand-in for the ksoap2 SOAP client library (org.ksoap2), written here with only the members
// this app calls.
package org.ksoap2.serialization;

/**
 * One named value of a SoapObject.
 */
public class PropertyInfo {
	public static final Class<?> STRING_CLASS = String.class;
	public static final Class<?> INTEGER_CLASS = Integer.class;
	public static final Class<?> BOOLEAN_CLASS = Boolean.class;

	String name;
	Object type;
	Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
