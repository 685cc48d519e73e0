// Stand-in for the iFlytek speech SDK (cloud speech service), written here with only the members
// this app calls.
package com.iflytek.speech;

import android.content.Context;

/**
 * Speaks nothing: every text ends at once, without error.
 */
public class SynthesizerPlayer {
	private SynthesizerPlayer() {
	}

	public static SynthesizerPlayer createSynthesizerPlayer(Context context, String params) {
		return new SynthesizerPlayer();
	}

	public void setVoiceName(String voiceName) {
	}

	/**
	 * Calls listener.onEnd(null) before returning.
	 */
	public void playText(String text, String params, SynthesizerPlayerListener listener) {
		listener.onEnd(null);
	}

	/**
	 * Empty here; in the SDK it stops speech under way.
	 */
	public void cancel() {
	}
}
