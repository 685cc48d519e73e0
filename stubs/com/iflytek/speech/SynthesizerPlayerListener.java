// Stand-in for the iFlytek speech SDK (cloud speech service), written here with only the members
// this app calls.
package com.iflytek.speech;

public interface SynthesizerPlayerListener {
	void onBufferPercent(int percent, int begin, int end);

	/** The text was spoken (or failed when error is not null). */
	void onEnd(SpeechError error);

	void onPlayBegin();

	void onPlayPaused();

	void onPlayPercent(int percent, int begin, int end);

	void onPlayResumed();
}
