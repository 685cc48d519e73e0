// Stand-in for the iFlytek speech SDK (cloud speech service), written here with only the members
// this app calls.
package com.iflytek.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;

/**
 * Stands for the microphone: each show() "hears" the next text queued with queueText.
 */
public class RecognizerDialog {
	private static final ConcurrentLinkedQueue<String> queuedTexts = new ConcurrentLinkedQueue<String>();

	private RecognizerDialogListener listener;

	/**
	 * Ignores the context and params and shows no window, unlike the SDK's dialog.
	 */
	public RecognizerDialog(Context context, String params) {
	}

	/**
	 * Queues the text the next show() of any dialog recognizes.
	 */
	public static void queueText(String text) {
		queuedTexts.add(text);
	}

	/**
	 * Engine and sample rate are ignored; show() hears only queued text.
	 */
	public void setEngine(String engine, String params, String grammar) {
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Before returning, hands the listener the next queued text as one last result and then
	 * onEnd(null); with nothing queued, only onEnd with a SpeechError.
	 */
	public void show() {
		String text = queuedTexts.poll();
		if (text == null) {
			listener.onEnd(new SpeechError());
			return;
		}
		RecognizerResult result = new RecognizerResult();
		result.text = text;
		ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
		results.add(result);
		listener.onResults(results, true);
		listener.onEnd(null);
	}
}
