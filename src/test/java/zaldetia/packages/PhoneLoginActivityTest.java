package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechService;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginActivityTest {

    /** The app parameters turn the phone login on; wrong number and wrong PIN get their messages, the PIN sent logs in. */
    @Test
    public void phoneLoginWithThePinSentLogsInAsTheLoginDoes() throws Exception {
        Path data = Files.createTempFile("data", ".json");
        Files.writeString(data, Files.readString(Paths.get("stubs/data.json")).replace("\"PhoneLoginAttivo\": 0", "\"PhoneLoginAttivo\": 1"));
        StubServer server = StubServer.start(URI.create(System.getProperty("zaldetia.server")).getPort(), data);
        try {
            TestSupport.online();
            TestSupport.bindable(TextToSpeechService.class);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppStartTest.ALL);
            AvvioActivity avvio = Robolectric.buildActivity(AvvioActivity.class).setup().get();
            TestSupport.waitFor(() -> shadowOf(avvio).peekNextStartedActivity() != null);
            Intent next = shadowOf(avvio).getNextStartedActivity();
            assertEquals(PhoneLoginActivity.class.getName(), next.getComponent().getClassName());

            PhoneLoginActivity login = Robolectric.buildActivity(PhoneLoginActivity.class, next).setup().get();
            EditText telefono = login.findViewById(R.id.telefono), pin = login.findViewById(R.id.pin);
            send(login, R.id.invia_pin);
            LoginActivityTest.assertMessage(login, R.string.telefonovuoto);
            telefono.setText("333-000");
            send(login, R.id.invia_pin);
            LoginActivityTest.assertMessage(login, R.string.erroreformatocellulare);
            telefono.setText("3339999999");
            send(login, R.id.invia_pin);
            TestSupport.waitFor(() -> LoginActivityTest.message(login).equals(login.getString(R.string.numerononesistente)));

            telefono.setText("+393330000001");
            send(login, R.id.invia_pin);
            TestSupport.waitFor(() -> login.getString(R.string.phonelogin_pin_inviato).equals(ShadowToast.getTextOfLatestToast()));
            String sent = server.pin("+393330000001");
            pin.setText(String.format("%06d", (Integer.parseInt(sent) + 1) % 1000000));
            send(login, R.id.verifica_pin);
            TestSupport.waitFor(() -> LoginActivityTest.message(login).equals(login.getString(R.string.pinnotparsedsms)));

            pin.setText(sent);
            send(login, R.id.verifica_pin);
            TestSupport.waitFor(login::isFinishing);
            assertEquals(12, Archivio.getInstance().leggiImpostazioni().getInt("idutente"));
            assertEquals(4, Archivio.getInstance().leggiZone().length());
            assertEquals(AvvioActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    static void send(PhoneLoginActivity login, int button) {
        login.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
