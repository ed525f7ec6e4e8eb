package zaldetia.packages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuAdapter;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;
import it.zaldetia.gesiccontroller.socket.SocketService;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechService;

/** The main screen of mario.rossi (settings, numbers from the stand-in), with its guard service, and its popup menu. */
final class MainScreen {

    /** Starts it with the given device settings set to 0. */
    static ZaldetiaMainActivity start(String... off) throws Exception {
        TestSupport.server();
        TestSupport.online();
        Application app = RuntimeEnvironment.getApplication();
        StatusMemorySupport.getInstance().initMemorySupport(app);
        Archivio archivio = Archivio.getInstance();
        archivio.memorizzaImpostazioni(new JSONObject().put("idutente", "12").put("iddispositivo", "34"));
        Server.getInstance().aggiornaDispositivo(true, app.getPackageName(), app);
        Server.getInstance().aggiornaNumeri(true);
        JSONObject impostazioni = archivio.leggiImpostazioni();
        for (String s : off) impostazioni.put(s, 0);
        archivio.memorizzaImpostazioni(impostazioni);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        FirebaseApp.initializeApp(app);        // as Firebase's init provider does at process start
        TestSupport.bindable(TextToSpeechService.class, SocketService.class, ZaldetiaMainService.class);
        return Robolectric.buildActivity(ZaldetiaMainActivity.class).setup().get();
    }

    /** Presses the app button and returns the menu its popup shows (the list in the last window). */
    static Menu menu(ZaldetiaMainActivity main) {
        main.premiBottoneZaldetia(main.findViewById(android.R.id.content));
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        return ((MenuAdapter) list(windows.get(windows.size() - 1)).getAdapter()).getAdapterMenu();
    }

    private static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }
}
