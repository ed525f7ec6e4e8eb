package zaldetia.packages.foto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.FotoLib;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import zaldetia.packages.TestSupport;

/** A photo taken through the camera intent gets the time written on it, is queued, and FotoLib sends it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotoActivityTest {

    @Test
    public void photoIsStampedQueuedAndSent() throws Exception {
        TestSupport.server();
        StatusMemorySupport.getInstance().initMemorySupport(RuntimeEnvironment.getApplication());
        Archivio.getInstance().memorizzaImpostazioni(new JSONObject().put("idutente", "12").put("iddispositivo", "34"));

        FotoActivity foto = Robolectric.buildActivity(FotoActivity.class).setup().get();
        Intent camera = shadowOf(foto).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap black = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        black.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(shot.toPath(), jpeg.toByteArray());
        shadowOf(foto).receiveResult(camera, Activity.RESULT_OK, new Intent());

        Bitmap stamped = BitmapFactory.decodeFile(shot.getPath());
        int bright = 0;
        for (int x = 0; x < stamped.getWidth(); x++)
            for (int y = 0; y < 100; y++)
                if (Color.red(stamped.getPixel(x, y)) > 200) bright++;
        assertTrue("no text on the photo", bright > 100);

        FotoLib.getInstance().checkFoto(foto);
        TestSupport.waitFor(() -> !TestSupport.serverUnchecked().received("invio_foto").isEmpty());
        Map<String, String> sent = TestSupport.serverUnchecked().received("invio_foto").get(0);
        assertEquals(shot.getName(), sent.get("nome"));
        assertEquals(shot.getName() + " (" + shot.length() + " bytes)", sent.get("foto"));
        assertEquals("Trasporti", sent.get("testo"));
        assertEquals("34", sent.get("iddispositivo"));
        TestSupport.waitFor(() -> foto.getSharedPreferences("DATIFOTO", 0).getInt("CHECKFOTO", 1) == 0);
        assertEquals("[]", foto.getSharedPreferences("DATIFOTO", 0).getString("MYFOTO", null));
    }
}
