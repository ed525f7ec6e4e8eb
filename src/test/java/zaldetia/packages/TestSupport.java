package zaldetia.packages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.URI;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** The stand-in back-end the tests share (the port surefire's zaldetia.server names), and waiting for its replies. */
public final class TestSupport {
    private static StubServer server;

    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(URI.create(System.getProperty("zaldetia.server")).getPort(), Paths.get("stubs/data.json"));
        }
        return server;
    }

    public static StubServer serverUnchecked() {
        return server;
    }

    /** A validated Wi-Fi network, as a phone online has (Robolectric's default network has no capabilities). */
    public static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Lets bindService reach the app's own services, as Android binds them (Robolectric binds none by itself). */
    @SafeVarargs
    public static void bindable(Class<? extends Service>... services) {
        for (Class<? extends Service> c : services) {
            Service service = Robolectric.buildService(c).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(RuntimeEnvironment.getApplication(), c), new ComponentName(service, c), service.onBind(new Intent(service, c)));
        }
    }

    /** Runs the main looper until the condition holds (the HTTP replies arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
