/*
 * Checks that on a device reporting a particular manufacturer and model, a client certificate
 * imported from a PKCS#12 file keeps its private key out of the Android keystore. Instead the key
 * is stored as secure data that unwraps with the key held by a stub secure SD app. The test then
 * generates an OpenVPN configuration for a profile using that certificate, which must carry the
 * chain but no key. Finally it deletes the certificate and checks that the secure data entry goes
 * from the store and from its JSON file. The static helpers walk view trees, run the looper, wait
 * for snackbars and poll for file changes.
 */
package com.selreto.buddy.securesd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.SecureSdDataStore;
import com.selreto.buddy.datasets.profiles.Connection;
import com.selreto.buddy.datasets.profiles.Device;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.datasets.profiles.ProfileFunctionsKt;
import com.selreto.buddy.datasets.securedata.SecureData;
import com.selreto.buddy.pki.CertificateImporter;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.buddy.ui.certificates.CertificatesActivity;
import com.selreto.stubs.SecureSdAppStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** C8: a client certificate imported on the Hytera PNC560 keeps its key wrapped by the secure SD app's key. */
@RunWith(RobolectricTestRunner.class)
public class SecureSdCertificateTest {

    @Test
    public void clientCertificateIsImportedUsedAndDeletedThroughTheSecureSdApp() throws Exception {
        // The device identity is set before Host.setUp and before any screen is built, so
        // everything that follows runs as this device.
        ShadowBuild.setManufacturer("Hytera");
        ShadowBuild.setModel("PNC560");
        Host.setUp();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The stub records the actions it receives in received and holds the key it was given in
        // key; both are checked after the import.
        SecureSdAppStub card = SecureSdAppStub.register(app);
        // A random 32-byte key is given to the stub; it is later compared with the stub's key and
        // used to unwrap the stored private key.
        byte[] cardKey = new byte[32];
        new SecureRandom().nextBytes(cardKey);
        card.setKey(cardKey);
        TestCerts certs = new TestCerts();
        // With a CA present but no client certificate, the main screen's snackbar action leads to
        // the certificates screen used below.
        CertificateImporter.INSTANCE.importCertChain(List.of(certs.ca), null, null, null, false);
        KeyPair keys = TestCerts.rsa();
        X509Certificate client = certs.client("CN=Hytera User,O=Selreto Test", keys, 365);
        File p12 = new File(app.getCacheDir(), "user.p12");
        // The client certificate and its key go into a password-protected PKCS#12 file in the
        // cache directory, which the picker result points at.
        Files.write(p12.toPath(), certs.p12(client, keys, "secret"));

        ActivityController<CertificatesActivity> controller = Robolectric.buildActivity(CertificatesActivity.class,
                openCertificatesFromMainScreen()).setup();
        CertificatesActivity activity = controller.get();
        ShadowActivity screen = shadowOf(activity);

        // Import: the card is asked to unlock, then the document picker opens.
        screen.clickMenuItem(R.id.certificates_add_ee);
        idle();
        // The picker is started for a result, and its intent is needed to deliver the chosen file
        // back.
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The activity is paused before the result and resumed after it, as when returning from
        // another activity.
        controller.pause();
        screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(p12)));
        controller.resume();
        idle();
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first text field in the password dialog takes the PKCS#12 password.
        find(password.getWindow().getDecorView(), EditText.class).get(0).setText("secret");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // showsSnackbar polls 20 steps of 100 ms, so a snackbar shown earlier can finish hiding
        // before this one is found.
        assertTrue(showsSnackbar(activity, R.string.applog_cert_import_snack));

        // The stub must have received exactly the state action followed by the certificate action,
        // in that order.
        assertEquals(List.of(SecureSdAppStub.ACTION_GET_STATE, SecureSdAppStub.ACTION_GET_CERT), card.received);
        assertArrayEquals(cardKey, card.key);
        // Only this one client certificate has been imported, so the first entry of EECertificates
        // is it.
        String certId = EECertificates.INSTANCE.iterator().next().getId();
        KeyStore aks = KeyStore.getInstance("AndroidKeyStore");
        aks.load(null);
        assertFalse(aks.containsAlias(certId));
        SecureData stored = SecureSdDataStore.INSTANCE.getUsingCertId(certId);
        assertNotNull(stored);
        assertTrue(stored.isRSA());
        // Unwrapping the stored entry with the stub's key gives back exactly the original private
        // key bytes.
        assertArrayEquals(keys.getPrivate().getEncoded(),
                SecureSdDataStore.INSTANCE.importKeyWrap(certId, cardKey).getEncoded());
        File secureData = new File(app.getFilesDir(), "secure_data.json");
        // The JSON file may be written after this point, so waitFor polls up to about five seconds
        // for it to exist and contain the entry's id.
        assertTrue(waitFor(() -> secureData.exists() && read(secureData).contains(stored.getId())));

        // Connect: the configuration takes the chain from the secure data, the key stays external.
        List<Connection> connections = new ArrayList<>(List.of(
                new Connection("127.0.0.1", Connection.ProtocolType.UDP, Connection.PortType.P1194, 0)));
        // The profile names the certificate by certId, so the configuration is built from that
        // certificate's chain and secure data.
        Profile profile = new Profile("p1", "Office", "", List.of(new Device("gw", connections)), false,
                new Date(), certId, "", Profile.OCSPPolicyType.None);
        String config = ProfileFunctionsKt.generateOpenVPNConfig(profile, false);
        // Takes the text after "<cert>" and its newline (6 + 1 = 7 characters) up to "</cert>".
        String certBlock = config.substring(config.indexOf("<cert>\n") + 7, config.indexOf("</cert>"));
        // The cert block must parse back to exactly the client certificate followed by the CA.
        assertEquals(List.of(client, certs.ca), new ArrayList<>(CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(certBlock.getBytes()))));
        // The private key is left to the management interface: the external-key directive is
        // present and no inline key block is.
        assertTrue(config.contains("management-external-key\n"));
        assertFalse(config.contains("<key>"));

        // Delete: the secure data entry goes with the certificate.
        View remove = find(activity.getWindow().getDecorView(), View.class).stream()
                .filter(v -> v.getId() == R.id.button_cert_item_remove && v.isShown()).findFirst().get();
        remove.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(EECertificates.INSTANCE.get(certId));
        assertNull(SecureSdDataStore.INSTANCE.getUsingCertId(certId));
        // Here read returning an empty string for a missing file also satisfies the condition, so
        // the file being removed or rewritten without the entry both pass.
        assertTrue(waitFor(() -> !read(secureData).contains(stored.getId())));
    }

    /** Starts the main screen and taps the action of its "no client certificate" snackbar. */
    static Intent openCertificatesFromMainScreen() {
        // The first view with the snackbar action id in the decor view tree is tapped; get throws
        // if no such view exists.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(main.getWindow().getDecorView(), View.class).stream()
                .filter(v -> v.getId() == com.google.android.material.R.id.snackbar_action).findFirst().get().performClick();
        idle();
        // The action starts the certificates screen for a result, and that intent is returned so
        // the caller can build the screen from it.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /**
     * Runs only the tasks already due on the main looper, without advancing the clock or sleeping,
     * unlike Ui.idle.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first with the root before its children, so results keep the view tree's order and
     * include the root if it matches.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(find(group.getChildAt(i), type));
        }
        return found;
    }

    /** Runs the main looper until a snackbar with the text shows (a snackbar shown before it may first be hiding). */
    static boolean showsSnackbar(Activity activity, int text) {
        // Each step advances the main looper's clock by 100 ms, then scans every TextView for the
        // snackbar text id holding the wanted string; 20 steps allow about two seconds.
        for (int step = 0; step < 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (View v : find(activity.getWindow().getDecorView(), TextView.class)) {
                if (v.getId() == com.google.android.material.R.id.snackbar_text
                        && ((TextView) v).getText().toString().equals(activity.getString(text)))
                    return true;
            }
        }
        return false;
    }

    /**
     * A missing or unreadable file reads as an empty string instead of throwing, so callers
     * polling for its contents just see no match.
     */
    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Checks up to 100 times with a 50 ms sleep after each failed check (about five seconds), then
     * returns one final check, so a condition that turns true during the last sleep still counts.
     */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        return condition.getAsBoolean();
    }
}
