package it.zaldetia.gesiccontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static zaldetia.packages.ZonesTest.fix;
import static zaldetia.packages.ZonesTest.mainScreen;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import androidx.appcompat.widget.PopupMenu;

import it.zaldetia.gesiccontroller.services.ActivityRecognitionUpdateService;
import zaldetia.packages.ZaldetiaMainActivity;

/** A recognised activity, as Play services delivers it, sets the location interval the settings give. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "it.zaldetia.gesiccontroller")
public class ActivityRecognitionTest {

    static void recognised(String extra, byte[] result) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = new Intent(c, ActivityRecognitionUpdateService.class).setAction(ActivityRecognitionUpdateService.ACTIVITY_PROCESS_UPDATES).setPackage(c.getPackageName());
        PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_MUTABLE).send(c, 0, new Intent().putExtra(extra, result));
        fix(45.486, 9.2, 10);
    }

    @Test
    public void recognisedActivitySetsLocationIntervalAndMenuShowsIt() throws Exception {
        ZaldetiaMainActivity main = mainScreen();
        FusedLocationLibrary fused = FusedLocationLibrary.getIstance();
        fix(45.486, 9.2, 10);
        assertEquals(5000, fused.mLocationRequest.getIntervalMillis());

        recognised("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", SafeParcelableSerializer.serializeToBytes(
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 90), System.currentTimeMillis(), 1)));
        assertEquals(600000, fused.mLocationRequest.getIntervalMillis());
        recognised("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT", SafeParcelableSerializer.serializeToBytes(
                new ActivityTransitionResult(List.of(new ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0)))));
        assertEquals(90000, fused.mLocationRequest.getIntervalMillis());

        PopupMenu menu = new PopupMenu(main, main.findViewById(R.id.buttonMute));
        menu.inflate(R.menu.main_menu);
        main.onMenuItemClick(menu.getMenu().findItem(R.id.activity));
        assertEquals("Attività riconosciuta: Cammina", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
