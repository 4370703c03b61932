/*
 * Registers a JCA provider under the device keystore's name. Its KeyStore, AES KeyGenerator and
 * RSA KeyPairGenerator share two static maps keyed by alias, one holding entries and one holding
 * creation times. The generators read the alias and key size from the spec by reflection and let
 * the first other installed provider make the key. Each result is filed through keep. Install
 * defers to the system class loader's copy, so every sandbox sees the same maps.
 */
package kr.co.fensaza.stub;

// Stand-in for the device keystore: a JCA provider named "AndroidKeyStore" (Robolectric has none) with the
// KeyStore, KeyGenerator "AES" and KeyPairGenerator "RSA" the app calls. Keys are made by the JVM's other
// providers from the alias and sizes in KeyGenParameterSpec / KeyPairGeneratorSpec and kept under the
// alias for the life of the process; an RSA pair is stored with a self-signed certificate of the spec's
// subject, serial and dates.

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** alias -> SecretKeyEntry or PrivateKeyEntry, for the process. */
    private static final Map<String, KeyStore.Entry> entries = new ConcurrentHashMap<>();
    private static final Map<String, Date> created = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "device keystore stand-in");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object p) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object p) {
                return new AesGenerator();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object p) {
                return new RsaGenerator();
            }
        });
    }

    /** Registers the provider once per JVM (by the system class loader's copy, shared by all Robolectric sandboxes). */
    static void install() {
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        if (AndroidKeyStoreProvider.class.getClassLoader() != sys) {
            try {
                Class.forName(AndroidKeyStoreProvider.class.getName(), true, sys).getMethod("installHere").invoke(null);
                return;
            } catch (ClassNotFoundException e) {
                // not on the system class path: this copy registers itself
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        installHere();
    }

    public static synchronized void installHere() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static void keep(String alias, KeyStore.Entry entry) {
        entries.put(alias, entry);
        created.put(alias, new Date());
    }

    /** Calls a getter of the Android spec by name (the spec classes differ per Robolectric sandbox). */
    private static Object get(Object spec, String method) {
        try {
            return spec.getClass().getMethod(method).invoke(spec);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static String alias(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        Object alias = spec == null ? null : get(spec, "getKeystoreAlias");
        if (!(alias instanceof String)) {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec or KeyPairGeneratorSpec with an alias");
        }
        return (String) alias;
    }

    private static int keySize(AlgorithmParameterSpec spec, int otherwise) {
        Object size = get(spec, "getKeySize");
        if (size instanceof Integer && (Integer) size > 0) return (Integer) size;
        Object params = get(spec, "getAlgorithmParameterSpec");
        if (params instanceof RSAKeyGenParameterSpec) return ((RSAKeyGenParameterSpec) params).getKeysize();
        return otherwise;
    }

    /** The first provider other than this one that offers the service. */
    private static Provider other(String type, String algorithm) {
        for (Provider p : Security.getProviders(type + "." + algorithm)) {
            if (!NAME.equals(p.getName())) return p;
        }
        throw new IllegalStateException("no provider for " + type + "." + algorithm);
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int size = 128;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = alias(params);
            size = keySize(params, 128);
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialised");
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES", other("KeyGenerator", "AES"));
                g.init(size);
                SecretKey key = g.generateKey();
                keep(alias, new KeyStore.SecretKeyEntry(key));
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private AlgorithmParameterSpec spec;
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec or KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = alias(params);
            spec = params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("not initialised");
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", other("KeyPairGenerator", "RSA"));
                g.initialize(keySize(spec, 2048));
                KeyPair pair = g.generateKeyPair();
                // KeyGenParameterSpec names the certificate fields getCertificate*, KeyPairGeneratorSpec get*.
                Object subject = first(get(spec, "getCertificateSubject"), get(spec, "getSubjectDN"));
                Object serial = first(get(spec, "getCertificateSerialNumber"), get(spec, "getSerialNumber"));
                Object from = first(get(spec, "getCertificateNotBefore"), get(spec, "getStartDate"));
                Object to = first(get(spec, "getCertificateNotAfter"), get(spec, "getEndDate"));
                // Where Android fills unset certificate fields with the spec's fixed defaults,
                // here a missing subject becomes CN=<alias> and a missing serial becomes 1.
                // Missing dates become now and now plus 3650 days (3650 × 86400000 ms).
                X500Name name = new X500Name(subject instanceof X500Principal ? ((X500Principal) subject).getName() : "CN=" + alias);
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                        name, serial instanceof BigInteger ? (BigInteger) serial : BigInteger.ONE,
                        from instanceof Date ? (Date) from : new Date(), to instanceof Date ? (Date) to : new Date(System.currentTimeMillis() + 3650L * 86400000L),
                        name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                keep(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{cert}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static Object first(Object a, Object b) {
            return a != null ? a : b;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // the device keystore is always there; nothing to read
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return entries.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry e = entries.get(alias);
            if (e instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) e).getSecretKey();
            if (e instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) e).getPrivateKey();
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry e = entries.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry e = entries.get(alias);
            if (e instanceof KeyStore.TrustedCertificateEntry) return ((KeyStore.TrustedCertificateEntry) e).getTrustedCertificate();
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return created.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (key instanceof SecretKey) keep(alias, new KeyStore.SecretKeyEntry((SecretKey) key));
            else if (key instanceof PrivateKey) keep(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
            else throw new KeyStoreException("unsupported key " + key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("AndroidKeyStore takes no encoded keys");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            keep(alias, new KeyStore.TrustedCertificateEntry(cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
            created.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            KeyStore.Entry e = entries.get(alias);
            return e instanceof KeyStore.SecretKeyEntry || e instanceof KeyStore.PrivateKeyEntry;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return entries.get(alias) instanceof KeyStore.TrustedCertificateEntry;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.Entry> e : entries.entrySet()) {
                if (cert.equals(engineGetCertificate(e.getKey()))) return e.getKey();
            }
            return null;
        }
    }
}
