package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.job.JobInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.ZaldetiaController;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    /** Exit from the menu: job 1 (no logout) sends the offline state; the user stays stored. */
    @Test
    public void exitSendsOfflineStateAndKeepsTheUser() throws Exception {
        ZaldetiaMainActivity main = ZaldetiaMainActivityTest.openMainScreen();
        ZaldetiaMainActivityTest.menu(main, R.id.esci_da_agesic);
        LoginActivityTest.answer(main, R.string.esco_applicazione, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertTrue(Archivio.getInstance().getTastoEsci());
        ZaldetiaController.getInstance().getMainService().onTaskRemoved(null);

        JobInfo job = Jobs.pending(1);
        assertEquals(false, job.getExtras().getBoolean("logout"));
        int stati = TestSupport.serverUnchecked().received("salva_impostazioni_test").size();
        Jobs.run(1);
        TestSupport.waitFor(() -> Archivio.getInstance().getUscitaNonInviata().isEmpty()
                && TestSupport.serverUnchecked().received("salva_impostazioni_test").size() > stati);
        assertEquals("0", TestSupport.serverUnchecked().received("salva_impostazioni_test").get(stati).get("stato_online"));
        assertEquals(12, Archivio.getInstance().leggiImpostazioni().getInt("idutente"));
    }
}
