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
		Callback callback = host.listeners.get(16);
		if (callback == null || host.speechText.length() < 1) return;
		host.listeners.remove(16);
		callback.sendValue(host.speechText.toString());
	}

	public void onResults(ArrayList<RecognizerResult> resultsList,
			boolean isLast) {
		for (RecognizerResult result : resultsList) {
			host.speechText.append(result.text);
		}
	}

}
