package it.zaldetia.gesiccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import zaldetia.packages.TestSupport;

/** FotoLib's photo names and its upload queue. */
@RunWith(RobolectricTestRunner.class)
public class FotoLibTest {

    @Test
    public void fileNameCarriesTheDeviceAndTheTime() {
        assertTrue(FotoLib.getNomeFile("34").matches("IMG34_\\d\\d_\\d\\d_\\d{4}_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
    }

    private static void device(String iddispositivo) throws Exception {
        Archivio.getInstance().memorizzaImpostazioni(new JSONObject().put("idutente", "12").put("iddispositivo", iddispositivo));
    }

    @Test
    public void queueDropsMissingFilesAndKeepsTheHeadUntilSent() throws Exception {
        TestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        StatusMemorySupport.getInstance().initMemorySupport(context);
        device("99"); // a device the back-end does not know: the upload fails
        SharedPreferences prefs = context.getSharedPreferences("DATIFOTO", 0);
        FotoLib lib = new FotoLib();
        lib.saveFotoData(context, "IMGmissing.jpg", "prima");
        Files.write(FotoLib.leggiFile(context, "IMGpresent.jpg").toPath(), new byte[]{1, 2, 3, 4});
        lib.saveFotoData(context, "IMGpresent.jpg", "seconda");

        lib.checkFoto(context);
        JSONArray queue = new JSONArray(prefs.getString("MYFOTO", null));
        assertEquals(1, queue.length());
        assertEquals("IMGpresent.jpg", queue.getJSONObject(0).getString("name"));
        for (int i = 0; i < 5; i++) lib.checkFoto(context);
        List<Map<String, String>> sent = TestSupport.serverUnchecked().received("invio_foto");
        assertTrue(sent.isEmpty());

        lib.checkFoto(context);
        TestSupport.waitFor(() -> TestSupport.serverUnchecked().received("invio_foto").size() == 1);
        device("34");
        TestSupport.waitFor(() -> {
            lib.checkFoto(context);
            return TestSupport.serverUnchecked().received("invio_foto").size() == 2;
        });
        Map<String, String> retried = TestSupport.serverUnchecked().received("invio_foto").get(1);
        assertEquals("IMGpresent.jpg (4 bytes)", retried.get("foto"));
        assertEquals("seconda", retried.get("testo"));
        assertEquals("0.0", retried.get("latitudine"));
        TestSupport.waitFor(() -> prefs.getInt("CHECKFOTO", 1) == 0);
        assertEquals("[]", prefs.getString("MYFOTO", null));
    }
}
