/*
 * Runs speech recognition again and again in a started service and reports outcomes through a
 * ResultReceiver passed in the start intent. onCreate builds the recognizer and its free-form
 * intent, then starts the first listening session. Each final result is sent with code 200. A
 * MSG_RECOGNIZER_START_LISTENING message is then posted to IncomingHandler, which starts the next
 * session unless mIsListening is set. Permission errors are reported as 400 and no-match errors as
 * 500; other errors are only logged.
 */
package it.zaldetia.gesiccontroller.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import it.zaldetia.gesiccontroller.log.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VoiceService extends Service implements RecognitionListener {
    /**
     * Message codes read by IncomingHandler: 1 starts a listening session, 2 cancels the current
     * one.
     */
    final static int MSG_RECOGNIZER_START_LISTENING = 1;
    final static int MSG_RECOGNIZER_CANCEL = 2;
    AudioManager mAudioManager;
    SpeechRecognizer mSpeechRecognizer;
    Intent mSpeechRecognizerIntent;
    /**
     * The handler runs on the main looper, so recognizer calls made from messages run on the main
     * thread.
     */
    Messenger mServerMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper(), this));
    /**
     * Only IncomingHandler sets this true when it starts a session; it is cleared after results or
     * a cancel. It keeps a second start message from restarting a running session.
     */
    boolean mIsListening;
    /**
     * Set in onReadyForSpeech and cleared when speech begins or results arrive; it only decides
     * which log line is written.
     */
    volatile boolean mIsCountDownOn;
    static final String TAG = "SPEECH";

    /**
     * onCreate creates a receiver that the start intent then replaces, so sends go to whichever
     * receiver was set last.
     */
    ResultReceiver resultReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            // From API 33 the typed getParcelableExtra overload is used; older releases only have
            // the untyped one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                resultReceiver = intent.getParcelableExtra("receiver", ResultReceiver.class);
            }
            else {
                resultReceiver = intent.getParcelableExtra("receiver");
            }
        }
        DebugLog.GetInstance().PrintLogD(TAG, "Start Command");
        // START_STICKY asks the system to recreate the service after it is killed. That restart
        // delivers a null intent, and then the receiver made in onCreate stays in place.
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper()));
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The listener is this service, so every RecognitionListener callback below arrives here.
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mSpeechRecognizer.setRecognitionListener(this);
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getPackageName());


        // The first session starts here without setting mIsListening; the flag becomes true only
        // for sessions started through IncomingHandler.
        mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
        DebugLog.GetInstance().PrintLogD(TAG, "Entered");

    }



        @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();

        }
            Log.e(TAG,"ondestroy");
    }

    @Override
    public void onBeginningOfSpeech() {
        if (mIsCountDownOn)
        {
            DebugLog.GetInstance().PrintLogD(TAG, "IsCountDownOn");
            mIsCountDownOn = false;
        }
        else {
            DebugLog.GetInstance().PrintLogD(TAG, "Is NOT CountDownOn");
        }

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {
        DebugLog.GetInstance().PrintLogD(TAG, "onEndOfSpeech");
    }

    @Override
    public void onError(int error) {
        DebugLog.GetInstance().PrintLogD(TAG, "error = " + error);
        // Cancels the session. Only onResults posts the restart message, so after an error the
        // recognizer stays idle.
        mSpeechRecognizer.cancel();
         switch (error) {
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                // Codes 400 and 500 tell the receiver which error happened and carry no data
                // bundle.
                resultReceiver.send(400, null);
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                resultReceiver.send(500, null);
                break;

        }

    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        DebugLog.GetInstance().PrintLogD(TAG, "event " + eventType);

    }

    @Override
    public void onPartialResults(Bundle partialResults) {

        String e = partialResults.toString();
        DebugLog.GetInstance().PrintLogD(TAG, "parziale:  " + e);


    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        mIsCountDownOn = true;
        DebugLog.GetInstance().PrintLogD(TAG, "onReadyForSpeech");
    }

    @Override
    public void onResults(Bundle results) {
        DebugLog.GetInstance().PrintLogD(TAG, "onResults " + results );
        // The list holds candidate transcriptions and only the first is logged; the whole bundle
        // is passed on with code 200.
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches != null)
        {
            DebugLog.GetInstance().PrintLogD(TAG, matches.get(0));
        }
        resultReceiver.send(200, results);
        if (mIsCountDownOn) {
            mIsCountDownOn = false;
        }
        // Cleared before the restart message is posted so the handler's guard lets the next
        // session begin.
        mIsListening = false;

        // Sending through the messenger, rather than calling startListening here, defers the
        // restart until after this callback returns.
        final Message message = Message.obtain(null, MSG_RECOGNIZER_START_LISTENING);
        try {
            mServerMessenger.send(message);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRmsChanged(float rmsdB) {

    }

    /**
     * Static with a weak reference to the service, so queued messages do not hold the service in
     * memory.
     */
    protected static class IncomingHandler extends Handler
    {
        WeakReference<VoiceService> mtarget;

        public IncomingHandler(Looper looper, VoiceService target)
        {
            super(looper);
            mtarget = new WeakReference<>(target);

        }

        @Override
        public void handleMessage(Message msg)
        {
            final VoiceService target = mtarget.get();
            switch (msg.what)
            {
                case MSG_RECOGNIZER_START_LISTENING:

                    // Skips the start when a session is already flagged as active.
                    if (!target.mIsListening)
                    {
                        target.mSpeechRecognizer.startListening(target.mSpeechRecognizerIntent);
                        target.mIsListening = true;
                        DebugLog.GetInstance().PrintLogD(TAG, "message start listening");
                    }
                    break;

                case MSG_RECOGNIZER_CANCEL:
                    target.mSpeechRecognizer.cancel();
                    target.mIsListening = false;
                    DebugLog.GetInstance().PrintLogD(TAG, "message canceled recognizer");
                    break;
            }
        }
    }

}
