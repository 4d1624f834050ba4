/*
 * Speaks text through the platform TextToSpeech engine on a chosen audio stream, defaulting to the
 * alarm stream. The engine starts asynchronously: the constructor registers this object as the
 * init listener, and onInit marks it ready only when setup succeeded and the default locale is
 * available. isActive reports that ready state, and until it is set, speak drops its text.
 */
package de.privemex.mobile;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

public class TtsSpeaker implements ActiveCheck, TextToSpeech.OnInitListener {

	private TextToSpeech tts = null;
	private HashMap params = new HashMap();
	private boolean ready = false;
	private int streamType = AudioManager.STREAM_ALARM;
	private final String utteranceId = "PriveMexTTS";
	private Context context;


	@Override
	public boolean isActive() {
		return ready;
	}
	
	public TtsSpeaker(Context context){
		this.context = context;
		
		tts = new TextToSpeech(context, this);
		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,utteranceId);
	}

	/**
	 * Releases the engine's resources; call it when the speaker is no longer needed.
	 */
	public void shutdown(Context context){
		// Don't forget to shutdown!
		if (tts != null) {
			tts.shutdown();
		}
	}
	
	/**
	 * The stream is stored even while the engine is not ready, so later calls use it. QUEUE_ADD
	 * places the text after anything still being spoken instead of interrupting it.
	 */
	public void speak(String text, int stream) {
		if (streamType != stream) {
			streamType = stream;
			params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(stream));
		}
		if (ready) {
			
			tts.speak(text, TextToSpeech.QUEUE_ADD, params);
		}
	}

	// Implements TextToSpeech.OnInitListener.
	public void onInit(int status) {
		// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
		if (status == TextToSpeech.SUCCESS) {
			// Check whether the default locale is supported by the engine.
			int result = tts.isLanguageAvailable(Locale.getDefault());

			if (result == TextToSpeech.LANG_AVAILABLE
					|| result == TextToSpeech.LANG_COUNTRY_AVAILABLE
					|| result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
					) {
				// The TTS engine has been successfully initialized.
				tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					@Override
					public void onStart(String s) {

					}

					@Override
					public void onDone(String s) {

					}

					@Override
					public void onError(String s) {

					}
				});
				ready = true;
			} else {
				// Language is not available.
			}
		} else {
			// Initialization failed.
		}
	}


}
