/*
 * Checks a configuration server for a newer packaged HTML bundle, downloads its zip into the app's
 * internal "html" directory, unpacks it there and records the bundle version and folder name in
 * the "HTML" shared preferences. A headless retained fragment obtained through getInstance holds
 * the state. A checkHybridPackage call posts the request and compares the returned version with
 * the saved one through checkUpdateVersion. When the server's version is newer, it starts an
 * HNDownloadTask that resumes any partial file with a Range request and reports progress and
 * completion through HNHybridPackageCallback. On success the task replaces the old folder, unzips,
 * deletes the zip and saves the version before removing the fragment. The check callback writes
 * htmlVer and downloadFileName and the task's postWork reads them, so a second check during a
 * download overwrites them.
 */
package kr.co.fensaza.hnmobileframework.hybrid.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kr.co.fensaza.hnmobileframework.R;
import kr.co.fensaza.hnmobileframework.network.Background;
import kr.co.fensaza.hnmobileframework.network.HNApiCallMgr;
import kr.co.fensaza.hnmobileframework.network.HNCallback;
import kr.co.fensaza.hnmobileframework.network.HNDownloadErrorInfo;
import kr.co.fensaza.edubank.hunetlib.storage.HNStorageMgr;
import kr.co.fensaza.hnmobileframework.utils.HNFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment with no view, added under the tag "1000"; that tag is parsed back to an int and passed
 * as the id in callbacks, so it must stay numeric.
 */
public class HNHybridPackageMgr extends Fragment {

    /**
     * Always false, so the free-space check is made against internal storage, where getHtmlFileDir
     * also places the files.
     */
    private final static boolean isExternalStorage = false;
    /**
     * Context given at creation; saveHtml and the task's postWork use it to reach the preferences
     * and the html directory.
     */
    private Context mContext;
    /**
     * Current download; startDownload replaces it, and cancelDownload and the end of postWork set
     * it to null.
     */
    private HNDownloadTask mDownloadTask;
    /**
     * Receiver of progress and completion; it is set from the host in onAttach or by setCallback
     * and cleared in onDetach, so uses guarded by a null check are skipped after detaching.
     */
    private HNHybridPackageCallback mCallback;

    /**
     * Source URL and target path handed from startDownload to the task, which reads them when it
     * runs.
     */
    private String fromSvrUrl;
    private String toFilePath;
    /**
     * Zip file name taken from the last segment of the download URL; postWork uses it to find,
     * unzip and delete the archive and to derive the saved folder name.
     */
    private String downloadFileName;

    /**
     * Version announced by the server; postWork saves it only after a successful unzip.
     */
    private String htmlVer;

    public static final int ID = 1000;

    /**
     * Reuses the fragment already registered under the ID tag, otherwise creates one and adds it;
     * commit() is asynchronous, so a second call before the transaction runs can find nothing and
     * add another instance.
     */
    public static HNHybridPackageMgr getInstance(FragmentManager fm, Context context) {
        HNHybridPackageMgr mgr = (HNHybridPackageMgr) fm.findFragmentByTag(String.valueOf(ID));

        if (mgr == null) {
            mgr = new HNHybridPackageMgr(context);
            fm.beginTransaction().add(mgr, String.valueOf(ID)).commit();
        }

        return mgr;
    }

    private HNHybridPackageMgr(Context context) {
        mContext = context;
    }

    /**
     * Lets the fragment framework recreate the instance, which requires a public no-argument
     * constructor.
     */
    public HNHybridPackageMgr() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the running download task and the fields set by the check
        // across configuration changes of the host activity.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement HNHybridPackageCallback; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        mCallback = (HNHybridPackageCallback) context;
    }

    public void setCallback(HNHybridPackageCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onDestroy() {
        // Cancelling here makes an unfinished download report CANCELED before the fragment goes
        // away.
        cancelDownload();
        super.onDestroy();
    }

    /**
     * HTML선 패치 관련 소스
     */
    public void checkHybridPackage(final Context context, String configSvrUrl, String userId){

        // Request body: the package name as app id, the user id (null or empty becomes "_guest"),
        // the platform, the installed version name and the locally saved HTML version ("0.0.0"
        // when none was saved).
        Map<String, Object> ajaxParams = new HashMap<>();
        ajaxParams.put("appId", context.getPackageName());
        ajaxParams.put("userId", (userId == null || "".equals(userId) ? "_guest" : userId));
        ajaxParams.put("os", "android");
        ajaxParams.put("appVer", getAppVersion(context));
        ajaxParams.put("htmlVer", loadHtmlVer(context));

        HNApiCallMgr.getInstance(context).requestUrl(configSvrUrl, "post", ajaxParams, new HNCallback() {
            @Override
            public void executeSuccess(HashMap<String, Object> remotePostData) {
                try {
                    // The fragment tag doubles as the numeric id reported to the callback; ID is
                    // the fallback when the fragment has no tag yet.
                    String tag = getTag() != null? getTag() : String.valueOf(ID);
                    String response = (String) remotePostData.get("result");
                    if(response == null) {
                        // A missing body becomes an empty object, so getBoolean("success") throws
                        // JSONException and the catch below reports CONFIG_SVR_FAIL.
                        response = "{}";
                    }
                    JSONObject jsonResult = new JSONObject(response);

                    if (jsonResult.getBoolean("success")) {
                        //success
                        htmlVer = jsonResult.getString("htmlVer");

                        String htmlUrl = jsonResult.getString("htmlUrl");
                        // Only the last path segment is kept: a URL ending in "/pkg/web_1.2.0.zip"
                        // gives "web_1.2.0.zip", which is stored in the internal html directory.
                        downloadFileName = new File(htmlUrl).getName();

                        File downloadFile = new File(getHtmlFileDir(context), downloadFileName);
                        // Downloads only when the server version is strictly newer than the saved
                        // one; an equal or older version is reported as LATEST_VERSION with
                        // success true.
                        if (isNeedDownload(context, htmlVer)) {
                            startDownload(htmlUrl, downloadFile.getPath());
                        } else {
                            mCallback.onDownloadCompletion(Integer.parseInt(tag), true, HNDownloadErrorInfo.LATEST_VERSION);
                        }
                    } else {
                        //server fail
                        mCallback.onDownloadCompletion(Integer.parseInt(tag), false, HNDownloadErrorInfo.CONFIG_SVR_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mCallback.onDownloadCompletion(ID, true, HNDownloadErrorInfo.CONFIG_SVR_FAIL);
                } catch (Exception e){
                    e.printStackTrace();
                    mCallback.onDownloadCompletion(ID, true, HNDownloadErrorInfo.CONFIG_SVR_FAIL);
                }
            }

            @Override
            public void executeFail(HashMap<String, Object> remotePostData) {

                // 1초 뒤에 실패를 알립니다.
                new Handler().postDelayed(() -> {
                    if(mCallback != null){
                        String tag = getTag();
                        if(tag == null) {
                            tag = String.valueOf(ID);
                        }
                        mCallback.onDownloadCompletion(Integer.parseInt(tag), false, HNDownloadErrorInfo.CONFIG_SVR_FAIL);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Variant that posts the given key with encode set to "true" to the URL in the html_url string
     * resource and expects the download URL back in Base64; otherwise it follows the same version
     * check and download path.
     */
    public void checkHybridPackage(final Context context, String key){

        Map<String, Object> ajaxParams = new HashMap<>();
        ajaxParams.put("_key", key);
        ajaxParams.put("encode", "true");

        // The tag is read once, when the request is made, and reused by the success handler.
        String tag = getTag() != null? getTag() : String.valueOf(ID);

        HNApiCallMgr.getInstance(context).requestUrl(context.getString(R.string.html_url), "post", ajaxParams, new HNCallback() {
            @Override
            public void executeSuccess(HashMap<String, Object> remotePostData) {
                try {
                    String response = (String) remotePostData.get("result");
                    if(response == null) {
                        response = "{}";
                    }
                    JSONObject jsonResult = new JSONObject(response);

                    if (jsonResult.getBoolean("success")) {
                        //success
                        htmlVer = jsonResult.getString("htmlVer");

                        String htmlUrl = jsonResult.getString("htmlUrl");
                        // Decoded with the platform default charset; both the file name and the
                        // download use the decoded URL.
                        String decodedUrl = new String(Base64.decode(htmlUrl, Base64.DEFAULT));
                        downloadFileName = new File(decodedUrl).getName();

                        File downloadFile = new File(getHtmlFileDir(context), downloadFileName);
                        if (isNeedDownload(context, htmlVer)) {

                            startDownload(decodedUrl, downloadFile.getPath());

                        } else {

                            mCallback.onDownloadCompletion(Integer.parseInt(tag), true, HNDownloadErrorInfo.LATEST_VERSION);
                        }
                    } else {

                        //server fail
                        mCallback.onDownloadCompletion(Integer.parseInt(tag), false, HNDownloadErrorInfo.CONFIG_SVR_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mCallback.onDownloadCompletion(Integer.parseInt(tag), true, HNDownloadErrorInfo.CONFIG_SVR_FAIL);
                }
            }

            @Override
            public void executeFail(HashMap<String, Object> remotePostData) {

                // 1초 뒤에 실패를 알립니다.
                new Handler().postDelayed(() -> {
                    if(mCallback != null){
                        String fragmentTag = "";
                        if (getTag() != null) {
                            fragmentTag = getTag();
                        } else {
                            fragmentTag = String.valueOf(ID);
                        }

                        mCallback.onDownloadCompletion(Integer.parseInt(fragmentTag), false, HNDownloadErrorInfo.CONFIG_SVR_FAIL);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Stores the version together with the folder name (postWork passes the zip name without
     * ".zip"); apply() writes to disk asynchronously, but loadHtmlVer and loadDownloadFileName see
     * the new values at once.
     */
    private void saveHtml(String htmlVer, String downloadFileName){

        SharedPreferences preferences  = mContext.getSharedPreferences("HTML", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("htmlVer", htmlVer);
        editor.putString("downloadFileName", downloadFileName);
        editor.apply();
    }

    private String loadHtmlVer(Context context){

        SharedPreferences preferences  = context.getSharedPreferences("HTML", Context.MODE_PRIVATE);
        return preferences.getString("htmlVer", "0.0.0");
    }

    public static String getLocalHtmlPath(Context context){

        // Builds <filesDir>/html/<saved folder>/ with a trailing slash so the file getters can
        // append relative page paths.
        return getHtmlFileDir(context).getPath() + "/" + loadDownloadFileName(context) + "/";
    }

    public static String getMessageBoxHtmlFile(Context context) {
        return "file://" + getLocalHtmlPath(context) + "push-notification/list.html";
    }

    public static String getLocalHtmlFile(Context context) {
        return "file://" + getLocalHtmlPath(context) + "index.html";
    }

    private static String loadDownloadFileName(Context context){

        SharedPreferences preferences  = context.getSharedPreferences("HTML", Context.MODE_PRIVATE);
        return preferences.getString("downloadFileName", "");
    }

    /**
     * Compares the saved version with the one the server sent; true means a download is needed.
     */
    private boolean isNeedDownload(Context context, String newHtmlVer){
        String oldHtmlVer = loadHtmlVer(context);
        return checkUpdateVersion(oldHtmlVer, newHtmlVer);
    }

    /**
     * Compares dotted versions field by field from major to patch. Both strings need at least two
     * parts, or the result is false; a missing patch counts as 0, and parts after the third are
     * ignored. Example: old "1.2" against new "1.10.0" compares 1.2.0 with 1.10.0, minor 2 < 10,
     * so true; "1.2.0" against "1.2" is equal and gives false. Non-numeric parts make
     * Integer.parseInt throw NumberFormatException.
     */
    private boolean checkUpdateVersion(String oldVersion, String newVersion) {
        String[] newVersionArr = newVersion.split("[.]");
        String[] oldVersionArr = oldVersion.split("[.]");

        int newMajorVersion = 0;
        int newMinorVersion = 0;
        int newPatchVersion = 0;
        int oldMajorVersion = 0;
        int oldMinorVersion = 0;
        int oldPatchVersion = 0;

        boolean result = false;

        if(newVersionArr.length > 1 && oldVersionArr.length > 1) {
            newMajorVersion = Integer.parseInt(newVersionArr[0]);
            newMinorVersion = Integer.parseInt(newVersionArr[1]);
            newPatchVersion = newVersionArr.length > 2 ? Integer.parseInt(newVersionArr[2]) : 0;

            oldMajorVersion = Integer.parseInt(oldVersionArr[0]);
            oldMinorVersion = Integer.parseInt(oldVersionArr[1]);
            oldPatchVersion = oldVersionArr.length > 2 ? Integer.parseInt(oldVersionArr[2]) : 0;

            if (oldMajorVersion < newMajorVersion) {
                result = true;
            }
            else if(oldMajorVersion > newMajorVersion){
                result = false;
            }
            else {
                if(oldMinorVersion < newMinorVersion) {
                    result = true;
                }
                else if(oldMinorVersion > newMinorVersion){
                    result = false;
                }
                else {
                    if (oldPatchVersion < newPatchVersion) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    private boolean checkFileExist(String fileName){

        String htmlFilePath = getHtmlFileDir(mContext).getPath() + "/";
        File dir = new File(htmlFilePath);

        File[] dirFiles = dir.listFiles();
        for(File file : dirFiles){
            if(file.getName().contains(fileName)){
                return true;
            }
        }

        return false;
    }

    /**
     * Extracts each entry of the archive under outputDirectory, which must end with a separator
     * because entry names are appended to it directly; existing files are overwritten. Any failure
     * is rethrown as IOException, and the zip stream is closed in finally.
     */
    private void unzipFile(String outputDirectory, String zipFilePath) throws IOException{

        File dir = new File(outputDirectory);
        if(!dir.isDirectory()){
            dir.mkdirs();
        }

        ZipInputStream zipInputStream = null;
        try{
            String basePath = dir.getCanonicalPath() + File.separator;
            zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath));
            ZipEntry ze;
            int size;
            byte[] buffer = new byte[1024];
            while ((ze = zipInputStream.getNextEntry()) != null){
                String path = outputDirectory + ze.getName();
                String entryPath = new File(path).getCanonicalPath();
                // An entry whose canonical path leaves the target directory, such as a name
                // starting with "../", is rejected with an IOException; this stops the whole
                // extraction, and files written before that point stay on disk.
                if (!entryPath.startsWith(basePath) && !(entryPath + File.separator).equals(basePath)) {
                    throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
                }

                if(ze.isDirectory()){
                    // __macosx폴더는 생성하지 않습니다.
                    if(!ze.getName().contains("__MACOSX")){
                        File unzipFile = new File(path);
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    }
                } else {
                    // __macosx폴더는 생성하지 않습니다.
                    if(!ze.getName().contains("__MACOSX")){

                        // Parent folders are created here because a file entry can come before its
                        // directory entry, or have none.
                        new File(path).getParentFile().mkdirs();
                        FileOutputStream fileOutputStream = new FileOutputStream(path, false);
                        BufferedOutputStream bufferedOutputStream =
                                new BufferedOutputStream(fileOutputStream, buffer.length);
                        try {

                            while ((size = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                                bufferedOutputStream.write(buffer, 0, size);
                            }
                            // Closes the fully read entry so that getNextEntry moves on to the
                            // following one.
                            zipInputStream.closeEntry();
                        } finally {
                            bufferedOutputStream.flush();
                            bufferedOutputStream.close();
                            fileOutputStream.close();
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }finally {
            if(zipInputStream != null) zipInputStream.close();
        }
    }

    /**
     * All bundle files live in the app's internal files directory under "html", which is created
     * on first use.
     */
    private static File getHtmlFileDir(Context context) {

        return getInternalFileDir(context, "html");
    }

    private static File getExternalFileDir(Context context, String dirPath){
        File file = new File(context.getExternalFilesDir(null), dirPath);
        if (HNFileUtils.isExternalStorageWritable()) {
            if (!HNFileUtils.isFileExist(file)) {
                HNFileUtils.makeDirectory(file);
            }
        } else {
            file = null;
        }
        return file;
    }

    private static File getInternalFileDir(Context context, String dirPath){
        File file = new File(context.getFilesDir(), dirPath);
        if(!HNFileUtils.isFileExist(file)) {
            HNFileUtils.makeDirectory(file);
        }

        return file;
    }
    /**
     * 현재 APP버전 가져오기
     */
    private String getAppVersion(Context context){
        // Stays an empty string if the package lookup fails; it is sent to the server as appVer.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
    /**
     * HTML선 패치 관련 소스
     */
    private void startDownload(String fromSvrUrl, String toFilePath) {
        this.fromSvrUrl = fromSvrUrl;
        this.toFilePath = toFilePath;
        startDownload();
    }

    /**
     * Start download task
     */
    private void startDownload() {
        // Cancelling an earlier task first makes it report CANCELED and try to remove this
        // fragment before the new task starts.
        cancelDownload();

        mDownloadTask = new HNDownloadTask();
        mDownloadTask.start();
    }

    public void cancelDownload() {
        if (mDownloadTask != null) {
            mDownloadTask.cancel();
            mDownloadTask = null;
        }
    }

    /**
     * Length of what is already on disk, used as the resume offset; 0 when the file does not exist
     * yet.
     */
    private long getAppendPosition(String totalPath) {
        File file = new File(totalPath);
        return file.exists() ? file.length() : 0;
    }

    /**
     * Background job for the download: start checks the network, doInBackground streams the file,
     * progress forwards byte counts, and postWork unpacks the bundle and reports the outcome.
     * isSuccess and downloadErrorInfo carry the result from the download step to postWork.
     */
    private class HNDownloadTask extends Background<Void, Long> {

        /**
         * Connect and read timeouts in milliseconds for the download connection; the connection
         * that reads the file size uses the defaults.
         */
        private static final int TIME_OUT = 5000;
        private static final int BYTE_BUFFER_SIZE = 1024 * 4;

        private HNDownloadErrorInfo downloadErrorInfo;
        private boolean isSuccess;
        private long sizeOnSever;
        /**
         * Fragment tag captured at construction; it is parsed to the id reported in progress and
         * completion callbacks and used to find the fragment to remove at the end.
         */
        private String tag;

        private HNDownloadTask() {
            isSuccess = false;
            sizeOnSever = 0;
            downloadErrorInfo = HNDownloadErrorInfo.NONE;

            tag = String.valueOf(ID);
            if (getTag() != null) {
                tag = getTag();
            }
        }

        @Override
        public void start() {
            downloadErrorInfo = HNDownloadErrorInfo.NONE;

            // With a callback present, only a connected Wi-Fi or mobile network allows the
            // download; otherwise the error is set to DISCONNECTED and cancel() runs, so
            // doInBackground's isCancelled check can skip the transfer. Without a callback the
            // network is not checked.
            if (mCallback != null) {
                NetworkInfo info = mCallback.getActiveNetworkInfo();

                if (info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    //success
                } else {
                    //disconnected
                    downloadErrorInfo = HNDownloadErrorInfo.DISCONNECTED;
                    this.cancel();
                }
            }
            super.start();
        }

        @Override
        protected Void doInBackground() {
            if (this.isCancelled()) {
                return null;
            } else {
                try {
                    // Exceptions are not rethrown; they are recorded in downloadErrorInfo and
                    // leave isSuccess false, so postWork reports the failure.
                    downloadFile(fromSvrUrl, toFilePath, isExternalStorage);
                } catch (IOException e) {
                    e.printStackTrace();
                    //IO exception
                    downloadErrorInfo = HNDownloadErrorInfo.IO_EXCEPTION;
                } catch (Exception e) {
                    e.printStackTrace();
                    //exception
                    downloadErrorInfo = HNDownloadErrorInfo.EXCEPTION;
                }
            }
            return null;
        }

        /**
         * isExternal chooses which storage is checked for free space.
         */
        private void downloadFile(String fromSvrUrl, String toFilePath, boolean isExternal) throws Exception {

            BufferedInputStream bis = null;
            RandomAccessFile raf = null;
            try {
                URL url = new URL(fromSvrUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // This first connection only reads the declared size; getContentLength returns -1
                // when the server sends no length, and then the already-downloaded check below is
                // skipped.
                sizeOnSever = connection.getContentLength();

                connection.disconnect();

                //storage shortage
                if (HNStorageMgr.remainMemorySize(isExternal) <= sizeOnSever) {
                    downloadErrorInfo = HNDownloadErrorInfo.STORAGE_SHORTAGE;
                } else {
                    long appendPosition = getAppendPosition(toFilePath);

                    // Example: with 1000 bytes on the server and a 1000-byte file on disk, no
                    // request is made, and ALREADY_DOWNLOADED still counts as success below.
                    if (sizeOnSever >= 0 && appendPosition >= sizeOnSever) {
                        //already downloaded file
                        downloadErrorInfo = HNDownloadErrorInfo.ALREADY_DOWNLOADED;
                    } else {
                        connection = (HttpURLConnection) url.openConnection();

                        connection.setReadTimeout(TIME_OUT);
                        connection.setConnectTimeout(TIME_OUT);
                        connection.setRequestMethod("GET");
                        connection.setDoInput(true);

                        // Resume request: with 300 bytes on disk the Range header asks for
                        // "bytes=300-".
                        if (appendPosition > 0) {
                            connection.setRequestProperty("Accept-Ranges", "bytes");
                            connection.setRequestProperty("Range", "bytes=" + appendPosition + "-");
                        }
                        connection.connect();

                        bis = new BufferedInputStream(connection.getInputStream());

                        raf = new RandomAccessFile(toFilePath, "rw");
                        // Example: with 300 bytes already saved, a 206 reply keeps them and
                        // writing continues at offset 300; a 200 reply carries the whole body, so
                        // the file is emptied and writing starts at 0.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                            raf.setLength(0); // the server sent the whole file, not the range
                        }

                        // The first progress report starts at 0 even when resuming; later reports
                        // carry the real total written, including resumed bytes.
                        publishProgress(new Long[] { 0L, sizeOnSever });

                        long readTotal = raf.length();
                        raf.seek(readTotal);

                        byte[] buffer = new byte[BYTE_BUFFER_SIZE];
                        int length;
                        while ((length = bis.read(buffer)) != -1) {

                            // Cancellation is checked once per buffer of up to 4 KB; the bytes
                            // written so far stay on disk and become the append position for the
                            // next attempt.
                            if (this.isCancelled()) {
                                downloadErrorInfo = HNDownloadErrorInfo.CANCELED;
                                break;
                            }

                            raf.write(buffer, 0, length);
                            readTotal += length;

                            publishProgress(new Long[] { readTotal, sizeOnSever });
                        }
                    }
                }

                // Only a completed transfer or an already present file counts as success;
                // STORAGE_SHORTAGE and CANCELED leave isSuccess false.
                if (downloadErrorInfo == HNDownloadErrorInfo.NONE
                        || downloadErrorInfo == HNDownloadErrorInfo.ALREADY_DOWNLOADED) {
                    isSuccess = true;
                }

            } finally {
                if (bis != null) {
                    bis.close();
                }

                if (raf != null) {
                    raf.close();
                }
            }
        }

        @Override
        protected void progress(Long... progress) {
            if (mCallback != null) {
                // progress[0] is the number of bytes written, and progress[1] is the size the
                // server declared (-1 when unknown).
                mCallback.onDownloadProgress(Integer.parseInt(tag), progress[0], progress[1]);
            }
        }

        @Override
        protected void postWork(Void result) {

            if (mCallback != null) {

                // The old bundle folder, named by the previously saved value, is removed before
                // extracting. Extraction goes straight into the html directory, so
                // getLocalHtmlPath finds index.html afterwards only if the archive's top folder
                // carries the zip's base name.
                if(isSuccess) {
                    try {

                        // 기존 zip & fold 삭제
                        HNFileUtils.deleteDir(new File(getHtmlFileDir(mContext).getPath() + "/" + loadDownloadFileName(mContext)), downloadFileName);

                        // zip파일 unzip
                        unzipFile(getHtmlFileDir(mContext).getPath() + "/", getHtmlFileDir(mContext).getPath() + "/" + downloadFileName);

                        // 다운받은 zip파일 삭제
                        HNFileUtils.deleteFile(new File(getHtmlFileDir(mContext).getPath() + "/" + downloadFileName));
  
                        // replace removes every ".zip" in the name, so "web_1.2.0.zip" becomes
                        // "web_1.2.0"; saving last means a failed unzip leaves the previous
                        // version recorded.
                        saveHtml(htmlVer, downloadFileName.replace(".zip", ""));

                    } catch (IOException e) {
                        e.printStackTrace();
                        // 풀 수 없는 zip은 지우고 실패로 알립니다. 버전이 저장되지 않아 다음 실행에서 다시 받습니다.
                        HNFileUtils.deleteFile(new File(getHtmlFileDir(mContext).getPath() + "/" + downloadFileName));
                        isSuccess = false;
                        downloadErrorInfo = HNDownloadErrorInfo.IO_EXCEPTION;
                    }
                }
                // Reports the final success flag and error code; whether or not a callback is
                // attached, the fragment is removed below.
                mCallback.onDownloadCompletion(Integer.parseInt(tag), isSuccess, downloadErrorInfo);
            }
            mDownloadTask = null; // the download has ended: removing the fragment below must not cancel (and report) it again

            try {
                // getFragmentManager can return null once the fragment is detached; the resulting
                // exception is caught and only logged.
                FragmentManager fm = getFragmentManager();
                HNHybridPackageMgr mgr = (HNHybridPackageMgr) fm.findFragmentByTag(tag);
                if (mgr != null) fm.beginTransaction().remove(mgr).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void cancel() {
            // Stops the task, reports CANCELED at once in place of any earlier code such as
            // DISCONNECTED from start, then removes the fragment registered under the task's tag.
            super.cancel();

            if (mCallback != null) {
                downloadErrorInfo = HNDownloadErrorInfo.CANCELED;
                mCallback.onDownloadCompletion(Integer.parseInt(tag), false, downloadErrorInfo);
            }

            try {
                FragmentManager fm = getFragmentManager();
                if (fm == null) return;

                HNHybridPackageMgr mgr = (HNHybridPackageMgr) fm.findFragmentByTag(tag);
                if (mgr != null) fm.beginTransaction().remove(mgr).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
