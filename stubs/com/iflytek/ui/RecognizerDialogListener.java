// Stand-in for the iFlytek speech SDK (cloud speech service), written here with only the members
// this app calls.
package com.iflytek.ui;

import java.util.ArrayList;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

public interface RecognizerDialogListener {
	/** The session is over (failed when error is not null). */
	void onEnd(SpeechError error);

	void onResults(ArrayList<RecognizerResult> resultsList, boolean isLast);
}
