package it.zaldetia.gesiccontroller.texttospeech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TextToSpeechServiceHelper {

    final String TAG = "TextToSpeechServiceHelper";
    AudioManager am;
    int maxVol, actVol;
    Archivio archivio;

    static TextToSpeechServiceHelper instance;
    TextToSpeechService textToSpeechService;
    boolean bound;

    private void InitTextToSpeechServiceHelper(Context context) {
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        archivio = Archivio.getInstance();

    }

    /**
     * Created lazily. Start must run before speech, because am and archivio are set there.
     */
    public static TextToSpeechServiceHelper getInstance() {
        if (instance == null)
            instance = new TextToSpeechServiceHelper();
        return instance;
    }

    /*Defines callbacks for service binding,
    passed to bindService(). */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DebugLog.GetInstance().PrintLogD(TAG, "onServiceConnected");
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            textToSpeechService = ((TextToSpeechService.LocalBinder) service).getService();
            // Each new connection builds a fresh engine. Availability is announced later by
            // broadcast.
            if (textToSpeechService != null)
                textToSpeechService.initialize();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            DebugLog.GetInstance().PrintLogD(TAG, "onServiceDisconnected");
            textToSpeechService = null;
        }
    };


    public void Start(Context context) {
        InitTextToSpeechServiceHelper(context);
        Intent intent = new Intent(context, TextToSpeechService.class);
        // BIND_AUTO_CREATE starts the service if needed. The service shuts its engine down in
        // onUnbind.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
        DebugLog.GetInstance().PrintLogD(TAG, "Start");
    }

    public void Stop(Context context) {
        DebugLog.GetInstance().PrintLogD(TAG, "Stop");
        // Unbinds whenever Start requested a binding. An unregistered connection throws
        // IllegalArgumentException, which is logged.
        if (bound) {
            bound = false;
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }


    public void speech(String text) {
        JSONObject object = archivio.leggiVolumeVocali();

        try {
            // Read before raising the volume. The service puts it back when the utterance
            // finishes.
            actVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Il volume salvato è espresso in decimi del volume massimo
            float percent = object.getInt("volume");
            float valuePerc = (float) percent / 10;
            float vol = maxVol * valuePerc;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(vol), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        } catch (JSONException e) {
            e.printStackTrace();
            // Without a stored "volume", speech plays at maximum, and the previous volume is
            // restored afterwards.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }

        // Requires a bound service. The field is null until onServiceConnected runs, and again
        // after a disconnect.
        textToSpeechService.speak(text, actVol);
    }

    public void stopSpeaking() {
        textToSpeechService.stopSpeaking();
    }

    public void setVivavoceAudioAttributes() {
        textToSpeechService.setVivavoceAudioAttributes();
    }

    public void resetVivavoceAudioAttributes() {
        textToSpeechService.resetVivavoceAudioAttributes();
    }

    /**
     * Returns false when the service is not bound: the null access is caught here.
     */
    public boolean isSpeechServiceAvailable() {
        try {
            return textToSpeechService.isTTSAvailable();
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
        return false;
    }

    /**
     * @return Returns List of all the available engines.
     */
    public List<TextToSpeech.EngineInfo> getAvailableEngines() {
        return textToSpeechService.getAvailableEngines();
    }

    /**
     * @return Returns the default engine. The default engine is the one that is currently set to be used by the TTS.
     */
    public String getDefaultEngine() {
        return textToSpeechService.getDefaultEngine();
    }


    public Set<Locale> getAvailableLanguages() {
        return textToSpeechService.getAvailableLanguages();
    }

    public String getDefaultLanguage() {
        return textToSpeechService.getDefaultLanguage();
    }

    public Set<Voice> getAvailableVoices() {
        return textToSpeechService.getAvailableVoices();
    }
}
