package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechService;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** App start without a user: app parameters stored, disclosure, permission prompts granted, then the login screen. */
    @Test
    public void launcherFetchesAppParametersAsksPermissionsThenOpensLogin() throws Exception {
        TestSupport.server();
        TestSupport.online();
        TestSupport.bindable(TextToSpeechService.class);
        ActivityController<AvvioActivity> avvio = Robolectric.buildActivity(AvvioActivity.class).setup();
        assertEquals(View.VISIBLE, avvio.get().findViewById(R.id.avvio).getVisibility());
        TestSupport.waitFor(() -> !TestSupport.serverUnchecked().received("parametri_app").isEmpty());
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("https://www.alarmvendor.example/it", Archivio.getInstance().leggiImpostazioniApp().getString("urlSitoIT"));

        // Disclosure accepted: the system asks for the permissions, then for background location alone.
        AlertDialog disclosure = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(avvio.get().getString(R.string.BackgroundDisclosure), shadowOf(disclosure).getMessage().toString());
        disclosure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        grantRequested(avvio.get());
        String[] background = grantRequested(avvio.get());
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION), Arrays.asList(background));

        Intent next = shadowOf(avvio.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** checkMultiplePermission: minus the count of the 15 permissions (SDK 35) still denied; below -5 is a first start. */
    @Test
    public void checkMultiplePermissionCountsTheDeniedOnes() {
        TestSupport.online(); // CommonClass, made once a process, keeps the network state it first sees
        AvvioActivity avvio = Robolectric.buildActivity(AvvioActivity.class).create().get();
        assertEquals(-15, avvio.checkMultiplePermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.INTERNET);
        assertEquals(-11, avvio.checkMultiplePermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        assertEquals(0, avvio.checkMultiplePermission());
    }

    /** The permissions AvvioActivity checks on SDK 35. */
    static final String[] ALL = {Manifest.permission.SEND_SMS, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CAMERA};

    /** Grants, through the shadows, what the activity last asked for, and answers it as the system does. */
    static String[] grantRequested(AvvioActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request.requestedPermissions;
    }
}
