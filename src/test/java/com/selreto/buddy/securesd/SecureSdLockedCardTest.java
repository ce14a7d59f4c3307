/*
 * Robolectric test of the certificates screen on a Hytera PNC560 host whose secure SD app stub
 * reports a locked card, after a CA certificate has been imported. Both the add-client-certificate
 * and generate-CSR menu items must show the locked-store snackbar and start no activity, with each
 * click querying the card state once. Once the card is unlocked, the CSR item must open
 * CSRActivity.
 */
package com.selreto.buddy.securesd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.pki.CertificateImporter;
import com.selreto.buddy.ui.certificates.CSRActivity;
import com.selreto.buddy.ui.certificates.CertificatesActivity;
import com.selreto.stubs.SecureSdAppStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.List;

/** C8: with the secure SD card locked, neither a client certificate import nor a CSR starts. */
@RunWith(RobolectricTestRunner.class)
public class SecureSdLockedCardTest {

    @Test
    public void aLockedCardStopsImportAndCsrAnUnlockedOneOpensTheCsrScreen() throws Exception {
        ShadowBuild.setManufacturer("Hytera");
        ShadowBuild.setModel("PNC560");
        Host.setUp();
        Application app = RuntimeEnvironment.getApplication();
        SecureSdAppStub card = SecureSdAppStub.register(app);
        card.setCardUnlocked(false);
        CertificateImporter.INSTANCE.importCertChain(List.of(new TestCerts().ca), null, null, null, false);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CertificatesActivity activity = Robolectric.buildActivity(CertificatesActivity.class,
                SecureSdCertificateTest.openCertificatesFromMainScreen()).setup().get();
        ShadowActivity screen = shadowOf(activity);

        // Both items go through the same locked-card check, so one loop tests both with the same
        // assertions.
        for (int item : new int[]{R.id.certificates_add_ee, R.id.certificates_gen_csr}) {
            screen.clickMenuItem(item);
            assertTrue(SecureSdCertificateTest.showsSnackbar(activity, R.string.certificates_private_key_store_locked));
            assertNull(screen.getNextStartedActivityForResult());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the message times out
        }
        // The stub's exact list shows two state queries, one per click, and nothing else, so
        // neither action reached the card for a certificate.
        assertEquals(List.of(SecureSdAppStub.ACTION_GET_STATE, SecureSdAppStub.ACTION_GET_STATE), card.received);

        // Only the stub changes here, so the next click must ask the card for its state again
        // rather than reuse the earlier locked answer.
        card.setCardUnlocked(true);
        screen.clickMenuItem(R.id.certificates_gen_csr);
        // Idles so that the card's answer is handled before the started activity is checked.
        SecureSdCertificateTest.idle();
        assertEquals(CSRActivity.class.getName(),
                screen.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
