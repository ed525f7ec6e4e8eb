/*
 * Wraps a Google Play services GoogleApiClient to deliver fused location updates through a
 * PendingIntent to LocationUpdateService. initGoogleClient builds and connects the client, with
 * the Wear API unless told otherwise; onConnected prepares the PendingIntent and, for the Wear
 * variant, notifies ZaldetiaController. Updates require createLocationRequest, then
 * buildLocationSettingsRequest, then checkLocationSettings; that result reaches onResult, which
 * starts updates when settings are satisfied. The first connection failure rebuilds the client
 * once without the Wear API. State lives in the singleton and the static mClient.
 */
package it.zaldetia.gesiccontroller;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.wearable.Wearable;

import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.services.LocationUpdateService;

public class OLDFusedLocationLibrary implements ResultCallback<LocationSettingsResult>, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    /**
     * Returned by getIstance, which is synchronized, so concurrent first calls share one instance.
     */
    private static OLDFusedLocationLibrary istance;
    /**
     * Replaced by each initGoogleClient call and read by every other method, so initGoogleClient
     * must run first.
     */
    public static GoogleApiClient mClient;
    private static final String LOGTAG="FAMILY_FUSEDLOCATION";
    /**
     * Records which client variant was built last; onConnected reads it.
     */
    private boolean isWearAPIadded=true;
    /**
     * Allows one fallback rebuild; it is cleared on the first failure and never set again, so
     * later failures are only logged.
     */
    private boolean failed_google_client_retry=true;
    private Context context;
    Activity activity;
    /**
     * Built in onConnected and used both to request and to remove updates, so both refer to the
     * same registration.
     */
    PendingIntent pintent;

    public static synchronized OLDFusedLocationLibrary getIstance()
    {
        if(istance==null)
            istance=new OLDFusedLocationLibrary();
        return istance;
    }

    /**
     * connect() is asynchronous; the outcome arrives in onConnected or onConnectionFailed.
     */
    public void initGoogleClient(Context context, boolean isWearAPIadded)
    {
        this.context=context;
        this.isWearAPIadded=isWearAPIadded;

        if(isWearAPIadded) {
            DebugLog.GetInstance().PrintLogD(LOGTAG,"CLIENT CONT WEAR");
            mClient = new GoogleApiClient.Builder(this.context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wearable.API)
                    .build();
            mClient.connect();
        }
        else
        {
            DebugLog.GetInstance().PrintLogD(LOGTAG,"CLIENT SENZA WEAR");
            mClient = new GoogleApiClient.Builder(this.context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mClient.connect();
        }
    }

    public void setActivity(Activity act)
    {
        this.activity=act;
    }

    public void startLocationUpdates()
    {

        // Requests updates only on a connected client, using mLocationRequest from
        // createLocationRequest. Otherwise it re-posts itself every 2000 ms, with no limit, until
        // the client connects. new Handler() binds to the calling thread's Looper, so this must
        // run on a thread that has one.
        if(mClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mClient, mLocationRequest, pintent);
        }
        else
        {
            DebugLog.GetInstance().PrintLogD(LOGTAG,"START LOCATION UPDATE CLIENT NON CONNESSO");
         new Handler().postDelayed(new Runnable() {
             @Override
             public void run() {
                startLocationUpdates();
             }
         },2000);
        }
    }





    protected static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Used as both the normal and the fastest interval, so high-accuracy updates come every 5
     * seconds and no faster.
     */
    private static final int MILLISEC_TO_UPDATE_LOC_GPS=5000;


    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Sets up the location request.
     */
    public void createLocationRequest() {
        // Must run before buildLocationSettingsRequest, which reads mLocationRequest.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(MILLISEC_TO_UPDATE_LOC_GPS);
        mLocationRequest.setFastestInterval(MILLISEC_TO_UPDATE_LOC_GPS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Asks whether device settings allow mLocationRequest; the answer is delivered asynchronously
     * to onResult.
     */
    public void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mClient,
                        mLocationSettingsRequest
                );
        result.setResultCallback(this);
    }
    public void stopLocationUpdates() {
        // Does nothing when there is no client or it is not connected.
        if((mClient!=null) && mClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mClient, pintent);
    }


    // LISTENER CHIAMATI DALLE API
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        // SUCCESS starts updates, and RESOLUTION_REQUIRED may show the system dialog; any other
        // code leaves updates stopped.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can
                // initialize location requests here.
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {

                    // Without an activity from setActivity, no dialog is shown and updates do not
                    // start from this path.
                    if(activity!=null) {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                    }
                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                break;
        }
    }
    @Override
    public void onConnected(Bundle bundle) {
        DebugLog.GetInstance().PrintLogD(LOGTAG,"CONNESSIONE OK");

        // Only a client that includes the Wear API reports to ZaldetiaController; after the fallback
        // nothing is reported.
        if(isWearAPIadded) {
            ZaldetiaController.getInstance().googleClientConnected(this.context);
            DebugLog.GetInstance().PrintLogD(LOGTAG, "SEGNALATO CLIENT");
        }

        Intent in = new Intent(context, LocationUpdateService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
        // connection, so removeLocationUpdates matches the earlier request.
        pintent = PendingIntent
                .getService(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    @Override
    public void onConnectionSuspended(int i) {
        DebugLog.GetInstance().PrintLogD(LOGTAG,"CONNESSIONE SOSPESA");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "CONNECTION FAILED: " + connectionResult);
        DebugLog.GetInstance().PrintLogD(LOGTAG,"CONNESSIONE FALLITA");

        // First failure only: the rebuild passes false, and a failure of that new client is only
        // logged.
        if(failed_google_client_retry) {
            failed_google_client_retry=false;
            initGoogleClient(this.context,false);
        }
    }
}
