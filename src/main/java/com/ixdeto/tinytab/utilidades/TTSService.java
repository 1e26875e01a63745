/*
 * Wraps one TextToSpeech engine as a lazily created singleton. onCreate starts the engine, and its
 * asynchronous onInit picks a language and sets isInit; play does nothing until then. contador
 * counts utterances that are queued but not yet finished. Music volume is raised on the first
 * utterance and restored when the last one completes or when onDestroy shuts the engine down.
 */
package com.ixdeto.tinytab.utilidades;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.ixdeto.tinytab.actividades.AppStatus;

import java.util.HashMap;
import java.util.Locale;

public class TTSService implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
        
    private static TTSService instance;
    private TextToSpeech mTts;
    private boolean isInit;
    private HashMap<String, String> myHashAlarm = new HashMap<String, String>();
    private int contador;
    
    private TTSService() {
        // Giving every utterance an id is what makes the engine report completions to
        // onUtteranceCompleted.
        myHashAlarm.put (TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");
    }

    public static TTSService getTTSService() {
		if ((instance == null)) {
			instance = new TTSService();
		}
		return instance;
	}
    
	public boolean isInit() {
		return isInit;
	}

    public synchronized void play(String texto, int modo) {
        if (isInit) {
            if (contador == 0) SoundPlayer.upVol (AudioManager.STREAM_MUSIC);
            contador++;
            mTts.speak(texto, modo, myHashAlarm);
        } 
    }

	public void onInit(int status) {
        if (mTts != null && status == TextToSpeech.SUCCESS) {
            mTts.setOnUtteranceCompletedListener(this);
            String loc = AppStatus.getInstance().locale;
            Locale locale;
            // "--" selects the device locale; any other value is treated as a language code.
            if ("--".equals(loc)) locale = Locale.getDefault();
            else locale = new Locale(loc);
            
            // The locale is kept only for Spanish, English, French or German, and only when the
            // engine reports it available (a non-negative code); otherwise US English is used.
            if (translated (locale.getLanguage()) && mTts.isLanguageAvailable (locale) >= 0) mTts.setLanguage(locale);
            else mTts.setLanguage(Locale.US);
            isInit = true;
        } 
    }
    
    private boolean translated (String val) {
        return val.startsWith ("es") || 
        val.startsWith ("en") || 
        val.startsWith ("fr") || 
        val.startsWith ("de");
        
    }
    
    public void onCreate() {
        if (mTts == null) {
            mTts = new TextToSpeech(AppStatus.getInstance(), this);
        }
    }
    
    public void onDestroy() {
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
            mTts = null;
            isInit = false;
            synchronized (this) {
                if (contador > 0) SoundPlayer.downVol (AudioManager.STREAM_MUSIC);
                contador = 0;
            }
        }
    }

    public synchronized void onUtteranceCompleted(String utteranceId) {
        // An utterance stopped by onDestroy may still report here after the count was cleared.
        if (contador == 0) return;
        contador --;
        if (contador == 0) SoundPlayer.downVol (AudioManager.STREAM_MUSIC);
    }

}
