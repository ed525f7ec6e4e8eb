/*
 * Resolves a Location from the intent into an address and replies through a ResultReceiver that
 * also comes from the intent. Below API 33 it calls the blocking Geocoder lookup and passes the
 * outcome to handleAddresses in a finally block. From API 33 it uses the listener overload, whose
 * success and error callbacks both call handleAddresses. handleAddresses sends code 0 with the
 * address lines plus the admin area, or code 1 with a one-item message list. When the location
 * extra is null, no reply is sent.
 */
package it.zaldetia.gesiccontroller.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import it.zaldetia.gesiccontroller.log.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeAddressIntentService extends BroadcastReceiver {

    final String LOGTAG = "FAMILY_GEOCODER_SERVICE";

    /**
     * Kept in a field because, on API 33 and later, handleAddresses runs later from the
     * asynchronous geocoder callback.
     */
    ResultReceiver mReceiver;

    public  GeocodeAddressIntentService() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Recupero i dati
        Location location;
        // API 33 added the typed getParcelableExtra overload; older releases use the untyped one.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
            mReceiver = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", ResultReceiver.class);
            location = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", Location.class);
        } else {
            mReceiver = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER");
            location = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA");
        }

        // Formulo la richiesta
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        // Elaboro la richiesta
        if (location != null) {
            try {
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) {
                    List<Address> addresses = null;
                    // An empty string means no error, so a missing address is later reported as
                    // not found.
                    String errorMessage = "";

                    try {
                        addresses = geocoder.getFromLocation(
                                location.getLatitude(),
                                location.getLongitude(),
                                1);

                    } catch (IOException ioException) {
                        errorMessage = "SERVIZIO NON DISPONIBILE";
                        DebugLog.GetInstance().PrintLogD(LOGTAG, errorMessage, ioException);

                    } finally {
                        // Placed in finally so the receiver gets a reply even after an
                        // IOException, in which case addresses stays null and the error text is
                        // sent.
                        handleAddresses(errorMessage, addresses);
                    }
                } else {
                    geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            1,
                            // Grab the results when ready
                            new Geocoder.GeocodeListener() {
                                @Override
                                public void onGeocode(List<Address> list) {
                                    handleAddresses("", list);
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    handleAddresses(errorMessage, null);
                                }
                            });
                }
            } catch (IllegalArgumentException illegalArgumentException) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "UTILIZZATE LAT E LONG NON VALIDE. "
                                + "Latitude = " + location.getLatitude() +
                                ", Longitude = " +
                                location.getLongitude(), illegalArgumentException);
                // Invalid coordinates make Geocoder throw IllegalArgumentException, which is
                // reported to the receiver with code 1.
                handleAddresses("UTILIZZATE LAT E LONG NON VALIDE", null);
            }
        }
    }

    /**
     * Handles the results of the {@link Geocoder#getFromLocation(double, double, int)} call in
     * {@link #onReceive(Context, Intent)}.
     * <ul>
     * <li>On success, sends the address lines in a list of strings in the result bundle to the
     * receiver specified in the intent extra.</li>
     * <li>On failure, sends an error message to the receiver specified in the intent extra.</li>
     * </ul>
     * @param message String containing an error message or status message
     * @param addresses List of addresses to be processed, if they exist
     */
    private void handleAddresses(String message, List<Address> addresses) {

        Address address = null;

        if (addresses != null) {
            if(!addresses.isEmpty()) {
                // Only the first result is used, and both lookups ask for at most one.
                address = addresses.get(0);
            }
        }

        ArrayList<String> addressDetails = new ArrayList<>();
        String finalMessage = message;

        if (address != null) {
            // getMaxAddressLineIndex is inclusive, hence <=; it returns -1 when there are no
            // lines, so the loop is then skipped.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressDetails.add(address.getAddressLine(i));
            }
            // The admin area is appended after the address lines and may be null.
            addressDetails.add(address.getAdminArea());
            DebugLog.GetInstance().PrintLogD(LOGTAG, "INDIRIZZO TROVATO");
            DebugLog.GetInstance().PrintLogD(LOGTAG, "INDIRIZZO: " + addressDetails);
            deliverResultToReceiver(0, addressDetails);
        } else {
            // For example, the API 33 success path with an empty list passes "" and lands here,
            // sending code 1 with the single item "INDIRIZZO NON TROVATO".
            if (message == null || message.isEmpty()){
                DebugLog.GetInstance().PrintLogD(LOGTAG, "INDIRIZZO NON TROVATO");
                finalMessage = "INDIRIZZO NON TROVATO";
            }
            ArrayList<String> lista = new ArrayList<>();
            lista.add(finalMessage);
            DebugLog.GetInstance().PrintLogD(LOGTAG, finalMessage);
            deliverResultToReceiver(1, lista);
        }
    }

    private void deliverResultToReceiver(int resultCode, ArrayList<String> addressesList) {
        Bundle bundle = new Bundle();
        // Both outcomes use the same key, so the result code alone tells the receiver whether the
        // list holds address lines or a single message.
        bundle.putStringArrayList("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY", addressesList);
        mReceiver.send(resultCode, bundle);
    }
}
