/*
 * Keeps a persistent upload queue of photos and offers static helpers to locate, decode, scale,
 * rotate, caption and save image files. saveFotoData appends a JSON entry (file name, text,
 * latitude, longitude) to a SharedPreferences string and raises a pending flag. checkFoto is
 * called repeatedly: it waits several calls between checks, takes the head entry and sends its
 * file through Server. It removes the entry after a successful upload or when the file is empty.
 * The singleton's location, sending flag and countdown are shared across these calls. Photo files
 * live in an AGESIC folder on external storage.
 */
package it.zaldetia.gesiccontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import it.zaldetia.gesiccontroller.log.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FotoLib {

    /**
     * Created lazily by getInstance; the constructor is public too, and instances built with it
     * keep their own countdown, sending flag and location.
     */
    private static FotoLib instance;
    private String fotoName;
    public boolean started=false;
    private static String TAG="FOTOLIB";
    private static final int REQUIRED_SIZE = 600;
    public static final String NOMEFOTO = "IMGtemp.jpg";
    private static int CAMERAINTENT=1234;
    private static final String PREFSNAME="DATIFOTO";
    private static final String FOTOKEY="MYFOTO";
    private static final String FOTOCHECKKEY="CHECKFOTO";
    /**
     * The queue last parsed by checkFoto; the upload callback replaces it with a fresh read before
     * removing the head.
     */
    private JSONArray lista;
    /**
     * After each check currentInterval is set to checkDelay, so with 5 the next five calls only
     * count down (5 to 0) and the sixth call checks the queue again.
     */
    private int checkDelay = 5;
    private int currentInterval = 0;
    /**
     * Coordinates stored with the next saved photo; they apply only while locAcquired is true,
     * otherwise saveFotoData stores 0.0, 0.0.
     */
    private Double lat = 0.0;
    private Double lng = 0.0;
    private boolean locAcquired = false;
    /**
     * True from the start of an upload until its callback runs; checkFoto returns at once while it
     * is set, so this instance runs one upload at a time.
     */
    private boolean sending = false;


    public static FotoLib getInstance() {
        if (instance == null) {
            instance = new FotoLib();
        }
        return instance;
    }

    public FotoLib(){
        locAcquired = false;
    }

    public void setCurrentFotoName(String current){
        fotoName=current;
    }

    public String getCurrentFotoName()
    {
        return fotoName;
    }

    /**
     * Reads the stored queue, appends one entry for the named photo and writes it back with the
     * pending flag set. If the stored string cannot be parsed, the error is logged and the new
     * list starts empty, so earlier entries are replaced on save.
     */
    public void saveFotoData(Context context,String name, String descrizione) {
        SharedPreferences preferences = context.getSharedPreferences(PREFSNAME, 0);
        String tmpString = preferences.getString(FOTOKEY, null);

        JSONArray savedList = new JSONArray();
        if (tmpString != null) {
            try {
                savedList = new JSONArray(tmpString);
            } catch (JSONException e) {
                DebugLog.GetInstance().PrintLogD(TAG, "Errore salvataggio: ", e);
            }
        }

        if (locAcquired == false) {
            lat = 0.0;
            lng = 0.0;
        }

        JSONObject nuovo = new JSONObject();
        try {
            nuovo.put("name", name);
            nuovo.put("text", descrizione);
            nuovo.put("lat", lat);
            nuovo.put("lng", lng);
        } catch (JSONException e) {
            DebugLog.GetInstance().PrintLogD(TAG, "Errore salvataggio: ", e);
        }
        // Entries go to the tail and checkFoto always takes index 0, so the queue is first-in,
        // first-out.
        savedList.put(nuovo);
        saveList(preferences, savedList);
    }

    /**
     * Sets the check flag to 1 together with the list in one commit, even when the list is empty,
     * which is why callers follow with resetCheck in that case; commit() writes synchronously.
     */
    private void saveList(SharedPreferences preferences, JSONArray savedList) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(FOTOCHECKKEY, 1);
        editor.putString(FOTOKEY, savedList.toString());
        editor.commit();
    }

    /**
     * Setting the flag to 0 makes checkFoto skip reading the list until saveFotoData sets it
     * again.
     */
    private void resetCheck(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(FOTOCHECKKEY, 0);
        editor.commit();
        currentInterval = 0;
    }

    public void setLocation(Double newLat, Double newLng) {
        lat = newLat;
        lng = newLng;
        locAcquired = true;
    }

    public void invalidateLocation() {
        lat = 0.0;
        lng = 0.0;
        locAcquired = false;
    }

    /**
     * Runs one step of the upload queue per call. It does nothing while an upload is running or
     * the countdown is above zero. Otherwise it uploads the head entry, or drops that entry when
     * its file is empty or it cannot be parsed, and then restarts the countdown.
     */
    public void checkFoto(final Context context) {
        if (sending == true) {
            return;
        }
        if (currentInterval != 0) {
            currentInterval--;
            return;
        }

        final SharedPreferences preferences = context.getSharedPreferences(PREFSNAME, 0);
        int out = preferences.getInt(FOTOCHECKKEY, 0);

        DebugLog.GetInstance().PrintLogD(TAG, "Check foto :"+out);
        if (out == 1) {
            String lista_str = preferences.getString(FOTOKEY, "");
            DebugLog.GetInstance().PrintLogD(TAG, "Lista: " + lista_str);
            try {
                lista = new JSONArray(lista_str);
                if (lista.length()>0) {
                    JSONObject myObject = lista.getJSONObject(0);
                    String nome = myObject.getString("name");

                    // File.length() is 0 for a missing file as well as an empty one, so either
                    // case drops the entry without an upload.
                    File foto = leggiFile(context, nome);
                    if (foto.length() > 0) {
                        String testo = myObject.getString("text");

                        double latitudine = myObject.getDouble("lat");
                        double longitudine = myObject.getDouble("lng");

                        // Upload time in seconds since the epoch, not the time the photo was
                        // saved.
                        long timestamp = System.currentTimeMillis() / 1000;

                        // Set before the request so that calls arriving while it runs return at
                        // the top of checkFoto.
                        sending = true;

                        Server.getInstance().sendFotoToServer(false, foto, nome, testo, timestamp, latitudine, longitudine,  new Server.waitRequest() {
                            @Override
                            public void response(boolean success, JSONArray response) {
                                DebugLog.GetInstance().PrintLogD(TAG, "Invio foto: " + success);
                                if (success) {
                                    try {
                                        // Re-read from preferences because saveFotoData may have
                                        // appended entries while the upload ran; removing index 0
                                        // from this fresh copy keeps them.
                                        lista = new JSONArray(preferences.getString(FOTOKEY, "[]"));
                                    } catch (JSONException e) {
                                        DebugLog.GetInstance().PrintLogD(TAG, "Errore invio: ", e);
                                    }
                                    lista = remove(0, lista);
                                    saveList(preferences, lista);
                                    if (lista.length() == 0) {
                                        resetCheck(preferences);
                                    }
                                }
                                // Also cleared on failure; the failed entry stays at the head and
                                // is retried at a later check.
                                sending = false;
                            }
                        });
                    } else {
                        lista = remove(0, lista);
                        saveList(preferences, lista);
                        if (lista.length() == 0) {
                            resetCheck(preferences);
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON error, such as a head entry missing name, text, lat or lng, drops the
                // head entry and saves the rest.
                DebugLog.GetInstance().PrintLogD(TAG, "Errore invio: ", e);
                System.out.println("FOTOLIB sending "+e.getLocalizedMessage());
                lista = remove(0, lista);
                saveList(preferences, lista);
                if (lista.length() == 0) {
                    resetCheck(preferences);
                }
            }
        }
        // Reached after every check, including when the flag is 0 or an upload has just started,
        // so the next check waits checkDelay calls.
        currentInterval = checkDelay;
    }

    /**
     * Returns a new array without the element at index and leaves the source untouched. The index
     * counts only JSON objects, because asList skips other elements. An index outside that list,
     * as with an empty array, makes List.remove throw IndexOutOfBoundsException.
     */
    public static JSONArray remove(int index, JSONArray from) {
        List<JSONObject> objs = asList(from);
        objs.remove(index);
        JSONArray ja = new JSONArray();
        for (JSONObject obj : objs)
            ja.put(obj);
        return ja;
    }

    /**
     * optJSONObject yields null for non-object elements, which are left out: [{"a":1}, 5, {"b":2}]
     * gives two objects.
     */
    public static List<JSONObject> asList(JSONArray ja) {
        int len = ja.length();
        ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i <len; i++) {
            JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    //MEMORY MANAGEMENT

    public static int neededRotation(File photo){
        // Maps the EXIF orientation tag 8 to 270, 3 to 180 and 6 to 90 degrees; any other value, a
        // missing tag or a file that cannot be read gives 0.
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(photo.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Return the corresponding degrees
        if(orientation == 8){
            return 270;
        }
        else if(orientation == 3){
            return 180;
        }
        else if(orientation == 6){
            return 90;
        }else
            return 0;
    }


    /**
     * Returns the dcim/ASIT folder on external storage and creates it if needed; the result is
     * null when storage is not mounted or the folder can be neither created nor found.
     */
    public static File getAlbumDir() {
        File file=null;
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
             file = new File(Environment.getExternalStorageDirectory() + "/dcim/" + "ASIT");
            // mkdirs() also returns false when the folder already exists, so exists() separates
            // that case from a real failure.
            if (!file.mkdirs() && !file.exists()) {
                DebugLog.GetInstance().PrintLogD("e", "failed to create directory");
                return null;
            }
        } else {
            DebugLog.GetInstance().PrintLogV("errori", "External storage is not mounted READ/WRITE.");
        }
        return file;
    }

    /**
     * Builds "IMG" + nome + "_" + dd_MM_yyyy_HH-mm-ss + ".jpg" in the default time zone, so two
     * calls with the same nome within one second give the same name.
     */
    public static String getNomeFile(String nome) {
        String data =
                new SimpleDateFormat("dd_MM_yyyy_HH-mm-ss").format(new Date());
        data = nome + "_" + data;
        data = "IMG" + data + ".jpg";

        return data;
    }

    /**
     * A failed folder creation is only printed; the File inside AGESIC is still returned.
     */
    public static File getTempFile(Context context, String nome) throws IOException {
        File sd = new File(Environment.getExternalStorageDirectory(), "AGESIC");

        if (!sd.exists()) {
            if (!sd.mkdirs()) {
                System.out.println("Errore nella creazione della dir");
            }
        }

        return new File(sd, nome);
    }

    //NUOVI SALVATAGGI

    public static File getFileSingolo(Context context){
        // Always resolves to the same TMPIMG.jpg, so each save to it replaces the previous image.
        File sd = new File(Environment.getExternalStorageDirectory(), "AGESIC");

        if (!sd.exists()) {
            sd.mkdir();
        }
        return new File(sd,"TMPIMG.jpg");

    }

    /**
     * Only builds the path; the file may not exist, which checkFoto detects through a zero length.
     */
    public static File leggiFile(Context context,String nome){
        File sd = new File(Environment.getExternalStorageDirectory(), "AGESIC");

        if (!sd.exists()) {
            sd.mkdir();
        }
        return new File(sd,nome);

    }

    public static Bitmap LeggiDaFile(Context context,String nome)
    {
        File sd = new File(Environment.getExternalStorageDirectory(), "AGESIC");

        if (!sd.exists()) {
            sd.mkdir();
        }
        File file = new File(sd,nome);
        return DecodeFileThumb(file);

    }

    public static Bitmap LeggiFotoGrandeDaFile(Context context,String nome)
    {
        File sd = new File(Environment.getExternalStorageDirectory(), "AGESIC");

        if (!sd.exists()) {
            sd.mkdir();
        }
        File file = new File(sd,nome);
        return DecodificaFile(file);

    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes the pixels
     * with inSampleSize derived from them. Returns null if the file cannot be opened.
     */
    public static Bitmap DecodificaFile(File f)
    {
        //Decode image size
        Bitmap b = null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        try {
            decodeAndClose(f, o);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        final int REQUIRED_WIDTH=1024;
        final int REQUIRED_HEIGHT=768;

        // Integer division keeps the smaller whole ratio: 4000x3000 gives min(3, 3) = 3. An image
        // narrower than 1024 or shorter than 768 gives 0, which BitmapFactory treats as full size.
        int scale = Math.min( o.outWidth/REQUIRED_WIDTH, o.outHeight/REQUIRED_HEIGHT );

        //Decode with inSampleSize
        o.inJustDecodeBounds = false;
        o.inSampleSize = scale;
        o.inPurgeable = true;

        try {
            b = decodeAndClose(f, o);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }


        return b;
    }

    /**
     * Produces a bitmap of about 90,000 pixels (300*300) and keeps the aspect ratio. It finds the
     * smallest integer scale whose sampled area fits, decodes one step larger so the result still
     * exceeds the target, then resizes exactly. Images already within the target are decoded at
     * full size. Returns null on IOException.
     */
    public static Bitmap DecodeFileThumb(File f) {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            // Smallest sample size that brings the pixel count down to the target
            int scale = 1;
            final int MAX_IMAGE_SIZE = 300 * 300;

            decodeAndClose(f, o);
            double ratio = (o.outWidth * o.outHeight)
                    * (1.0 / Math.pow(scale, 2));
            // For 1200x900 (1,080,000 pixels): scale 2 gives 270,000, 3 gives 120,000 and 4 gives
            // 67,500, so the loop stops at 4 and the decode uses 3.
            while (ratio > MAX_IMAGE_SIZE) {
                scale++;
                ratio = (o.outWidth * o.outHeight) * (1.0 / Math.pow(scale, 2));
            }
            DebugLog.GetInstance().PrintLogD(TAG, "scale = " + scale + ", orig-width: " + o.outWidth
                    + ", orig-height: " + o.outHeight);

            //Decode with inSampleSize
            Bitmap b = null;
            if (scale > 1) {
                scale--;
                // scale to max possible inSampleSize that still yields an image
                // larger than target
                o = new BitmapFactory.Options();
                o.inSampleSize = scale;
                b = decodeAndClose(f, o);

                // resize to desired dimensions
                int height = b.getHeight();
                int width = b.getWidth();
                DebugLog.GetInstance().PrintLogD(TAG, "1th scale operation dimenions - width: " + width + ",         height: " + height);

                // x*y equals MAX_IMAGE_SIZE with the sampled aspect ratio kept, so a 4:3 sample
                // becomes about 346x259 whatever size the decoder produced.
                double y = Math.sqrt(MAX_IMAGE_SIZE
                        / (((double) width) / height));
                double x = (y / height) * width;

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) x,
                        (int) y, true);
                b.recycle();
                b = scaledBitmap;
            } else {
                b = decodeAndClose(f, null);
            }


            DebugLog.GetInstance().PrintLogD(TAG, "bitmap size - width: " + b.getWidth() + ", height: "
                    + b.getHeight());

            return b;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    //COLORE OVERLAY
    public static Bitmap drawTextToBitmap(Context gContext, Bitmap bitmap, String gText) {
        // Returns a mutable ARGB_8888 copy with gText drawn near the top and centered; the input
        // bitmap is not drawn on. Text size is 25 scaled by screen density, so it is 50 px at
        // density 2.
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        bitmap = bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true);

        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);

        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        paint.setColor(android.graphics.Color.rgb(255,255,255));

        paint.setTextSize((int) (25 * scale));

        paint.setShadowLayer(1f, 0f, 1f, android.graphics.Color.WHITE);



        android.graphics.Rect bounds = new android.graphics.Rect();

        paint.getTextBounds(gText, 0, gText.length(), bounds);

        // A bitmap 800 px wide and text bounds 300 px wide give x = 250; text wider than the
        // bitmap gives a negative x and is clipped on both sides.
        int x = (bitmap.getWidth() - bounds.width())/2;

        // drawText positions by baseline, so y = text height + 20 puts the text top about 20 px
        // below the edge.
        int y = bounds.height()+20;



        canvas.drawText(gText, x, y, paint);



        return bitmap;

    }

    //VECCHI

    public static Bitmap DecodeFile(File file) {
        // Decodes with an inSampleSize chosen from how far the image exceeds 1024x768; returns
        // null if the file is missing.
        Bitmap b = null;
        try
        {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            decodeAndClose(file, o);

            //Find the correct scale value. It should be the power of 2.

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;

            while (true)
            {
                if (Math.round((double) width_tmp / scale) / 2 < REQUIRED_SIZE || Math.round((double) height_tmp / scale) / 2 < REQUIRED_SIZE)
                    break;

                height_tmp /= scale;
                width_tmp /= scale;
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            int SCALABLE_HEIGHT = 768;
            int SCALABLE_WIDTH = 1024;

            // Rounds height/768 and width/1024 and keeps the smaller: 4000x3000 gives 4 and 4, so
            // 4; 1100x700 gives round(0.91) = 1 and round(1.07) = 1, so 1.
            if ( o.outHeight > SCALABLE_HEIGHT || o.outWidth > SCALABLE_WIDTH ) {
                int scaleFactor = Math.round((float) o.outHeight / (float) SCALABLE_HEIGHT);
                int scaleFactorTwo = Math.round((float) o.outWidth / (float) SCALABLE_WIDTH);

                if (scaleFactor > scaleFactorTwo) {
                    scaleFactor = scaleFactorTwo;
                }

                o2.inSampleSize = scaleFactor;
            } else {
                o2.inSampleSize = 1;
            }

            b = decodeAndClose(file, o2);
        } catch (FileNotFoundException e) {
        }

        return b;
    }

    /**
     * Compresses b to JPEG at quality 90 in memory, then replaces the file's content with those
     * bytes. If the file cannot be opened nothing is written; the stream is closed in finally even
     * after a write error.
     */
    public static void SalvaFoto(Bitmap b, File file) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        byte[] bitmapdata = bos.toByteArray();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        try {
            fos.write(bitmapdata);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the stream whether decoding succeeds or not; a missing file throws before any decode.
     * With inJustDecodeBounds set, the call returns null and only fills outWidth and outHeight.
     */
    private static Bitmap decodeAndClose(File f, BitmapFactory.Options o) throws FileNotFoundException {
        FileInputStream in = new FileInputStream(f);
        try {
            return BitmapFactory.decodeStream(in, null, o);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new filtered bitmap rotated by angle degrees; at 90 or 270 the width and height
     * swap, and the input is not recycled.
     */
    public static Bitmap RotateBitmap(Bitmap input, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), matrix, true);
    }

}
