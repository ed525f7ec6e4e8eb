package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import it.zaldetia.gesiccontroller.Archivio;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ModificaReferentiDialogTest {

    private static void fields(View v, List<EditText> into) {
        if (v instanceof EditText) into.add((EditText) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), into);
    }

    @Test
    public void editedContactsAreValidatedSentAndStored() throws Exception {
        ZaldetiaMainActivity main = MainScreen.start();
        StubServer server = TestSupport.server();
        Archivio.getInstance().salvaNumeri(Archivio.getInstance().leggiNumeri().put(new JSONObject()
                .put("nominativo", "Bruno Neri").put("numero", "3330000103").put("referente", 1)));
        main.onMenuItemClick(MainScreen.menu(main).findItem(R.id.modifica_referenti));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> f = new ArrayList<>();
        fields(dialog.getWindow().getDecorView(), f);
        ViewGroup container = (ViewGroup) f.get(0).getParent().getParent();
        container.getChildAt(container.getChildCount() - 1).performClick(); // the add button, below the rows
        f.clear();
        fields(dialog.getWindow().getDecorView(), f);
        // the stored referenti in the archive's order, then the row added
        assertEquals(List.of("Anna Rossi", "Bruno Neri", ""), List.of(f.get(0).getText().toString(), f.get(2).getText().toString(), f.get(4).getText().toString()));
        f.get(4).setText("Carla Bianchi");
        f.get(5).setText("3330000104");

        String[][] wrong = {{" ", "3330000102", "nominativo_empty"}, {"Anna Bianchi", "", "no_empty"}, {"Anna Bianchi", "333-0000199", "not_phone_number"}};
        for (String[] w : wrong) {
            f.get(0).setText(w[0]);
            f.get(1).setText(w[1]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(main.getString(main.getResources().getIdentifier(w[2], "string", main.getPackageName())), ShadowToast.getTextOfLatestToast());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.received("update_referenti").isEmpty());

        f.get(1).setText("3330000199");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !dialog.isShowing());
        JSONArray sent = new JSONArray(server.received("update_referenti").get(0).get("referenti"));
        assertEquals(sent.toString(), Archivio.getInstance().leggiNumeri().toString());
        assertEquals("Centrale operativa", sent.getJSONObject(0).getString("nominativo"));
        assertEquals("3330000199", sent.getJSONObject(1).getString("numero"));
        assertEquals("Carla Bianchi", sent.getJSONObject(3).getString("nominativo"));
    }
}
