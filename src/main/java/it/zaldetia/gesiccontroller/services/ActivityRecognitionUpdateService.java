/*
 * Receives activity-recognition broadcasts from Google Play services and forwards a simplified
 * result inside the app. A polling result gives its most probable activity with transition set to
 * false. A transition result gives the activity type of its last event with transition set to
 * true. Any type outside the six accepted kinds, or an intent with no usable result, becomes
 * UNKNOWN. The outcome goes out as an app-local "activity_update" broadcast carrying the extras
 * activity and transition.
 */
package it.zaldetia.gesiccontroller.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import it.zaldetia.gesiccontroller.log.DebugLog;

public class ActivityRecognitionUpdateService extends BroadcastReceiver {

    public static final String ACTIVITY_PROCESS_UPDATES = "ZALDETIA_ACTIVITY_PROCESS_UPDATES";
    final String LOGTAG = "ActivityRecognitionUpdateService";

    public ActivityRecognitionUpdateService(){
    }

    @Override
    public void onReceive(Context context, Intent intent){

        DebugLog.GetInstance().PrintLogD(LOGTAG, "onReceive intent");
        // Defaults used when the intent carries neither result: 4 is DetectedActivity.UNKNOWN, and
        // transition stays true.
        int activityType = 4; // UNKNOWN
        boolean tipo = true;

        // Se ho il risultato normale del riconoscimento di attività via polling
        if (ActivityRecognitionResult.hasResult(intent)) {

            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            if(result!=null) {
                tipo=false; // riconoscimento... tipo falso
                activityType = result.getMostProbableActivity().getType();
            }
        // Se ho il risultato del riconoscimento di un cambio di stato
        // riporto questo cambio come se fosse un'attività
        } else if(ActivityTransitionResult.hasResult(intent)){

            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if(result!=null && !result.getTransitionEvents().isEmpty()){
                tipo=true; // trasferimento... tipo = vero
                // Only the newest event in the batch counts; earlier transitions delivered in the
                // same result are dropped.
                activityType = result.getTransitionEvents().get(result.getTransitionEvents().size()-1).getActivityType();
            }
        }

        // Any other type, for example TILTING, is collapsed to UNKNOWN, so receivers only ever see
        // these six values or UNKNOWN.
        switch(activityType){
            case DetectedActivity.IN_VEHICLE: 
            case DetectedActivity.ON_BICYCLE:
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.STILL:
            case DetectedActivity.WALKING:
            case DetectedActivity.RUNNING:
                break;
            default:
                activityType = DetectedActivity.UNKNOWN;
        }

        DebugLog.GetInstance().PrintLogD(LOGTAG, "Attività riconosciuta: " + activityType);

        Intent activityUpdateIntent = new Intent("activity_update");
        activityUpdateIntent.putExtra("activity", activityType);
        activityUpdateIntent.putExtra("transition", tipo);
        // setPackage limits delivery to receivers inside this app.
        activityUpdateIntent.setPackage(context.getPackageName());
        context.sendBroadcast(activityUpdateIntent);
    }
}
