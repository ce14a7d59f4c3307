package com.selreto.buddy.securesd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selreto.buddy.Host;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.SecureSdDataStore;
import com.selreto.buddy.ui.SecureSdBroadcaster;
import com.selreto.stubs.SecureSdAppStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.crypto.AEADBadTagException;

/** SecureSdDataStore: the key the secure SD app returns, and the wrap and unwrap of private keys with it. */
@RunWith(RobolectricTestRunner.class)
public class SecureSdKeyTest {

    @Test
    public void aShortCardKeyIsReplacedAndWrappedKeysComeBackOnlyWithTheCardKey() throws Exception {
        ShadowBuild.setManufacturer("Hytera");
        ShadowBuild.setModel("PNC560");
        Host.setUp();
        SecureSdAppStub card = SecureSdAppStub.register(RuntimeEnvironment.getApplication());
        card.setKey(new byte[16]);
        SecureSdBroadcaster.INSTANCE.register();
        TestCerts certs = new TestCerts();
        KeyPair rsa = TestCerts.rsa();
        List<X509Certificate> chain = List.of(certs.client("CN=Short Key", rsa, 30), certs.ca);
        SecureSdDataStore store = SecureSdDataStore.INSTANCE;

        // A 16-byte key on the card is not used: a new AES-256 key is made and sent to the card.
        store.add("rsa-cert", true, rsa.getPrivate(), chain);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(SecureSdAppStub.ACTION_GET_CERT, SecureSdAppStub.ACTION_SET_CERT), card.received);
        byte[] cardKey = card.key;
        assertEquals(32, cardKey.length);
        assertFalse(Arrays.equals(new byte[32], cardKey));
        assertArrayEquals(rsa.getPrivate().getEncoded(), store.importKeyWrap("rsa-cert", cardKey).getEncoded());

        // An EC key is wrapped with the same card key and unwrapped as EC.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair ec = g.generateKeyPair();
        store.add("ec-cert", false, ec.getPrivate(), chain);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(ec.getPrivate().getEncoded(), store.importKeyWrap("ec-cert", cardKey).getEncoded());

        // No key, an unknown certificate, or another key gives nothing back.
        assertNull(store.importKeyWrap("rsa-cert", null));
        assertNull(store.importKeyWrap("unknown-cert", cardKey));
        assertThrows(AEADBadTagException.class, () -> store.importKeyWrap("rsa-cert", new byte[32]));
    }
}
