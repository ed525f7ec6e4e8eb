/*
 * Keeps VoiceService running in a restart loop and scans its recognition results for the help
 * phrase. startService launches the service with a fresh ResultReceiver and schedules a restart
 * after DELAY_RIAVVIO (20 s). restartService stops the service and, while working is true, starts
 * it again, which arms the next timeout. Results with code 200 are checked against
 * R.string.MESSAGGIO_AIUTO, and the first match notifies the AggiornaUIVoce callback. Code 500
 * cancels the pending timeout and restarts at once. stopService clears working and removes the
 * timeout, which ends the loop.
 */
package it.zaldetia.gesiccontroller.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.services.VoiceService;

import java.util.ArrayList;

public class VoiceState {


    AggiornaUIVoce interf;
    Handler handler;
    /**
     * True from startService until stopService; restartService checks it so that a final stop is
     * not undone by a restart already in progress.
     */
    boolean working = false;
    Runnable r;
    final String TAG = "SPEECH_VOICESTATE";
    Context contestoActivity;

    MyResultReceiver resultReceiver;

    final long DELAY_RIAVVIO = 20000; //millisecondi

    ZaldetiaController controller;


    public VoiceState(Context contestoActivity, AggiornaUIVoce interfaccia){

        this.interf = interfaccia;
        // init handler
        handler = new Handler(Looper.getMainLooper());
        r = () -> {
            restartService();
            DebugLog.GetInstance().PrintLogD(TAG,"Servizio voce timeout scaduto");
        };
        this.contestoActivity = contestoActivity;
        controller = ZaldetiaController.getInstance();
        startService();
    }

    public void startService(){

        working = true;
        // Built with a null handler, so results are handled without being posted to the main
        // looper; the stop intents carry the most recent receiver.
        resultReceiver = new MyResultReceiver(null);
        Intent intent = new Intent(contestoActivity, VoiceService.class);
        intent.putExtra("receiver", resultReceiver);
        contestoActivity.startService(intent);

        // One timeout is armed per start. When it fires, the runnable has already been consumed,
        // so restarting from it leaves exactly one pending timeout.
        handler.postDelayed(r, DELAY_RIAVVIO);
    }

    private void restartService(){

        DebugLog.GetInstance().PrintLogD(TAG,"Servizio voce in stop per riavvio");
        Intent stopIntent = new Intent(contestoActivity, VoiceService.class);
        stopIntent.putExtra("receiver", resultReceiver);
        contestoActivity.stopService(stopIntent);

        // riparto solo se il servizio non è stato fermato definitivamente
        if(working) {
            startService();
        }
    }

    public void stopService(){

        working = false;

        DebugLog.GetInstance().PrintLogD(TAG,"Servizio voce in stop definitivo ");
        Intent stopIntent = new Intent(contestoActivity, VoiceService.class);
        stopIntent.putExtra("receiver", resultReceiver);
        contestoActivity.stopService(stopIntent);

        handler.removeCallbacks(r);
    }

    class MyResultReceiver extends ResultReceiver {

        public MyResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            if(resultCode == 200){
                // frasi riconosciute dal VoiceService, presenti nel bundle del risultato
                ArrayList<String> tts = resultData.getStringArrayList("results_recognition");
                if(tts != null) {
                    for(int i = 0; i < tts.size(); i++){
                        String log = tts.get(i);

                        DebugLog.GetInstance().PrintLogD(TAG, "Frase capita: " + log);

                        // A substring match, so the phrase may sit inside a longer utterance;
                        // return stops after the first hit, so the callback fires at most once per
                        // result.
                        if(log.contains(contestoActivity.getString(R.string.MESSAGGIO_AIUTO))){
                            interf.onMessaggioVocaleAiuto();
                            return;
                        }
                    }
                }
            } else if (resultCode == 500) {
                // errore del servizio voce: riavvio
                if(contestoActivity != null) {
                    // The pending timeout is removed first, so only the one posted by the new
                    // startService stays armed.
                    handler.removeCallbacks(r);
                    restartService();
                    DebugLog.GetInstance().PrintLogD(TAG,"Servizio voce riavviato ");
                }
            } else if(resultCode == 400){
                // Code 400 is only logged: the pending timeout is left in place, so the service is
                // still restarted when it expires.
                DebugLog.GetInstance().PrintLogD(TAG,"Servizio voce errore insufficient permissions (app in background)");

            }

        }
    }

    public interface AggiornaUIVoce {
        void onMessaggioVocaleAiuto();
    }

}
