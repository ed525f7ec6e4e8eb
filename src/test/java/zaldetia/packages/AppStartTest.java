package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechService;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsLoadingAndFetchesAppParameters() throws Exception {
        TestSupport.server();
        TestSupport.online();
        TestSupport.bindable(TextToSpeechService.class);
        ActivityController<AvvioActivity> avvio = Robolectric.buildActivity(AvvioActivity.class).setup();
        View avvioButton = avvio.get().findViewById(R.id.avvio);
        assertEquals(View.VISIBLE, avvioButton.getVisibility());
        TestSupport.waitFor(() -> !TestSupport.serverUnchecked().received("parametri_app").isEmpty());
    }
}
