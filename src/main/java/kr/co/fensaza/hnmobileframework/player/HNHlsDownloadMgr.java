/*
 * Downloads an HLS stream into an on-disk cache folder from inside a headless fragment attached to
 * a foreground activity, with one fragment per download id used as its tag. getInstance finds or
 * adds the fragment. startDownload checks the network through the host, which must implement
 * HNHlsDownloadCallback, then runs the blocking ExoPlayer download on an RxJava io thread and
 * delivers completion on the main thread. Progress flows from the downloader through onProgress to
 * the host. Each finish path removes the fragment, and its onDestroy cancels a task still running.
 */
package kr.co.fensaza.hnmobileframework.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloader;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kr.co.fensaza.hnmobileframework.network.HNDownloadErrorInfo;
import kr.co.fensaza.hnmobileframework.utils.HNFileUtils;

/**
 * HLS파일 다운로드용 클래스
 * 포그라운드 Activity에서 사용됨
 *
 */
public class HNHlsDownloadMgr extends Fragment implements Downloader.ProgressListener {

      private HNHlsDownloadCallback mCallback;
      /**
       * Number of live download fragments: onCreate adds one and onDestroy subtracts one, and
       * because the fragment is retained a configuration change leaves it unchanged.
       */
      public static int CURRENT_DOWNLOAD_CNT = 0;

      /**
       * Error sent with the next completion report; reset to NONE at each start and written on the
       * io thread when the download throws.
       */
      private HNDownloadErrorInfo downloadErrorInfo = HNDownloadErrorInfo.NONE;

      /**
       * Reuses a fragment already registered under this tag, so two calls with one id share the
       * same manager.
       */
      public static HNHlsDownloadMgr getInstance(FragmentManager fragmentManager, String id) {
            HNHlsDownloadMgr result = (HNHlsDownloadMgr) fragmentManager.findFragmentByTag(id + "");
            if (result == null) {
                  result = new HNHlsDownloadMgr();
                  fragmentManager.beginTransaction().add(result, id).commit();
            }
            return result;
      }

      /** SimpleCache allows one instance per folder in a process, so each folder keeps its cache. */
      private static final Map<String, SimpleCache> CACHES = new HashMap<>();

      /**
       * Synchronized so concurrent callers cannot create two caches for one folder; the map is
       * keyed by absolute path and shared with HNHlsDownloadServiceMgr.
       */
      static synchronized SimpleCache getCache(File folder) {
            if (!CACHES.containsKey(folder.getAbsolutePath())) {
                  // NoOpCacheEvictor never evicts, so every downloaded segment stays in the folder.
                  CACHES.put(folder.getAbsolutePath(), new SimpleCache(folder, new NoOpCacheEvictor()));
            }
            return CACHES.get(folder.getAbsolutePath());
      }

      @Override
      public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained so the fragment and its running task survive activity recreation; onCreate
            // and onDestroy then run once per download rather than once per configuration change.
            this.setRetainInstance(true);
            CURRENT_DOWNLOAD_CNT++;
      }

      @Override
      public void onAttach(Context context) {
            super.onAttach(context);
            // The host must implement HNHlsDownloadCallback; any other host throws
            // ClassCastException here.
            mCallback = (HNHlsDownloadCallback)context;
      }

      @Override
      public void onDetach() {
            super.onDetach();
            // While detached, progress and completion reports are dropped, and startDownload skips
            // its network check.
            mCallback = null;
      }

      @Override
      public void onDestroy() {
            // Disposes a task still running and reports CANCELED before the count drops.
            cancelDownload();
            CURRENT_DOWNLOAD_CNT--;
            super.onDestroy();
      }


   /**
    * Handle to the running Rx download; disposed once its result is delivered or cancel() runs.
    */
   private Disposable backgroundTask;

      public void startDownload(String fromSvrUrl, String toFilePath) {
            // toFilePath is used as the folder for the SimpleCache, so the stream is stored as
            // cached segments.
            File file = HNFileUtils.makeDirectory(new File(toFilePath));

            SimpleCache cache = getCache(file);

            // Segments are fetched over HTTP with the user agent HN_HLS through this cache.
            CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                    .setCache(cache).setUpstreamDataSourceFactory(new DefaultHttpDataSourceFactory("HN_HLS", null));

            Uri uri = Uri.parse(fromSvrUrl);

            HlsDownloader downloader = new HlsDownloader(MediaItem.fromUri(uri), cacheDataSourceFactory);

            // A repeated start on the same fragment drops the earlier task first, and that task's
            // result is then never delivered.
            if (backgroundTask != null) {
                  backgroundTask.dispose();
                  backgroundTask = null;
            }

            HashMap<String, Object> map = new HashMap<>();
            downloadErrorInfo = HNDownloadErrorInfo.NONE;
            // Without an attached host the network check is skipped and the download runs, but its
            // result reaches no one.
            if (mCallback != null) {
                  NetworkInfo activeNetworkInfo = mCallback.getActiveNetworkInfo();
                  // Only a connected Wi-Fi or mobile network passes. No network, a disconnected
                  // one, or any other type reports DISCONNECTED and downloads nothing.
                  if (activeNetworkInfo == null || activeNetworkInfo.isConnected() == false || (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) == false) {

                        downloadErrorInfo = HNDownloadErrorInfo.DISCONNECTED;
                        mCallback.onDownloadCompletion(getTag(), false, downloadErrorInfo);

                        // backgroundTask is still null here, so cancel() sends no second CANCELED
                        // report and only removes this fragment.
                        cancel();
                        return;
                  }
            }

           // The map carries the flag to the main thread as the Observable's item, because
           // fromCallable cannot emit null.
           backgroundTask = Observable.fromCallable(() -> {
                  boolean bDone = false;
                  // The io thread may get here before subscribe() has returned and set backgroundTask.
                  if (backgroundTask == null || !backgroundTask.isDisposed()) {
                        try {
                              // Blocks this io thread until the stream is cached; progress arrives
                              // through onProgress while download() runs.
                              downloader.download(HNHlsDownloadMgr.this);
                            bDone = true;

                        } catch (Exception e) {
                              e.printStackTrace();

                              // Read later on the main thread by the subscriber, which reports it
                              // together with bDone false.
                              downloadErrorInfo = HNDownloadErrorInfo.EXCEPTION;
                        }
                  }
                  map.put("result", bDone);
                  return map;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {

                          // When startDownload runs on the main thread, backgroundTask is assigned
                          // before this main-thread callback runs; disposing it makes a later
                          // cancel() skip the CANCELED report.
                          backgroundTask.dispose();

                          if (result != null && result.containsKey("result")) {
                                Boolean bDone = (Boolean) result.get("result");
                              if (mCallback != null && bDone != null) {
                                // errorCode is NONE after a successful download and EXCEPTION
                                // after a failed one.
                                mCallback.onDownloadCompletion(getTag(), bDone, downloadErrorInfo);                               
                              }

                              // Removing the fragment triggers onDestroy, whose cancelDownload now
                              // finds a disposed task and reports nothing more.
                              FragmentManager fragmentManager = getFragmentManager();
                              if (fragmentManager != null) {
                                     HNHlsDownloadMgr fragment = (HNHlsDownloadMgr) fragmentManager.findFragmentByTag(getTag());
                                     if (fragment != null) {
                                           fragmentManager.beginTransaction().remove(fragment).commit();
                                     }
                              }
                              
                          }
                    });
      }

      public void cancelDownload() {
            cancel();
      }

      /**
       * Disposes a running task and then reports CANCELED if attached, and removes this fragment
       * from its manager.
       */
      private void cancel() {
            // Reports only for a task still live, so onDestroy after a normal finish sends no
            // CANCELED.
            if (backgroundTask != null && !backgroundTask.isDisposed()) {
                  backgroundTask.dispose();
            
                  if (mCallback != null) {

                      // 여기서 취소 에러 다지정해야됨
                      downloadErrorInfo = HNDownloadErrorInfo.CANCELED;
                      mCallback.onDownloadCompletion(getTag(), false, downloadErrorInfo);
                  }
            }

            // Removal is attempted even when nothing was running, so a cancel detaches this
            // fragment whenever it is still registered.
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                HNHlsDownloadMgr fragment = (HNHlsDownloadMgr) fragmentManager.findFragmentByTag(getTag());
                if (fragment != null) {
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
            }
      }

      private void publishProgress(long percent, long downloaded) {
            if (mCallback != null) {
                  // Argument order follows the callback: the percentage, then the bytes.
                  mCallback.onDownloadProgress(getTag(), percent, downloaded);
            }
      }

      @Override
      public void onProgress(long contentLength, long totalBytesDownloaded, float downloadPercentage) {
            // Truncates the percentage, e.g. 42.7 becomes 42; contentLength is not forwarded.
            publishProgress((long) downloadPercentage, totalBytesDownloaded);
      }
}
