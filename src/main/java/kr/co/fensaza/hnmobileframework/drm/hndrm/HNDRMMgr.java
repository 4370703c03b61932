/*
 * Wraps downloaded media in a DRM container and unwraps it for playback. createDRMFile encrypts
 * the package name joined with a path ID through HNCrypto, then writes a 4-byte big-endian length,
 * a 12-byte IV on Android M and later, the ciphertext, and then the raw media; appendDRMFile adds
 * more media to a partial file at the offset that getAppendPosition reports. createPlayableFile
 * reads that header back, decrypts it and copies the remaining media into a fixed private file,
 * which removePlayableFile deletes. Writers and readers branch on the same SDK check, so both
 * agree on whether the IV is present. Results reach the caller only through HNDRMCallBack.
 */
package kr.co.fensaza.hnmobileframework.drm.hndrm;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import kr.co.fensaza.hnmobileframework.drm.hndrm.crypto.HNCrypto;
import kr.co.fensaza.hnmobileframework.utils.HNFileUtils;

//DRM 동작 모듈

public class HNDRMMgr {

    /**
     * Single fixed name in the app's private files directory, so each createPlayableFile call
     * replaces the previous playable copy, and removePlayableFile deletes that same file.
     */
    public static final String TEMP_FILE_NAME = "HNDRM_TEMP.mp4";

    /**
     * Chunk size of 4096 bytes used by every stream-to-file copy loop.
     */
    private static final int kBufferSize = 1024 * 4;
    /**
     * Length of the IV block stored right after the length header; it is present only in files
     * written on Android M and later.
     */
    private static final int kENcryptIVBytesSize = 12;
    /**
     * Size of the leading int that records the ciphertext length; it is written and read as
     * big-endian.
     */
    private static final int kEncryptDataLengthHeaderSize = 4;
    /**
     * getAppendPosition treats files shorter than this 100-byte total as unusable and deletes
     * them.
     */
    private static final int kMinimumEncryptDataSize = kEncryptDataLengthHeaderSize + 96;

    public static final String DRM_TYPE_HDRM_AES = "hdrm_aes";
    public static final String DRM_TYPE_HNDRM_AES = "hndrm_aes";
    public static final String DRM_TYPE_HNDRM_RSA = "hndrm_rsa";

    /**
     * Passed unchanged as the final argument to HNCrypto's decryptData, as RETRY_ENCRYPT_CNT is to
     * encryptData.
     */
    private static final int RETRY_DECRYPT_CNT = 3;
    private static final int RETRY_ENCRYPT_CNT = 3;

    /**
     * DRM 콜백
     */
    public interface HNDRMCallBack {
        /**
         * Receives the cumulative byte count after each written chunk, and for appends that count
         * includes the starting offset; only the create and append paths report progress.
         */
        void onDrmProgress(long downloadSize);
        /**
         * Each operation calls this once from a finally block, so it fires on success, on a caught
         * exception (with an HNDRMError of code -9999) and on an early return (result false, error
         * null).
         */
        void onDrmCompletion(boolean result, HNDRMError drmError, HNDRMInfo drmInfo);
    }

    /**
     * 인코딩 작업의 이어하기 위한 파일 포맷 위치를 얻기 위함.<br/>
     * @param filePath 인코딩할 임시 파일 경로
     * @return long file position
     */
    public static long getAppendPosition(String filePath) {
        // Stays 0 when the file is missing, empty, too short or unreadable, which tells the caller
        // to start the download from the beginning.
        long position = 0, encryptDataLen = 0;

        FileInputStream inputStream = null;

        try {
            File file = new File(filePath);
            // The stream is opened before the exists check, so a missing file throws
            // FileNotFoundException here and the method returns 0.
            inputStream = new FileInputStream(file);

            if (file.exists()) {
                if (file.length() > 0) {
                    // A file under 100 bytes is deleted and position stays 0, so the caller
                    // restarts from scratch.
                    if(file.length() < kMinimumEncryptDataSize) {
                        file.delete();
                    } else {
                        byte[] encryptDataLenBytes = new byte[kEncryptDataLengthHeaderSize];
                        // Reads the ciphertext length that createDRMFile wrote first.
                        inputStream.read(encryptDataLenBytes, 0, kEncryptDataLengthHeaderSize);
                        ByteBuffer buf = ByteBuffer.wrap(encryptDataLenBytes);
                        buf.order(ByteOrder.BIG_ENDIAN);
                        encryptDataLen = buf.getInt();

                        Log.d("PreviousDownloadedFile", "encryptDataLen : " + encryptDataLen);

                        // Must match the branch createDRMFile took, where M and later also store a
                        // 12-byte IV. Subtracting the header and the ciphertext from the file
                        // length leaves the media bytes already stored: for example, 10,116 - (4 +
                        // 12) - 100 = 10,000, which becomes the resume offset.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            position = file.length() - (kEncryptDataLengthHeaderSize + kENcryptIVBytesSize) - encryptDataLen;
                        } else {
                            // Layout without the IV: for example, 10,104 - 4 - 100 = 10,000 media
                            // bytes.
                            position = file.length() - kEncryptDataLengthHeaderSize - encryptDataLen;
                        }
                    }
                } else {
                    // Reached only for a zero-length file, so this yields 0.
                    position = file.length();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return position;
    }

    /**
     * 이어받은 데이터를 DRM 파일 뒤에 추가함.
     */
    public static void appendDRMFile(BufferedInputStream downloadFileInputStream,
                                    RandomAccessFile tempfile, long offset,
                                    long totalFileSize, HNDRMCallBack drmCB, Context context) {
        // Progress starts from the bytes already stored, so onDrmProgress reports the file's total
        // media count and not just this session's.
        long totalDownloadSize = offset;
        byte data[] = new byte[kBufferSize];
        int readCount = 0;
        boolean result = false;
        HNDRMInfo drmInfo = HNDRMInfo.DRM_INFO_STATUS_VALID;

        HNDRMError hndrmError = null;

        try {
            // Writes at tempfile's current pointer and never seeks, so the caller must position
            // it, normally at the end, before calling. The input stream is not closed here.
            while ((readCount = downloadFileInputStream.read(data)) != -1) {
                tempfile.write(data, 0, readCount);
                totalDownloadSize += readCount;

                drmCB.onDrmProgress(totalDownloadSize);
            }

            // Set only once the stream reaches end-of-stream without an IOException.
            result = true;
        } catch (IOException e) {
            String message = (e.getLocalizedMessage() == null) ? e.getMessage() : e.getLocalizedMessage();
            e.printStackTrace();

            hndrmError = new HNDRMError();
            hndrmError.setCode(-9999);
            hndrmError.setMsg(message);
        } finally {
            // Reports DRM_INFO_STATUS_INVALID as the info in every outcome, so success is
            // signalled only by result.
            drmCB.onDrmCompletion(result, hndrmError, HNDRMInfo.DRM_INFO_STATUS_INVALID);
        }
    }

    /**
     * 다운로드된 파일을 암호화 처리함.
     */
    public static void createDRMFile(BufferedInputStream downloadFileInputStream,
                                     RandomAccessFile tempFile, String pathID,
                                     long totalFileSize, HNDRMCallBack drmCB, Context context){

        // The layout chosen here must match the branch that getAppendPosition and
        // createPlayableFile take later on the same device: M and later add a 12-byte IV after the
        // length header.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            createDRMFile_M(downloadFileInputStream, tempFile, pathID, totalFileSize, drmCB, context);
        } else {
            createDRMFile_J(downloadFileInputStream, tempFile, pathID, totalFileSize, drmCB, context);
        }

    }

    private static void createDRMFile_M(BufferedInputStream downloadFileInputStream, RandomAccessFile tempFile,
                                                String pathID, long totalFileSize, HNDRMCallBack drmCB, Context context) {

        long totalDownloadSize = 0;
        byte data[] = new byte[kBufferSize];
        int readCount = 0;
        boolean result = false;

        HNDRMError hndrmError = null;

        try {
            //hn add bundle id 구현
            String bundleId = context.getPackageName();
            HNCrypto hnCrypto = new HNCrypto(context, bundleId);

            // Drm Encrypt
            String stringForEncrypting = bundleId + "||" + pathID;

            // Passed to encryptData and written to the file unchanged afterwards;
            // createPlayableFile_M reads the same 12 bytes back and hands them to decryptData.
            byte[] iv = new byte[kENcryptIVBytesSize];
            byte[] encryptedString = hnCrypto.encryptData(stringForEncrypting, iv, RETRY_ENCRYPT_CNT);

            // Returning here still runs the finally block, so the callback gets result false and a
            // null error, and nothing has been written to tempFile.
            if (encryptedString == null || encryptedString.length < 0) {
                return;
            }

            int encryptDataLen = encryptedString.length;

            Log.d("CreateDrmFile", "encryptDataLen : " + encryptDataLen);

            // - Encrypted Data Length
            ByteBuffer buf = ByteBuffer.allocate(kEncryptDataLengthHeaderSize);
            // ByteBuffer is big-endian by default, so the int lands in the order that
            // getAppendPosition and createPlayableFile decode; for example, a 100-byte ciphertext
            // becomes 00 00 00 64.
            buf.putInt(encryptDataLen);
            buf.order(ByteOrder.BIG_ENDIAN);
            // Header fields go out in a fixed order (length, IV, ciphertext), and the readers
            // consume them in the same sequence.
            tempFile.write(buf.array());

            // - Encrypt IV Bytes
            tempFile.write(iv);

            // - Encrypt Data
            tempFile.write(encryptedString);

            // - Encoded Media File
            data = new byte[kBufferSize];
            boolean bFirstBlock = true;
            // Media bytes are copied as read, with no transformation; a short final read is
            // handled by writing only readCount bytes.
            while ((readCount = downloadFileInputStream.read(data)) != -1) {
                tempFile.write(data, 0, readCount);
                totalDownloadSize += readCount;

                if (bFirstBlock) {
                    bFirstBlock = false;
                    Log.d("CreateDrmFile", "buf : " + Arrays.toString(data));
                }

                drmCB.onDrmProgress(totalDownloadSize);
            }

            // Reached only after the whole input stream has been copied.
            result = true;
        } catch (Exception e) {
            // Any exception, including one from HNCrypto or from the progress callback, becomes an
            // HNDRMError with code -9999 and the exception's message.
            String message = (e.getLocalizedMessage() == null) ? e.getMessage() : e.getLocalizedMessage();
            e.printStackTrace();

            hndrmError = new HNDRMError();
            hndrmError.setCode(-9999);
            hndrmError.setMsg(message);
        } finally {
            drmCB.onDrmCompletion(result, hndrmError, HNDRMInfo.DRM_INFO_STATUS_INVALID);
        }
    }

    /**
     * Same steps as createDRMFile_M but without the IV block: it uses HNCrypto's two-argument
     * encryptData, and the header is only the length followed by the ciphertext.
     */
    private static void createDRMFile_J(BufferedInputStream downloadFileInputStream, RandomAccessFile tempFile,
                                        String pathID, long totalFileSize, HNDRMCallBack drmCB, Context context) {
        long totalDownloadSize = 0;
        byte data[] = new byte[kBufferSize];
        int readCount = 0;
        boolean result = false;

        HNDRMError hndrmError = null;

        try {
            //hn add bundle id 구현
            String bundleId = context.getPackageName();
            HNCrypto hnCrypto = new HNCrypto(context, bundleId);

            // Drm Encrypt
            String stringForEncrypting = bundleId + "||" + pathID;

            byte[] encryptedString = hnCrypto.encryptData(stringForEncrypting, RETRY_ENCRYPT_CNT);

            // A null or empty ciphertext returns before anything is written, and the finally block
            // still reports result false with a null error.
            if (encryptedString == null || encryptedString.length <= 0) {
                return;
            }

            int encryptDataLen = encryptedString.length;

            // - Encrypted Data Length
            ByteBuffer buf = ByteBuffer.allocate(kEncryptDataLengthHeaderSize);
            buf.putInt(encryptDataLen);
            buf.order(ByteOrder.BIG_ENDIAN);
            // The header is the length and then the ciphertext only, which is why
            // getAppendPosition and createPlayableFile_J skip no IV bytes on pre-M devices.
            tempFile.write(buf.array());

            // - Encrypt Data
            tempFile.write(encryptedString);

            // - Encoded Media File
            data = new byte[kBufferSize];
            boolean bFirstBlock = true;
            while ((readCount = downloadFileInputStream.read(data)) != -1) {
                tempFile.write(data, 0, readCount);
                totalDownloadSize += readCount;

                if (bFirstBlock) {
                    bFirstBlock = false;
                    Log.d("CreateDrmFile", "buf : " + Arrays.toString(data));
                }

                drmCB.onDrmProgress(totalDownloadSize);
            }

            result = true;
        } catch (Exception e) {
            String message = (e.getLocalizedMessage() == null) ? e.getMessage() : e.getLocalizedMessage();
            e.printStackTrace();

            hndrmError = new HNDRMError();
            hndrmError.setCode(-9999);
            hndrmError.setMsg(message);
        } finally {
            drmCB.onDrmCompletion(result, hndrmError, HNDRMInfo.DRM_INFO_STATUS_INVALID);
        }
    }

    /**
     * DRM 해제 후 플레이 가능한 상태의 파일로 변환함.
     */
    public void createPlayableFile(BufferedInputStream encryptedInputStream,
                                   long totalFileSize, HNDRMCallBack drmCB, Context context) {

        // Must take the same branch that createDRMFile took when the file was written, or the IV
        // bytes would be read as ciphertext. Unlike the static writers, this is an instance
        // method, so the caller needs an HNDRMMgr object.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            createPlayableFile_M(encryptedInputStream, totalFileSize, drmCB, context);
        } else {
            createPlayableFile_J(encryptedInputStream, totalFileSize, drmCB, context);
        }
    }

    private void createPlayableFile_M(BufferedInputStream encryptedInputStream,
                                      long totalFileSize, HNDRMCallBack drmCB, Context context){

        long encryptDataLen = 0;
        byte data[] = new byte[kBufferSize];
        int readCount = 0;
        // Never reassigned, so every outcome reports DRM_INFO_STATUS_VALID as the info and success
        // is signalled only by result.
        HNDRMInfo drmInfo = HNDRMInfo.DRM_INFO_STATUS_VALID;
        FileOutputStream writeStream = null;

        boolean result = false;
        HNDRMError hndrmError = null;

        try {
            String bundleId = context.getPackageName();
            HNCrypto hnCrypto = new HNCrypto(context, bundleId);

            // Get Encrypted Data Length
            byte[] encryptDataLenBytes = new byte[kEncryptDataLengthHeaderSize];
            // The encrypted stream must be positioned at the start of a DRM file; the header reads
            // consume 4 + 12 + encryptDataLen bytes, so the later loop begins at the first media
            // byte.
            encryptedInputStream.read(encryptDataLenBytes);

            ByteBuffer buf = ByteBuffer.wrap(encryptDataLenBytes);
            buf.order(ByteOrder.BIG_ENDIAN);
            encryptDataLen = buf.getInt();

            Log.d("CreatePlayableFile", "encryptedDataLen : " + encryptDataLen);

            // Get Encrypt IV Bytes
            byte[] iv = new byte[kENcryptIVBytesSize];
            encryptedInputStream.read(iv, 0, kENcryptIVBytesSize);

            // Get Encrypt Data
            byte[] encryptedData = new byte[(int) encryptDataLen];
            encryptedInputStream.read(encryptedData, 0, (int) encryptDataLen);

            // DRM
            String decryptedString = hnCrypto.decryptData(encryptedData, iv, RETRY_DECRYPT_CNT);
            // A null or empty plaintext returns before any output is created; the finally block
            // then reports result false, a null error and DRM_INFO_STATUS_VALID.
            if (decryptedString == null || "".equals(decryptedString)) {
                return;
            }

            // Clears any earlier playable copy before openFileOutput recreates it in private mode
            // under the same fixed name.
            HNFileUtils.deleteFile(context, TEMP_FILE_NAME);
            writeStream = context.openFileOutput(TEMP_FILE_NAME, Context.MODE_PRIVATE);

            data = new byte[kBufferSize];
            boolean bFirstBlock = true;
            // Copies the remaining media bytes unchanged until end of stream; the input stream is
            // left open for the caller.
            while ((readCount = encryptedInputStream.read(data)) != -1) {
                writeStream.write(data, 0, readCount);

                if (bFirstBlock) {
                    bFirstBlock = false;
                    Log.d("CreatePlayableFile", "buf : " + Arrays.toString(data));
                }
            }

            result = true;
        } catch (Exception e) {
            String message = (e.getLocalizedMessage() == null) ? e.getMessage() : e.getLocalizedMessage();
            e.printStackTrace();

            hndrmError = new HNDRMError();
            hndrmError.setCode(-9999);
            hndrmError.setMsg(message);
        } finally {
            // Closing here covers both the success path and exceptions raised mid-copy, so the
            // output file is closed before the callback fires.
            if (writeStream != null) {
                try {
                    writeStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            drmCB.onDrmCompletion(result, hndrmError, drmInfo);
        }
    }

    /**
     * Pre-M counterpart that reads only the length header and the ciphertext, with no IV, then
     * follows the same decrypt-and-copy steps.
     */
    private void createPlayableFile_J(BufferedInputStream encryptedInputStream,
                                      long totalFileSize, HNDRMCallBack drmCB, Context context){

        long encryptDataLen = 0;
        byte data[] = new byte[kBufferSize];
        int readCount = 0;
        HNDRMInfo drmInfo = HNDRMInfo.DRM_INFO_STATUS_VALID;
        FileOutputStream writeStream = null;

        boolean result = false;
        HNDRMError hndrmError = null;

        try {
            String bundleId = context.getPackageName();
            HNCrypto hnCrypto = new HNCrypto(context, bundleId);

            // Get Encrypted Data Length
            byte[] encryptDataLenBytes = new byte[kEncryptDataLengthHeaderSize];
            encryptedInputStream.read(encryptDataLenBytes);

            ByteBuffer buf = ByteBuffer.wrap(encryptDataLenBytes);
            buf.order(ByteOrder.BIG_ENDIAN);
            encryptDataLen = buf.getInt();

            // Get Encrypt Data
            byte[] encryptedData = new byte[(int) encryptDataLen];
            encryptedInputStream.read(encryptedData, 0, (int) encryptDataLen);

            // DRM
            String decryptedString = hnCrypto.decryptData(encryptedData, RETRY_DECRYPT_CNT);
            if (decryptedString == null || "".equals(decryptedString)) {
                return;
            }

            HNFileUtils.deleteFile(context, TEMP_FILE_NAME);
            writeStream = context.openFileOutput(TEMP_FILE_NAME, Context.MODE_PRIVATE);

            data = new byte[kBufferSize];
            boolean bFirstBlock = true;
            while ((readCount = encryptedInputStream.read(data)) != -1) {
                writeStream.write(data, 0, readCount);

                if (bFirstBlock) {
                    bFirstBlock = false;
                    Log.d("CreatePlayableFile", "buf : " + Arrays.toString(data));
                }
            }

            result = true;
        } catch (Exception e) {
            String message = (e.getLocalizedMessage() == null) ? e.getMessage() : e.getLocalizedMessage();
            e.printStackTrace();

            hndrmError = new HNDRMError();
            hndrmError.setCode(-9999);
            hndrmError.setMsg(message);
        } finally {
            if (writeStream != null) {
                try {
                    writeStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            drmCB.onDrmCompletion(result, hndrmError, drmInfo);
        }
    }

    /**
     * Deletes the playable copy from the app's private files directory; when the file is absent,
     * Context.deleteFile just returns false.
     */
    public void removePlayableFile(Context context) {
        context.deleteFile(TEMP_FILE_NAME);
    }
}
