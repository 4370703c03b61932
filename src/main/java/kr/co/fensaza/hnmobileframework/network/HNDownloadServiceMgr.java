/*
 * Runs as a started Android service that downloads files over HTTP, one RxJava io-thread job per
 * integer id, resuming from what is already on disk with a Range request. Start and cancel
 * requests arrive as intents in onStartCommand; startDownload records a DownloadVo in taskMap,
 * hnDownloadTask checks connectivity and schedules the transfer, and downloadFile picks a plain,
 * HDRM or HNDRM writer. Progress flows through mCallback into a per-id notification and a progress
 * broadcast, and the result reaches the main thread as a completion broadcast plus a toast. The
 * outcome fields isSuccess, downloadErrorInfo, sizeOnSever, updateProgress, id and drmType are
 * single instance fields, reset by each hnDownloadTask call and shared by whichever transfer is
 * running. A failed run whose drmType is non-null and not "hdrm_aes" is restarted as "hdrm_aes".
 */
package kr.co.fensaza.hnmobileframework.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.fensaza.hnmobileframework.R;
import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmManager;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMError;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMInfo;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMMgr;
import kr.co.fensaza.edubank.hunetlib.storage.HNStorageMgr;

/**
 * Android Service 기반 다운로드 매니저
 * NOTE: 이어받기 가능
 */
public class HNDownloadServiceMgr extends Service {

	/**
	 * Extra keys used both for incoming start and cancel intents and for the outgoing progress and
	 * completion broadcasts.
	 */
	public static final String KEY_FROM_SEVER_URL = "fromSvrUrl";
	public static final String KEY_TO_FILE_PATH = "toFilePath";
	public static final String KEY_IS_EXTERNAL_STORAGE = "isExternalStorage";
	public static final String KEY_IS_DRM = "isDrm";
	public static final String KEY_EXPIRED_DATE = "expiredDate";
	public static final String KEY_PROGRESS = "progress";
	public static final String KEY_TOTAL = "total";
	public static final String KEY_ID = "id";
	public static final String KEY_DRM_TYPE = "drmType";

	/**
	 * Intent actions understood by onStartCommand; any other action is ignored.
	 */
	public static final String ACTION_START_DOWNLOAD = "start_download";
	public static final String ACTION_CANCEL_DOWNLOAD = "cancel_download";
	public static final String BROADCAST_MESSAGE_DOWNLOAD_COMPLETION = "HNDownloadServiceMgr.completion";
	public static final String BROADCAST_MESSAGE_DOWNLOAD_PROGRESS = "HNDownloadServiceMgr.progress";

	private static final int PUBLISH_PROGRESS_PERIOD = 1000;
	/**
	 * Bytes requested per read from the HTTP stream in every download loop.
	 */
	private static final int BYTE_BUFFER_SIZE = 4096;
	/**
	 * Milliseconds used for both the connect and the read timeout of the transfer connection.
	 */
	private static final int TIME_OUT = 5000;

	/**
	 * Keyed by the decimal string of the download id, such as "7"; created lazily in startDownload
	 * and holding one DownloadVo per live download.
	 */
	private Map<String, DownloadVo> taskMap = null;

	/**
	 * Progress and completion are turned into a notification update plus a broadcast; progress and
	 * total are narrowed to int for the extras and for the notification bar.
	 */
	private final HNDownloadCallback mCallback = new HNDownloadCallback() {
		@Override
		public void onDownloadProgress(int id, long progress, long total,String drmType) {
        	showNotification(id, progress, total, drmType);

            Intent intent = new Intent(BROADCAST_MESSAGE_DOWNLOAD_PROGRESS);
        	intent.putExtra(KEY_ID, id);
        	intent.putExtra(KEY_PROGRESS, (int)progress);
        	intent.putExtra(KEY_TOTAL, (int)total);
        	intent.putExtra(KEY_DRM_TYPE, drmType);
        	sendBroadcast(intent);
		}

		@Override
		public void onDownloadCompletion(int id, boolean isSuccess, HNDownloadErrorInfo errorInfo, String drmType) {
        	// The notification is removed before broadcasting, so receivers never see a completion
        	// while the progress bar is still shown.
        	closeNotification(id);
        	Intent intent = new Intent(BROADCAST_MESSAGE_DOWNLOAD_COMPLETION);
        	intent.putExtra(KEY_ID, id);
        	intent.putExtra(KEY_DRM_TYPE, drmType);
        	sendBroadcast(intent);

			// One short toast per outcome, chosen by the error kind; anything not listed, such as
			// EXCEPTION, falls to the generic failure text.
			if(isSuccess) {
				Toast.makeText(getApplicationContext(), id +" 다운로드 성공", Toast.LENGTH_SHORT).show();
			} else {
				if(HNDownloadErrorInfo.CANCELED == errorInfo) {
					Toast.makeText(getApplicationContext(), id +" 다운로드 취소", Toast.LENGTH_SHORT).show();
				} else if(HNDownloadErrorInfo.ALREADY_DOWNLOADED == errorInfo) {
					Toast.makeText(getApplicationContext(), id +" 이미 다운로드 완료 되었습니다.", Toast.LENGTH_SHORT).show();
				} else if(HNDownloadErrorInfo.DISCONNECTED == errorInfo) {
					Toast.makeText(getApplicationContext(), id +" 연결 끊김", Toast.LENGTH_SHORT).show();
				} else if(HNDownloadErrorInfo.STORAGE_SHORTAGE == errorInfo) {
					Toast.makeText(getApplicationContext(), id +" 용량 부족", Toast.LENGTH_SHORT).show();
				} else if(HNDownloadErrorInfo.IO_EXCEPTION == errorInfo) {
					Toast.makeText(getApplicationContext(), id +" I/O 에러", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), id +" 다운로드 실패", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public NetworkInfo getActiveNetworkInfo() {
			// Used by hnDownloadTask to decide between scheduling a transfer and reporting
			// DISCONNECTED.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, which this check
		// turns into a no-op.
		if(intent != null && intent.getAction() != null) {
            if(ACTION_START_DOWNLOAD.equals(intent.getAction())) {
				// A missing id extra becomes 0, so requests without an id all share that one slot.
				int id = intent.getIntExtra(KEY_ID, 0);
				DownloadVo vo = new DownloadVo();
				vo.fromSvrUrl = intent.getStringExtra(KEY_FROM_SEVER_URL);
				vo.toFilePath = intent.getStringExtra(KEY_TO_FILE_PATH);
				vo.isExternalStorage = intent.getBooleanExtra(KEY_IS_EXTERNAL_STORAGE, false);
				vo.isDrm = intent.getBooleanExtra(KEY_IS_DRM, false);
				vo.drmType = intent.getStringExtra(KEY_DRM_TYPE);
				vo.expiredDate = intent.getStringExtra(KEY_EXPIRED_DATE);
				startDownload(id, vo);
            } else if(ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
                int id = intent.getIntExtra(KEY_ID, 0);
            	cancelDownload(id);
            }
		}
    	// Asks the system to recreate the service if it is killed while downloads are pending.
    	return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// 작업 관리자에서 Task가 제거되는 경우 Service를 강제 종료
		stopSelf();
	}

    @Override
    public void onDestroy() {
		// Clears every notification this app posted through NotificationManager, not only download
		// ones.
		closeNotificationAll();
    	super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; it offers no binding.
        return null;
    }

	/**
	 * 다운로드 시작
	 * @param id - 다운로드 아이디, TaskID(반드시 유일해야한다.)
	 * @param downloadVo - 다운로드 정보
	 */
	private void startDownload(int id, DownloadVo downloadVo){
		if(taskMap == null) {
			taskMap = new ConcurrentHashMap<>();
		}

		// Starting an id that is already running disposes and removes the old job first, so each
		// id has at most one task.
		cancelDownload(id);

		String drmType = downloadVo.drmType;
		// The entry must be in the map before hnDownloadTask runs, because that method stores the
		// Disposable on it and its worker reads the VO back by id.
		taskMap.put(""+id, downloadVo);
		hnDownloadTask(id, drmType);

		//우선순위 설정
		int priority = Notification.PRIORITY_MAX;
		// Gives descending notification priorities in the map's iteration order, stepping from
		// PRIORITY_MAX (2) down to PRIORITY_MIN (-2) and staying there; with three entries they
		// get 2, 1 and 0.
		for(String key : taskMap.keySet()) {
			DownloadVo vo = taskMap.get(key);
			vo.priority = priority;
			taskMap.put(key, vo);
			if(priority > Notification.PRIORITY_MIN) priority--;
		}

  		// An initial 0/0 notification and broadcast mark the download as started before any bytes
  		// arrive.
  		showNotification(id, 0, 0, drmType);
		Intent intent = new Intent(BROADCAST_MESSAGE_DOWNLOAD_PROGRESS);
		intent.putExtra(KEY_ID, id);
		intent.putExtra(KEY_PROGRESS, 0);
		intent.putExtra(KEY_TOTAL, 0);
		intent.putExtra(KEY_DRM_TYPE, drmType);
		sendBroadcast(intent);
    }

	/**
	 * Disposing stops the running job and removing the entry means later lookups by this id find
	 * nothing.
	 */
	private void cancelDownload(int id) {
  		//이전 다운로드 파일 취소
		if(taskMap != null && taskMap.get(""+id) != null) {
			cancelTask(taskMap.get(""+id).task);
			taskMap.remove(""+id);
		}
    }

	private void showNotification(int id, long progress, long total, String drmType) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping the notification sends ACTION_CANCEL_DOWNLOAD for this id back to the service.
		Intent intent = new Intent(this, HNDownloadServiceMgr.class);
		intent.setAction(HNDownloadServiceMgr.ACTION_CANCEL_DOWNLOAD);
		intent.putExtra(HNDownloadServiceMgr.KEY_ID, id);
		if(drmType != null) {
			intent.putExtra(HNDownloadServiceMgr.KEY_DRM_TYPE, drmType);
		}
		// Using the id as request code keeps one distinct PendingIntent per download, and
		// FLAG_UPDATE_CURRENT refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Requires a live entry for the id; the title is the text after the last slash, so
		// "/data/a/b.mp4" gives "b.mp4".
		DownloadVo vo = taskMap.get(""+id);
		String toFilePath = vo.toFilePath;
		int position = toFilePath.lastIndexOf("/");
		String fileName =  (position != 0) ? toFilePath.substring(position+1) : "";
		int icon = R.drawable.ic_menu_send;
		Notification notification = new Notification.Builder(getApplicationContext())
				.setSmallIcon(icon)
				.setContentTitle(fileName+" 파일 다운로드")
				.setContentText(String.format(Locale.getDefault(), "%d/%d", progress, total))
				.setProgress((int)total, (int)progress, false)
				.setContentIntent(pendingIntent)
				.build();
		// The notification is dismissed when tapped, which also fires the cancel intent.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.priority = vo.priority;
		if(notificationManager != null) {
			notificationManager.notify(id, notification);
		}
	}

	/**
	 * Removes only this id's notification, since notify used the id as tag-less notification id.
	 */
	private void closeNotification(int id) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			notificationManager.cancel(id);
		}
	}

	private void closeNotificationAll() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

    /**
     * Error kind of the current run, written on the io thread and read by the main-thread
     * subscriber.
     */
    private HNDownloadErrorInfo downloadErrorInfo = HNDownloadErrorInfo.NONE;
    private Disposable backgroundTask;
    /**
     * Resets the shared outcome fields and the current id, then either runs downloadFile on an io
     * thread or posts DISCONNECTED to the main thread.
     */
    public void hnDownloadTask(final int id, final String drmType){
		final HashMap<String, String> result = new HashMap<>();
		downloadErrorInfo = HNDownloadErrorInfo.NONE;
		isSuccess = false;
		this.id = id;

			NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();
			// Only WIFI or MOBILE connections count; any other connected type is handled as
			// disconnected.
			if(networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
				backgroundTask = Observable.fromCallable(new Callable<HashMap<String, String>>() {
					@Override
					public HashMap<String, String> call() {
						try {
							// The VO is looked up again on the worker, so an id cancelled before
							// the job starts downloads nothing.
							if(taskMap != null) {
                                DownloadVo vo = taskMap.get(""+id);
                                if(vo != null) {
                                	downloadFile(vo.fromSvrUrl, vo.toFilePath, vo.isExternalStorage, vo.isDrm, drmType, vo.expiredDate);
                                }
							}
						} catch(IOException e) {
							e.printStackTrace();
							downloadErrorInfo = HNDownloadErrorInfo.IO_EXCEPTION;
						} catch (Exception e) {
							e.printStackTrace();
							downloadErrorInfo = HNDownloadErrorInfo.EXCEPTION;
						}
						return result;
					}
				}).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Consumer<HashMap<String, String>>() {
							@Override
							public void accept(HashMap<String, String> result) {
								// The finished job's Disposable is released on the main thread
								// before the outcome is examined.
								taskMap.get("" + id).task.dispose();
								// Any unsuccessful run with a non-null drmType other than
								// "hdrm_aes" is restarted with drmType set to "hdrm_aes"; that
								// second run fails this test, so its result is reported.
								if(!isSuccess && !"hdrm_aes".equals(drmType) && drmType != null) {
									if(taskMap != null) {
										//DRM 실패시 -> hdrm으로 재시도
										DownloadVo vo = taskMap.get("" + id);
										if (vo != null) {
											vo.drmType = "hdrm_aes";
											if (taskMap == null) {
												taskMap = new HashMap<>();
											}
											taskMap.put("" + id, vo);
											// startDownload cancels the current entry, stores the
											// VO again and schedules a new job under the same id.
											startDownload(id, vo);
										}
									}
								} else {
									mCallback.onDownloadCompletion(id, isSuccess, downloadErrorInfo, drmType);
								}
							}
						});
			} else {
                downloadErrorInfo = HNDownloadErrorInfo.DISCONNECTED;
				// Reported on the main thread after startDownload has shown the notification, which this closes.
				backgroundTask = Observable.just(result).observeOn(AndroidSchedulers.mainThread())
						.subscribe(r -> mCallback.onDownloadCompletion(id, false, HNDownloadErrorInfo.DISCONNECTED, drmType));
			}
			// Stored on the VO so cancelDownload can dispose this job later.
			taskMap.get("" + id).task = backgroundTask;
    }

    /**
     * A null or already disposed task is left alone.
     */
    private void cancelTask(Disposable task) {
    	if(task != null && !task.isDisposed()) {
    		task.dispose();
    	}
    }

    /**
     * Disposing a task interrupts the io thread it runs on, so each transfer sees its own cancel.
     */
    private boolean isCancelled() {
		return Thread.currentThread().isInterrupted();
    }

	/**
	 * Outcome and progress state of the current run, shared by the download loops, the HNDRM
	 * callback and the main-thread subscriber.
	 */
	private boolean isSuccess = false;
	private int updateProgress = 0;
	private long sizeOnSever = 0;
	private int id = 0;
	private String drmType;

	/**
	 * Called from the io thread, so notification updates and progress broadcasts are issued from
	 * there.
	 */
	private void onProgress(long progress, long total) {
		mCallback.onDownloadProgress(this.id, progress, total, drmType);
	}

	/**
	 * DRM downloads with drmType "hdrm_aes" go to the HDRM writer, other DRM downloads to the
	 * HNDRM writer, and non-DRM downloads to the plain writer.
	 */
	private void downloadFile(String fromSvrUrl, String toFilePath, boolean isExternalStorage, boolean isDrm, String drmType, String expiredDate) throws Exception {
		if(isDrm) {
			if("hdrm_aes".equals(drmType)) {
				this.drmType = "hdrm_aes";
				downloadFile_HDRM(fromSvrUrl, toFilePath, isExternalStorage);
			} else {
				downloadFile_HNDRM(fromSvrUrl, toFilePath, isExternalStorage, expiredDate);
			}
		} else {
			this.drmType = null;
			downloadFile(fromSvrUrl, toFilePath, isExternalStorage);
		}
	}

	private void downloadFile(String fromSvrUrl, String toFilePath, boolean isExternalStorage) throws Exception {
		BufferedInputStream bis = null;
    	RandomAccessFile raf = null;
    	try {
			URL url = new URL(fromSvrUrl);
			// A first connection only reads Content-Length and is closed; a second connection
			// performs the transfer.
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			//SERVER FILE SIZE
			sizeOnSever = con.getContentLength();
			con.disconnect();

			//LOCAL MEMORY SIZE
			if(HNStorageMgr.remainMemorySize(isExternalStorage) <= sizeOnSever) {
				// Needs strictly more free space than the full server size, even when only the
				// rest of a resumed file remains.
				downloadErrorInfo = HNDownloadErrorInfo.STORAGE_SHORTAGE;
			} else {
				//Downloading Status
				long append = getAppendPosition(toFilePath);
				// The local file length is the resume point; for 300000 bytes on disk of 1000000
				// the request asks for "bytes=300000-", and a local file at least as large as the
				// server copy is reported as ALREADY_DOWNLOADED.
				if (append < sizeOnSever) {
					con = (HttpURLConnection) url.openConnection();
					con.setReadTimeout(TIME_OUT);
					con.setConnectTimeout(TIME_OUT);
					con.setRequestMethod("GET");
					con.setDoInput(true);

					//Download Resume 설정
					if (append > 0) {
						con.setRequestProperty("Accept-Ranges", "bytes");
						con.setRequestProperty("Range", "bytes=" + append + "-");
					}

					con.connect();

					bis = new BufferedInputStream(con.getInputStream());
					raf = new RandomAccessFile(toFilePath, "rw");
					// A server that ignores the Range sends the whole file, which then replaces it.
					if (con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) raf.setLength(0);

					updateProgress = 0;
					onProgress(0L, sizeOnSever);

					// Position starts at the bytes already on disk, so progress counts the whole
					// file, not only the newly fetched part.
					long position = raf.length();
					raf.seek(position);

					int read;
					byte[] data = new byte[BYTE_BUFFER_SIZE];
					while ((read = bis.read(data)) != -1) {
						// A cancel is noticed after a read returns and before that buffer is
						// written, leaving the partial file for a later resume.
						if(isCancelled()) {
							downloadErrorInfo = HNDownloadErrorInfo.CANCELED;
							break;
						}
						raf.write(data, 0, read);
						position += read;

						// Progress in thousandths of the server size; 512000 of 1024000 bytes
						// gives 500, and a callback fires only when that number rises, so at most
						// about a thousand updates per run.
						final int status = (int) ((position * 1000L) / sizeOnSever);
						if (status > updateProgress) {
							updateProgress = status;
							onProgress(position, sizeOnSever);
						}
					}
					// Success needs both the end of the stream and no error set, so a cancelled
					// loop stays unsuccessful.
					if(downloadErrorInfo == HNDownloadErrorInfo.NONE) {
						isSuccess = true;
					}
				} else {
					//이미 다운로드 완료 되었습니다.
					downloadErrorInfo = HNDownloadErrorInfo.ALREADY_DOWNLOADED;
				}
			}
    	} finally {
			// Streams are closed whether the transfer finished, failed or was cancelled.
			if(bis != null) {
				bis.close();
			}
			if(raf != null) {
				raf.close();
			}
    	}
    }

    /**
     * Same flow as the plain download, but the resume point comes from HdrmManager and the first
     * buffer of a fresh file is written through it.
     */
    private void downloadFile_HDRM(String fromSvrUrl, String toFilePath, boolean isExternalStorage) throws Exception {
		BufferedInputStream bis = null;
    	RandomAccessFile raf = null;
    	try {
			URL url = new URL(fromSvrUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			//SERVER FILE SIZE
			sizeOnSever = con.getContentLength();
			con.disconnect();

			//LOCAL MEMORY SIZE
			if(HNStorageMgr.remainMemorySize(isExternalStorage) <= sizeOnSever) {
				downloadErrorInfo = HNDownloadErrorInfo.STORAGE_SHORTAGE;
			} else {
				//Downloading Status
				long append = HdrmManager.getHdrmContinueDownloadPosition(toFilePath);

				// When HdrmManager reports a resume point at or past the server size, nothing is
				// fetched and ALREADY_DOWNLOADED is reported.
				if(append < sizeOnSever) {
					con = (HttpURLConnection) url.openConnection();
					con.setReadTimeout(TIME_OUT);
					con.setConnectTimeout(TIME_OUT);
					con.setRequestMethod("GET");
					con.setDoInput(true);

					// 설정 을 하면 추가로 내려 받는다
					if (append > 0) {
						con.setRequestProperty("Accept-Ranges", "bytes");
						con.setRequestProperty("Range", "bytes=" + append + "-");
					}

					con.connect();

					bis = new BufferedInputStream(con.getInputStream());
					raf = new RandomAccessFile(toFilePath, "rw");
					// A server that ignores the Range sends the whole file, which then replaces it.
					if (con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) raf.setLength(0);

					updateProgress = 0;
					onProgress(0L, sizeOnSever);

					long position = raf.length();
					// 마지막 위치로 이동한다.
					raf.seek(position);

					int read;
					byte[] data = new byte[BYTE_BUFFER_SIZE];
					// Position only equals zero for the first buffer of a download starting at
					// offset zero; every later buffer, and every buffer of a resumed download, is
					// written as received.
					while ((read = bis.read(data)) != -1) {
						if(isCancelled()) {
							downloadErrorInfo = HNDownloadErrorInfo.CANCELED;
							break;
						}

						//파일 다운로드 후 처리
						if(position == 0) {
							//hdrm 암호화
							HdrmManager.get().writeCurrentHdrmEncryptedBytes(data, read, raf, getApplicationContext(), sizeOnSever);
						} else {
							raf.write(data, 0, read);
						}
						
						position += read;

						final int status = (int) ((position * 1000L) / sizeOnSever);
						if (status > updateProgress) {
							updateProgress = status;
							onProgress(position, sizeOnSever);
						}
					}
					
					if(downloadErrorInfo == HNDownloadErrorInfo.NONE) {
						isSuccess = true;
					}
				} else {
					//이미 다운로드 완료 되었습니다.
					downloadErrorInfo = HNDownloadErrorInfo.ALREADY_DOWNLOADED;
				}
			}
    	} finally {
			if(bis != null) {
				bis.close();
			}
			if(raf != null) {
				raf.close();
			}
    	}
    }

    /**
     * Delegates writing to HNDRMMgr, which reports progress and the final success through
     * hndrmCallBack rather than through this method's own loop.
     */
    private void downloadFile_HNDRM(String fromSvrUrl, String toFilePath, boolean isExternalStorage, String expiredDate) throws Exception {
		BufferedInputStream bis = null;
    	RandomAccessFile raf = null;
    	
    	try {
			URL url = new URL(fromSvrUrl);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();

			//SERVER FILE SIZE
			sizeOnSever = con.getContentLength();
			con.disconnect();

			//LOCAL MEMORY SIZE
			if(HNStorageMgr.remainMemorySize(isExternalStorage) <= sizeOnSever) {
				downloadErrorInfo = HNDownloadErrorInfo.STORAGE_SHORTAGE;
			} else {
				//Downloading Status
				long position = HNDRMMgr.getAppendPosition(toFilePath);
				// Unlike the other writers, a resume point larger than the server size still
				// triggers a new request.
				if(position != sizeOnSever) {
					con = (HttpURLConnection)url.openConnection();
					con.setReadTimeout(TIME_OUT);
					con.setConnectTimeout(TIME_OUT);
					con.setRequestMethod("GET");
					con.setDoInput(true);

					// SDK 23 이상은 AES, 미만은 RSA 방식
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						drmType = "hndrm_aes";
					} else {
						drmType = "hndrm_rsa";
					}

					// 아직 다운로드 중인 파일들은 추가로 내려 받는다
					if(position > 0){
						con.setRequestProperty("Accept-Ranges", "bytes");
						con.setRequestProperty("Range", "bytes=" + position + "-");
						con.connect();
						bis = new BufferedInputStream(con.getInputStream());
						raf = new RandomAccessFile(toFilePath, "rw");
						updateProgress = 0;
						onProgress(0L, sizeOnSever);
						raf.seek(raf.length());
						HNDRMMgr.appendDRMFile(bis, raf, position, sizeOnSever, hndrmCallBack, getApplicationContext());
					}else{
						bis = new BufferedInputStream(con.getInputStream());

						raf = new RandomAccessFile(toFilePath, "rw");

						updateProgress = 0;
						onProgress(0L, sizeOnSever);

						// A fresh download is handed to createDRMFile together with expiredDate;
						// the connection is opened implicitly by getInputStream.
						HNDRMMgr.createDRMFile(bis, raf, expiredDate, sizeOnSever, hndrmCallBack, getApplicationContext());
                    }
				} else {
					//이미 다운로드 완료 되었습니다.
					downloadErrorInfo = HNDownloadErrorInfo.ALREADY_DOWNLOADED;
				}
			}
    	} finally {
			if(bis != null) {
				bis.close();
			}
			if(raf != null) {
				raf.close();
			}
    	}
    }
	
	/**
	 * Length of an existing file, or 0 when the file does not exist.
	 */
	private long getAppendPosition(String filePath) {
    	File file = new File(filePath);
    	if(file.exists()) {
    		return file.length();
    	}
    	return 0;
    }
	

	/**
	 * Per-download request data plus the notification priority assigned by startDownload and the
	 * Disposable of its running job.
	 */
	private static class DownloadVo {
		private int priority = 0;
		private String fromSvrUrl = null;
		private String toFilePath = null;
		private boolean isExternalStorage = false;
		private boolean isDrm = false;
		private String drmType = null;
		private String expiredDate = null;
		private Disposable task = null;
	}

	/**
	 * Bridges HNDRMMgr events into the service's shared state: completion sets isSuccess for the
	 * main-thread subscriber, and progress uses the same thousandths throttle as the other
	 * writers.
	 */
	private final HNDRMMgr.HNDRMCallBack hndrmCallBack = new HNDRMMgr.HNDRMCallBack() {

		@Override
		public void onDrmCompletion(boolean isSuccess, HNDRMError error, HNDRMInfo info) {
			HNDownloadServiceMgr.this.isSuccess = isSuccess;
		}

		@Override
		public void onDrmProgress(long position) {
			final int status = (int) ((1000L * position) / sizeOnSever);
			if (status > updateProgress) {
				updateProgress = status;
				onProgress(position, sizeOnSever);
			}
		}

	};

}
