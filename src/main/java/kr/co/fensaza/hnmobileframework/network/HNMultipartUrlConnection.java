/*
 * Uploads one file to a server as a multipart/form-data POST and hands the server's reply to an
 * HNCallback. The caller sets the URL, headers, form fields and file mode through the setters,
 * then calls start. start runs requestUpload on an io-scheduler thread and delivers the result on
 * the main thread. requestUpload writes the form fields first, then streams the file in 4096-byte
 * reads while reporting progress to the HNProgressListener. cancel disposes the pending
 * subscription, and mIsOriginFile chooses whether the file string is read as a path or as a
 * content URI.
 */
package kr.co.fensaza.hnmobileframework.network;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kr.co.fensaza.hnmobileframework.base.HNActivity;

public class HNMultipartUrlConnection {
    /**
     * Built eagerly with the deprecated constructor, so it has no callback or listener; start
     * drops its results.
     */
    private static final HNMultipartUrlConnection mInstance = new HNMultipartUrlConnection();

    private final Context mContext;
    private final String LINE_END = "\r\n";
    private final String TWO_HYPHENS = "--";
    /**
     * Fixed once per instance when it is built, so every request from one instance uses the same
     * delimiter between parts.
     */
    private final String BOUNDARY = "*****" + System.currentTimeMillis() + "*****";

    private HNCallback mCallback;
    private Disposable backgroundTask;
    private HNProgressListener mListener;

    private String mHostUrl = "";
    /**
     * When true, the file string is opened as a filesystem path; when false, it is parsed as a URI
     * and read through the ContentResolver.
     */
    private boolean mIsOriginFile = false;

    private Map<String, String> mHeader = new HashMap<>();
    private Map<String, Object> mParam = new HashMap<>();

    @Deprecated
    private HNMultipartUrlConnection() {
        mContext = HNActivity.baseContext;
    }

    public HNMultipartUrlConnection(Context context, HNCallback callback, HNProgressListener listener) {
        mContext = context;
        mCallback = callback;
        mListener = listener;
    }

    @Deprecated
    public static HNMultipartUrlConnection getInstance() {
        return mInstance;
    }

    public HNMultipartUrlConnection setUrl(String url) {
        mHostUrl = url;
        return this;
    }

    public void setOrigin(boolean value) {
        mIsOriginFile = value;
    }


    public void setHeader(Map<String, String> header) {
        // Replaces the whole map rather than merging into it; null is accepted, since
        // requestUpload checks for it before iterating.
        mHeader = header;
    }

    public void setParam(Map<String, Object> param) {
        mParam = param;
    }

    /**
     * Blocks the calling thread and returns the body text only for HTTP 200. It returns null for
     * any other status, a malformed URL or a file that can't be opened, and other IOExceptions
     * propagate to start.
     */
    private String requestUpload(String paramName, String fileUri) throws IOException {
        DataOutputStream outputStream = null;
        HttpURLConnection conn = null;
        String response = null;

        Uri uri = null;
        String mimeType = null;
        InputStream inputStream = null; // 업로드할 파일의 InputStream
        long totalFileSize = 0;


        Cursor cursor = null;
        int sizeIndex = 0;

        try {
            uri = Uri.parse(fileUri);
            // Used for the part's filename in both modes and for the byte count in path mode; for
            // a URI string, getName yields its last path segment.
            File sourceFile = new File(fileUri);
            //원본데이터를 업로드 하는 경우(이미지 등..)
            if (mIsOriginFile) {
                mimeType = getMimeType(fileUri);
                totalFileSize = sourceFile.length();
                inputStream = new FileInputStream(fileUri);
            }
            //URI 로 넘어 온 데이터를 업로드 하는 경우
            else {
                cursor = mContext.getContentResolver().query(uri, null, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        sizeIndex = cursor.getColumnIndex("_size");
                        // totalFileSize stays 0 when the query returns no cursor or no rows, and
                        // the progress calculation treats 0 as unknown.
                        totalFileSize = cursor.getInt(sizeIndex);
                    }
                }

                mimeType = mContext.getContentResolver().getType(uri);
                inputStream = mContext.getContentResolver().openInputStream(uri);

            }
            Log.d("DEMO", "mimeType: " + mimeType);
            final URL url = new URL(mHostUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Chunked streaming sends the body in 1024-byte chunks without a Content-Length, so
            // the file need not be buffered whole to measure it.
            conn.setChunkedStreamingMode(1024);
            conn.setRequestMethod("POST");

            if (mHeader != null && mHeader.size() > 0) {
                for (String key : mHeader.keySet()) {
                    conn.setRequestProperty(key, mHeader.get(key));
                }
            }

            // These are set after the custom headers, so they replace any same-named entries
            // passed to setHeader.
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            outputStream = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));

            if (mParam != null && mParam.size() > 0) {
                for (String key : mParam.keySet()) {
                    outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + LINE_END);
                    // The leading LINE_END supplies the blank line that ends the part headers, and
                    // the value is encoded as UTF-8 while the headers use writeBytes.
                    outputStream.write((LINE_END + mParam.get(key).toString() + LINE_END).getBytes(StandardCharsets.UTF_8));
                }
            }

            outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
            // This is the file part's header block; the blank line written after Content-Type
            // separates it from the raw file bytes.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + paramName + "\";filename=\"" + sourceFile.getName() + "\"" + LINE_END);
            outputStream.writeBytes("Content-Type: " + mimeType + LINE_END);
            outputStream.writeBytes(LINE_END);

            int bytesRead;
            int bufferSize = 4096;
            long totalBytesRead = 0;
            byte[] buffer = new byte[bufferSize];

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                totalBytesRead += bytesRead;
                if (mListener != null) {
                    // size is unknown (0) when the provider reports no size
                    int progress = totalFileSize > 0 ? (int) ((totalBytesRead * 100) / totalFileSize) : 0;
                    mListener.onProgress(progress, totalBytesRead, totalFileSize);
                }
                outputStream.write(buffer, 0, bytesRead);
            }

            if (mListener != null) {
                // Fires once all file bytes are written but before the server's reply is awaited.
                mListener.showUploadLoading();
            }

            outputStream.writeBytes(LINE_END);
            // The closing delimiter carries two trailing hyphens, which marks the end of the
            // multipart body.
            outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);
            outputStream.flush();
            inputStream.close();

            int responseCode = conn.getResponseCode();
            Log.d("DEMO", "responseCode: " + responseCode);

            // Only 200 counts as success; any other code leaves response null, and start then
            // reports a failure.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedInputStream responseStream = new BufferedInputStream(conn.getInputStream());
                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));

                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = responseStreamReader.readLine()) != null) {
                    // Every line, including the last, ends with "\n" regardless of the server's
                    // own line endings.
                    stringBuilder.append(line).append("\n");
                }
                responseStreamReader.close();

                response = stringBuilder.toString();

                Log.d("DEMO", "response String : " + response);
            } else {
                if (mListener != null) {
                    mListener.onProgressDone();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
        } finally {
            // Runs on every path, including propagated IOExceptions. The cursor, connection and
            // output stream are released here, while inputStream is closed only on the normal
            // path.
            if (cursor != null) {
                cursor.close();
            }

            if (conn != null) {
                conn.disconnect();
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("DEMO", "Call finally");
        }

        return response;
    }

    public void start(String paramName, String file) {
        Map<String, String> resultMap = new HashMap<>();
        // fromCallable may not emit null, so the map is always returned. A null upload result
        // still stores the key with a null value, while a caught exception leaves the key absent.
        backgroundTask = Observable.fromCallable(() -> {
                    try {
                        String result = requestUpload(paramName, file);
                        resultMap.put("result", result);
                    } catch (Exception e) {
                        if (mListener != null) mListener.onProgressDone();
                    }

                    return resultMap;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The single result has arrived, so the subscription is released; a later
                    // cancel then does nothing.
                    backgroundTask.dispose();

                    // On a non-200 reply, the listener receives onProgressDone twice: once inside
                    // requestUpload and once here.
                    if (mListener != null) mListener.onProgressDone();
                    // The instance of getInstance() has no callback to hand the result to.
                    if (mCallback == null) return;

                    HashMap<String, Object> returnMap = new HashMap<>();
                    if (response != null && response.containsKey("result")) {
                        String value = response.get("result");
                        Log.w("DEBUG", "value: " + value);
                        // Both a null body (non-200, bad URL or missing file) and a missing key
                        // (exception) end in executeFail with "Server Error".
                        if (value == null) {
                            returnMap.put("error", "Server Error");
                            mCallback.executeFail(returnMap);
                        } else {
                            returnMap.put("result", value);
                            mCallback.executeSuccess(returnMap);
                        }
                    } else {
                        returnMap.put("error", "Server Error");
                        mCallback.executeFail(returnMap);
                    }
                });
    }

    public void cancel() {
        // Disposing before the result arrives means neither the listener nor the callback is
        // invoked from the subscriber.
        if (backgroundTask != null && !backgroundTask.isDisposed()) {
            backgroundTask.dispose();
        }
    }

    private String getMimeType(String fileUrl) {
        String mimeType = null;
        // The extension is taken from the URL-style string, and getMimeTypeFromExtension returns
        // null when the extension is not known.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        mimeType = mime.getMimeTypeFromExtension(extension);
        return mimeType;
    }
}
