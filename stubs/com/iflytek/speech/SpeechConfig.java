// Stand-in for the iFlytek speech SDK (cloud speech service), written here with only the members
// this app calls.
package com.iflytek.speech;

public class SpeechConfig {
	/** Recording sample rates. */
	public enum RATE {
		rate16k
	}
}
