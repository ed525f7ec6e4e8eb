/*
 * Singleton that runs fused location updates and activity recognition, and changes the location
 * request interval based on the user's detected activity and on whether PositionState reports a
 * nearby colored zone. StartLocationAcquiring registers the "activity_update" receiver, creates
 * the clients and the PendingIntents aimed at LocationUpdateService and
 * ActivityRecognitionUpdateService, requests activity transition and periodic activity updates,
 * then starts a fast location request. The receiver stores the latest reported activity in
 * detectedActivityState. UpdateLocationFrequency compares it with actualActivityState, the
 * activity the current request was built for, and rebuilds the request when they differ. Location
 * updates are started or stopped only while ZaldetiaController has an activity, because the task
 * listeners are bound to it.
 */
package it.zaldetia.gesiccontroller;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Build;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;
import it.zaldetia.gesiccontroller.monitor.PositionState;
import it.zaldetia.gesiccontroller.services.ActivityRecognitionUpdateService;
import it.zaldetia.gesiccontroller.services.LocationUpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FusedLocationLibrary {
    //Variabili per la gestione delle posizioni
    static FusedLocationLibrary istance;
    final String LOGTAG = "NEW_FUSEDLOCATION";
    FusedLocationProviderClient mFusedLocationClient;
    LocationRequest.Builder builder;
    LocationRequest mLocationRequest;
    LocationSettingsRequest mLocationSettingsRequest;
    /**
     * The same PendingIntent must be passed to both requestLocationUpdates and
     * removeLocationUpdates, or the removal would not match the registration.
     */
    PendingIntent pintent;
    /**
     * Interval in ms for the first fast request; the 5000 default is replaced by the app setting
     * "mSecondUpdateLocation" when it can be read.
     */
    long M_SECOND_UPDATE_LOCATION = 5000;

    //Variabili per leggere le attività dell'utente
    ActivityRecognitionClient activityRecognitionClient;
    /**
     * Shared by transition updates and periodic activity updates; both removal methods need this
     * exact instance.
     */
    PendingIntent pendingActRecog;

    /**
     * Per-activity intervals in milliseconds, used as interval, minimum interval and maximum delay
     * alike; the constructor overwrites them from the settings.
     */
    long MS_UPDATE_LOC_GPS_ON_BICYCLE = 30000;
    long MS_UPDATE_LOC_GPS_IN_VEHICLE = 5000;
    long MS_UPDATE_LOC_GPS_NEAR_COLORED_ZONE = 15000;
    long MS_UPDATE_LOC_GPS_WALK = 90000;
    long MS_UPDATE_LOC_GPS_RUNNING = 60000;
    long MS_UPDATE_LOC_GPS_STILL = 600000; //10 minuti

    /**
     * Period passed to requestActivityUpdates for periodic activity detection.
     */
    long MS_UPDATE_RECOGNITION_REQUEST = 60000;
    /**
     * Activity that the current location request was built for; UpdateLocationFrequency only
     * rebuilds the request when this differs from detectedActivityState.
     */
    int actualActivityState = DetectedActivity.UNKNOWN;    //attività sconosciuta
    /**
     * Last activity delivered by the broadcast receiver, or IN_VEHICLE when a recognition request
     * fails.
     */
    int detectedActivityState = DetectedActivity.UNKNOWN;    //attività sconosciuta
    /**
     * True while the colored-zone interval is active, so the zone request is built only once on
     * entering and reset only once on leaving.
     */
    boolean actualNearColoredZone = false;

    //TASK per lo start
    Task<Void> taskTransient, taskActivity;


    /**
     * Settings are read in a fixed order and getLong throws at the first missing or non-numeric
     * key. Keys read before that key keep their loaded values, and every later field keeps its
     * default. For example, if "locFreqWalkingMsec" is missing, the bicycle, vehicle and zone
     * intervals are loaded, while walking, running, still, recognition and the fast interval stay
     * at their defaults.
     */
    private FusedLocationLibrary() {
        Archivio archivio = Archivio.getInstance();
        JSONObject settings = archivio.leggiImpostazioni();
        JSONObject applicationSettings = archivio.leggiImpostazioniApp();
        try {
            MS_UPDATE_LOC_GPS_ON_BICYCLE = settings.getLong("locFreqOnBicycleMsec");
            MS_UPDATE_LOC_GPS_IN_VEHICLE = settings.getLong("locFreqInVehicleMsec");
            MS_UPDATE_LOC_GPS_NEAR_COLORED_ZONE = settings.getLong("locFreqColoredZoneMsec");
            MS_UPDATE_LOC_GPS_WALK = settings.getLong("locFreqWalkingMsec");
            MS_UPDATE_LOC_GPS_RUNNING = settings.getLong("locFreqRunningMsec");
            MS_UPDATE_LOC_GPS_STILL = settings.getLong("locFreqStillMsec");
            MS_UPDATE_RECOGNITION_REQUEST = settings.getLong("recognitionUpdMsec");
            M_SECOND_UPDATE_LOCATION = applicationSettings.getLong("mSecondUpdateLocation");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that two threads calling at the same time cannot both see null and build two
     * instances.
     */
    public synchronized static FusedLocationLibrary getIstance() {
        if (istance == null) {
            istance = new FusedLocationLibrary();
        }
        return istance;
    }

    /**
     * Reads the applied state, not the detected one, so it turns true only after
     * UpdateLocationFrequency has adopted IN_VEHICLE.
     */
    public boolean isInVehicle() {
        return actualActivityState == DetectedActivity.IN_VEHICLE;
    }

    /**
     * Maps the applied activity to a localized label. UNKNOWN and any DetectedActivity value not
     * listed, such as TILTING, fall to the "unknown" string.
     */
    public String GetActivityRecognized(Context context) {
        switch (actualActivityState) {
            case DetectedActivity.IN_VEHICLE:
                return context.getString(R.string.in_vehicle);
            case DetectedActivity.ON_BICYCLE:
                return context.getString(R.string.on_bicycle);
            case DetectedActivity.ON_FOOT:
                return context.getString(R.string.on_foot);
            case DetectedActivity.RUNNING:
                return context.getString(R.string.running);
            case DetectedActivity.WALKING:
                return context.getString(R.string.walking);
            case DetectedActivity.STILL:
                return context.getString(R.string.still);
            default:
                return context.getString(R.string.unknown);
        }
    }

    /**
     * The order matters. initGoogleClient creates mFusedLocationClient and pintent,
     * createFastLocationRequest sets mLocationRequest, buildLocationSettingsRequest wraps it, and
     * only then can startLocationUpdates use all of them.
     */
    public void StartLocationAcquiring(Context context) {
        initGoogleClient(context);
        createFastLocationRequest();
        buildLocationSettingsRequest();
        startLocationUpdates();
    }

    public void StopLocationAcquiring(Context context) {
        stopLocationUpdates();
        // stopLocationUpdates does nothing without an activity, so this removes the PendingIntent
        // directly with no listeners. A non-null pintent implies mFusedLocationClient was set,
        // because initGoogleClient assigns both.
        if (ZaldetiaController.getInstance().getActivity() == null && pintent != null)
            mFusedLocationClient.removeLocationUpdates(pintent);
        // Periodic activity updates are removed first; the transition removal also unregisters the
        // broadcast receiver.
        RemoveActivityUpdates();
        RemoveActivityTransitionUpdates(context);
    }

    /**
     * Re-requests periodic activity updates, which the receiver may have removed after an exit
     * transition, and resumes location updates with whatever mLocationRequest holds. It needs a
     * prior StartLocationAcquiring, since activityRecognitionClient and mFusedLocationClient are
     * used without null checks.
     */
    public void RestartLocationAcquiring() {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "RestartLocationAcquiring...");
        RequestActualStatusActivity();
        startLocationUpdates();
    }

    private void initGoogleClient(Context context) {
        // RECEIVER_NOT_EXPORTED is only available from API 33, so older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(activityBroadcastReceiver, new IntentFilter("activity_update"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(activityBroadcastReceiver, new IntentFilter("activity_update"));
        }

        //Posizione GPS

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // Explicit component, action and package make the broadcast reach only
        // LocationUpdateService inside this app.
        Intent intent = new Intent(context, LocationUpdateService.class);
        intent.setAction("ZALDETIA_ACTION_PROCESS_UPDATES");
        intent.setPackage(context.getPackageName());

        // From Android 12 the PendingIntent must be mutable so that the fused provider can attach
        // location results to it; older versions use FLAG_UPDATE_CURRENT instead.
        pintent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        //Attività utente
        activityRecognitionClient = ActivityRecognition.getClient(context);
        // Request code 0 matches the location PendingIntent, but the different component and
        // action keep the two PendingIntents distinct.
        Intent intentActivity = new Intent(context, ActivityRecognitionUpdateService.class);
        intentActivity.setAction("ZALDETIA_ACTIVITY_PROCESS_UPDATES");
        intentActivity.setPackage(context.getPackageName());
        pendingActRecog = PendingIntent.getBroadcast(context, 0, intentActivity, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_MUTABLE);
        // Registers enter and exit transitions for the activity list built below, delivered to the
        // same PendingIntent as periodic updates.
        taskTransient = activityRecognitionClient.requestActivityTransitionUpdates(new ActivityTransitionRequest(GetListActivityTransition()), pendingActRecog);
        taskTransient.addOnSuccessListener(command -> DebugLog.GetInstance().PrintLogD(LOGTAG, "Activity transition recognition started")).addOnFailureListener(e -> {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "Failed to start activity transition recognition " + e.getMessage());
            // On failure the detected activity is forced to IN_VEHICLE, so the next
            // UpdateLocationFrequency picks the vehicle interval, 5000 ms by default.
            detectedActivityState = DetectedActivity.IN_VEHICLE;
            Log_event.getInstance().insertLogEvent("Errore nell'iniziare il rilevamento dei transienti dell'attività: " + e.getMessage());
        });

        RequestActualStatusActivity();
    }

    /**
     * Replaces taskActivity on every call; a failure applies the same IN_VEHICLE fallback as the
     * transition request.
     */
    private void RequestActualStatusActivity() {
        taskActivity = activityRecognitionClient.requestActivityUpdates(MS_UPDATE_RECOGNITION_REQUEST, pendingActRecog);
        taskActivity.addOnSuccessListener(command -> DebugLog.GetInstance().PrintLogD(LOGTAG, "Activity recognition started")).addOnFailureListener(e -> {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "Failed to start activity recognition " + e.getMessage());
            detectedActivityState = DetectedActivity.IN_VEHICLE;
            Log_event.getInstance().insertLogEvent("Errore nell'iniziare il rilevamento  dell'attività: " + e.getMessage());
        });
    }

    /**
     * Builds enter and exit transitions for six activity types, twelve entries in total, in a
     * fixed order.
     */
    private List<ActivityTransition> GetListActivityTransition() {
        List<ActivityTransition> ActivityTransitionList = new ArrayList<>();
        ActivityTransitionList.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        ActivityTransitionList.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());
        ActivityTransitionList.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        ActivityTransitionList.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());
        ActivityTransitionList.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        ActivityTransitionList.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());
        ActivityTransitionList.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        ActivityTransitionList.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());
        ActivityTransitionList.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_FOOT)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        ActivityTransitionList.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_FOOT)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());
        ActivityTransitionList.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        ActivityTransitionList.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());
        return ActivityTransitionList;
    }

    /**
     * Interval, maximum delay and minimum interval are all equal, so fixes are neither batched nor
     * delivered faster. With the default, updates arrive about every 5000 ms at high accuracy.
     */
    private void createFastLocationRequest() {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "createFastLocationRequest");
        builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, M_SECOND_UPDATE_LOCATION)
                .setMaxUpdateDelayMillis(M_SECOND_UPDATE_LOCATION)
                .setMinUpdateIntervalMillis(M_SECOND_UPDATE_LOCATION);
        mLocationRequest = builder.build();
    }

    /**
     * Reads mLocationRequest, so it must run after a request is built; checkLocationSettings then
     * uses the result.
     */
    private void buildLocationSettingsRequest() {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "buildLocationSettingsRequest");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Expects StartLocationAcquiring to have run, because mLocationSettingsRequest is null before
     * that. Both listeners are scoped to act and are dropped when it stops.
     */
    public void checkLocationSettings(Context context, Activity act) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "checkLocationSettings");
        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(mLocationSettingsRequest);
        try {
            task.addOnSuccessListener(act, locationSettingsResponse -> {
            });
            task.addOnFailureListener(act, e -> {
                if (e instanceof ResolvableApiException) {
                    try {
                        // Resets actualActivityState to UNKNOWN and rebuilds the fast request
                        // before the resolution dialog opens. The rebuilt request is not started
                        // here; it waits for the next startLocationUpdates call. The request code
                        // 1 comes back in act's activity result.
                        restoreLocation();
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(act, 1);
                    } catch (IntentSender.SendIntentException sendEx) {
                        sendEx.printStackTrace();
                    }
                } else {
                    e.printStackTrace();
                }
            });
        } catch (RuntimeException e) {
            // A RuntimeException raised while attaching listeners is reported to Crashlytics
            // together with the activity and is not rethrown.
            FirebaseCrashlytics.getInstance().log("E/TAG:Act " + act);
        }
    }

    /**
     * Leaves actualNearColoredZone unchanged. The UNKNOWN state makes the next
     * UpdateLocationFrequency treat any known detected activity as a change.
     */
    private void restoreLocation() {
        actualActivityState = DetectedActivity.UNKNOWN;
        createFastLocationRequest();
        buildLocationSettingsRequest();
    }

    /**
     * Without a current activity this does nothing, so no location request is made. Any exception
     * is printed and swallowed.
     */
    private void startLocationUpdates() {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "Location update started...");
        try {
            if (ZaldetiaController.getInstance().getActivity() != null) {
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, pintent).addOnSuccessListener(ZaldetiaController.getInstance().getActivity(), command -> DebugLog.GetInstance().PrintLogD(LOGTAG, "requestLocationUpdates success")).addOnFailureListener(ZaldetiaController.getInstance().getActivity(), e -> DebugLog.GetInstance().PrintLogD(LOGTAG, "requestLocationUpdates failure: " + e.getMessage()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reacts only to the "activity_update" action; the sender of that broadcast is not in this
     * class.
     */
    private final BroadcastReceiver activityBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "activity_update")) {
                if (intent.hasExtra("activity")) {
                    // A missing "activity" extra leaves the previous detected state in place.
                    detectedActivityState = intent.getIntExtra("activity", DetectedActivity.UNKNOWN);
                }
                if (intent.hasExtra("transition")) {
                    // The transition flag defaults to true, so periodic updates are removed only
                    // when the flag is explicitly false and an activity is known. For example,
                    // activity=STILL with transition=false stores STILL and stops periodic
                    // updates, while transition updates keep running.
                    if (!intent.getBooleanExtra("transition", true) && detectedActivityState != DetectedActivity.UNKNOWN) {
                        RemoveActivityUpdates();
                    }
                }
            }
        }
    };

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
     * example on a stop without a prior start; that case is caught here.
     */
    private void RemoveActivityTransitionUpdates(Context context) {
        if (activityRecognitionClient != null && pendingActRecog != null) {
            activityRecognitionClient.removeActivityTransitionUpdates(pendingActRecog);
        }
        try {
            context.unregisterReceiver(activityBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void RemoveActivityUpdates() {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "RemoveActivityUpdates");
        if (activityRecognitionClient != null && pendingActRecog != null) {
            activityRecognitionClient.removeActivityUpdates(pendingActRecog);
        }
    }

    /**
     * Mirrors startLocationUpdates: it removes updates only when an activity is present and prints
     * any exception.
     */
    private void stopLocationUpdates() {
        try {
            if (ZaldetiaController.getInstance().getActivity() != null) {
                mFusedLocationClient.removeLocationUpdates(pintent).addOnSuccessListener(ZaldetiaController.getInstance().getActivity(), command -> DebugLog.GetInstance().PrintLogD(LOGTAG, "removeLocationUpdates success")).addOnFailureListener(ZaldetiaController.getInstance().getActivity(), e -> DebugLog.GetInstance().PrintLogD(LOGTAG, "removeLocationUpdates failure: " + e.getMessage()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by outside code to re-tune the request. It has two modes, colored-zone and
     * per-activity, and stops and restarts updates only when the mode or the activity actually
     * changes.
     */
    public void UpdateLocationFrequency() {

        // Zone mode does not apply while the applied activity is IN_VEHICLE or STILL; those keep
        // their own intervals even near a zone.
        if (PositionState.isNearColoredZone() && actualActivityState != DetectedActivity.IN_VEHICLE && actualActivityState != DetectedActivity.STILL) {
            // Records the detected activity even in zone mode. If it is IN_VEHICLE, the next call
            // leaves this branch, resets to UNKNOWN and switches to the vehicle interval.
            actualActivityState = detectedActivityState;
            // Only the first call after entering the zone rebuilds the request, with a 15000 ms
            // default interval; later calls in the zone change nothing.
            if (!actualNearColoredZone) {
                actualNearColoredZone = true;
                stopLocationUpdates();
                builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, MS_UPDATE_LOC_GPS_NEAR_COLORED_ZONE)
                        .setMaxUpdateDelayMillis(MS_UPDATE_LOC_GPS_NEAR_COLORED_ZONE)
                        .setMinUpdateIntervalMillis(MS_UPDATE_LOC_GPS_NEAR_COLORED_ZONE);

                mLocationRequest = builder.build();
                startLocationUpdates();
            }
        } else {
            if (actualNearColoredZone) {
                // Setting the state to UNKNOWN forces the check below to rebuild for the detected
                // activity after leaving the zone, even if that activity matches the one stored
                // while inside it.
                actualActivityState = DetectedActivity.UNKNOWN;
                actualNearColoredZone = false;
            }

            // An UNKNOWN detection never replaces the current request, and an unchanged activity
            // does not restart updates.
            if ((detectedActivityState != actualActivityState) && detectedActivityState != DetectedActivity.UNKNOWN) {
                actualActivityState = detectedActivityState;

                stopLocationUpdates();

                switch (detectedActivityState) {
                    case DetectedActivity.IN_VEHICLE:
                        builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, MS_UPDATE_LOC_GPS_IN_VEHICLE)
                                .setMaxUpdateDelayMillis(MS_UPDATE_LOC_GPS_IN_VEHICLE)
                                .setMinUpdateIntervalMillis(MS_UPDATE_LOC_GPS_IN_VEHICLE);
                        mLocationRequest = builder.build();
                        break;
                    case DetectedActivity.ON_BICYCLE:
                        builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, MS_UPDATE_LOC_GPS_ON_BICYCLE)
                                .setMaxUpdateDelayMillis(MS_UPDATE_LOC_GPS_ON_BICYCLE)
                                .setMinUpdateIntervalMillis(MS_UPDATE_LOC_GPS_ON_BICYCLE);
                        mLocationRequest = builder.build();
                        break;
                    case DetectedActivity.ON_FOOT:
                    case DetectedActivity.WALKING:
                        builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, MS_UPDATE_LOC_GPS_WALK)
                                .setMaxUpdateDelayMillis(MS_UPDATE_LOC_GPS_WALK)
                                .setMinUpdateIntervalMillis(MS_UPDATE_LOC_GPS_WALK);
                        mLocationRequest = builder.build();
                        break;
                    case DetectedActivity.RUNNING:
                        builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, MS_UPDATE_LOC_GPS_RUNNING)
                                .setMaxUpdateDelayMillis(MS_UPDATE_LOC_GPS_RUNNING)
                                .setMinUpdateIntervalMillis(MS_UPDATE_LOC_GPS_RUNNING);
                        mLocationRequest = builder.build();
                        break;
                    case DetectedActivity.STILL:
                        builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, MS_UPDATE_LOC_GPS_STILL)
                                .setMaxUpdateDelayMillis(MS_UPDATE_LOC_GPS_STILL)
                                .setMinUpdateIntervalMillis(MS_UPDATE_LOC_GPS_STILL);
                        mLocationRequest = builder.build();
                        break;
                    // For other activities, such as TILTING, the previous request is kept but the
                    // state is still updated and updates are restarted with that request.
                    default:
                        break;
                }
                startLocationUpdates();
            }
        }
    }
}
