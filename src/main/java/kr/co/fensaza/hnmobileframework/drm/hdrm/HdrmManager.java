/*
 * Stores a file with only its first 1000 bytes AES-encrypted behind a text header.
 * writeCurrentHdrmEncryptedBytes writes the layout: DRM_PREFIX (10 bytes), a 5-digit zero-padded
 * header length, the header JSON, the encrypted first block, then the remaining raw bytes
 * unchanged; readDrmInfo parses the same layout back and adds derived lengths. The static
 * currentLocalFilepath and currentDrmInfo hold the last file readDrmInfo recognised, and several
 * methods act on currentLocalFilepath, so readDrmInfo or getHdrmContinueDownloadPosition must run
 * for a file first. The singleton's key must be set with init before encrypt or decrypt.
 */
package kr.co.fensaza.hnmobileframework.drm.hdrm;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import kr.co.fensaza.hnmobileframework.drm.hdrm.httpd.CryptoProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class HdrmManager {

    public static final String DRM_PREFIX        = "FensazaDRM";
    /**
     * Byte length of DRM_PREFIX in UTF-8; readDrmInfo reads exactly this many bytes to recognise a
     * header.
     */
    public static final int DRM_PREFIX_BYTES_SIZE = 10;  // "FensazaDRM"
    /**
     * The header length is stored as this many ASCII digits, so the header JSON must stay under
     * 100000 bytes for readDrmInfo to read it back.
     */
    public static final int DRM_INFO_BYTES_LENGTH_SIZE = 5;   // drmInfo 길이를 나타내는 자릿수
    public static final int DRM_INFO_BYTES_MAX_SIZE = 1000;  // 헤더 최대 사이즈
    /**
     * Size of the leading plaintext block that gets encrypted; writeCurrentHdrmEncryptedBytes
     * needs at least this many bytes in its buffer.
     */
    public static final int DRM_ENCRYPT_BYTES_SIZE = DRM_INFO_BYTES_MAX_SIZE;  // 암호화 사이즈
    public static final String DRM_CHARSET_NAME    = "UTF-8";

    /**
     * Set by readDrmInfo and getHdrmContinueDownloadPosition; read by the metadata-length getters
     * and readCurrentHdrmDecryptedBytes, which therefore act on whichever file was recognised
     * last.
     */
    public static String currentLocalFilepath = "";
    public static JSONObject currentDrmInfo = null;

    public class NoEncryptKeyException extends Exception { }

    /**
     * The holder class defers creating the singleton until the first call, and the JVM runs that
     * initialisation once.
     */
    public static HdrmManager get() {
        return ManagerHolder.instance;
    }

    private byte[] key = null;

    private HdrmManager() {

    }

    /**
     * Uses key.getBytes() with the platform default charset as the seed for every AES key
     * derivation; until this is called, encrypt and decrypt throw NoEncryptKeyException.
     */
    public void init(String key) {
        this.key = key.getBytes();
    }

    public byte[] encrypt(byte[] src) throws Exception {
        if( key == null ) throw new NoEncryptKeyException();

        return encrypt(getRawKey(key), src);
    }

    public byte[] decrypt(byte[] encrypted) throws Exception {
        if( key == null ) throw new NoEncryptKeyException();

        return decrypt(getRawKey(key), encrypted);
    }

    /**
     * Derives the AES key by seeding a SHA1PRNG instance with the key bytes; encrypt and decrypt
     * each call this anew, so decrypt recovers data only if the same seed yields the same key on
     * both calls.
     */
    private static byte[] getRawKey(byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        // AES 알고리즘을 적용한다.

        SecureRandom sr;
        // The provider depends on SDK level: CryptoProvider from API 24, the provider named Crypto
        // from API 17 (JELLY_BEAN_4_2), otherwise the default SHA1PRNG.
        if (android.os.Build.VERSION.SDK_INT >= 24){
            sr = SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
        } else if (android.os.Build.VERSION.SDK_INT >= JELLY_BEAN_4_2) {
            sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        } else {
            sr = SecureRandom.getInstance("SHA1PRNG");
        }

        sr.setSeed(seed);
        // Tries a 256-bit key, falling back to 192 and then 128 bits when init throws; the size
        // used is the first that succeeds.
        try {
            kgen.init(256, sr);
        } catch (Exception pe) {
            try {
                kgen.init(192, sr);
            } catch (Exception pe2) {
                kgen.init(128, sr);
            }
        }

        SecretKey skey = kgen.generateKey();

        byte[] raw = skey.getEncoded();

        return raw;
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // The transformation names only AES, so mode and padding come from the provider default;
        // output length can differ from input, which is why the header records both lengths.
        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);

        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);

        return decrypted;
    }


    /**
     * Returns the raw byte offset to resume writing at: 0 for a new or discarded file, otherwise
     * the file length minus header length and cipher growth. E.g. with a 400-byte header JSON
     * (10+5+400=415) and a 1008-byte encrypted block for 1000 input bytes, a 5423-byte file gives
     * 5423-(415+8)=5000 raw bytes already stored.
     */
    public static long getHdrmContinueDownloadPosition(String localFilepath) {
        final File targetFile = new File(localFilepath);
        long nStartPosition = 0;
        // A non-empty file shorter than 2000 bytes is deleted, so writing restarts from 0.
        if( targetFile.exists() == true && targetFile.length() > 0 && targetFile.length() < 2000 ) targetFile.delete();
        if( targetFile.exists() == false ) {
            try { targetFile.createNewFile(); }
            catch( IOException e ) { e.printStackTrace(); }
        }
        nStartPosition = targetFile.length();
        if( nStartPosition > 0 ) {
            // Must be set before the subtraction below, because that getter reads the header of
            // currentLocalFilepath; a file without a header subtracts 0.
            currentLocalFilepath = localFilepath;
            nStartPosition -= getHdrmMetadataLengthWithOverEncryptedBytesLength();
        }
        return nStartPosition;
    }

    /**
     * Header length plus the bytes encryption added to the first block; 0 when
     * currentLocalFilepath has no header or the field is missing.
     */
    public static int getHdrmMetadataLengthWithOverEncryptedBytesLength() {
        int nHdrmMetadataLength = 0;
        JSONObject objDrmInfo = readDrmInfo(currentLocalFilepath);
        if( objDrmInfo != null ) {
            try { nHdrmMetadataLength = objDrmInfo.getInt("hdrm_metadata_length_with_over_encrypted_bytes_length"); }
            catch( JSONException e ) { e.printStackTrace(); }
        }
        return nHdrmMetadataLength;
    }

    public static int getHdrmMetadataLengthWithEncryptedBytesLength() {
        int nHdrmMetadataWithEncryptedBytesLength = 0;
        JSONObject objDrmInfo = readDrmInfo(currentLocalFilepath);
        if( objDrmInfo != null ) {
            try { nHdrmMetadataWithEncryptedBytesLength = objDrmInfo.getInt("encrypted_bytes_length") + objDrmInfo.getInt("hdrm_metadata_length"); }
            catch( JSONException e ) { e.printStackTrace(); }
        }
        return nHdrmMetadataWithEncryptedBytesLength;
    }


    public static long getRawFileLen(File localFilePath) {  // 원본 파일 사이즈 리턴
        long fileLength = localFilePath.length();
        JSONObject objDrmInfo = readDrmInfo(localFilePath.getAbsolutePath());
        if( objDrmInfo != null ) {
            try { fileLength = objDrmInfo.getLong("raw_file_bytes_length"); }
            catch( JSONException e ) { e.printStackTrace(); }
        }
        return fileLength;
    }


    /**
     * Builds a UUID from the hash of ANDROID_ID and of two other strings; the leading "" turns a
     * null ANDROID_ID into the text null instead of failing on hashCode.
     */
    public static String getUDID(Context context) {
        String tmDevice = "";
        String tmSerial = "";
        String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();

        return deviceId;
    }

    public static JSONObject makeDrmInfo(Context context) {
        JSONObject drmInfo = new JSONObject();
        try {
            drmInfo.put("company", "fensaza");  // 고정
            drmInfo.put("version", "1.0");  // 고정
            drmInfo.put("create_datetime", getDateTimeStringNow()); // 메타 파일 제작일
            drmInfo.put("du_datetime", ""); // 사용기간
            drmInfo.put("edit_datetime", ""); // 수정일
            String tmDevice = "";
            String tmSerial = "";
            String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Must match getUDID's computation, since isEqualDeviceUUID compares this stored udid
            // with a fresh getUDID result.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
            String deviceId = deviceUuid.toString();

            drmInfo.put("device_id", tmDevice);
            drmInfo.put("sim_serial_number", tmSerial);
            drmInfo.put("android_id", androidId);
            drmInfo.put("udid", deviceId);
            drmInfo.put("crypt_type", "AES256");
            // Placeholders; writeCurrentHdrmEncryptedBytes overwrites both block lengths and
            // raw_file_bytes_length with real values.
            drmInfo.put("encrypted_bytes_length", 0); // 헤더블럭 제외한 최초블럭의 암호화처리 후 길이
            drmInfo.put("decrypted_bytes_length", DRM_ENCRYPT_BYTES_SIZE); // 최초블럭의 암호화처리 전 길이
            drmInfo.put("raw_file_bytes_length", 0L); // 원본파일 크기


            drmInfo.put("title", "");   // 고정값
            drmInfo.put("mime_type", "mp4");   // 고정값
            drmInfo.put("device_os", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return drmInfo;
    }

    /**
     * Returns null when the file cannot be opened or its first 10 bytes differ from DRM_PREFIX
     * ignoring case. Otherwise it parses the header JSON and adds hdrm_metadata_length
     * (10+5+header bytes), the growth encrypted minus decrypted length, and their sum, then
     * records the file and header in the static fields.
     */
    public static JSONObject readDrmInfo(String localFilePath) {
        JSONObject drmObj = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(localFilePath));

            byte[] drmPrefixBytes = new byte[DRM_PREFIX_BYTES_SIZE];
            fis.read(drmPrefixBytes, 0, DRM_PREFIX_BYTES_SIZE);

            String str = new String(drmPrefixBytes, DRM_CHARSET_NAME);

            if (str.equalsIgnoreCase(DRM_PREFIX)) {
                byte[] drmInfoBytesLengthBytes = new byte[DRM_INFO_BYTES_LENGTH_SIZE];
                fis.read(drmInfoBytesLengthBytes, 0, drmInfoBytesLengthBytes.length);

                int nDrmInfoBytesLength = Integer.parseInt(new String(drmInfoBytesLengthBytes, DRM_CHARSET_NAME));

                byte[] drmInfoBytes = new byte[nDrmInfoBytesLength];
                fis.read(drmInfoBytes, 0, drmInfoBytes.length);

                String drmInfoStr = new String(drmInfoBytes, DRM_CHARSET_NAME).trim();

                drmObj = new JSONObject(drmInfoStr);
                drmObj.put("drminfo_bytes_length", drmInfoBytes.length);
                drmObj.put("hdrm_metadata_length", DRM_PREFIX_BYTES_SIZE + DRM_INFO_BYTES_LENGTH_SIZE + drmInfoBytes.length);   // 정식명칭 : "기존에 사용하던 헤더 부분 길이"
                int overEncryptedBytesLength = drmObj.getInt("encrypted_bytes_length") - drmObj.getInt("decrypted_bytes_length");
                drmObj.put("hdrm_over_encrypted_bytes_length", overEncryptedBytesLength);        // 암호화로 늘어난 부분
                drmObj.put("hdrm_metadata_length_with_over_encrypted_bytes_length", drmObj.getInt("hdrm_metadata_length") + drmObj.getInt("hdrm_over_encrypted_bytes_length"));

                currentLocalFilepath = localFilePath;
                currentDrmInfo = drmObj;
            }
        } catch (IOException e) { e.printStackTrace(); }
        catch (JSONException e) { e.printStackTrace(); }
        finally {
            if( fis != null ) {
                try { fis.close(); }
                catch (IOException e) { e.printStackTrace(); }
            }
        }
        return drmObj;
    }

    /**
     * Returns false only when the file has a header whose udid differs, ignoring case, from this
     * device's getUDID; a missing header or any exception yields true.
     */
    public static boolean isEqualDeviceUUID(Context context, File localFilePath) {  // false : 해당단말 udid와 파일에 기록된 udid가 다름
        boolean bRet = true;
        try {
            JSONObject objDrmInfo = readDrmInfo(localFilePath.getAbsolutePath());
            if( objDrmInfo == null ) return true;
            String filedeviceUUID = objDrmInfo.getString("udid");
            String devicesDeviceUUID = getUDID(context);
            bRet = filedeviceUUID.equalsIgnoreCase(devicesDeviceUUID);
        } catch (Exception e) { e.printStackTrace(); }
        return bRet;
    }


    /**
     * Writes at rbf's current position: the first DRM_ENCRYPT_BYTES_SIZE bytes of buffer are
     * encrypted and the bytes from there up to bufferLen are copied as they are. bufferLen must be
     * at least 1000, otherwise the copy array size goes negative; rawFileLen is stored so
     * getRawFileLen can report the original size.
     */
    public void writeCurrentHdrmEncryptedBytes(byte[] buffer, int bufferLen, RandomAccessFile rbf, Context context, long rawFileLen) throws Exception {
        byte[] drmEncryptBytes = new byte[DRM_ENCRYPT_BYTES_SIZE];
        System.arraycopy(buffer, 0, drmEncryptBytes, 0, drmEncryptBytes.length);
        byte[] copyArray = new byte[bufferLen - drmEncryptBytes.length];
        System.arraycopy(buffer, drmEncryptBytes.length, copyArray, 0, copyArray.length);

        byte[] drmEncryptedBytes = encrypt(drmEncryptBytes);
        JSONObject drmInfo = makeDrmInfo(context);
        drmInfo.put("du_datetime", "");
        drmInfo.put("edit_datetime", "");
        drmInfo.put("decrypted_bytes_length", drmEncryptBytes.length);
        drmInfo.put("encrypted_bytes_length", drmEncryptedBytes.length);
        drmInfo.put("raw_file_bytes_length", rawFileLen);
        String strDrmInfo = drmInfo.toString();

        byte[] drmPrefixBytes = HdrmManager.DRM_PREFIX.getBytes(HdrmManager.DRM_CHARSET_NAME);
        byte[] drmInfoBytes = strDrmInfo.getBytes(HdrmManager.DRM_CHARSET_NAME);
        byte[] drmInfoBytesLengthBytes = padLeftZero(drmInfoBytes.length, HdrmManager.DRM_INFO_BYTES_LENGTH_SIZE).getBytes(HdrmManager.DRM_CHARSET_NAME);

        // Order must match readDrmInfo: prefix, length digits, header JSON, encrypted block,
        // remaining raw bytes.
        rbf.write(drmPrefixBytes, 0, drmPrefixBytes.length);
        rbf.write(drmInfoBytesLengthBytes, 0, drmInfoBytesLengthBytes.length);
        rbf.write(drmInfoBytes, 0, drmInfoBytes.length);
        rbf.write(drmEncryptedBytes, 0, drmEncryptedBytes.length);
        rbf.write(copyArray, 0, copyArray.length);
    }

    /**
     * Decrypts the first block of the file named by currentLocalFilepath, skipping
     * hdrm_metadata_length bytes to reach it; returns null if that file has no header or any step
     * throws.
     */
    public byte[] readCurrentHdrmDecryptedBytes() {
        byte[] decryptedBytes = null;
        try {
            JSONObject objDrmInfo =  readDrmInfo(currentLocalFilepath);
            if( objDrmInfo == null ) return null;
            FileInputStream fis = new FileInputStream(new File(currentLocalFilepath));
            fis.skip(objDrmInfo.getInt("hdrm_metadata_length"));
            byte[] encryptedBytes = new byte[objDrmInfo.getInt("encrypted_bytes_length")];
            fis.read(encryptedBytes, 0, encryptedBytes.length);
            decryptedBytes = decrypt(encryptedBytes);
            threadSleep(200);
            fis.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedBytes;
    }

    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * E.g. padLeftZero(412, 5) gives 00412; a number with more digits than paddedLength comes out
     * longer, without padding.
     */
    public static String padLeftZero(int number, int paddedLength) {
        return String.format("%1$0" + paddedLength + "d", number);
    }

    public static Date getDateTimeNow() {
        return new Date(System.currentTimeMillis());
    }

    public static String getDateTimeStringNow() {
        Date nowDate = getDateTimeNow();
        String dateString = getDateTimeString(nowDate);
        return dateString;
    }

    public static String getDateTimeString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(date);
    }

    /**
     * An interruption is caught and printed, so the sleep may end early and the thread's interrupt
     * flag stays cleared.
     */
    public static void threadSleep(long millisec) {
        try { Thread.sleep(millisec); } catch (InterruptedException e) { e.printStackTrace(); }
    }

    private static final int JELLY_BEAN_4_2 = 17;

    private static class ManagerHolder {
        public static final HdrmManager instance = new HdrmManager();
    }
}
