/*
 * Encrypts and decrypts strings with keys held in AndroidKeyStore, through four public retry
 * wrappers: the AES-GCM pair works with a caller-supplied IV buffer, and the RSA pair uses PKCS#1
 * padding. Each attempt fetches its key lazily. The AES key is loaded when the store holds it and
 * generated otherwise. The RSA public key is read from an internal file, and a new pair is
 * generated when that file is absent, while the private key is only loaded, so RSA decryption
 * needs a pair made by an earlier public-key fetch. Failures are logged through HNLogMgr and
 * returned as null or an empty string, which the wrappers retry.
 */
package kr.co.fensaza.hnmobileframework.drm.hndrm.crypto;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

import kr.co.fensaza.hnmobileframework.base.HNActivity;
import kr.co.fensaza.hnmobileframework.log.HNLogMgr;
import kr.co.fensaza.hnmobileframework.utils.HNFileUtils;

/**
 * Wraps keys held in AndroidKeyStore under one alias: an AES-GCM key for symmetric work and an RSA
 * pair whose public key is also kept in an internal file. Each kind is kept under the alias, unless
 * the alias already holds the other kind: then under the alias with "_AES" or "_RSA" added.
 */
public class HNCrypto {
    /**
     * Used for the key-file helpers, the RSA generator spec and the error log manager.
     */
    private Context context;
    /**
     * Base alias; it also forms the RSA certificate subject, e.g. "CN=user" for alias "user".
     */
    private String  alias;


    private static final String ALGORITHM_RSA                   = "RSA";
    private static final String ALGORITHM_AES                   = "AES";


    private static final String CHAR_SET_NAME_UTF8              = "UTF-8";
    private static final String PROVIDER_ANDROID_KEY_STORE      = "AndroidKeyStore";
    /**
     * Must match the block mode and padding that generateAESKey authorizes, or the keystore
     * rejects the key at cipher init.
     */
    private static final String TRANSFORMATION_AES_GCM_NO_PADDING = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_GCM + "/"
            + KeyProperties.ENCRYPTION_PADDING_NONE;
    private static final String TRANSFORMATION_RSA_ECB_OAEPwithSHA_MGF1_PADDING = "RSA/ECB/OAEPwithSHA-1andMGF1Padding";
    private static final String TRANSFORMATION_RSA_ECB_MGF1_PADDING = KeyProperties.KEY_ALGORITHM_RSA + "/"
            + KeyProperties.BLOCK_MODE_ECB + "/"
            + "OAEPWithSHA-256AndMGF1Padding";

    /**
     * Both RSA directions use this transformation, so output of the RSA encryptData decrypts with
     * the RSA decryptData.
     */
    private static final String TRANSFORMATION_RSA_ECB_PKCS1_PADDING = KeyProperties.KEY_ALGORITHM_RSA + "/"
            + KeyProperties.BLOCK_MODE_ECB + "/"
            + KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1;

    /* 공개키를 저장하는 내부 저장소 파일명 */
    public static final String PUBLIC_KEY_FILENAME = "_HNDRM.key";






    /* Constructor */
    public HNCrypto(Context context, String alias) {
        // No keystore or file work happens here; each key is found or created on the first encrypt
        // or decrypt call.
        this.context = context;
        this.alias = alias;
    }



    /* Alias of one key kind: the shared alias, unless it already holds the other kind */
    private String aliasFor(Class<? extends KeyStore.Entry> otherKind, String suffix) {
        // Reloads the store on every call, so a key generated in between is seen. Example: if
        // "user" already holds an RSA pair, the AES alias becomes "user_AES". If "user" is empty
        // or holds a secret key, the AES alias stays "user".
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // getEntry yields null for an absent alias and isInstance(null) is false, so an empty
            // alias keeps the plain name.
            return otherKind.isInstance(keyStore.getEntry(alias, null)) ? alias + suffix : alias;
        } catch (Exception e) {
            e.printStackTrace();
            // On any store failure the plain alias is used.
            return alias;
        }
    }



    /* Generate AES KEY */
    private SecretKey generateAESKey() {

        try {

            // The key is valid from now until ten calendar years later.
            Calendar start = Calendar.getInstance();
            Date startDate = start.getTime();

            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 10);
            Date endDate = end.getTime();

            // The key material is created inside the keystore; only a handle is returned.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM_AES, PROVIDER_ANDROID_KEY_STORE);
            // With the builder's default of requiring randomized encryption, the cipher picks the
            // IV itself, which is why the AES encryptData passes none in.
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(aliasFor(KeyStore.PrivateKeyEntry.class, "_AES"),
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeyValidityStart(startDate)
                            .setKeyValidityEnd(endDate)
                            .build());
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        // Only the three caught failures reach here; other runtime exceptions propagate to the
        // caller's catch.
        return null;


    }




    /* Generate RSA KEY */
    private PublicKey generateRSAKeyPair() {
        PublicKey publicKey = null;
        try {

            Calendar start = Calendar.getInstance();
            Date startDate = start.getTime();

            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 10);
            Date endDate = end.getTime();

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM_RSA, PROVIDER_ANDROID_KEY_STORE);
            // The legacy spec builds a self-signed certificate from the subject, serial number one
            // and the ten-year window.
            keyPairGenerator.initialize(
                    new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(aliasFor(KeyStore.SecretKeyEntry.class, "_RSA"))
                            .setStartDate(startDate)
                            .setEndDate(endDate)
                            .setSubject(new X500Principal(String.format("CN=%s", alias)))
                            .setSerialNumber(BigInteger.ONE)
                        .build());
            KeyPair    keyPair = keyPairGenerator.generateKeyPair();

            publicKey = keyPair.getPublic();

            // Writing the file is what later makes getPublicKey load rather than generate.
            savePublicKey(publicKey);

            return publicKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        // Stays null when generation failed.
        return publicKey;

    }









    /* Check Key - Remove Key */
    private void removeKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Only the entry under the plain alias is removed; an entry under a suffixed alias is
            // kept.
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }







    /* Check Key - Exist Key */
    private boolean existKey() {

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // isKeyEntry is true for secret and private key entries alike; the alias choice keeps
            // this check on the AES slot.
            return keyStore.isKeyEntry(aliasFor(KeyStore.PrivateKeyEntry.class, "_AES"));
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }





    /* Check Key - Exist PublicKey */
    private boolean existPublicKey() {
        // The file, not the keystore, decides whether an RSA pair counts as present.
        if ( HNFileUtils.isFileExistInInternalStorage(context,PUBLIC_KEY_FILENAME) ) {
            return true;
        } else {
            return false;
        }
    }





    /* Load Key - Load Secret Key */
    private SecretKey loadSecretKey() {

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            KeyStore.Entry entry = keyStore.getEntry(aliasFor(KeyStore.PrivateKeyEntry.class, "_AES"), null);

            // An entry of another kind or a missing entry yields null instead of a cast failure.
            if (entry instanceof KeyStore.SecretKeyEntry) {
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) entry;
                SecretKey secretkey = secretKeyEntry.getSecretKey();
                return secretkey;
            }


        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // any other failure also yields no key
        }

        return null;

    }





    /* Load Key - Load Private Key */
    private PrivateKey loadPrivateKey() {
        PrivateKey privateKey = null;

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            String rsaAlias = aliasFor(KeyStore.SecretKeyEntry.class, "_RSA");
            // Returns null when no pair was generated, so decryption then fails at cipher init.
            if ( keyStore.isKeyEntry(rsaAlias) ) {
                KeyStore.Entry entry = keyStore.getEntry(rsaAlias, null);
                KeyStore.PrivateKeyEntry  privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                privateKey = privateKeyEntry.getPrivateKey();
            }

            return privateKey;
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        }

        return privateKey;
    }





    /* Get Key - Get Secret Key */
    private SecretKey getSecretKey() {
        // Example: first call on a fresh device finds no entry and generates; later calls load the
        // same key, so data encrypted earlier still decrypts.
        if ( existKey() ) {
            return loadSecretKey();
        } else {
            return generateAESKey();
        }
    }




    /* Get Key - Get Private Key */
    private PrivateKey getPrivateKey() {
        return loadPrivateKey();
    }




    /* Get Key - Get Public Key */
    private PublicKey getPublicKey() {
        if ( existPublicKey() ) {
            return loadPublicKey();
        } else {
            // Generation both stores the pair and writes the key file.
            return generateRSAKeyPair();
        }
    }




    /* Key Control - Save Public Key */
    private void savePublicKey(PublicKey key) {
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(key.getEncoded());
        // The file is in internal storage. If writing it fails, the next getPublicKey generates
        // a pair again.
        HNFileUtils.deleteFile(context,PUBLIC_KEY_FILENAME);
        // A failed write is only logged; the in-memory key is still returned to the caller.
        if ( !HNFileUtils.makeFile(context,PUBLIC_KEY_FILENAME, publicKeySpec.getEncoded()) ) {
            Log.e("drm", "쓰기 실패");
        }
    }





    /* Key Control - Load Public Key */
    private PublicKey loadPublicKey() {
        PublicKey key = null;
        if ( HNFileUtils.isFileExistInInternalStorage(context,PUBLIC_KEY_FILENAME) ) {
            // Parsed with the platform's default RSA KeyFactory, outside the keystore, since only
            // a public key is needed.
            byte[]  fileByte  = HNFileUtils.readFileAsByte(context,PUBLIC_KEY_FILENAME);
            try {
                KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
                X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(fileByte);
                key = keyFactory.generatePublic(publicKeySpec);
                return key;


            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }


        } else {
            // Reached only when the file vanished between the existence check and this read.
            Log.d("drm", "Logical error !!!");
        }
        return key;
    }






    /* Encrypt Data with AES - Bytes */
    private byte[] encryptData(String data, byte[] iv) {
        byte[] encrypt = null;
        Cipher  encryptCipher;
        try {
            encryptCipher = Cipher.getInstance(TRANSFORMATION_AES_GCM_NO_PADDING);
            // The cipher gets no IV, so it generates a fresh one per call.
            encryptCipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
            // iv must be at least as long as the generated IV, else arraycopy throws and this
            // attempt returns null. Keep it with the ciphertext for decryptData.
            System.arraycopy(encryptCipher.getIV(), 0, iv, 0, encryptCipher.getIV().length);
            // GCM appends a 128-bit tag: "abc" (3 UTF-8 bytes) becomes 19 bytes.
            encrypt = encryptCipher.doFinal(data.getBytes(CHAR_SET_NAME_UTF8));
        } catch (Exception e) {
            // The stack trace is flattened to text and sent as the "error" attribute.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String errStr = errors.toString();

            Map attributes = new HashMap();
            attributes.put("error", errStr);
            HNLogMgr.getInstance(context).sendLog("_ERROR_", "AES 암호화 에러", "CryptoAESEncryptError", attributes);
            return null;
        }
        return encrypt;

    }
    // AES 암호화 시도
    public byte[] encryptData(String data, byte[] iv, int tryCnt) {
        byte[] encrypt = null;
        // A tryCnt of zero or less returns null without trying. Each attempt overwrites iv, so it
        // holds the IV of the last attempt.
        for ( int i = 0; i < tryCnt; i++ ) {
            encrypt = encryptData(data, iv);
            if ( encrypt != null && encrypt.length > 0 ) {
                break;
            }
        }
        return encrypt;
    }




    /* Decrypt Data with AES */
    private String decryptData(byte[] data, byte[] iv) {
        byte[] decrypt = null;
        String str = "";
        try {
            Cipher decryptCipher = Cipher.getInstance(TRANSFORMATION_AES_GCM_NO_PADDING);
            // The 128-bit tag length matches encryption's default; iv must be the buffer filled by
            // encryptData.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            decryptCipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec);
            decrypt = decryptCipher.doFinal(data);
            str = new String(decrypt, CHAR_SET_NAME_UTF8);
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String errStr = errors.toString();

            Map attributes = new HashMap();
            attributes.put("error", errStr);
            HNLogMgr.getInstance(context).sendLog("_ERROR_", "AES 복호화 에러", "CryptoAESDecryptError", attributes);
            return "";
        }
        return str;
    }
    // AES 복호화 시도
    public String decryptData(byte[] data, byte[] iv, int tryCnt) {
        String str = "";
        // An empty plaintext decrypts to "" and looks like failure, so it is retried tryCnt times
        // and still returns "".
        for ( int i = 0; i < tryCnt; i++ ) {
            str = decryptData(data, iv);
            if ( str != null && !"".equals(str) ) {
                break;
            }
        }
        return str;
    }





    /* Encrypt Data with RSA */
    private byte[] encryptData(String data) {
        byte[] encrypt = null;
        Cipher  encryptCipher;
        try {
            // With the legacy spec's default 2048-bit key, output is always 256 bytes and input is
            // limited to 245 UTF-8 bytes. Longer input throws, and this attempt returns null.
            encryptCipher = Cipher.getInstance(TRANSFORMATION_RSA_ECB_PKCS1_PADDING);
            // May generate and store a new pair as a side effect.
            encryptCipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
            encrypt = encryptCipher.doFinal(data.getBytes(CHAR_SET_NAME_UTF8));
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String errStr = errors.toString();

            Map attributes = new HashMap();
            attributes.put("error", errStr);
            HNLogMgr.getInstance(context).sendLog("_ERROR_", "RSA 암호화 에러", "CryptoRSAEncryptError", attributes);
            return null;
        }
        return encrypt;
    }
    // RSA 암호화 시도
    public byte[] encryptData(String data, int tryCnt) {
        byte[] encrypt = null;
        for ( int i = 0; i < tryCnt; i++ ) {
            encrypt = encryptData(data);
            if ( encrypt != null && encrypt.length > 0 ) {
                break;
            }
        }
        return encrypt;
    }





    /* Decrypt Data with RSA */
    private String decryptData(byte[] data) {
        byte[] decrypt = null;
        String str = "";
        try {
            Cipher decryptCipher = Cipher.getInstance(TRANSFORMATION_RSA_ECB_PKCS1_PADDING);
            // A null private key makes init throw, which is caught and returned as "".
            decryptCipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
            decrypt = decryptCipher.doFinal(data);
            str = new String(decrypt, CHAR_SET_NAME_UTF8);
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String errStr = errors.toString();

            Map attributes = new HashMap();
            attributes.put("error", errStr);
            // Logs through the static base context rather than the instance context.
            HNLogMgr.getInstance(HNActivity.baseContext).sendLog("_ERROR_", "RSA 복호화 에러", "CryptoRSADecryptError", attributes);
            return "";
        }
        return str;
    }
    // RSA 복호화 시도
    public String decryptData(byte[] data, int tryCnt) {
        String str = "";
        for ( int i = 0; i < tryCnt; i++ ) {
            str = decryptData(data);
            if ( str != null && !"".equals(str) ) {
                break;
            }
        }
        return str;
    }





    private BigInteger convertFrom(long number) {
        // Goes through the decimal string; the value equals the given long.
        String numStr = Long.valueOf(number).toString();
        BigInteger bigInteger = new BigInteger(numStr);

        return bigInteger;
    }
}
