/*
 * Plays a lecture video in ExoPlayer, either streamed from a URL or from a downloaded file that is
 * first decrypted to a temporary file, and keeps the learner's progress in step with the server.
 * onCreate builds the views, the model and the player. A module plays at once; otherwise pending
 * progress is sent first, and only then does startLogAndInitPlayer pick the source. Player state
 * callbacks, the control bar's listener methods and a one-second timer share fields such as
 * mIsNowPlaying, doPlay, lastViewSec and maxViewSec, which gate resuming, seek limits and play
 * logging. Progress is saved on pause, back, completion, loss of network and end of playback.
 */
package kr.co.fensaza.edubank.hunetlib.player.exo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kr.co.fensaza.edubank.hunetlib.R;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.net.VolleyRequestQue;
import kr.co.fensaza.edubank.hunetlib.player.OnPlayerSyncListener;
import kr.co.fensaza.edubank.hunetlib.player.controls.ControlBar;
import kr.co.fensaza.edubank.hunetlib.player.interfaces.IControlBarEventListener;
import kr.co.fensaza.edubank.hunetlib.player.model.PlayLogCourseModel;
import kr.co.fensaza.edubank.hunetlib.player.model.PlayerModelBase;
import kr.co.fensaza.edubank.hunetlib.player.model.edubank.PlayerStreamingModel;
import kr.co.fensaza.edubank.hunetlib.player.service.SyncProgressService;
import kr.co.fensaza.edubank.hunetlib.storage.CommonVo;
import kr.co.fensaza.edubank.hunetlib.storage.HNStorageMgr;
import kr.co.fensaza.edubank.hunetlib.storage.PreferencesManager;
import kr.co.fensaza.edubank.hunetlib.utility.BaseUtility;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;
import kr.co.fensaza.edubank.hunetlib.utility.NetworkUtility;
import kr.co.fensaza.edubank.hunetlib.utility.OfflineStudyProgressSyncUtility;
import kr.co.fensaza.edubank.hunetlib.utility.OnProgressLogSyncListener;
import kr.co.fensaza.edubank.hunetlib.utility.SyncUtility;
import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmManager;
import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmWebServer;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMError;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMInfo;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMMgr;

import org.json.JSONObject;

public class ExoPlayerActivity extends Activity implements OnPlayerSyncListener, Player.Listener, IControlBarEventListener {
    private static final int HDRM_PORT_MAX = 8150;
    private static final int HDRM_PORT_MIN = 8100;
    /**
     * Broadcast action that onDestroy sends only when the model is not a module.
     */
    public static final String PLAYER_CLOSED = "kr.co.fensaza.MobileLearningCenterForPantech.PLAYER_CLOSED";
    /**
     * Result code the network listener sets before finishing when the connection drops.
     */
    public static final int OFFLINE_MODE = 3;

    /**
     * Static, so it is shared by every instance. It is set false in onCreate and true at the start
     * of onDestroy, and so reflects whichever instance was created or destroyed last.
     */
    public static boolean onDestroy;

    /**
     * Set on the first STATE_ENDED so that beforeSyncFinish runs only once. A module also returns
     * it as the "completed" extra.
     */
    private boolean isEnded = false;
    /**
     * Mirrors the player's isLoading flag; checkToPlay reads it together with mIsNowPlaying.
     */
    private boolean mNowLoading = false;
    /**
     * True between OnClickPlay and OnClickPause. Both handlers return early when it already has
     * the state they would set.
     */
    private boolean mIsNowPlaying = false;
    private PreferencesManager preferencesManager;

    private LogWrapper logMgr;

    private PlayerView mPlayerView;
    private SimpleExoPlayer mPlayer;

    private AudioManager audioManager;
    private BroadcastReceiver broadcastReceiver;
    private PlayerModelBase playerModel;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Loop bounds in milliseconds, taken from getCurrentPosition. The timer loops only while
     * isRepeat is set and both bounds are above zero.
     */
    private boolean isRepeat;
    private long repeatStartTime;
    private long repeatEndTime;

    /**
     * Highest STREAM_MUSIC index, used to convert between the stream index and the control bar's 0
     * to 100 scale.
     */
    private int maxVolume;
    /**
     * A new upper-case random UUID per activity instance, passed to StartPlayLog and EndPlayLog so
     * every log entry from this session carries the same id.
     */
    private String study_guid;

    /**
     * Holds milliseconds once onPlayStarted or OnClickPause has multiplied the model's seconds by
     * 1000.
     */
    private int lastViewSec;
    /**
     * Furthest position reached, in milliseconds. Under progress restriction, forward jumps and
     * seek-bar drags are capped to it.
     */
    private long maxViewSec;

    /**
     * Set right after prepare and cleared on the next STATE_READY, so onPlayStarted runs once for
     * each prepared source, not on every return to READY.
     */
    private boolean doPlay;
    /**
     * While true, the timer stops moving the seek bar so that it does not fight the user's drag.
     */
    private boolean isProgressBarDrag;
    /**
     * Set in onCreate when the media path lies on the SD card, before onResume first calls
     * registerReceiver, so the unmount filter is added from the first registration.
     */
    private boolean isSdCardDownload = false;

    private ControlBar cb_player;
    private ContentLoadingProgressBar pb_loading;

    /**
     * Static, so the port sequence continues across activity instances.
     */
    private static int hdrmPort = HDRM_PORT_MIN;
    private HdrmWebServer httpServer;

    private TelephonyManager telephonymanager;
    /**
     * Subscription of doProcess's decryption job; its own result handler disposes it.
     */
    private Disposable backgroundTask;
    // Set once play starts; each onResume after it starts network monitoring again.
    private boolean playStarted;
    /**
     * Current monitoring state, which lets monitorNetworkChange ignore repeated start or stop
     * requests.
     */
    private boolean networkMonitored;

    /**
     * Reacts only to loss of connection: it saves progress without waiting for the result, returns
     * OFFLINE_MODE and closes the player. Reconnect events do nothing.
     */
    private final NetworkUtility.NetworkChangeEventListener networkListener = isConnected -> {
        if (!isConnected) {
            Toast.makeText(this, "오프라인으로 전환되었습니다. 온라인 환경에서 학습을 진행해 주시기 바랍니다.", Toast.LENGTH_SHORT).show();
            saveProgress(null);
            setResult(OFFLINE_MODE);
            finish();
        }
    };

    /**
     * A ringing call only shows a toast, and the idle state is ignored. Going off-hook pauses
     * through the control bar, and only once the player exists.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Toast.makeText(ExoPlayerActivity.this, "Incoming: " + incomingNumber, Toast.LENGTH_LONG).show();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (mPlayer != null && cb_player != null) {
                        cb_player.Pause();
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferencesManager = new PreferencesManager(this);
        logMgr = LogWrapper.getInstance(getApplicationContext());
        logMgr.sendLog("_DEBUG_", "플레이어 시작", "PlayerStart", null);
        ExoPlayerActivity.onDestroy = false;

        // Order matters: initView creates cb_player and mPlayerView, initData creates playerModel,
        // and both are needed by initControl and initializePlayer.
        initView();
        initData();
        initControl();
        initializePlayer();

        String mov_url = playerModel.GetPlayerUrl();
        File sdPath = HNStorageMgr.getSdCardPath(this, null);
        // A null SD card path means no card, so isSdCardDownload stays false.
        if (null != sdPath)
            if (mov_url.contains(sdPath.getPath()))
                isSdCardDownload = true;

        // Modules skip the progress sync and hide the playback rate control.
        if (playerModel.isModule()) {
            startLogAndInitPlayer();
            cb_player.setHiddenMediaRate(true);
        } else {
            // 재생 전 진도 동기화: 대기 중인 진도 URL 전송(SyncProgressService), 오프라인 학습 진도 이력 전송 후 재생
            startService(new Intent(this, SyncProgressService.class));
            // Chain for the non-module path: the offline history sync ends in onOldSyncEnd, which
            // calls beforePlaySync, which in turn reaches startLogAndInitPlayer. The start
            // callback does nothing.
            OfflineStudyProgressSyncUtility oldSync = new OfflineStudyProgressSyncUtility(this);
            oldSync.setOnPlayerModelListener(new OnProgressLogSyncListener() {
                @Override
                public void onOldSyncStart() {
                }

                @Override
                public void onOldSyncEnd() {
                    beforePlaySync();
                }
            });
            oldSync.doSync(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Syncs the control bar's volume with the system on regaining focus. Example: index 7 of a
        // maximum of 15 gives 0.4667, which rounds to 47.
        if (hasFocus) {
            int iCurVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            double volumeRatio = iCurVolume / (double)this.maxVolume;
            int iVolume = ((int)Math.round(volumeRatio * 100));
            cb_player.onWindowFocusChanged(true);
            cb_player.SetVolume(iVolume);
        }
    }

    /**
     * Sends a warning log with every unsynced play-log entry converted to a map under
     * "NotSyncedLog". Playback then starts only inside saveProgress's listener, so it waits for
     * that save. With no unsynced entries it starts at once.
     */
    private void beforePlaySync() {
        ArrayList<PlayLogCourseModel> notSynced = playerModel.getPlayLogCourseNotSynced();

        if (notSynced.size() > 0) {

            Map<String, Object> jsonMap = new HashMap<>();
            ArrayList<Object> jsonList = new ArrayList<>();
            for (int i = 0; i < notSynced.size(); i++) {
                PlayLogCourseModel model = notSynced.get(i);
                Object data = BaseUtility.ConvertObjectToMap(model);
                jsonList.add(data);
            }

            jsonMap.put("NotSyncedLog", jsonList);
            logMgr.sendLog("_WARN_", "플레이어 재생전 동기화 안된 이력 발견", "FindNotSyncedLogWarn", jsonMap);
            saveProgress(result -> startLogAndInitPlayer());
        } else {
            startLogAndInitPlayer();
        }
    }

    @Override
    protected void onResume() {
        // The receiver is registered on every resume because onPause unregisters it. Network and
        // call monitoring resume only after playback has started, so a resume during the pre-play
        // sync does not start them early.
        super.onResume();
        registerReceiver();
        if (playStarted) {
            monitorNetworkChange(true);
            listenPhoneState(PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void startLogAndInitPlayer() {
        // Set before monitoring starts so that later onResume calls restore the monitoring.
        playStarted = true;
        monitorNetworkChange(true);
        listenPhoneState(PhoneStateListener.LISTEN_CALL_STATE);
        initPlayer();
    }

    @Override
    protected void onPause() {
        // Pauses through the control bar, stops network and call monitoring, and unregisters the
        // receiver. Nulling the receiver makes the next registerReceiver build a new one.
        cb_player.Pause();
        monitorNetworkChange(false);
        listenPhoneState(PhoneStateListener.LISTEN_NONE);
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ExoPlayerActivity.onDestroy = true;
        // Releases the player, timer, local server and decrypted file before the closing broadcast
        // and the end log.
        releasePlayer();
        if (!playerModel.isModule()) {
            Intent intent = new Intent();
            intent.setAction(PLAYER_CLOSED);
            sendBroadcast(intent);
        }
        logMgr.sendLog("_DEBUG_", "플레이어 종료", "PlayerEnd", null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Uses the same percentage conversion as onWindowFocusChanged to keep the bar in step with
        // the hardware keys.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            int iCurVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            double volumeRatio = iCurVolume / (double)this.maxVolume;
            int iVolume = ((int)Math.round(volumeRatio * 100));
            cb_player.SetVolume(iVolume);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Pauses first. The dialog cannot be dismissed: "종료" (quit) saves and finishes through
        // beforeSyncFinish, and "취소" (cancel) resumes play.
        cb_player.Pause();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("동영상 강의를 종료 하시겠습니까?").setCancelable(false).setPositiveButton("종료", (dialog, which) -> beforeSyncFinish()).setNegativeButton("취소", (dialog, which) -> cb_player.Play()).show();
    }

    /**
     * One receiver handles all actions. Unmount turns off SD card use in the shared preferences
     * and closes the player. The once-a-minute time tick asks the model to check the study GUID. A
     * volume change refreshes the bar.
     */
    private void registerReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, android.content.Intent intent) {
                    String action = intent.getAction();
                    if (action != null) {
                        CommonVo common = preferencesManager.getCommon();
                        if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                            common.setUseSdCard(false);
                            preferencesManager.setCommon(common);
                            Toast.makeText(ExoPlayerActivity.this, "SD 카드가 제거되어 동영상 PLAY가 종료됩니다.", Toast.LENGTH_SHORT).show();
                            finish();
                        } else if (action.equalsIgnoreCase(Intent.ACTION_TIME_TICK)) {
                            playerModel.CheckInvalidGuid(playerModel.GetStudyGuid());
                        } else if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                            // Same rounding as the other volume paths: 7 × 100 / 15 = 46.67, which
                            // becomes 47.
                            double volumePercent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100.0d / ExoPlayerActivity.this.maxVolume;
                            int iVolume = ((int)Math.round(volumePercent));
                            cb_player.SetVolume(iVolume);
                        }
                    }
                }
            };
        }

        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        intentfilter.addAction(Intent.ACTION_TIME_TICK);

        // Media mount broadcasts carry a file: URI, so ACTION_MEDIA_UNMOUNTED gets its own filter
        // with the data scheme (on the shared filter it would stop the data-less actions matching).
        if (isSdCardDownload) {
            // Only SD card playback needs to end when storage is unmounted.
            IntentFilter sdFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
            sdFilter.addDataScheme("file");
            registerReceiver(broadcastReceiver, sdFilter);
        }

        registerReceiver(broadcastReceiver, intentfilter);
    }

    private void initView() {
        setContentView(R.layout.activity_exo_player);
        // Keeps the screen from sleeping while this window is shown during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mPlayerView = findViewById(R.id.playerView);
        cb_player = findViewById(R.id.cb_player);
        cb_player.SetEventListener(this);
        pb_loading = findViewById(R.id.pb_loading);
    }

    private void initData() {
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        telephonymanager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        playerModel = new PlayerStreamingModel(this);
        study_guid = UUID.randomUUID().toString().toUpperCase();
    }

    private void initControl() {
        // Progress restriction hides the playback rate button; otherwise it is shown.
        cb_player.InitControlBar(playerModel.title);

        if (playerModel.CheckProgressRestriction()) {
            cb_player.SetHideMediaRateButton();
        } else {
            cb_player.SetShowMediaRateButton();
        }
    }

    // Every start meets one stop, so the screen below keeps its own monitoring.
    private void monitorNetworkChange(boolean monitor) {
        if (monitor == networkMonitored) return;
        networkMonitored = monitor;
        if (monitor) {
            BaseCommon.getNetworkUtility(getApplicationContext()).setNetworkChangeEventListener(networkListener);
            BaseCommon.getNetworkUtility(getApplicationContext()).startMonitoring();
        } else {
            BaseCommon.getNetworkUtility(getApplicationContext()).setNetworkChangeEventListener(null);
            BaseCommon.getNetworkUtility(getApplicationContext()).stopMonitoring();
        }
    }

    private void listenPhoneState(int state) {
        // With LISTEN_NONE this removes the call listener; with LISTEN_CALL_STATE it adds it
        // again.
        telephonymanager.listen(phoneStateListener, state);
    }

    /**
     * Throws when the file is missing or cannot be opened, so doProcess reports the error. The
     * input stream is closed as soon as createPlayableFile returns.
     */
    private void makePlayableFile(String stringFilePath) throws FileNotFoundException {
        BufferedInputStream fileStream = null;
        File file = new File(stringFilePath);
        HNDRMMgr hndrmMgr = new HNDRMMgr();
        if (file.exists()) {
            try {
                fileStream = new BufferedInputStream(new FileInputStream(file));
                // The decrypted result is delivered through hnDRMCallBack's onDrmCompletion, which
                // sets the media source.
                hndrmMgr.createPlayableFile(fileStream, file.length(), hnDRMCallBack, ExoPlayerActivity.this);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    if (fileStream != null)
                        fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A missing file is reported the same way as one that cannot be opened.
            throw new FileNotFoundException(stringFilePath);
        }
    }

    private void initializePlayer() {
        try {
            // Video tracks are capped at standard definition.
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(getApplicationContext());
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd());
            // The activity is the player's listener, and the player is attached to the view found
            // in initView.
            mPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
            mPlayer.addListener(this);
            mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mPlayerView.setPlayer(mPlayer);
        } catch (Exception e) {
            // On failure mPlayer stays null, and each playback path calls this method again when
            // it sees null.
            e.printStackTrace();
        }
    }

    private void initPlayer() {
        // Downloaded media goes through decryption; anything else streams from the model's URL.
        if (playerModel.isDownloadPlay()) {
            initDownloadPlayer_HNDRM();
        } else {
            initStreamingPlayer();
        }
    }

    /**
     * Only prepares the source; play begins when STATE_READY runs onPlayStarted through doPlay.
     * Any failure, including an unsupported content type from buildMediaSource, is logged and the
     * activity stays open.
     */
    private void initStreamingPlayer() {
        String mov_url;
        if (mPlayer == null) {
            initializePlayer();
        }

        try {
            mov_url = playerModel.GetPlayerUrl();
            Log.w("DEBUG", "mov_url : " + mov_url);

            MediaSource mediaSource = buildMediaSource(Uri.parse(mov_url));
            mPlayer.setMediaSource(mediaSource);
            mPlayer.prepare();
            doPlay = true;
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getLocalizedMessage();
            Map<String, Object> data = new HashMap<>();
            data.put("error", error);
            logMgr.sendLog("_ERROR_", "플레이어 스트리밍 재생 초기화 에러", "PlayerInitStreamingPlayerError", data);
        }
    }

    private void initDownloadPlayer_HDRM() {
        String mov_url;
        if (mPlayer == null) {
            initializePlayer();
        }

        mov_url = playerModel.GetPlayerUrl();
        Log.w("DEBUG", "mov_url : " + mov_url);
        try {
            stopServer();
            MediaSource mediaSource = buildMediaSource(Uri.parse(startServer(mov_url)));
            mPlayer.setMediaSource(mediaSource);
            mPlayer.prepare();
            doPlay = true;
        } catch (IOException e) {
            e.printStackTrace();
            String error = e.getLocalizedMessage();
            Map<String, Object> data = new HashMap<>();
            data.put("error", error);
            logMgr.sendLog("_ERROR_", "HDRM 다운로드 재생 초기화 에러", "PlayerInitDownloadPlayerHdrmError", data);
        }
    }

    /**
     * Ensures the player exists, then starts the background decryption. The media source is set
     * later in hnDRMCallBack.
     */
    private void initDownloadPlayer_HNDRM() {
        if (mPlayer == null) {
            initializePlayer();
        }

        doProcess();
    }

    private MediaSource buildMediaSource(Uri uri) {
        // The type is inferred from the last path segment's extension, so ".m3u8" selects HLS,
        // ".mpd" DASH, and ".mp4" or any unknown extension TYPE_OTHER, which maps to progressive.
        @C.ContentType int type = Util.inferContentType(uri.getLastPathSegment());
        Log.d("DEBUG", "Uri: " + uri.toString() + ", type: " + type);
        MediaItem mi = MediaItem.fromUri(uri);
        // 1: SmoothStreaming, 0: DASH, 2: HLS, 4: 기타(프로그레시브)
        if (type == C.TYPE_SS) {
            return new SsMediaSource.Factory(getDataSourceFactory()).createMediaSource(mi);
        } else if (type == C.TYPE_DASH) {
            return new DashMediaSource.Factory(getDataSourceFactory()).createMediaSource(mi);
        } else if (type == C.TYPE_HLS) {
            return new HlsMediaSource.Factory(getDataSourceFactory()).createMediaSource(mi);
        } else if (type == C.TYPE_OTHER) {
            return new ProgressiveMediaSource.Factory(getDataSourceFactory()).createMediaSource(mi);
        } else {
            throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private DataSource.Factory getDataSourceFactory() {
        // The user agent is built from the application info name.
        String userAgent = Util.getUserAgent(this, this.getApplicationInfo().name);
        Log.w("DEBUG", "DataSource.Factory userAgent: " + userAgent);
        return new DefaultDataSourceFactory(this, userAgent);
    }

    /**
     * Decrypts the downloaded file on an IO thread while the loading indicator is shown, then
     * returns to the main thread. There the player closes if an error was recorded; otherwise a
     * toast is shown and " (다운로드 모드)" (download mode) is added to the title.
     */
    private void doProcess() {
        // Shared between the callable and the result handler. It holds the key "error" only when
        // makePlayableFile threw.
        Map<String, Object> map = new HashMap<>();
        pb_loading.setVisibility(View.VISIBLE);

        backgroundTask = Observable.fromCallable(() -> {
            try {
                makePlayableFile(playerModel.GetPlayerUrl());
            } catch (Exception e) {
                e.printStackTrace();
                String error = e.getLocalizedMessage();
                Map<String, Object> data = new HashMap<>();
                data.put("error", error);
                logMgr.sendLog("_ERROR_", "HNDRM 다운로드 재생 초기화 에러", "PlayerInitDownloadPlayerHNdrmError", data);
                map.put("error", error);
            }

            return map;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(result -> {
            // The Observable emits a single result, so the subscription is disposed once that
            // result is handled.
            backgroundTask.dispose();
            pb_loading.setVisibility(View.GONE);

            if (result != null) {
                if (result.containsKey("error")) {
                    finish();
                } else {
                    Toast.makeText(ExoPlayerActivity.this, "다운로드 영상으로 재생합니다.", Toast.LENGTH_SHORT).show();

                    String title = playerModel.title;
                    title += " (다운로드 모드)";
                    cb_player.setTitle(title);
                }
            }
        });
    }

    private void releasePlayer() {
        // Nulling mPlayer lets hnDRMCallBack skip a decryption that finishes after the player was
        // closed.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        StopTimer();

        stopServer();

        HNDRMMgr hndrmMgr = new HNDRMMgr();
        // Deletes the decrypted temporary file made for HNDRM playback.
        hndrmMgr.removePlayableFile(ExoPlayerActivity.this);
    }

    private String startServer(String filePath) throws IOException {
        if (httpServer != null && httpServer.wasStarted()) {
            return "";
        }

        File mediaFile = new File(filePath);
        File mediaDir = mediaFile.getParentFile();
        if (mediaDir == null)
            return null;

        String rootDir = mediaDir.getAbsolutePath();
        if (hdrmPort > HDRM_PORT_MAX || hdrmPort < HDRM_PORT_MIN) {
            hdrmPort = HDRM_PORT_MIN;
        } else {
            hdrmPort++;
        }

        httpServer = new HdrmWebServer("localhost", hdrmPort, new File(rootDir).getAbsoluteFile(), true);
        httpServer.start();

        HdrmManager.isEqualDeviceUUID(this, mediaFile);

        return "http://localhost:" + hdrmPort + "/" + mediaFile.getName();
    }

    /**
     * Does nothing unless a server was started; otherwise it stops the server and drops it.
     */
    private void stopServer() {
        if (httpServer != null && httpServer.wasStarted()) {
            httpServer.stop();
            httpServer = null;
        }
    }

    /**
     * Progress events are ignored. A valid file is played from a fixed temporary path on the UI
     * thread. Otherwise a toast matching the DRM info (expired, bundle id mismatch, or anything
     * else as a missing file) is shown, the activity finishes and any error message is logged.
     */
    HNDRMMgr.HNDRMCallBack hnDRMCallBack = new HNDRMMgr.HNDRMCallBack() {
        @Override
        public void onDrmProgress(long progress) {
        }

        @Override
        public void onDrmCompletion(boolean isValidPlayFile, HNDRMError error, HNDRMInfo info) {
            if (isValidPlayFile) {
                runOnUiThread(() -> {
                    // The player may have been closed (and released) while the file was decrypted.
                    if (mPlayer == null) return;
                    Uri uri = null;
                    String mov_url = null;
                    try {
                        // The path has no scheme, so ExoPlayer reads it as a local file, and its
                        // ".mp4" segment makes buildMediaSource choose progressive.
                        mov_url = getFilesDir() + "/HNDRM_TEMP.mp4";
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("DEBUG", "mov_url exception : " + e.getMessage());
                    }
                    uri = Uri.parse(mov_url);

                    MediaSource mediaSource = buildMediaSource(uri);
                    mPlayer.setMediaSource(mediaSource);
                    mPlayer.prepare();

                    doPlay = true;
                });
            } else {
                if (info == HNDRMInfo.DRM_INFO_STATUS_EXPIRED) {
                    runOnUiThread(() -> Toast.makeText(ExoPlayerActivity.this, "영상 파일 DRM 정보가 만료 되었습니다.", Toast.LENGTH_SHORT).show());
                    finish();
                } else if (info == HNDRMInfo.DRM_INFO_STATUS_BUNDLE_ID_NOT_EQUAL) {
                    runOnUiThread(() -> Toast.makeText(ExoPlayerActivity.this, "영상 파일 번들 아이디가 불일치 합니다.", Toast.LENGTH_SHORT).show());
                    finish();
                } else {
                    runOnUiThread(() -> Toast.makeText(ExoPlayerActivity.this, "영상 파일이 존재하지 않습니다.", Toast.LENGTH_SHORT).show());
                    finish();
                }

                // 에러 전송
                if (error != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("error", error.getMsg());
                    logMgr.sendLog("_ERROR_", "플레이어 복호화 중 에러", "DrmDecryptError", data);
                }
            }
        }
    };

    /**
     * Runs once per prepared source from STATE_READY. It sets up the seek bar and time and rate
     * texts, then decides where playback resumes and whether to ask first.
     */
    public void onPlayStarted() {
        int totalSec = 0;
        float fMediaRate;
        PlaybackParameters playbackParameters;

        playbackParameters = mPlayer.getPlaybackParameters();
        fMediaRate = playbackParameters.speed;


        // Keeps one decimal by truncating: a speed of 1.25 gives 12, shown as 1.2.
        int iMediaRate = (int)(fMediaRate * 10);
        // Whole seconds of duration; this value becomes the seek bar maximum.
        totalSec = (int)mPlayer.getDuration() / 1000;


        // The model stores seconds; the player works in milliseconds.
        lastViewSec = playerModel.GetLastViewSec() * 1000;
        maxViewSec = playerModel.getMaxViewSec() * 1000L;


        cb_player.SetSeekBarMax(totalSec);

        // Minutes are not wrapped at one hour: 754 s shows as 12:34 and 3725 s as 62:05.
        String time = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.SECONDS.toMinutes(totalSec), TimeUnit.SECONDS.toSeconds(totalSec) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(totalSec)));
        cb_player.SetTotalTimeText(time);
        cb_player.SetMediaRateText(((float)(iMediaRate) / (float)(10)));

        // 마지막 학습시점이 전체 길이 이상이면 처음부터 재생
        if ((lastViewSec/1000) >= totalSec) {
            lastViewSec = 0;
        }

        Log.w("DEBUG", "onPlayStarted lastViewSec: " + lastViewSec);

        if (lastViewSec > 0){
            try {
                // maxViewSec 을 마지막 학습시점 이상으로 맞춤
                maxViewSec = maxViewSec < lastViewSec ? lastViewSec : maxViewSec;

                if (!playerModel.CheckProgressRestriction()) {
                    // Without restriction, a resume point in the last 5 seconds restarts from 0.
                    // With 600 s total, a last view at 596 s gives 596 ≥ 595, so playback starts
                    // at 0.
                    if ((lastViewSec/1000) >= (totalSec-5)) {
                        lastViewSec = 0;
                    }

                    mPlayer.seekTo(lastViewSec);
                    cb_player.Play();
                } else {
                    // Seeks to the saved point first so that "이어보기" (continue) only needs to play.
                    // "처음부터" (from the start) seeks back to 0.
                    mPlayer.seekTo(lastViewSec);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ExoPlayerActivity.this);
                    AlertDialog dialog = builder.setMessage("마지막 학습시점 이후부터 이어서 학습 하시겠습니까?").setPositiveButton("처음부터", (dialog1, which) -> {
                        mPlayer.seekTo(0);
                        cb_player.Play();
                    }).setNegativeButton("이어보기", (dialog12, which) -> cb_player.Play()).setCancelable(false).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cb_player.Play();
        }
    }

    /**
     * Stopping first keeps at most one timer alive. The task runs at once and then every second,
     * and hands the work to the UI thread.
     */
    private void StartTimer() {
        StopTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(OnTimerViewUpdate);
            }
        };

        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Safe to call repeatedly; both fields are null after the first call.
     */
    private void StopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Saves without a listener, so finishing does not wait for the sync result. Modules also
     * return RESULT_OK with "completed" set to isEnded. If anything throws, the activity still
     * finishes.
     */
    private void beforeSyncFinish() {
        try {
            saveProgress(null);
            if (playerModel.isModule()) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("completed", isEnded);
                setResult(Activity.RESULT_OK, returnIntent);
            }

            finish();
        } catch (Exception ignored) {
            finish();
        }
    }

    private final Runnable OnTimerViewUpdate = new Runnable() {
        @Override
        public void run() {
            // Skips ticks while paused or after release, so logging and maxViewSec advance only
            // during playback.
            if (mPlayer == null || !mPlayer.getPlayWhenReady())
                return;

            long iViewSec = mPlayer.getCurrentPosition();

            if (isRepeat) {
                if (repeatStartTime > 0 && repeatEndTime > 0) {
                    // Loops the A-B section. With start 30000 and end 45000, a tick at 45200 seeks
                    // back to 30000. The one-second tick can overshoot the end by up to a second.
                    if ((int) repeatEndTime <= iViewSec) {
                        ExoPlayerActivity.this.mPlayer.seekTo(repeatStartTime);
                    }
                }
            }

            // Truncates to whole seconds: 45200 ms becomes 45.
            int viewSec = (int)iViewSec / 1000;

            // Records the current second for this session each tick, then extends maxViewSec.
            playerModel.EndPlayLog(viewSec, study_guid);
            maxViewSec = Math.max(maxViewSec, iViewSec);

            if (!isProgressBarDrag) {
                cb_player.SetProgress(viewSec);
            }


            String time = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.SECONDS.toMinutes(viewSec), TimeUnit.SECONDS.toSeconds(viewSec) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(viewSec)));
            cb_player.SetTimeText(time);

            // Only non-module playback checks for a session running on another device.
            if (!playerModel.isModule()) {
                checkInvalidGUID();
            }
        }
    };

    private void checkInvalidGUID() {
        // The flag comes from the model. The dialog cannot be dismissed, and confirming closes the
        // player.
        if (playerModel.IsInvalidGUID()) {
            cb_player.Pause();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("다른 기기에서 학습이 진행 중입니다. 학습을 종료합니다.\n").setPositiveButton("확인", (dialog, which) -> finish()).setCancelable(false).show();
        }
    }

    /**
     * Modules post their position directly and never call the listener. Other content saves
     * through the model, which receives the listener.
     */
    private void saveProgress(SyncUtility.SyncResultEventListener listener) {
        if (playerModel.isModule()) {
            saveModule();
        } else {
            playerModel.SavePlayLogCourse(listener);
        }
    }

    private void saveModule() {
        // Both values are truncated to whole seconds. Videos under 20 seconds are not reported.
        int viewSec = (int) mPlayer.getCurrentPosition() / 1000;
        int duration = (int)mPlayer.getDuration() / 1000;
        if (duration >= 20) {
            try {
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("course_cd", playerModel.getCourseCd());
                jsonBody.put("take_course_seq", playerModel.getTakeCourseSeq());
                jsonBody.put("progress_no", playerModel.getProgressNo());
                jsonBody.put("frame_no", playerModel.getFrameNo());
                jsonBody.put("last_view_sec", viewSec);

                String url = "https://api.example/api/StudyLastViewSecUpdate";
                // The response and the error are only logged; nothing is retried.
                JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, response -> {
                    Log.w("DEBUG", "onResponse: " + response.toString());

                }, error -> Log.e("DEBUG", "onErrorResponse: " + error.getLocalizedMessage()));

                // Sent through the app-wide Volley queue, so the POST can outlive this activity.
                VolleyRequestQue.getInstance(getApplicationContext()).addToRequestQueue(objectRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void hideDelayControl() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Hides the control bar 5 seconds after each play. Each call posts a new delayed hide.
        handler.postDelayed(() -> cb_player.Hide(), 5000);
    }

    @Override
    public void onPlayerFinish() {
        // Called by the sync side to close the player.
        finish();
    }

    @Override
    public void onPlayerStop() {
        // Pauses through the control bar.
        if (cb_player != null) {
            cb_player.Pause();
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

    /**
     * When loading stops and playback is set to play but not marked as running, checkToPlay
     * starts it. A pause clears playWhenReady, so loading or READY never overrides it.
     */
    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        mNowLoading = isLoading;
        checkToPlay();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Log.w("DEBUG", "onPlayWhenReadyChanged: " + playWhenReady);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.i("DEBUG", "playbackState : 3(STATE_READY), 2(STATE_BUFFERING), 1(STATE_IDLE), 4(STATE_ENDED)");
        Log.i("DEBUG", "onPlayerStateChanged playbackState : " + playbackState);

        // Buffering shows the spinner. READY hides it, runs onPlayStarted once per prepare and
        // then may start playback. The first ENDED saves and finishes.
        if (playbackState == Player.STATE_BUFFERING) {
            pb_loading.setVisibility(View.VISIBLE);
        } else if (playbackState == Player.STATE_READY) {
            pb_loading.setVisibility(View.GONE);

            if (doPlay) {
                doPlay = false;
                onPlayStarted();
            }
            checkToPlay();
        } else if (playbackState == Player.STATE_ENDED && !isEnded) {
            isEnded = true;
            beforeSyncFinish();
        }
    }

    private void checkToPlay() {
        // Starts play through the control bar only when nothing is loading, playback is not
        // already marked as running and the player wants to play.
        if (!mNowLoading && !mIsNowPlaying && mPlayer.getPlayWhenReady()) {
            Log.i("DEBUG", "checkToPlay called");
            cb_player.Play();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        String msg = "";


        // Other error types leave the message empty.
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                msg = error.getSourceException().getMessage();
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                msg = error.getRendererException().getMessage();
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                msg = error.getUnexpectedException().getMessage();
                break;
        }

        // Every playback error shows a toast, is logged with its message and closes the player.
        Toast.makeText(this, "영상 재생 도중 재생할 수 없는 에러가 발생했습니다. 플레이어를 종료합니다.", Toast.LENGTH_SHORT).show();

        Map<String, Object> map = new HashMap<>();
        map.put("error", msg);

        logMgr.sendLog("_ERROR_", "플레이어 재생 중 에러", "PlayerPlaybackError", map);
        finish();
    }

    @Override
    public void OnChangeVolume(ControlBar controlBar, int iVolume) {
        // Converts percent to a stream index: 50% of 15 is 7.5, which rounds to 8. FLAG_SHOW_UI
        // shows the system volume panel.
        int streamVolume = (int)Math.round(iVolume * (double)maxVolume / 100);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public boolean OnClickPlay(ControlBar controlBar) {
        if (mPlayer.getPlayWhenReady() && mIsNowPlaying) return true;

        // Restarts the one-second timer that drives logging, looping and the UI.
        StartTimer();
        if (mPlayer != null) {
            if (!mPlayer.getPlayWhenReady()) {
                mPlayer.setPlayWhenReady(true);
            }
        }
        mIsNowPlaying = true;
        // lastViewSec is in milliseconds, while the log takes seconds: 120000 becomes 120.
        playerModel.StartPlayLog(lastViewSec / 1000, study_guid);
        hideDelayControl();
        return true;
    }
    @Override
    public boolean OnClickPause(ControlBar controlBar) {
        // Ignored when nothing is playing, so repeated pauses do not save twice.
        if (mPlayer == null || !mIsNowPlaying) return true;

        StopTimer();
        // Takes the model's latest saved second as the next play log's start point.
        lastViewSec = playerModel.GetLastViewSec() * 1000;


        if (!playerModel.isModule()) {
            saveProgress(null);
        }
        mIsNowPlaying = false;

        if (mPlayer != null) {
            if (mPlayer.getPlayWhenReady()) {
                doPlay = false;
                mPlayer.setPlayWhenReady(false);
            }
        }

        return true;
    }

    @Override
    public boolean OnClickBack(ControlBar controlBar) {
        try {
            if (mPlayer != null) {
                // Jumps back 15 seconds without going below 0: from 10000, -5000 becomes 0.
                long iViewSec = mPlayer.getCurrentPosition() - 15 * 1000;

                if (iViewSec < 0) {
                    iViewSec = 0;
                }

                mPlayer.seekTo(iViewSec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean OnClickForward(ControlBar controlBar) {
        try {
            if (mPlayer != null) {
                long iViewSec = mPlayer.getCurrentPosition() + 15 * 1000;


                long duration = mPlayer.getDuration();
                // Clamped to the duration. Under restriction it is also capped at maxViewSec: with
                // a maximum of 60000 and a position of 50000, the target of 65000 becomes 60000
                // and a toast explains the limit.
                iViewSec = Math.min(iViewSec, duration);

                if (playerModel.CheckProgressRestriction()) {
                    if (maxViewSec < iViewSec) {
                        mPlayer.seekTo(maxViewSec);
                        Toast.makeText(ExoPlayerActivity.this, "최초 학습 완료 시 이동이 가능합니다.", Toast.LENGTH_SHORT).show();
                    } else {
                        mPlayer.seekTo(iViewSec);
                    }
                } else {
                    mPlayer.seekTo(iViewSec);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean OnClickSpeedUp(ControlBar controlBar) {
        try {
            if (mPlayer != null) {

                PlaybackParameters playbackParameters = mPlayer.getPlaybackParameters();
                float fSpeed = playbackParameters.speed;

                // Steps up by 0.1 and stops at 2.0, keeping the current pitch. Float addition can
                // leave values such as 1.1000001.
                fSpeed += 0.1f;

                if (fSpeed > 2.0f) {
                    fSpeed = 2.0f;
                }

                cb_player.SetMediaRateText(fSpeed);

                PlaybackParameters pp = new PlaybackParameters(fSpeed, playbackParameters.pitch);

                mPlayer.setPlaybackParameters(pp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean OnClickSpeedDown(ControlBar controlBar) {
        try {
            if (mPlayer != null) {

                PlaybackParameters playbackParameters = mPlayer.getPlaybackParameters();
                float fSpeed = playbackParameters.speed;

                // Steps down by 0.1 and stops at 0.7, keeping the current pitch.
                fSpeed -= 0.1f;

                if (fSpeed < 0.7f) {
                    fSpeed = 0.7f;
                }

                cb_player.SetMediaRateText(fSpeed);

                PlaybackParameters pp = new PlaybackParameters(fSpeed, playbackParameters.pitch);
                mPlayer.setPlaybackParameters(pp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean OnClickIndexFull(ControlBar controlBar, boolean bIsFull) {
        // Index and slide fullscreen are not handled by this player; both return false.
        return false;
    }

    @Override
    public boolean OnClickPptFull(ControlBar controlBar, boolean bIsFull) {
        return false;
    }

    @Override
    public boolean OnClickSound(ControlBar controlBar) {
        return true;
    }

    @Override
    public void OnStartTrackingTouch(ControlBar controlBar, int iProgressValue) {
        // Stops the timer from moving the bar until the drag ends.
        isProgressBarDrag = true;
    }

    @Override
    public void OnStopTrackingTouch(ControlBar controlBar, int iProgressValue) {
        try {
            if (playerModel.CheckProgressRestriction()) {
                // Converts seek bar seconds to milliseconds, so 75 becomes 75000. Under
                // restriction, a target beyond maxViewSec lands on maxViewSec instead.
                long curMillisec = iProgressValue * 1000L;
                if (maxViewSec < curMillisec) {
                    mPlayer.seekTo(maxViewSec);
                    Toast.makeText(ExoPlayerActivity.this, "최초 학습 완료 시 이동이 가능합니다.", Toast.LENGTH_SHORT).show();
                } else {
                    mPlayer.seekTo(curMillisec);
                }

            } else {
                long curMillisec = iProgressValue * 1000L;
                mPlayer.seekTo(curMillisec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset even if the seek threw, so the timer resumes updating the bar.
        isProgressBarDrag = false;
    }

    @Override
    public void OnProgressChanged(ControlBar controlBar, int iProgressValue) {
        if (mPlayer != null) {
            // The text follows the player's position, not iProgressValue.
            int viewSec = (int)mPlayer.getCurrentPosition() / 1000;
            String time = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.SECONDS.toMinutes(viewSec), TimeUnit.SECONDS.toSeconds(viewSec)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(viewSec)));
            cb_player.SetTimeText(time);
        }
    }

    @Override
    public void OnClickComplete(ControlBar controlBar) {
        // Completing from the control bar takes the same save-and-finish path as back or end of
        // playback.
        beforeSyncFinish();
    }


    @Override
    public void OnClickScreenFit(boolean bScreenFit) {
        if (mPlayer != null) {

            // Fit mode crops to fill the view; otherwise the whole frame is fitted inside it.
            if (bScreenFit) {
                mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            } else {
                mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            }
        }
    }

    @Override
    public boolean OnClickRepeat(String repeatType) {
        if (mPlayer != null) {
            // "1" marks the start, "2" marks the end and enables looping, and "0" clears both.
            // Other values change nothing but still return true.
            if ("1".equals(repeatType)) { // 시작
                repeatStartTime = mPlayer.getCurrentPosition();
            } else if ("2".equals(repeatType)) { // 종료
                // An end at or before the start is rejected with false, leaving the loop state as
                // it was.
                if (repeatStartTime >= mPlayer.getCurrentPosition()) {
                    Toast.makeText(ExoPlayerActivity.this, "구간 반복 종료 위치는 시작 위치 보다 이후 여야 합니다.", Toast.LENGTH_SHORT).show();
                    return false;
                }
                repeatEndTime = mPlayer.getCurrentPosition();
                isRepeat = true;

                // A start of exactly 0 never triggers the jump here or the loop in the timer.
                if (repeatStartTime > 0 && repeatEndTime > 0) {
                    mPlayer.seekTo(repeatStartTime);
                }
            } else if ("0".equals(repeatType)) { // 해제
                repeatStartTime = 0;
                repeatEndTime = 0;
                isRepeat = false;
            }
        } else {
            // Without a player, any repeat request closes the activity.
            Toast.makeText(ExoPlayerActivity.this, "플레이어를 재시작 해주세요.", Toast.LENGTH_SHORT).show();
            finish();
        }

        return true;
    }

    @Override
    public void onCues(List<Cue> cues) {

    }

    @Override
    public void onMetadata(Metadata metadata) {
        // Metadata is only logged.
        Log.w("DEBUG", "MetaData: " + metadata.toString());
    }

    /**
     * Repeat, shuffle and playback parameter changes are ignored; the speed buttons update the
     * rate text themselves.
     */
    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }
}
