package zaldetia.packages.foto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import zaldetia.packages.R;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.FotoLib;
import it.zaldetia.gesiccontroller.log.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Gestisce l'interfaccia per lo scatto e il salvataggio di una foto
 * 
 *
 */

public class FotoActivity extends Activity {

	private static String TAG = "FOTOLIB";


    public static int THUMBH = 1920;
    public static int THUMBW = 1080;

	
	// codice per identificare l'activity result della fotocamera
	private static final int CAMERAINTENT = 431412;

	private boolean watermarkEnabled  = true;


	private File fototemporanea;

	private String currentPhotoPath;




	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        DebugLog.GetInstance().PrintLogD(TAG, "ON CREATE");
        
        setContentView(R.layout.activity_foto);

        // The flag lives on the FotoLib singleton, not in this instance, so a recreated activity
        // does not launch the camera a second time. Only exit() clears it.
        if(!FotoLib.getInstance().started){
			FotoLib.getInstance().started = true;
			takeFoto();

		}

    }

 


/**
	 * Callback per il ritorno da un'activity
	 */
    protected void onActivityResult(int requestCode, int resultCode,
            Intent imageReturnedIntent) {
        
  	  DebugLog.GetInstance().PrintLogD(TAG, "Activity result");
        
        switch(requestCode) {
   
        	case CAMERAINTENT: 
                
          	  //acquisisce la foto
        		Intent intent = new Intent();


        		if (resultCode == RESULT_OK) {

					// The file is looked up again by the name stored in takeFoto, so this step
					// does not depend on the field set in this instance.
					fototemporanea = FotoLib.leggiFile(this, FotoLib.getInstance().getCurrentFotoName());

					try {

						// The result is reduced towards 1080x1920. Math.round makes this
						// approximate: a height of 2500 gives round(1.30) = 1, so the bitmap keeps
						// all 2500 rows.
						Bitmap bitmap = decodeSampledBitmapFromFile(fototemporanea, THUMBW, THUMBH);


						if(bitmap!=null) {

							// The watermark is the time of processing in the device's local time
							// zone, not a time read from the photo.
							if (watermarkEnabled) {
								SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
								String currentDateandTime = sdf.format(new Date());
								bitmap = FotoLib.drawTextToBitmap(this, bitmap, currentDateandTime);
							}

							// This overwrites the camera's file with the reduced, rotated JPEG.
							// The new file carries no EXIF orientation, so the rotation is not
							// applied twice when it is read again.
							salvaFoto(bitmap, fototemporanea);


							DebugLog.GetInstance().PrintLogD(TAG, "Foto file  " + fototemporanea.getName());
							//salva i dati della foto con il nome del file
							if (fototemporanea.exists()) {
								FotoLib.getInstance().saveFotoData(getApplicationContext(), fototemporanea.getName(), "Trasporti");
							}
						}else{
							Toast.makeText(this, "Errore nella foto", Toast.LENGTH_SHORT).show();
						}



					} catch (IOException ex) {
						ex.printStackTrace();
						setResult(Activity.RESULT_CANCELED,intent );
					}



          	  
              DebugLog.GetInstance().PrintLogD(TAG, "Esco per foto elaborata");

              //esce 
              new Handler().postDelayed(new Runnable() {
              	
					@Override
					public void run() {
						exit();            		
					}
				}, 2000);
            }
        	if (resultCode == RESULT_CANCELED) {

               DebugLog.GetInstance().PrintLogD(TAG, "Esco per tasto indietro");
            
            	//exit
            	exit();
            }
        	break;
// end case
        	
        	default:

            DebugLog.GetInstance().PrintLogD(TAG, "Esco per intent diverso");

			exit();
          break;
// end default
        	
        }
        
    }
    
    
	//tasto indietro
	@Override
	public void onBackPressed() {
		
	  DebugLog.GetInstance().PrintLogD(TAG, "Premuto BACK");
	  
	  //exit
	  exit();
	  
	}
	
	

	/**
	 * Chiude l'activity
	 * 
	 * 
	 */
	private void exit(){

		// Clearing the flag lets the next onCreate open the camera again.
		FotoLib.getInstance().started = false;
		// finish activity
		finish();    
		
		
	}
	

	/**
	 * Apertura della camera per scattare una foto
	 * Questo intent setta come parametro in output al foto un uri di un file creato.
	 * Dopo l'acquisizione della foto il file ctreato contiene la foto stessa
	 */
	private void takeFoto() {



		// costruiamo il nome del file con costante IdDispositvo
        String foto_name = FotoLib.getNomeFile(Archivio.getInstance().getIdDispositivo());
        
		//andiamo a recuperarci il nostro file
		fototemporanea =  FotoLib.leggiFile(this, foto_name);

		if(fototemporanea != null){


			//lanciamo l'intent implicito MediaStore per la foto
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			Uri theName = Uri.fromFile(fototemporanea) ; // nome file temporaneo
			DebugLog.GetInstance().PrintLogD(TAG, "Foto uri  " + theName);

			//e' lo stesso nome da salvare nella lista
			FotoLib.getInstance().setCurrentFotoName(foto_name);

			intent.putExtra(MediaStore.EXTRA_OUTPUT, theName);

			//lanciaiamo l'activity per la foto
			startActivityForResult(intent, CAMERAINTENT);

		}else{
			Toast.makeText(this, "Errore nel file", Toast.LENGTH_SHORT).show();
		}


		
	}


	/**
	 * Salva la bitmap compressa in JPEG nel file indicato
	 * @param bitmap immagine da salvare
	 * @param pictureFile file di destinazione
	 */
	private void salvaFoto(Bitmap bitmap, File pictureFile) {
		//deve esistere il file (nel caso esiste, viene sovrascritto)
		if(pictureFile == null){

			return;
		}

		if(bitmap == null){

			return;
		}

		//tentiamo la compressione
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		byte[] b = bytes.toByteArray();

		//tentiamo il salvataggio
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(pictureFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		if(fos == null){

			return;
		}

		try {
			fos.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			pictureFile.delete();
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Decodifca del bimap di una foto.
	 * In ingresso riceve il file della foto nel dispositivo.
	 * In uscita la bitmap
	 * @param fileUri
	 * @param reqWidth
	 * @param reqHeight
	 * @return Bitmap decodificata
	 */
	private Bitmap decodeSampledBitmapFromFile(File fileUri, int reqWidth, int reqHeight) throws IOException {

		if(fileUri != null){



			String file = fileUri.getAbsolutePath();

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// With this set, only the dimensions are read and no pixels are allocated.
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(file, options);



			// Raw height and width of image (caratteristch originali in pixel dell'immagine)
			final int height = options.outHeight;

			final int width = options.outWidth;

			// RGB_565 uses 2 bytes per pixel and has no alpha, half the memory of ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;



			// Portrait 3000x4000: height gives round(2.08) = 2, then 3000/2 = 1500 > 1080 gives
			// round(2.78) = 3. Landscape 4000x3000: 2, then 2000 > 1080 gives round(3.70) = 4. The
			// decoder may round the value down to a power of two.
			int inSampleSize = 1;

			if (height > reqHeight) {

				inSampleSize = Math.round((float)height / (float)reqHeight);

			}


			// if the width is still too large, sample by the width ratio instead
			if ((width / inSampleSize) > reqWidth) {

				inSampleSize = Math.round((float)width / (float)reqWidth);

			}

			// Decode bitmap with inSampleSize set
			options.inSampleSize = inSampleSize;

			options.inJustDecodeBounds = false;

			// This returns null when the file cannot be decoded as an image.
			Bitmap bitmap = BitmapFactory.decodeFile(file, options);



			// rotate the bitmap if required...
			bitmap = rotateImageIfRequired(bitmap, Uri.fromFile(fileUri));

			return bitmap;

		}else{

			DebugLog.GetInstance().PrintLogD(TAG, "Decodifica file nulla ");

			return null;
		}
	}

	private Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {

		Bitmap ret = null;

		ExifInterface ei = new ExifInterface(selectedImage.getPath());
		// When the tag is missing, it counts as normal and the bitmap is returned unchanged.
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				ret = rotateImage(img, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				ret = rotateImage(img, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				ret = rotateImage(img, 270);
				break;
			default:
				ret = img;
		}

		return ret;
	}

	private Bitmap rotateImage(Bitmap src, int degree) {

		// create new matrix object
		Matrix matrix = new Matrix();
		// setup rotation degree
		matrix.postRotate(degree);
		// return new bitmap rotated using matrix
		Bitmap b = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

		// The source is recycled, so callers must use only the returned bitmap.
		src.recycle();
		return b;
	}

    
}
