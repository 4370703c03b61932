/*
 * Runs one file download per retained, headless fragment tagged with its download index, and
 * reports progress and the result to the host activity. startDownload stores the request and
 * checks connectivity through the host. It then runs one of three transfer routines on an RxJava
 * IO thread: a plain resumable copy, an HDRM copy, or an HNDRM copy handed to HNDRMMgr. The worker
 * and the main-thread callbacks share sizeOnSever, drmType, downloadErrorInfo and isSuccess. When
 * the worker ends, a failed DRM attempt of any other type is retried once as hdrm_aes; otherwise
 * the host is told the result and the fragment removes itself, which cancels its task and lowers
 * CURRENT_DOWNLOAD_CNT.
 */
package kr.co.fensaza.hnmobileframework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmManager;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMError;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMInfo;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMMgr;
import kr.co.fensaza.edubank.hunetlib.storage.HNStorageMgr;

public class HNDownloadMgr extends Fragment {

    /**
     * Milliseconds used for both the connect and the read timeout of the transfer connection.
     */
    private static final int TIME_OUT = 5000;
    /**
     * Bytes read from the network and written to the file per loop pass.
     */
    private static final int BYTE_BUFFER_SIZE = 4096;

    // 관리 해야할 다운로드의 개수
    public static int CURRENT_DOWNLOAD_CNT = 0;

    /**
     * Host activity cast in onAttach and null while detached, so every use is guarded by a null
     * check.
     */
    private HNDownloadCallback mCallback;

    private String fromSvrUrl;
    private String toFilePath;
    private boolean isExternalStorage;
    private boolean isDrm;
    private String expiredDate;
    /**
     * Length reported by the first probe connection; it is used for the storage check, the resume
     * decision and every progress total, and it is also read by hndrmCallBack.
     */
    private long sizeOnSever = 0;
    private String drmType = null;
    private boolean isCancelled = false;
    private HNDownloadErrorInfo downloadErrorInfo = HNDownloadErrorInfo.NONE;
    private boolean isSuccess = false;

    /**
     * Subscription of the running worker; disposing it drops the main-thread result handler.
     */
    private Disposable backgroundTask;

    // Frgment 를 새로 생성하지 않고 Fragment 메모리를 재사용하기 위해서  사용
    public static HNDownloadMgr getInstance(FragmentManager fragmentManager, int downloadIdx) {
        // The tag is the decimal string of downloadIdx, so the same index returns the fragment
        // already registered instead of creating another one.
        HNDownloadMgr downloadMgr = (HNDownloadMgr)fragmentManager.findFragmentByTag(downloadIdx + "");
        if(downloadMgr == null) {
            downloadMgr = new HNDownloadMgr();
            fragmentManager.beginTransaction().add(downloadMgr, downloadIdx + "").commit();
        }
        return downloadMgr;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its running task across host recreation; onAttach then rebinds
        // mCallback to the new host.
        setRetainInstance(true);
        // Incremented only here and decremented only in onDestroy, so it counts the fragments
        // between creation and destruction.
        CURRENT_DOWNLOAD_CNT++;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement HNDownloadCallback, or this cast throws ClassCastException.
        mCallback = (HNDownloadCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onDestroy() {
        // Destruction also follows the self-removal at the end of startDownload, so any task still
        // running is disposed and flagged as cancelled.
        cancelDownload();
        CURRENT_DOWNLOAD_CNT--;
        super.onDestroy();
    }


    public void startDownload(String fromSvrUrl, String toFilePath, boolean isExternalStorage, boolean isDrm, String drmType, String drmKeyUrl) {
        this.fromSvrUrl = fromSvrUrl;
        this.toFilePath = toFilePath;
        this.isExternalStorage = isExternalStorage;
        this.isDrm = isDrm;
        // The key URL is kept in expiredDate and later reaches createDRMFile as its drmKeyUrl
        // argument.
        this.expiredDate = drmKeyUrl;
        // A cancel of an earlier transfer of this fragment does not stop this one.
        this.isCancelled = false;
        // The DRM type is passed on as a parameter here; the drmType field is set later by the
        // dispatching downloadFile.
        startDownload(drmType);
    }


    private void startDownload(String drmType) {
        // Disposes a task already running in this fragment before a new one starts, which matters
        // when the hdrm_aes retry re-enters this method.
        cancel();

        final HashMap<String, Object> res = new HashMap<>();

        // 다운로드 에러 초기화
        downloadErrorInfo = HNDownloadErrorInfo.NONE;

        // With no host attached the connectivity check is skipped and the transfer still starts.
        if (mCallback != null) {
            NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();
            // NetworkInfo 가 null 로 반환될 수 있어 null 체크
            if (networkInfo == null || !networkInfo.isConnected() || (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                downloadErrorInfo = HNDownloadErrorInfo.DISCONNECTED;
                // getTag() must be numeric, which getInstance guarantees; another tag would throw
                // NumberFormatException here and in publishProgress.
                mCallback.onDownloadCompletion(Integer.parseInt(getTag()), false, downloadErrorInfo, drmType);
                cancel();
                return;
            }
        }

        // The empty map is returned only because RxJava 3 does not accept a null value from
        // fromCallable; the outcome travels through the shared fields instead.
        backgroundTask = Observable.fromCallable(() -> {
            try {
                downloadFile(fromSvrUrl, toFilePath, isExternalStorage, isDrm, drmType, expiredDate);
            } catch (IOException e) {
                e.printStackTrace();
                // An exception ends the attempt with isSuccess unchanged and the error kind
                // recorded for the completion callback.
                downloadErrorInfo = HNDownloadErrorInfo.IO_EXCEPTION;
            } catch (Exception e) {
                e.printStackTrace();
                downloadErrorInfo = HNDownloadErrorInfo.EXCEPTION;
            }
            return res;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    backgroundTask.dispose();
                    // Example: a failed hndrm_aes attempt reruns as hdrm_aes, and a second failure
                    // is then reported because the type now equals hdrm_aes. A null type is never
                    // retried.
                    if (!isSuccess && !"hdrm_aes".equals(drmType) && drmType != null) {
                        // 다운로드 실패한 경우 hdrm_aes 타입으로 다시 다운로드
                        startDownload("hdrm_aes");
                    } else {
                        if (mCallback != null) {
                            mCallback.onDownloadCompletion(Integer.parseInt(getTag()), isSuccess, downloadErrorInfo, drmType);
                        }
                        // After reporting, the fragment removes itself, which ends its life and
                        // triggers onDestroy.
                        FragmentManager fragmentManager = getFragmentManager();
                        HNDownloadMgr downloadMgr = (HNDownloadMgr)fragmentManager.findFragmentByTag(getTag());
                        if(downloadMgr != null) {
                            fragmentManager.beginTransaction().remove(downloadMgr).commit();
                        }
                    }
        });
    }

    public void cancelDownload() {
        cancel();
        // The flag is set after disposing; the copy loops read it between buffers, and
        // startDownload clears it for the next request.
        isCancelled = true;
    }

    private void cancel() {
        if (backgroundTask != null && !backgroundTask.isDisposed()) {
            backgroundTask.dispose();
        }
    }

    private void publishProgress(long downloadedSize, long totalSize) {
        if (mCallback != null) {
            // 다운로드 진행상황 알려주는 콜백함수 호출
            mCallback.onDownloadProgress(Integer.parseInt(getTag()), downloadedSize, totalSize, drmType);
        }
    }

    /**
     * Picks the routine: DRM with hdrm_aes goes to HDRM, DRM with any other type (null included)
     * goes to HNDRM, and non-DRM clears the drmType field.
     */
    private void downloadFile(String fromSvrUrl, String filePath, boolean isExternalStorage, boolean isDrm, String drmType, String expiredDate) throws Exception {
        if (isDrm) {
            if ("hdrm_aes".equals(drmType)) {
                this.drmType = "hdrm_aes";
                downloadFile_HDRM(fromSvrUrl, filePath, isExternalStorage);
            } else {
                downloadFile_HNDRM(fromSvrUrl, filePath, isExternalStorage, expiredDate);
            }
        } else {
            this.drmType = null;
            downloadFile(fromSvrUrl, filePath, isExternalStorage);
        }
    }

    private void downloadFile(String fromSvrUrl, String filePath, boolean isExternalStorage) throws Exception {
        BufferedInputStream in = null;
        RandomAccessFile raf = null;

        try {
            URL u = new URL(fromSvrUrl);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            // getContentLength returns -1 when the length is unknown or above Integer.MAX_VALUE. A
            // result of -1 makes downloaded < sizeOnSever false, so such a file is reported as
            // ALREADY_DOWNLOADED.
            sizeOnSever = c.getContentLength();
            c.disconnect();

            // The full server size is compared rather than the bytes still missing, and equal free
            // space also counts as a shortage.
            if (HNStorageMgr.remainMemorySize(isExternalStorage) <= sizeOnSever) {
                downloadErrorInfo = HNDownloadErrorInfo.STORAGE_SHORTAGE;
            } else {
                long downloaded = getAppendPosition(filePath);

                // Example: a 1000-byte partial file with a 5000-byte server size resumes, while a
                // 5000-byte file is reported as ALREADY_DOWNLOADED.
                if (downloaded < sizeOnSever) {
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();

                    conn.setReadTimeout(TIME_OUT);
                    conn.setConnectTimeout(TIME_OUT);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    // A Range header is sent only when a partial file exists; for 1000 bytes it
                    // asks for bytes=1000-.
                    if (downloaded > 0) {
                        conn.setRequestProperty("Accept-Ranges", "bytes");
                        conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                    }

                    conn.connect();//connect

                    in = new BufferedInputStream(conn.getInputStream());

                    /*입력파일객체와 원본파일 연결 스트림 객체생성*/
                    raf = new RandomAccessFile(filePath, "rw");
                    // A server that ignores the Range sends the whole file, which then replaces it.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) raf.setLength(0);

                    //프로그레스 초기화.
                    publishProgress(0, sizeOnSever);

                    // Taken from the file after any truncation, so writing starts at 0 after a
                    // full response and at the old end after a 206.
                    downloaded = raf.length();
                    raf.seek(downloaded);

                    byte[] buffer = new byte[BYTE_BUFFER_SIZE];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        // Cancellation is checked after each read, so the buffer just read is
                        // dropped and the partial file stays for a later resume.
                        if (isCancelled) {
                            downloadErrorInfo = HNDownloadErrorInfo.CANCELED;
                            break;
                        } else {
                            raf.write(buffer, 0, len);//파일입력.
                            downloaded += len;
                            publishProgress(downloaded, sizeOnSever);
                        }
                    }
                    // Success is set only when the stream reached its end without an error being
                    // recorded.
                    if (downloadErrorInfo == HNDownloadErrorInfo.NONE) {
                        isSuccess = true;
                    }
                } else {
                    downloadErrorInfo = HNDownloadErrorInfo.ALREADY_DOWNLOADED;
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (raf != null) {
                raf.close();
            }
        }
    }

    private void downloadFile_HDRM(String fromSvrUrl, String filePath, boolean isExternalStorage) throws Exception {
        BufferedInputStream in = null;
        RandomAccessFile raf = null;
        try {
            URL u = new URL(fromSvrUrl);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            sizeOnSever = c.getContentLength();
            c.disconnect();

            if (HNStorageMgr.remainMemorySize(isExternalStorage) <= sizeOnSever) {
                downloadErrorInfo = HNDownloadErrorInfo.STORAGE_SHORTAGE;
            } else {
                // The resume offset comes from HdrmManager rather than from the raw file length.
                long downloaded = HdrmManager.getHdrmContinueDownloadPosition(filePath);
                if (downloaded < sizeOnSever) {
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();

                    conn.setReadTimeout(TIME_OUT);
                    conn.setConnectTimeout(TIME_OUT);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    if (downloaded > 0) {
                        conn.setRequestProperty("Accept-Ranges", "bytes");
                        conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                    }

                    conn.connect();//connect

                    in = new BufferedInputStream(conn.getInputStream());

                    /*입력파일객체와 원본파일 연결 스트림 객체생성*/
                    raf = new RandomAccessFile(filePath, "rw");
                    // A server that ignores the Range sends the whole file, which then replaces it.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) raf.setLength(0);

                    //프로그레스 초기화.
                    publishProgress(0, sizeOnSever);

                    downloaded = raf.length();
                    raf.seek(downloaded);

                    byte[] buffer = new byte[BYTE_BUFFER_SIZE];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        if (isCancelled) {
                            downloadErrorInfo = HNDownloadErrorInfo.CANCELED;
                            break;
                        } else {
                            // Only the first buffer of a transfer that starts at offset zero goes
                            // through HdrmManager, along with the file and total size; later
                            // buffers, and every buffer of a resumed transfer, are written as
                            // received. The count still advances by len either way.
                            if (downloaded == 0) {
                                HdrmManager.get().writeCurrentHdrmEncryptedBytes(buffer, len, raf, getContext(), sizeOnSever);
                            } else {
                                raf.write(buffer, 0, len);//파일입력.
                            }
                            downloaded += len;
                            publishProgress(downloaded, sizeOnSever);
                        }
                    }
                    if (downloadErrorInfo == HNDownloadErrorInfo.NONE) {
                        isSuccess = true;
                    }
                } else {
                    downloadErrorInfo = HNDownloadErrorInfo.ALREADY_DOWNLOADED;
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (raf != null) {
                raf.close();
            }
        }
    }

    private void downloadFile_HNDRM(String fromSvrUrl, String filePath, boolean isExternalStorage, String drmKeyUrl) throws Exception {
        BufferedInputStream in = null;
        RandomAccessFile raf = null;

        try {
            URL u = new URL(fromSvrUrl);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            sizeOnSever = c.getContentLength();
            c.disconnect();

            if (HNStorageMgr.remainMemorySize(isExternalStorage) <= sizeOnSever) {
                downloadErrorInfo = HNDownloadErrorInfo.STORAGE_SHORTAGE;
            } else {
                // Unlike the other two routines, any mismatch with the server size, including a
                // longer local file, starts a transfer.
                long downloaded = HNDRMMgr.getAppendPosition(filePath);

                if (downloaded != sizeOnSever) {
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();

                    conn.setReadTimeout(TIME_OUT);
                    conn.setConnectTimeout(TIME_OUT);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    // M 이상 버전 이면 AES 타입, 미만이면 RSA 타입으로 다운로드 한다.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        this.drmType = "hndrm_aes";
                    } else {
                        this.drmType = "hndrm_rsa";
                    }

                    if (downloaded > 0) {
                        conn.setRequestProperty("Accept-Ranges", "bytes");
                        conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                        conn.connect();//connect
                        in = new BufferedInputStream(conn.getInputStream()); //url로 부터 입력객체 생성

                        /*입력파일객체와 원본파일 연결 스트림 객체생성*/
                        raf = new RandomAccessFile(filePath, "rw");

                        //프로그레스 초기화.
                        publishProgress(0, sizeOnSever);

                        // HNDRMMgr copies the rest of the stream, reports progress through
                        // hndrmCallBack and sets isSuccess through it, since this routine has no
                        // loop of its own.
                        raf.seek(raf.length());
                        HNDRMMgr.appendDRMFile(in, raf, downloaded, sizeOnSever, hndrmCallBack, getContext());
                    } else {
                        in = new BufferedInputStream(conn.getInputStream()); //url로 부터 입력객체 생성

                        /*입력파일객체와 원본파일 연결 스트림 객체생성*/
                        raf = new RandomAccessFile(filePath, "rw");

                        //프로그레스 초기화.
                        publishProgress(0, sizeOnSever);

                        // A fresh file is built by HNDRMMgr from the stream and the key URL;
                        // getInputStream connects implicitly here, so no explicit connect call is
                        // needed.
                        HNDRMMgr.createDRMFile(in, raf, drmKeyUrl, sizeOnSever, hndrmCallBack, getContext());
                    }
                } else {
                    downloadErrorInfo = HNDownloadErrorInfo.ALREADY_DOWNLOADED;
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (raf != null) {
                raf.close();
            }
        }
    }

    /**
     * Adapter that HNDRMMgr calls during an HNDRM transfer; onDrmCompletion is the only place that
     * routine's success is recorded.
     */
    private final HNDRMMgr.HNDRMCallBack hndrmCallBack = new HNDRMMgr.HNDRMCallBack() {
        @Override
        public void onDrmProgress(long downloaded) {
            publishProgress(downloaded, sizeOnSever);
        }

        @Override
        public void onDrmCompletion(boolean isSuccess, HNDRMError errInfo, HNDRMInfo drmInfo) {
            HNDownloadMgr.this.isSuccess = isSuccess;
        }
    };


    /**
     * Returns 0 when no file exists yet, so the plain routine then sends no Range header.
     */
    private long getAppendPosition(String filePath) {
        File f = new File(filePath);
        long appendPos = 0;
        if (f.exists()) {
            appendPos = f.length();
        }
        return appendPos;
    }
}
