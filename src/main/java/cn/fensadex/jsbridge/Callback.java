/*
 * A two-way value holder: sendValue pushes a value out and getValue reads one back.
 */
package cn.fensadex.jsbridge;

public interface Callback {

	void sendValue(String value);
	
	String getValue();
	
}
