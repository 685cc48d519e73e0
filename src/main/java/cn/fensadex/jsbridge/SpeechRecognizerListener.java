/*
 * Collects recognized text from every result batch into host.recognized. When recognition ends, it
 * hands the whole text to the callback stored under key 16 and unregisters that callback.
 */
package cn.fensadex.jsbridge;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialogListener;

import java.util.ArrayList;

class SpeechRecognizerListener implements RecognizerDialogListener {
	final AppBridge host;
	
	SpeechRecognizerListener(AppBridge host) {
		this.host = host;
	}

	public void onEnd(SpeechError error) {
		Callback callback = host.callbacks.get(16);
		// With no text yet, the callback stays registered. The buffer is not cleared here.
		if (callback == null || host.recognized.length() < 1) return;
		host.callbacks.remove(16);
		callback.sendValue(host.recognized.toString());
	}

	public void onResults(ArrayList<RecognizerResult> resultsList,
			boolean isLast) {
		for (RecognizerResult result : resultsList) {
			host.recognized.append(result.text);
		}
	}

}
