/*
 * Fetches images requested by the web page, keeps them in a disk cache and replies with a path the
 * page can load. addJob wraps each request in an ImageCacheRunnable and hands it to the inherited
 * job queue. The runnable hashes the request's command (the image URL) into a cache key and
 * downloads and decodes the image only when that key is missing. It then stores the bitmap and
 * rewrites the cached file's path from the cache directory to ./img/. The result goes back through
 * sendMessage as a SUCCESS or FAIL Message carrying the original request, the path and any
 * exception.
 */
package kr.co.fensaza.hnmobileframework.hybrid.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import kr.co.fensaza.hnmobileframework.imagecache.DiskLruImageCache;
import kr.co.fensaza.hnmobileframework.imagecache.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCacheManager extends BaseManager {
    // ================================================================================================
    // Members
    // ================================================================================================
    private String mCacheDir;
    private DiskLruImageCache mDiskLruImageCache;

    // ================================================================================================
    // Constructors
    // ================================================================================================

    /**
     * @param cacheDir 이미지를 저장할 경로
     */
    public ImageCacheManager(Context context, WebView webView, String cacheDir) {
        super(context, webView);
        this.mCacheDir = cacheDir;

        // The cache is built on the same cacheDir that run later strips from file paths, so the
        // two must match for the ./img/ rewrite to produce a usable path.
        mDiskLruImageCache = new DiskLruImageCache(context, "cache", 1024 * 1024, Bitmap.CompressFormat.JPEG, 70, cacheDir);
    }

    // ================================================================================================
    // Public Methods
    // ================================================================================================
    @Override
    public void addJob(JSONObject jsonObject) {
        super.addJob(new ImageCacheRunnable(jsonObject));
    }

    // ================================================================================================
    // Internal or Helper Classes
    // ================================================================================================
    class ImageCacheRunnable implements Runnable {
        private final String TAG = getClass().getSimpleName();
        JSONObject json;

        ImageCacheRunnable(JSONObject json) {
            this.json = json;
        }

        @Override
        public void run() {
            Log.d(TAG, "job : " + json.toString());
            String cachedEncImgPath = "";
            Exception error = null;
            Bitmap bitmap = null;

            String command = "";
            try {
                command = json.getString("command");
            } catch (JSONException e) {
                e.printStackTrace();
                error = e;
            }
            // The key is hashed from the URL as received, before getEncodedUrl rewrites it, so the
            // cache entry does not depend on the encoding. If reading command failed, the job goes
            // on with an empty command, but error is already set, so the reply is FAIL.
            String itemId = ImageUtils.hashKeyForDisk(command);

            if (mDiskLruImageCache.containsKey(itemId)) {
                cachedEncImgPath = mDiskLruImageCache.getFile(itemId);
            } else {
                HttpURLConnection urlConnection = null;
                try {
                    command = getEncodedUrl(command);

                    URL url = new URL(command);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                    InputStream inputStream = urlConnection.getInputStream();
                    // decodeStream returns null for data it cannot decode as an image; bitmap then
                    // stays null, and that case is handled after the download block.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    error = e;
                } catch (IOException e) {
                    e.printStackTrace();
                    error = e;
                } finally {
                    // The broad catch also covers a call on a connection that was never opened,
                    // for example after a malformed URL; in that case the exception caught here
                    // becomes the reported error.
                    try {
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        error = e;
                    }
                }
                if (bitmap != null) {
                    mDiskLruImageCache.put(itemId, bitmap);
                    cachedEncImgPath = mDiskLruImageCache.getFile(itemId);
                }
                // A download that threw nothing but left no cached file, such as a response that
                // is not an image, is still reported as a failure.
                if (cachedEncImgPath.isEmpty() && error == null) {
                    error = new IOException("이미지를 저장하지 못했습니다: " + command);
                }
            }
            // Turns the disk path into a page-relative one: with cacheDir "/c/", a file "/c/k.0"
            // becomes "./img/k.0". On failure the path stays empty.
            String path = cachedEncImgPath.replace(mCacheDir, "./img/");

            Message msg = new Message();
            msg.what = (error != null ? FAIL : SUCCESS);
            Bundle bundle = new Bundle();
            bundle.putString("key_json_request", json.toString());
            bundle.putString("key_response", path);
            if (error != null) {
                bundle.putSerializable("key_error_exception", error);
            }
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * URL안에 한글이 들어간 경우를 위해 파일 이름을 URLEncode한 주소를 반환한다.
         */
        private String getEncodedUrl(String originUrl) {
            File file = new File(originUrl.split("[?#]")[0]);
            String orgFileName = file.getName();
            String newHost = originUrl.substring(0, originUrl.split("[?#]")[0].lastIndexOf(orgFileName));
            try {
                originUrl = newHost + URLEncoder.encode(orgFileName, "utf-8").replace("+", "%20")
                        + originUrl.substring(newHost.length() + orgFileName.length());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return originUrl;
        }
    }
}
