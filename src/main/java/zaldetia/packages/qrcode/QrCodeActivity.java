/*
 * Scans QR codes with the camera and returns the equipment id tied to a recognised code. onCreate
 * builds a map from the JSON list passed in the intent and starts the scanner. Each scan result
 * reaches handleResult: a known code opens a confirmation dialog, and any other code resumes
 * scanning. Confirming sets RESULT_OK with the id and closes. Going back, or starting without a
 * list, sets RESULT_CANCELED. The lifecycle methods stop and restart the camera around pauses.
 */
package zaldetia.packages.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;

import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.HashMap;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeActivity extends Activity implements ZXingScannerView.ResultHandler {

    public static final int QRCODE_INTENT = 1558;

    /**
     * Maps scanned text to an equipment id, and a repeated qrcode value overwrites the earlier
     * entry.
     */
    private HashMap<String, String> listaQRCode;
    private final String LOGTAG = "QR_CODE_ACTIVITY";
    private ZXingScannerView mScannerView;
    /**
     * Set only in onPause, so onResume restarts the camera after a pause but not on first start,
     * where startScanner has already started it.
     */
    private boolean cameraPaused = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        listaQRCode = new HashMap<>();

        // Without this extra no scanner is created and the activity ends at once as cancelled.
        if (getIntent().hasExtra("lista_qrcode")) {

            try {
                // The extra is a JSON array of objects with string fields qrcode and
                // idequipaggiamento; for example [{"qrcode":"A1","idequipaggiamento":"7"}] maps A1
                // to 7. On a parse error, the entries read so far are kept and scanning still
                // starts.
                JSONArray array = new JSONArray(getIntent().getStringExtra("lista_qrcode"));
                for (int i = 0; i < array.length(); i++) {

                    JSONObject object = array.getJSONObject(i);

                    listaQRCode.put(object.getString("qrcode"), object.getString("idequipaggiamento"));

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

           DebugLog.GetInstance().PrintLogD(LOGTAG, "HASH MAP: " + listaQRCode);

            startScanner();

        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

    }

    public void startScanner() {

        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);
        // The handler is registered before the camera starts, so the first decoded code already
        // reaches handleResult.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (mScannerView != null) {
            mScannerView.stopCamera();
            cameraPaused = true;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (mScannerView != null && cameraPaused) {
            cameraPaused = false;
            mScannerView.startCamera();
        }
    }


    @Override
    public void onBackPressed() {

        setResult(Activity.RESULT_CANCELED);
        finish();

        super.onBackPressed();
    }


    /**
     * Returns true only when a view existed. Clearing the field makes the later null checks skip
     * it.
     */
    public boolean stopScanner() {

        boolean scannerIsStopped = false;

        if (mScannerView != null) {
            mScannerView.stopCamera();
            mScannerView.stopCameraPreview();
            mScannerView = null;

            scannerIsStopped = true;
        }

        return scannerIsStopped;
    }


    @Override
    public void handleResult(Result rawResult) {

        DebugLog.GetInstance().PrintLogD("handler", rawResult.getText()); // Prints scan results
        DebugLog.GetInstance().PrintLogD("handler", rawResult.getBarcodeFormat().toString());

        DebugLog.GetInstance().PrintLogD(LOGTAG, "STRINGA RILEVATA: " + rawResult.getText());

        // Lookup uses the trimmed text, so spaces around a scanned code do not block a match,
        // while the dialog shows the raw text.
        final String stringaRilevata = rawResult.getText().trim();

        if (listaQRCode.containsKey(stringaRilevata)) {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "MATCH OK");

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setMessage(rawResult.getText());


            alertDialog.setNegativeButton("PROSEGUI", new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent returnIntent = new Intent();
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "ID ACQUISITO INTENT: " + listaQRCode.get(stringaRilevata) );
                    // The matched id goes back to the caller under the key id_acquisito.
                    returnIntent.putExtra("id_acquisito", listaQRCode.get(stringaRilevata));
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });

            // Cancelling the dialog with back or an outside tap resumes scanning instead of
            // returning a result.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mScannerView != null) {
                        mScannerView.resumeCameraPreview(QrCodeActivity.this);
                    }
                }
            });

            alertDialog.create().show();
        } else {
            // The view delivers one result and then waits, so scanning only continues after
            // resumeCameraPreview.
            mScannerView.resumeCameraPreview(this);
        }


    }


    @Override
    public void onDestroy() {

        super.onDestroy();

        // the scanner is never started when the list extra is missing
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
        mScannerView = null;
    }
}
