// Stand-in for the iFlytek speech SDK (cloud speech service), written here with only the members
// this app calls.
package com.iflytek.speech;

/**
 * One piece of recognized text.
 */
public class RecognizerResult {
	public String text;
}
