/*
 * Chains playback of queued sentences: each finished sentence starts the next one from
 * host.sentences with this same listener. When the queue is empty, the callback stored under key
 * 17 receives "speech finish" once and the synthesizer is dropped.
 */
package cn.fensadex.jsbridge;

import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayerListener;

class SpeechPlayerListener implements SynthesizerPlayerListener {
	final AppBridge host;
	SpeechPlayerListener(AppBridge host) {
		this.host = host;
	}
	
	public void onBufferPercent(int percent, int begin, int end) {}

	public void onEnd(SpeechError error) {
		if (host.sentences.size() < 1) {
			Callback callback = host.callbacks.get(17);
			// Without a registered callback, host.synthesizer is left set.
			if (callback == null) return;
			host.callbacks.remove(17);
			callback.sendValue("speech finish");
			host.synthesizer = null;
		} else {
			String pendingText = host.sentences.remove(0);
			host.synthesizer.playText(pendingText, null, this);
		}
	}

	public void onPlayBegin() {}

	public void onPlayPaused() {}

	public void onPlayPercent(int percent, int begin, int end) {}

	public void onPlayResumed() {}

}
