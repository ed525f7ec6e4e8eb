package it.zaldetia.gesiccontroller.texttospeech;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.LocaleList;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Servizio per la sintesi vocale dei testi.
 * All'inizializzazione imposta la lingua in base alla lingua del dispositivo
 * (italiano o spagnolo, altrimenti inglese) e notifica tramite broadcast
 * se la sintesi vocale è disponibile.
 * Prima di ogni sintesi vocale richiede il focus audio (vedi metodo speak).
 */
public class TextToSpeechService extends Service {

    ///region Var
    final String TAG = "TextToSpeechService";

    /**
     * Hands out the service instance directly, which works only for clients in the same process.
     */
    Binder binder = new LocalBinder();
    TextToSpeech tts;
    AudioAttributes attributes;
    private Locale locale;
    private Set<Locale> languages;
    private Set<Voice> voci;
    private boolean isTTSInitialized;
    private List<TextToSpeech.EngineInfo> engines;
    private String defaultEng;
    String googleEngine = "com.google.android.tts";
    /**
     * One fixed id for all utterances, so the progress callbacks cannot tell them apart.
     */
    final String KEY_PARAM_UTTERANCE_ID = "utteranceId";
    AudioManager audioManager;
    AudioFocusRequest audioFocusRequest;
    AudioManager.OnAudioFocusChangeListener focusChangeListener;
    boolean isWaitingForFocus = false;
    ///endregion

    int actVol;
    ///region Overridden Methods

    @Override
    public void onCreate() {
        super.onCreate();

        DebugLog.GetInstance().PrintLogD(TAG, "onCreate");
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // USAGE_MEDIA ties speech to the music stream whose volume the helper adjusts.
        attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.GetInstance().PrintLogD(TAG, "onUnbind");
        // Shut down only after a successful init. After a failure tts may be null.
        if (isTTSInitialized)
            tts.shutdown();
        return super.onUnbind(intent);
    }
    ///endregion

    public void initialize() {
        // The constructor returns at once. The lambda runs later, and languages, voices, engines
        // and locale stay null until it succeeds.
        tts = new TextToSpeech(this.getApplicationContext(), status -> {

            // The status of initialization can be ERROR or SUCCESS.
            // We access the possible languages that could be supported & the available voices.
            // If the locale is supported then we then assign this to TTS.
            // We also set up a listener to broadcast when the input is done.
            if (status == TextToSpeech.SUCCESS) {

                languages = tts.getAvailableLanguages();
                voci = tts.getVoices();
                engines = tts.getEngines();
                defaultEng = tts.getDefaultEngine();

                // Concordiamo lingua del servizio con lingua del dispositivo (solo lingue supportate IT/ES/EN).
                String lang = LocaleList.getDefault().get(0).getLanguage();
                // This checks the language of the first preferred locale, which is then used
                // only if it is Italian or Spanish.
                if (lang.equals("it") || lang.equals("es"))
                    locale = LocaleList.getDefault().get(0);
                else
                    locale = new Locale("en", "GB");

                // Verifica disponibilità della lingua impostata sul dispositivo.
                int result = tts.setLanguage(locale);
                // On missing or unsupported language data, the engine is shut down and dropped. speak
                // and stopSpeaking then do nothing, and the broadcast below reports false.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    DebugLog.GetInstance().PrintLogD(TAG, "Lingua non disponibile");
                    tts.shutdown();
                    tts = null;
                    isTTSInitialized = false;
                } else {
                    DebugLog.GetInstance().PrintLogD(TAG, "TTS inizializzato");

                    tts.setSpeechRate(1f);
                    tts.setAudioAttributes(attributes);
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                            DebugLog.GetInstance().PrintLogD(TAG, "onStart");
                            Intent intent = new Intent("speechstart");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            DebugLog.GetInstance().PrintLogD(TAG, "onDone");
                            Intent intent = new Intent("speechdone");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                            // Put back the stream volume the helper read before raising it for
                            // speech. This runs for every finished utterance, since all of them
                            // share one utterance id.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, actVol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                            // Releases only the latest request. Each speak call replaces
                            // audioFocusRequest, so earlier requests are not abandoned here.
                            if (audioFocusRequest != null)
                                audioManager.abandonAudioFocusRequest(audioFocusRequest);

                        }

                        @Override
                        public void onError(String utteranceId) {
                            DebugLog.GetInstance().PrintLogD(TAG, "onError");
                        }
                    });

                    isTTSInitialized = true;
                }
            } else {
                isTTSInitialized = false;
            }
            // We then send the package whether the TTS is available or not.
            Intent intent = new Intent("speechavailable");
            intent.setPackage(getPackageName());
            intent.putExtra("isAvailable", isTTSInitialized);
            sendBroadcast(intent);

        });
    }

    public boolean isTTSAvailable() {
        return isTTSInitialized;
    }

    public void speak(final String text, int actVol) {
        try {
            this.actVol = actVol;
            // Nothing is spoken and no focus is requested until initialization has kept an engine.
            if (tts == null || this.attributes == null)
                return;

            // Cleared on every call, so only a request answered with DELAYED arms the listener to
            // speak.
            isWaitingForFocus = false;
            focusChangeListener =
                    focusChange -> {
                        switch (focusChange) {
                            case AudioManager.AUDIOFOCUS_GAIN:
                                // Focus ottenuto in ritardo: si avvia la sintesi rimasta in attesa
                                if (isWaitingForFocus) {
                                    isWaitingForFocus = false;
                                    tts.speak(text, TextToSpeech.QUEUE_ADD, null, KEY_PARAM_UTTERANCE_ID);
                                }
                                DebugLog.GetInstance().PrintLogD(TAG, "AUDIOFOCUS_GAIN");
                                break;

                            case AudioManager.AUDIOFOCUS_LOSS:
                                DebugLog.GetInstance().PrintLogD(TAG, "AUDIOFOCUS_LOSS");
                                break;

                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                DebugLog.GetInstance().PrintLogD(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                                break;

                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                DebugLog.GetInstance().PrintLogD(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                                break;
                        }
                    };

            // A request that accepts delayed gain needs a focus listener, or build() throws
            // IllegalStateException. That is why the listener is created first.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(this.attributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
            int focusRequested = audioManager.requestAudioFocus(audioFocusRequest);

            switch (focusRequested) {
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    break;

                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:

                    int speechLength = text.length();
                    int maxLength = TextToSpeech.getMaxSpeechInputLength();
                    // Text longer than the engine limit is not spoken. The R.string.text_to_long
                    // message is queued instead.
                    if (speechLength <= maxLength)
                        tts.speak(text, TextToSpeech.QUEUE_ADD, null, KEY_PARAM_UTTERANCE_ID);
                    else
                        tts.speak(getApplicationContext().getString(R.string.text_to_long), TextToSpeech.QUEUE_ADD, null, KEY_PARAM_UTTERANCE_ID);
                    break;

                case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                    isWaitingForFocus = true;
                    break;
            }
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
    }

    // Interrompe la sintesi vocale del testo.
    public void stopSpeaking() {
        if (tts != null)
            tts.stop();
    }

    public List<TextToSpeech.EngineInfo> getAvailableEngines() {
        return engines;
    }

    public String getDefaultEngine() {
        return defaultEng;
    }

    public Set<Locale> getAvailableLanguages() {
        return languages;
    }

    public String getDefaultLanguage() {
        return locale == null ? null : locale.toString();
    }

    public Set<Voice> getAvailableVoices() {
        return voci;
    }

    /**
     * Adds the legacy STREAM_VOICE_CALL type. Later focus requests in speak reuse these attributes
     * as well.
     */
    public void setVivavoceAudioAttributes() {
        this.attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                .build();
        if (tts != null)
            tts.setAudioAttributes(attributes);
    }

    /**
     * Same attributes as those built in onCreate.
     */
    public void resetVivavoceAudioAttributes() {
        this.attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        if (tts != null)
            tts.setAudioAttributes(attributes);
    }

    /*Binder class for this service. Clients bound in the same process
    obtain the service instance directly and call its public methods.*/
    class LocalBinder extends Binder {

        public TextToSpeechService getService() {
            // Return this instance of the service so clients can call public methods
            return TextToSpeechService.this;
        }

    }
}
