/*
 * Keeps an RSA key pair in the Android KeyStore under the alias package name plus ".mainkey",
 * encrypting strings with the public key and decrypting them with the private key, both as Base64
 * text. The constructor loads the store and, if the alias is missing, generates the pair, trying
 * the Android M spec first and KeyPairGeneratorSpec otherwise. It then caches the entry.
 * isSupported records whether a key is available, and when it is false, encrypt and decrypt return
 * their input unchanged.
 */
package kr.co.fensaza.hnmobileframework.utils.crypto;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import kotlin.text.Charsets;

public class StoreUtil {
    /**
     * Stays false if the constructor throws before its last step, which makes both cipher methods
     * pass data through untouched.
     */
    private boolean isSupported = false;
    private String keyAlias;
    private String KEY_PROVIDER_NAME = "AndroidKeyStore";
    private String KEYSTORE_INSTANCE_TYPE = "AndroidKeyStore";
    private int KEY_LENGTH_BIT = 2048;
    private int VALIDITY_YEARS = 25;
    private String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private KeyStore.Entry keyEntry;
    /**
     * Created by the first getInstance call; later calls return it and ignore their Context.
     */
    private static StoreUtil instance = null;

    public static StoreUtil getInstance(Context context) {
        if (instance == null) {
            instance = new StoreUtil(context);
        }
        return instance;
    }

    public StoreUtil(Context context) {
        if (isSupported == true) return;
        try {
            // Tying the alias to the package name gives each app its own key entry.
            keyAlias = context.getPackageName() + ".mainkey";
            boolean supported;

            KeyStore ks = KeyStore.getInstance(KEYSTORE_INSTANCE_TYPE);
            // The Android KeyStore takes no stream or password, and load(null) must run before any
            // alias query.
            ks.load(null);

            // Keys persist in the store, so generation happens only when the alias is absent, such
            // as on first run.
            if (!ks.containsAlias(keyAlias)) {
                if (initAboveM()) {
                    supported = true;
                } else if (initBelowL(context)) {
                    supported = true;
                } else {
                    supported = false;
                }
            } else {
                supported = true;
            }

            // The entry is later cast to PrivateKeyEntry by encrypt and decrypt, which read the
            // public key from its certificate and the private key directly.
            this.keyEntry = ks.getEntry(this.keyAlias, null);
            isSupported = supported;
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a 2048-bit key and PKCS#1 v1.5 padding, at most 256 - 11 = 245 UTF-8 bytes fit. Longer
     * input throws IllegalBlockSizeException, which is caught, and the method returns null. Random
     * padding makes repeated calls on the same text give different Base64 output, with line breaks
     * from Base64.DEFAULT.
     */
    public String encrypt(String input) {
        if (isSupported == false) return input;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            KeyStore.PrivateKeyEntry entry = ((KeyStore.PrivateKeyEntry) keyEntry);
            PublicKey key = entry.getCertificate().getPublicKey();
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypt = cipher.doFinal(input.getBytes(Charsets.UTF_8));
            return new String(Base64.encode(encrypt, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (NoSuchPaddingException ex) {
            ex.printStackTrace();
        } catch (BadPaddingException ex) {
            ex.printStackTrace();
        } catch (IllegalBlockSizeException ex) {
            ex.printStackTrace();
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * On any caught exception it returns the input itself, whereas encrypt returns null.
     */
    public String decrypt(String input) {
        if (isSupported == false) return input;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            KeyStore.PrivateKeyEntry entry = ((KeyStore.PrivateKeyEntry) keyEntry);
            PrivateKey key = entry.getPrivateKey();
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypt = cipher.doFinal(
                    Base64.decode(input.getBytes(Charsets.UTF_8), Base64.DEFAULT));
            // Android's default charset is UTF-8, matching the encoding used in encrypt.
            return new String(decrypt);
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (NoSuchPaddingException ex) {
            ex.printStackTrace();
        } catch (BadPaddingException ex) {
            ex.printStackTrace();
        } catch (IllegalBlockSizeException ex) {
            ex.printStackTrace();
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        }
        return input;
    }

    /**
     * Generates the pair with KeyGenParameterSpec, which exists only from Android M. On older
     * builds, or on a GeneralSecurityException, it returns false, and the constructor then falls
     * back to initBelowL. The keystore accepts only the encryption padding authorized here, so the
     * PKCS1 entry must match CIPHER_ALGORITHM.
     */
    private Boolean initAboveM() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, KEY_PROVIDER_NAME);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                kpg.initialize(
                        new KeyGenParameterSpec.Builder(
                                keyAlias,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                        )
                                .setAlgorithmParameterSpec(
                                    new RSAKeyGenParameterSpec(KEY_LENGTH_BIT, RSAKeyGenParameterSpec.F4))
                                .setBlockModes(
                                        KeyProperties.BLOCK_MODE_CBC
                                )
                                .setEncryptionPaddings(
                                        KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1
                                )
                                .setDigests(KeyProperties.DIGEST_SHA512, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA256)
                                .setUserAuthenticationRequired(false)
                                .build()
                );
                // The provider stores the pair under keyAlias, so the returned KeyPair is dropped
                // and the constructor reads the entry back.
                kpg.generateKeyPair();
            } else {
                return false;
            }

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * KeyPairGeneratorSpec needs a Context plus a self-signed certificate subject, serial number
     * and validity window.
     */
    private Boolean initBelowL(Context context) {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", KEY_PROVIDER_NAME);
            KeyPairGeneratorSpec kpgs;
            Calendar start = Calendar.getInstance(Locale.ENGLISH);
            Calendar end = Calendar.getInstance(Locale.ENGLISH);
            // The certificate runs from now until VALIDITY_YEARS, 25 years, ahead.
            end.add(Calendar.YEAR, VALIDITY_YEARS);
            kpgs = new KeyPairGeneratorSpec.Builder(context)
                    .setKeySize(KEY_LENGTH_BIT)
                    .setAlias(keyAlias)
                    .setSubject(new X500Principal("CN=hybridApp, OU=Android debug"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            kpg.initialize(kpgs);
            kpg.generateKeyPair();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
