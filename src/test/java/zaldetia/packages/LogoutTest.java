package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.ZaldetiaController;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /** Logout from the menu; the task goes, job 1 sends the offline state and the log; the next start asks for the login. */
    @Test
    public void logoutSendsOfflineStateAndLogAndNextStartAsksLogin() throws Exception {
        ZaldetiaMainActivity main = ZaldetiaMainActivityTest.openMainScreen();
        ZaldetiaMainActivityTest.menu(main, R.id.cambia_utente);
        LoginActivityTest.answer(main, R.string.logout_applicazione, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        // finishAndRemoveTask removes the task: Android tells the started guard service.
        ZaldetiaController.getInstance().getMainService().onTaskRemoved(null);

        JobInfo job = Jobs.pending(1);
        assertTrue(job.getExtras().getBoolean("logout"));
        int logs = TestSupport.serverUnchecked().received("eventi_log").size();
        Jobs.run(1);
        TestSupport.waitFor(() -> Archivio.getInstance().getUscitaNonInviata().isEmpty() && TestSupport.serverUnchecked()
                .received("eventi_log").stream().skip(logs).anyMatch(f -> String.valueOf(f.get("listaLog")).contains("\"logout\"")));
        List<Map<String, String>> stati = TestSupport.serverUnchecked().received("salva_impostazioni_test");
        assertEquals("0", stati.get(stati.size() - 1).get("stato_online"));
        assertEquals("20", stati.get(stati.size() - 1).get("tipooperazione"));

        AvvioActivity next = Robolectric.buildActivity(AvvioActivity.class).setup().get();
        TestSupport.waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }
}
