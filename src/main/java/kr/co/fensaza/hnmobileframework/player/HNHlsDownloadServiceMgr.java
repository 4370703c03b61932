/*
 * Runs HLS downloads in a started service so they can continue without a foreground activity.
 * Callers send ACTION_START_HLS_DOWNLOAD with an id, source URL, cache folder and optional title,
 * or ACTION_CANCEL_HLS_DOWNLOAD with an id. Each download becomes an AsyncTask stored with its
 * settings in taskMap under that id. Task progress and completion go through the internal
 * mCallback, which updates a per-download progress notification and sends
 * BROADCAST_MESSAGE_DOWNLOAD_PROGRESS or BROADCAST_MESSAGE_DOWNLOAD_COMPLETION intents carrying
 * the KEY_ extras. The notification id and the cancel PendingIntent both come from the download's
 * start time, and completion removes the map entry.
 */
package kr.co.fensaza.hnmobileframework.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloader;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kr.co.fensaza.hnmobileframework.R;
import kr.co.fensaza.hnmobileframework.network.HNDownloadErrorInfo;
import kr.co.fensaza.hnmobileframework.utils.HNFileUtils;

/**
 * HLS파일 다운로드용 클래스
 * Service에서 호출
 */
public class HNHlsDownloadServiceMgr extends Service {

      public static final String ACTION_START_HLS_DOWNLOAD = "start_hls_download";
      public static final String ACTION_CANCEL_HLS_DOWNLOAD = "cancel_hls_download";

      public static final String BROADCAST_MESSAGE_DOWNLOAD_PROGRESS = "HNHlsDownloadServiceMgr.progress";
      public static final String BROADCAST_MESSAGE_DOWNLOAD_COMPLETION = "HNHlsDownloadServiceMgr.completion";

      public static final String KEY_PROGRESS = "progress";
      public static final String KEY_TOTAL = "total";
      public static final String KEY_ID = "id";

      public static final String KEY_SUCCESS = "success";

      public static final String KEY_ERROR_CODE = "errorCode";

      public static final String KEY_FROM_SEVER_URL = "fromSvrUrl";
      public static final String KEY_TO_FILE_PATH = "toFilePath";
      public static final String KEY_TITLE = "title";

      /**
       * Maps a download id to its task and settings; created lazily by startDownload and used from
       * onStartCommand and the AsyncTask main-thread hooks.
       */
      private Map<String, DownloadVo> taskMap = null;

      @Override
      public IBinder onBind(Intent intent) {
            // Returning null means clients cannot bind; the service runs only through start
            // intents.
            return null;
      }

      @Override
      public int onStartCommand(Intent intent, int flags, int startId) {
            // Intents without an action, including the null intent a sticky restart delivers, are
            // ignored.
            if (intent != null && intent.getAction() != null) {
                  if (ACTION_START_HLS_DOWNLOAD.equals(intent.getAction())) {
                        DownloadVo downloadVo = new DownloadVo();
                        downloadVo.fromSvrUrl = intent.getStringExtra(KEY_FROM_SEVER_URL);
                        downloadVo.toFilePath = intent.getStringExtra(KEY_TO_FILE_PATH);
                        downloadVo.title = intent.getStringExtra(KEY_TITLE);

                        startDownload(intent.getStringExtra(KEY_ID), downloadVo);
                  } else if (ACTION_CANCEL_HLS_DOWNLOAD.equals(intent.getAction())) {
                        cancelDownload(intent.getStringExtra(KEY_ID));
                  }
            }
            // START_STICKY asks the system to recreate the service after it is killed, but a new
            // instance starts with no taskMap, so downloads in progress are not resumed.
            return START_STICKY;
      }

      @Override
      public void onTaskRemoved(Intent rootIntent) {
            // Removing the app's task stops the service, and onDestroy then clears its
            // notifications.
            this.stopSelf();
      }

      @Override
      public void onDestroy() {
            // cancelAll clears every notification this app posted, not only the download ones.
            closeNotificationAll();
            super.onDestroy();
      }


      private void startDownload(String id, DownloadVo downloadVo) {
            if (taskMap == null) {
                  taskMap = new HashMap<>();
            }

            // Starting an id that is already running cancels the old task first; that task's
            // onCancelled later finds the new entry and stays silent, so only the new run reports.
            cancelDownload(id);

            File file = HNFileUtils.makeDirectory(new File(downloadVo.toFilePath));

            // Shares the fragment manager's per-folder cache map, so a folder opened by both gets
            // one SimpleCache.
            SimpleCache cache = HNHlsDownloadMgr.getCache(file);

            DefaultHttpDataSourceFactory factory = new DefaultHttpDataSourceFactory("HN_HLS", null);
            CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(factory);

            Uri uri = Uri.parse(downloadVo.fromSvrUrl);

            HlsDownloader downloader = new HlsDownloader(MediaItem.fromUri(uri), cacheDataSourceFactory);


            HNHlsDownloadTask downloadTask = new HNHlsDownloadTask(downloader);
            downloadTask.mId = id;
            // THREAD_POOL_EXECUTOR lets several downloads run at once; onPreExecute runs
            // synchronously inside this call, before the entry below is stored.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);

            downloadVo.downloadTask = downloadTask;
            // Start time in milliseconds, later cast to int as the notification id and
            // PendingIntent request code.
            downloadVo.timeMillis = System.currentTimeMillis();

            taskMap.put(id, downloadVo);

            // Reassigns each entry's priority in HashMap iteration order, which is unrelated to
            // start order: the first key gets PRIORITY_MAX (2), each next one one less, floored at
            // PRIORITY_MIN (-2); six downloads get 2, 1, 0, -1, -2, -2.
            int priority = Notification.PRIORITY_MAX;
            for (String key : taskMap.keySet()) {
                  DownloadVo vo = taskMap.get(key);
                  vo.priority = priority;
                  // Putting an existing key back is not a structural change, so the loop's
                  // iterator stays valid.
                  taskMap.put(key, vo);

                  if (priority > Notification.PRIORITY_MIN) {
                        priority--;
                  }
            }

            // New priorities reach other downloads' notifications only at their next progress
            // update.
            showNotification(id, 0);
            // send
            Intent intent = new Intent(BROADCAST_MESSAGE_DOWNLOAD_PROGRESS);
            // Announces the start as progress 0 with 0 bytes, before any real progress arrives.
            intent.putExtra(KEY_ID, id);
            intent.putExtra(KEY_PROGRESS, 0);
            intent.putExtra(KEY_TOTAL, 0);
            sendBroadcast(intent);
      }

      private void cancelDownload(String id) {
            if (this.taskMap != null) {
                  DownloadVo downloadVo = taskMap.get(id);
                  if (downloadVo != null) {
                        HNHlsDownloadTask downloadTask = downloadVo.downloadTask;
                        if (downloadTask != null) {
                              // cancel(true) interrupts the worker; onCancelled then reports
                              // CANCELED, which removes the map entry, unless a new start has
                              // replaced the entry. An unknown id does nothing.
                              downloadTask.cancel(true);
                              // Runs while the entry still exists, because closeNotification reads
                              // its start time.
                              closeNotification(id);
                        }
                  }

            }
      }


      /**
       * Per-download record: notification priority, the running task, the start intent extras and
       * the start time used as notification id.
       */
      private class DownloadVo {
            private int priority = 0;

            private HNHlsDownloadTask downloadTask = null;
            private String fromSvrUrl = null;
            private String toFilePath = null;
            private String title = null;

            private long timeMillis = 0;
      }


      /**
       * One download on a pool thread: onPreExecute checks the network, doInBackground blocks in
       * HlsDownloader.download, then AsyncTask calls onPostExecute or, once cancelled, onCancelled
       * on the main thread.
       */
      private class HNHlsDownloadTask extends AsyncTask<String, Long, Boolean> implements Downloader.ProgressListener {
            private HlsDownloader downloader;
            private HNDownloadErrorInfo downloadErrorInfo = HNDownloadErrorInfo.NONE;
            /**
             * Set by startDownload before execution, so a report made before doInBackground, such
             * as a cancel in onPreExecute, carries the id.
             */
            private String mId = "";

            HNHlsDownloadTask(HlsDownloader downloader) {
                  super();
                  this.downloader = downloader;
            }

            @Override
            public void onProgress(long contentLength, long totalBytesDownloaded, float downloadPercentage) {
                  // Routes through onProgressUpdate on the main thread; 42.7 percent with
                  // 1,000,000 bytes arrives as values {42, 1000000}.
                  publishProgress((long) downloadPercentage, totalBytesDownloaded);
            }

            @Override
            protected void onPreExecute() {
                  // Same network rule as HNHlsDownloadMgr: only a connected Wi-Fi or mobile
                  // network passes.
                  downloadErrorInfo = HNDownloadErrorInfo.NONE;
                  if (mCallback != null) {
                        NetworkInfo activeNetworkInfo = mCallback.getActiveNetworkInfo();
                        if (activeNetworkInfo == null || activeNetworkInfo.isConnected() == false || (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) == false) {

                              downloadErrorInfo = HNDownloadErrorInfo.DISCONNECTED;
                              // Cancelling here means the download does not start; AsyncTask later
                              // calls onCancelled on the main thread, by which time startDownload
                              // has stored the entry, so DISCONNECTED is reported.
                              this.cancel(true);
                        }
                  }
            }

            @Override
            protected Boolean doInBackground(String... ids) {
                  boolean bSuc = false;
                  // A null or empty argument keeps the mId set by startDownload.
                  if (ids[0] != null && !ids[0].isEmpty()) {
                        mId = ids[0];
                  }

                  // Catches a cancel that lands between scheduling and this point.
                  if (!this.isCancelled()) {
                        try {
                              downloader.download(this);
                              bSuc = true;
                        } catch (Exception e) {
                              e.printStackTrace();
                              // Marks the failure so onPostExecute reports EXCEPTION; if the task
                              // was cancelled, onCancelled replaces it with CANCELED.
                              this.downloadErrorInfo = HNDownloadErrorInfo.EXCEPTION;
                        }
                  }
                  return bSuc;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                  super.onProgressUpdate(values);
                  if (mCallback != null) {
                        // values[0] is the percentage and values[1] the bytes, matching the
                        // callback's argument order.
                        mCallback.onDownloadProgress(mId, values[0], values[1]);
                  }
            }

            @Override
            protected void onPostExecute(Boolean bDone) {
                  if (mCallback != null && bDone != null) {
                        mCallback.onDownloadCompletion(mId, bDone, this.downloadErrorInfo);
                  }
            }

            @Override
            protected void onCancelled(Boolean bDone) {
                  // Reports only when the map entry for mId still holds this task, so a task
                  // replaced by a restart of the same id stays silent.
                  if (mCallback != null && taskMap.get(mId) != null && taskMap.get(mId).downloadTask == this) {
                        // Keeps DISCONNECTED set in onPreExecute; NONE or EXCEPTION becomes
                        // CANCELED.
                        if (this.downloadErrorInfo != HNDownloadErrorInfo.DISCONNECTED) {
                              this.downloadErrorInfo = HNDownloadErrorInfo.CANCELED;
                        }
                        mCallback.onDownloadCompletion(mId, false, this.downloadErrorInfo);
                  }
            }
      }

      /**
       * Service-side callback; its progress and completion calls come from the AsyncTask
       * main-thread hooks.
       */
      private final HNHlsDownloadCallback mCallback = new HNHlsDownloadCallback() {
            @Override
            public void onDownloadProgress(String id, long percent, long downloaded) {
                  // The percentage drives a progress bar with a maximum of 100.
                  showNotification(id, percent);
                  // send
                  Intent intent = new Intent(BROADCAST_MESSAGE_DOWNLOAD_PROGRESS);
                  intent.putExtra(KEY_ID, id);
                  // Both values are cast to int, so a byte count above Integer.MAX_VALUE wraps in
                  // KEY_TOTAL.
                  intent.putExtra(KEY_PROGRESS, (int) percent);
                  intent.putExtra(KEY_TOTAL, (int) downloaded);
                  sendBroadcast(intent);
            }

            @Override
            public void onDownloadCompletion(String id, boolean bSuc, HNDownloadErrorInfo errorCode) {
                  // Must come before taskMap.remove, because closeNotification reads the entry's
                  // start time to find the notification id.
                  closeNotification(id);

                  Intent intent = new Intent(BROADCAST_MESSAGE_DOWNLOAD_COMPLETION);
                  intent.putExtra(KEY_ID, id);
                  intent.putExtra(KEY_SUCCESS, bSuc);
                  // The enum is stored as a Serializable extra.
                  intent.putExtra(KEY_ERROR_CODE, errorCode);
                  sendBroadcast(intent);

                  // Freeing the id lets a later start create a fresh entry.
                  taskMap.remove(id);
            }

            @Override
            public NetworkInfo getActiveNetworkInfo() {
                  ConnectivityManager connectivityMgr = (ConnectivityManager) HNHlsDownloadServiceMgr.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                  return connectivityMgr.getActiveNetworkInfo();
            }
      };



      private void showNotification(String id, long progress) {
            // Ids without an entry, such as ones already completed, post nothing.
            DownloadVo downloadVo = taskMap.get(id);

            if (downloadVo != null) {

                  NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                  Intent notificationIntent = new Intent(HNHlsDownloadServiceMgr.this, HNHlsDownloadServiceMgr.class);
                  notificationIntent.setAction(ACTION_CANCEL_HLS_DOWNLOAD);
                  notificationIntent.putExtra(KEY_ID, id);

                  // Tapping the notification sends ACTION_CANCEL_HLS_DOWNLOAD for this id back to
                  // the service; the start time as request code keeps each download's
                  // PendingIntent distinct, and FLAG_UPDATE_CURRENT refreshes its extras.
                  PendingIntent pendingIntent = PendingIntent.getService(HNHlsDownloadServiceMgr.this, (int) downloadVo.timeMillis, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


                  String title = "";
                  String path = downloadVo.toFilePath;
                  // The default title is the text after the last slash: "/sdcard/hls/movie1" gives
                  // "movie1", a path with no slash gives the whole path, and "/movie1" leaves the
                  // title empty.
                  int lastIndexOf = path.lastIndexOf("/");
                  if (lastIndexOf == 0) {
                  } else {
                        title = path.substring(lastIndexOf + 1);
                  }

                  // A non-empty title from the start intent overrides the path-based one.
                  if (downloadVo.title != null && !"".equals(downloadVo.title)) {
                        title = downloadVo.title;
                  }
                  final Notification notification = new Notification.Builder(getApplicationContext())
                          .setSmallIcon(R.drawable.ic_menu_send)
                          .setContentTitle(title)
                          .setContentText(String.format(Locale.KOREA, " %d", progress) + " %")
                          .setProgress(100, (int)progress, false)
                          .setContentIntent(pendingIntent)
                          .build();

                  // Plain assignment leaves FLAG_AUTO_CANCEL as the only flag set.
                  notification.flags = Notification.FLAG_AUTO_CANCEL;
                  notification.priority = downloadVo.priority;

                  if (mNotifyMgr != null) {
                        // Reusing the start-time id updates the existing notification in place on
                        // each progress call.
                        mNotifyMgr.notify((int) downloadVo.timeMillis, notification);
                  }
            }
      }

      private void closeNotification(String id) {
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotifyMgr != null) {
                  // Expects an entry for id; callers invoke this before the entry is removed.
                  mNotifyMgr.cancel((int) taskMap.get(id).timeMillis);
            }
      }

      private void closeNotificationAll() {
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotifyMgr != null) {
                  mNotifyMgr.cancelAll();
            }
      }

}
