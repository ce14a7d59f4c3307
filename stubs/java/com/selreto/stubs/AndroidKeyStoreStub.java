/*
 * Stand-in for the device's Android KeyStore (the system key store that the app reaches through
 * KeyStore.getInstance("AndroidKeyStore")), installed by the tests and the start, never by the app.
 * It keeps its entries in memory only; nothing is hardware-backed, persisted or access-controlled.
 */
package com.selreto.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A java.security.Provider named "AndroidKeyStore" offering the KeyStore type "AndroidKeyStore".
 * Every KeyStore instance obtained from it shares one in-memory store, as every KeyStore instance
 * on a device sees the same system key store. Entries carry no passwords.
 */
public final class AndroidKeyStoreStub extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "AndroidKeyStore";

    /** The one store, shared by all KeyStore instances of this class loader. Guarded by itself. */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private AndroidKeyStoreStub() {
        super(NAME, "1.0", "In-memory stand-in for the Android KeyStore (tests only)");
        putService(new Service(this, "KeyStore", NAME, Spi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Spi();
            }
        });
    }

    /**
     * Adds the provider unless one of this class is already there. A provider left by another
     * class loader (an earlier Robolectric sandbox) is replaced, so that the store used by the app
     * is the one {@link #reset()} clears.
     */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current instanceof AndroidKeyStoreStub)
            return;
        if (current != null)
            Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStub());
    }

    /** Removes the provider, so that KeyStore.getInstance("AndroidKeyStore") fails again. */
    public static synchronized void uninstall() {
        Security.removeProvider(NAME);
    }

    /** Empties the shared store (the provider stays installed, or is installed if missing). */
    public static synchronized void reset() {
        synchronized (ENTRIES) {
            ENTRIES.clear();
        }
        if (Security.getProvider(NAME) != null)
            install();
    }

    /** A key entry (key with its chain, chain may be null for a secret key) or a certificate entry. */
    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Certificate trusted;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain, Certificate trusted) {
            this.key = key;
            this.chain = chain;
            this.trusted = trusted;
        }

        Certificate leaf() {
            if (trusted != null)
                return trusted;
            return (chain != null && chain.length > 0) ? chain[0] : null;
        }
    }

    /** The KeyStoreSpi; public for the JCA, but only ever made by the provider above. */
    public static final class Spi extends KeyStoreSpi {

        private static Entry get(String alias) {
            synchronized (ENTRIES) {
                return alias == null ? null : ENTRIES.get(alias);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = get(alias);
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = get(alias);
            return (e == null || e.key == null || e.chain == null) ? null : e.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = get(alias);
            return e == null ? null : e.leaf();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = get(alias);
            return e == null ? null : new Date(e.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (alias == null || key == null)
                throw new KeyStoreException("alias and key are required");
            if (password != null && password.length > 0)
                throw new KeyStoreException("entries cannot be protected with passwords");
            if (key instanceof PrivateKey && (chain == null || chain.length == 0))
                throw new KeyStoreException("a private key needs its certificate chain");
            synchronized (ENTRIES) {
                ENTRIES.put(alias, new Entry(key, chain == null ? null : chain.clone(), null));
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            if (alias == null || cert == null)
                throw new KeyStoreException("alias and certificate are required");
            synchronized (ENTRIES) {
                Entry old = ENTRIES.get(alias);
                if (old != null && old.key != null)
                    throw new KeyStoreException("entry exists and is not a trusted certificate: " + alias);
                ENTRIES.put(alias, new Entry(null, null, cert));
            }
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (ENTRIES) {
                ENTRIES.remove(alias); // an absent alias is no error
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return get(alias) != null;
        }

        @Override
        public int engineSize() {
            synchronized (ENTRIES) {
                return ENTRIES.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry e = get(alias);
            return e != null && e.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry e = get(alias);
            return e != null && e.trusted != null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            if (cert == null)
                return null;
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> m : ENTRIES.entrySet())
                    if (cert.equals(m.getValue().leaf()))
                        return m.getKey();
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android KeyStore cannot be stored");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null)
                throw new IllegalArgumentException("the Android KeyStore is loaded without a stream");
            // Nothing to read: the entries live in the shared in-memory store.
        }
    }
}
