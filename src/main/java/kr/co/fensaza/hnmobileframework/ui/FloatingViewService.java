/*
 * Shows a video in a floating overlay window that can be dragged and pinch-resized, with ExoPlayer
 * doing the playback. onCreate inflates the overlay, adds it to the WindowManager and builds the
 * player. Each onStartCommand reads the path, resume second and size from the intent. For a local
 * file it serves the file's folder over localhost:8084, then prepares a media source chosen by
 * file extension. Player callbacks pause on buffering, and on ready they seek once to the resume
 * point and start. onDestroy stops the server, releases the player and removes the overlay.
 */
package kr.co.fensaza.hnmobileframework.ui;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

import kr.co.fensaza.hnmobileframework.R;
import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmManager;
import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmWebServer;

@SuppressWarnings({"SwitchStatementWithoutDefaultBranch", "SpellCheckingInspection"})
public class FloatingViewService extends Service implements Player.EventListener {

    public static final String ACTION_RESUME_SERVICE = "ACTION_RESUME_SERVICE";

    // Log tag for player setup and seek messages; the state and gesture logs use the separate
    // "DEBUG" tag.
    private static final String TAG = "FloatingViewTag";

    /** Clamp window scale in the range [MIN_SCALE, MAX_SCALE]. */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 1.5f;

    private FrameLayout mFloatingView;
    private FrameLayout mControlFrame;
    private WindowManager mWindowManager;
    private DisplayMetrics mMetrics;
    // Built by a field initializer, so the overlay type and flags exist before onCreate. The same
    // instance is mutated for position (x, y) and size and passed to every updateViewLayout call.
    private final WindowManager.LayoutParams params = createParams();
    // Size multiplier that setupCoordinates applies to the base w/h; it stays 1 in the flow
    // started from onCreate.
    private float scale = 1f;
    // Base window width and height in pixels before any pinch scale. Zero means not yet computed;
    // setupCoordinates fills them in and updateWindowParams multiplies them.
    private float w = 0f;
    private float h = 0f;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private float mLiveTranslationX;
    private float mLiveTranslationY;
    // Clears mIsScale after a delay once a pinch ends; see MoveHandler.
    private MoveHandler mHandler;
    private int mWindowX;
    private int mWindowY;
    private float mWindowScale = 1.0f;
    // Product of all pinch scale factors since the service started. It is not clamped itself; the
    // 1.0–1.5 clamp is applied only when the window size is computed.
    private float mLiveScale = 1.0f;
    // Mirrors whether playback was last requested; startVideo and pauseVideo use it as a guard so
    // each call changes the player and button icon only on a real transition.
    private boolean mIsPlaying = false;
    private boolean mNowLoading = false;
    // Set on the first STATE_READY after a buffering phase and cleared on every STATE_BUFFERING;
    // it gates both the one-time start-position seek and the auto-start in onLoadingChanged.
    private boolean isReady = false;
    // True when the user paused with the play button; while set, loading changes do not restart
    // playback.
    private boolean mUserPaused = false;

    private ImageButton mPlayBtn;
    private float mPlayBackSpeed = 1.0f;
    // Resume position in seconds from the intent; it is applied once at the first ready state and
    // then reset to 0.
    private long mLastViewSec = 0L;
    private String mPlayerPath = "";
    private String mJsonData = "";
    private String mUserId = "";

    // Optional window size from the intent; both must be positive to take effect.
    private int paramWidth = 0;
    private int paramHeight = 0;

    // The Player
    private SimpleExoPlayer mPlayer;
    private DataSource.Factory mediaDataSourceFactory;
    private Handler mainHandler;
    private PlayerView mPlayerView;

    // One bandwidth meter shared by every instance; it feeds both the adaptive track selection and
    // the media data sources.
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    private boolean isServerStarted = false;
    private HdrmWebServer httpServer;

    private MappingTrackSelector mTrackSelector;
    // Local HDRM web server address; local files are served from here so that the player always
    // reads over HTTP.
    private static final int PORT_NUMBER = 8084;
    private static final String HOST = "http://localhost:" + PORT_NUMBER + "/";
    private PlaybackParameters playbackParameters;
    private long playbackPosition;
    private int currentWindow;
    private boolean playWhenReady;

    // Created in onCreate on the main thread, so its messages run on the main looper. Any message
    // clears the pinch flag, so one delayed empty message is enough.
    private class MoveHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            mIsScale = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //define window manager.
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mMetrics = new DisplayMetrics();

        mWindowManager.getDefaultDisplay().getMetrics(mMetrics);

        mGestureDetector = new GestureDetector(getApplicationContext(), mOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(getApplicationContext(), mOnScaleGestureListener);
        mHandler = new MoveHandler();
        // initiate the view with player
        initView();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // lastViewSec is read as an int and widened to long. Missing extras leave the strings null
        // and the numbers 0.
        mPlayerPath = intent.getStringExtra("playerPath");
        mLastViewSec = intent.getIntExtra("lastViewSec", 0);
        mUserId = intent.getStringExtra("userId");
        mJsonData = intent.getStringExtra("jsonData");
        paramWidth = intent.getIntExtra("paramWidth", 0);
        paramHeight = intent.getIntExtra("paramHeight", 0);

        Log.w("DEBUG", "onStartCommand mPlayerPath: " + mPlayerPath +", lastViewSec: " + mLastViewSec);
        Log.w("DEBUG", "onStartCommand paramWidth: " + paramWidth +", paramHeight: " + paramHeight);

        // The overlay was already added in onCreate, so its layout can be updated here. A zero or
        // negative value leaves the size computed by setupCoordinates.
        if (paramWidth > 0 && paramHeight > 0) {
            params.width = paramWidth;
            params.height = paramHeight;
            mWindowManager.updateViewLayout(mFloatingView, params);
        }

        // Must run before prepareMediaStart: for a local file startServer rewrites mPlayerPath to
        // the localhost URL that the player then loads.
        startServer();
        prepareMediaStart();
        return START_NOT_STICKY;
    }

    private void initView() {
        //player
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mFloatingView = (FrameLayout) layoutInflater.inflate(R.layout.hn_floating_view, null, false);
        mControlFrame = mFloatingView.findViewById(R.id.controlFrame);

        TextView zoomBtn = mFloatingView.findViewById(R.id.zoom);
        ImageButton closeButton = mFloatingView.findViewById(R.id.close);
        ImageButton maxBtn = mFloatingView.findViewById(R.id.maxBtn);
        mPlayBtn = mFloatingView.findViewById(R.id.playBtn);

        maxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the overlay content without removing the window from the WindowManager;
                // the service and playback keep running.
                mFloatingView.setVisibility(View.INVISIBLE);
            }
        });

        //close button.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //close the service and remove view from the view hierarchy
                stopSelf();
            }
        });

        // play button
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pressing while playing marks a user pause, so onLoadingChanged will not resume.
                // Pressing while paused clears the mark, so auto-resume works again.
                mUserPaused = mIsPlaying;
                if (mIsPlaying) {
                    pauseVideo();
                } else {
                    startVideo();
                }
            }
        });

        //Drag and move floating view using user's touch action.
        mFloatingView.setOnTouchListener(moveListener);
        // The view is added to the window first and then the player is attached. Both happen once
        // per service instance, inside onCreate.
        settingWindowManager();
        initializePlayer();
    }

    /**
     * Creates the ExoPlayer and attaches it to the player view.
     */
    private void initializePlayer() {

        try {
            // The data source factory has the shared bandwidth meter, so segment downloads report
            // throughput to the adaptive track selector.
            mediaDataSourceFactory = buildDataSourceFactory(true);
            mainHandler = new Handler();
            ExoTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();

            mTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            // On failure only the log below is written, and mPlayer may still be null for later
            // calls.
            mPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(mTrackSelector).setBandwidthMeter(BANDWIDTH_METER).build();
            mPlayer.addListener(this);
            // Applies the stored speed, which starts at 1.0, right after the player exists.
            setPlayBackSpeed(mPlayBackSpeed);

            mPlayerView = mFloatingView.findViewById(R.id.playerView);
            mPlayerView.setPlayer(mPlayer);

        }catch (Exception e) {
            Log.e(TAG, "initializePlayer error: " + e.getMessage(), e);
        }
    }
    private WindowManager.LayoutParams createParams() {
        int type;
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY. Older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Starts at WRAP_CONTENT; setupCoordinates sets the real size. FLAG_NOT_FOCUSABLE lets key
        // input go to the window behind, and TRANSLUCENT allows transparent pixels.
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
    }

    private void setPlayBackSpeed(float playBackSpeed) {
        // Only the speed changes; the pitch stays at 1.0.
        playbackParameters = new PlaybackParameters(playBackSpeed, 1.0f);
        mPlayer.setPlaybackParameters(playbackParameters);
    }

    // Builds a media source from mPlayerPath and prepares the player with it. Any failure,
    // including an unsupported type thrown by buildMediaSource, is printed and the player stays
    // unprepared.
    private void prepareMediaStart() {
        try {
            Uri videoUri = Uri.parse(mPlayerPath);
            // The extension is the text after the last dot, lowercased: ".../lecture.M3U8" gives
            // "m3u8", which selects HLS. With no dot, lastIndexOf returns -1 and the whole path
            // becomes the extension.
            int lastIndex = mPlayerPath.lastIndexOf('.');
            String lastString = mPlayerPath.substring(lastIndex+1).toLowerCase();
            Uri[] uris = new Uri[]{videoUri};
            String[] extensions = new String[]{lastString};
            MediaSource[] mediaSources = new MediaSource[uris.length];
            for (int i = 0; i < uris.length; i++) {
                mediaSources[i] = buildMediaSource(uris[i], extensions[i]);
            }
            // The arrays hold one entry, so the single source is used directly rather than a
            // concatenation.
            MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
                    : new ConcatenatingMediaSource(mediaSources);

            mPlayer.prepare(mediaSource);

            // The saved-position restore runs only when the playWhenReady field is true; otherwise
            // the start point comes from mLastViewSec in startVideoPlayBack.
            if (playWhenReady) {
                Log.i(TAG, "playbackPosition : " + playbackPosition);
                if (playbackPosition != C.TIME_UNSET) {
                    setCurrentTime(playbackPosition * 1000);
                    Log.i(TAG, "mMediaPlayer.seekTo(playerWindow, playerPosition) " + currentWindow + " / " + (playbackPosition*1000));
                } else {
                    mPlayer.seekToDefaultPosition(currentWindow);
                    Log.i(TAG, "mMediaPlayer.seekToDefaultPosition(playerWindow) " + currentWindow );
                }
            } else {
                Log.i(TAG, "shouldRestorePosition is false");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Takes seconds and seeks in milliseconds within currentWindow. Example: sec 90 with a 3600 s
    // duration seeks to 90000 ms. A value past the duration seeks to 0. The same happens while the
    // duration is unknown, because C.TIME_UNSET divided by 1000 stays negative.
    private void setCurrentTime(long sec) {
        long seekValue = 0;
        if (sec <= getDurationTime()) {
            seekValue = sec * 1000;
        }

        Log.d(TAG, "setCurrentTime: " + seekValue);
        mPlayer.seekTo(currentWindow, seekValue);
    }

    // Duration in whole seconds, truncated, or 0 when no player exists.
    private long getDurationTime() {
        if (mPlayer != null) {
            Log.d(TAG, "getDurationTime: " + mPlayer.getDuration());
            return (mPlayer.getDuration() / 1000L);
        } else {
            return 0L;
        }
    }

    // true gives the shared meter for media loading; false gives null, which buildMediaSource uses
    // for DASH and SmoothStreaming manifests.
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }
    /**
     * Returns a {@link DataSource.Factory}.
     */
    /* package */ DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // DefaultDataSourceFactory serves file, asset and content URIs itself and hands http(s)
        // URIs to the HTTP factory below.
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    /* package */ HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Each HTTP request carries a user agent built from the app name and "HNExoPlayer".
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "HNExoPlayer"), bandwidthMeter);
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // A non-empty override is turned into ".ext" for content-type inference; otherwise the
        // last path segment of the URI is used. Example: "mpd" maps to DASH, and ".mp4" maps to
        // TYPE_OTHER and so to progressive playback.
        @C.ContentType int type = Util.inferContentType(!TextUtils.isEmpty(overrideExtension)
                ? "." + overrideExtension : uri.getLastPathSegment());
        Log.d(TAG, "Uri: " + uri.getPath());

        switch (type) {
            // DASH and SmoothStreaming load chunks with the metered factory and their manifests
            // with the unmetered one.
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_SS:
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory,
                        new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
            default: {
                // Thrown for content types not handled above; prepareMediaStart catches and prints
                // it.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     *  ExoPlayer event
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Recorded on every loading change; nothing else in this class reads it.
        mNowLoading = isLoading;
        // Once ready, every loading change calls startVideo, unless the user paused. That call
        // does nothing when mIsPlaying is already true.
        if(isReady && !mUserPaused) {
            startVideo();
        }
    }

    private void startVideo() {
        // The guard makes repeated calls harmless. The button then shows the stop icon while
        // playing.
        if(!mIsPlaying) {
            mPlayer.setPlayWhenReady(true);
            mIsPlaying = true;
            mPlayBtn.setImageResource(R.drawable.btn_floating_stop);
        }

    }

    private void pauseVideo() {
        if(mIsPlaying) {
            mPlayer.setPlayWhenReady(false);
            mIsPlaying = false;
            mPlayBtn.setImageResource(R.drawable.btn_floating_play);
        }


    }

    // Seeks to the resume second only when one was given. Resetting it to 0 stops the next
    // STATE_READY, after a rebuffer, from jumping back to it.
    private void startVideoPlayBack() {
        if(mLastViewSec > 0) {
            setCurrentTime(mLastViewSec);
            mLastViewSec = 0;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.i("DEBUG", "onPlayerStateChanged - playWhenReady : " + playWhenReady + ", playbackState : " + playbackState);
        // 동영상 재생을 처음 시작하기 전 경우이거나 버퍼링을 할경우
        if(playbackState == Player.STATE_BUFFERING) {
            Log.w("DEBUG", "onPlayerStateChanged ==== STATE_BUFFERING");
            // isReady is cleared on every buffering, so the next STATE_READY runs
            // startVideoPlayBack again. The start position is applied only once.
            pauseVideo();
            isReady = false;
        } else if (playbackState == Player.STATE_READY) {
            Log.w("DEBUG", "onPlayerStateChanged ==== STATE_READY");

            if(!isReady) {
                startVideoPlayBack();
                isReady = true;
            }
            startVideo();
        } else if (playbackState == Player.STATE_ENDED) {
            Log.w("DEBUG", "onPlayerStateChanged ==== STATE_ENDED");
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Errors are only printed; the overlay and the play button stay as they were.
        error.printStackTrace();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }



    // window manager
    private void settingWindowManager() {
        // TOP|START makes params.x and params.y offsets from the screen's top-left corner, which
        // is what the drag arithmetic in moveListener assumes.
        params.gravity = Gravity.TOP| Gravity.START;
        params.x = 0;
        params.y = 0;
        setupCoordinates();
        // Adds the overlay once, in onCreate. Later size and position changes go through
        // updateViewLayout on the same params.
        mWindowManager.addView(mFloatingView, params);
    }

    // Runs during onCreate, before onStartCommand has set paramWidth, so the screen width is what
    // is used here. Example: 1080 px wide gives w = 1080 / 1.5 = 720 and h = 720 × 3 / 4 = 540, so
    // a 720×540 window at scale 1. That leaves room to pinch up to 1.5×, a full screen width.
    private void setupCoordinates() {
        int screenWidth = mMetrics.widthPixels;

        if(paramWidth > 0 && paramHeight > 0) {
            screenWidth = paramWidth;
        }

        w = w != 0f ? Math.min(w, screenWidth / MAX_SCALE) : screenWidth / MAX_SCALE;
        h = h == 0f ? w * 3f / 4 : Math.min(h, w * 3f / 4);
        params.width = Math.round(w * scale);
        params.height = Math.round(h * scale);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service when the app's task is removed from recents, which also tears down the
        // overlay through onDestroy.
        stopSelf();
    }

    // True from the start of a pinch until 500 ms after it ends. While it is set, moveListener
    // swallows touches, so a pinch does not also drag the window or toggle the controls.
    private boolean mIsScale = false;

    private final GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports scroll distance as the movement since the previous event,
            // hence the subtraction to accumulate an offset.
            mLiveTranslationX = mLiveTranslationX - distanceX;
            mLiveTranslationY = mLiveTranslationY - distanceY;
            relayout();
            return true;
        }
    };

    private final ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies the running scale. Example: two steps of 1.2 give 1.44, so the window is
            // 1.44 times its base size. A third step gives 1.728, which is shown as 1.5; pinching
            // in must bring the product back below 1.5 before the window shrinks.
            mLiveScale *= detector.getScaleFactor();
            relayout();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.w("DEBUG", "Scale Begin");
            mIsScale = true;
            return true;
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.w("DEBUG", "Scale End");

            // clear the scaling flag shortly after the gesture ends
            mHandler.sendEmptyMessageDelayed(0, 500);
        }
    };

    // Size changes only; the position in params is left as it is.
    public void relayout() {
        updateWindowParams();
        mWindowManager.updateViewLayout(mFloatingView, params);
    }

    private void saveWindowParams() {
        mWindowX = params.x;
        mWindowY = params.y;
        // Snapshot taken at the end of each touch sequence; the view's own scaleX is stored, not
        // mLiveScale.
        mWindowScale = mFloatingView.getScaleX();
    }

    private void clearLiveState() {
        mLiveTranslationX = 0.0f;
        mLiveTranslationY = 0.0f;
        mLiveScale = 1.0f;
    }

    private void updateWindowParams() {

        float liveScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mLiveScale));
        float scale = mWindowScale;
        // The clamped live scale is applied to the base w/h computed in setupCoordinates, so a
        // pinch replaces any size set from the intent.
        int width = Math.round(w * liveScale);
        int height = Math.round(h * liveScale);

        params.width = width;
        params.height = height;
    }

    private final View.OnTouchListener moveListener = new View.OnTouchListener() {

        int initialX;
        int initialY;
        float initialTouchX;
        float initialTouchY;
        WindowManager.LayoutParams paramsF = params;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            final float x = event.getX();
            final float y = event.getY();

            // The scale detector gets screen coordinates because the window moves under the
            // finger, which would make view-relative focus points jump. The original coordinates
            // are put back afterwards for the drag code.
            event.setLocation(event.getRawX(), event.getRawY());
            mScaleGestureDetector.onTouchEvent(event);

            if(mIsScale) {
                return true;
            }

            event.setLocation(x, y);

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {

                    // toggle the control frame on each touch
                    int visibility = mControlFrame.getVisibility();
                    // Each touch-down switches the controls between shown and gone. If the frame
                    // is INVISIBLE, it is left unchanged.
                    if(visibility == View.VISIBLE) {
                        mControlFrame.setVisibility(View.GONE);
                    } else if (visibility == View.GONE) {
                        mControlFrame.setVisibility(View.VISIBLE);
                    }

                    // Records where the window and the finger started, so each move can place the
                    // window by total displacement rather than by summing small steps.
                    initialX = paramsF.x;
                    initialY = paramsF.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    break;
                }

                case MotionEvent.ACTION_UP:

                case MotionEvent.ACTION_CANCEL:
                    // UP and CANCEL both store the final window position.
                    saveWindowParams();
                    break;
                case MotionEvent.ACTION_MOVE:
                    //Calculate the X and Y coordinates of the view.
                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
                    //Update the layout with new X & Y coordinate
                    mWindowManager.updateViewLayout(mFloatingView, params);
                    break;
            }
            // Consuming every event keeps the MOVE and UP events of the gesture coming to this
            // listener.
            return true;
        }
    };

    private final View.OnTouchListener resizeListener = new View.OnTouchListener() {

        int initialX;
        int initialY;
        float initialTouchX;
        float initialTouchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getRawX();
                    float y = event.getRawY();
                    int dx = (int) (x - initialTouchX);

                    scale *= (float)(params.width + dx)/params.width;
                    scale = constrain(MIN_SCALE, MAX_SCALE, scale);

                    params.width = Math.round(w * scale);
                    params.height = Math.round(h * scale);
                    mWindowManager.updateViewLayout(mFloatingView, params);
                    initialTouchX = x;
                    initialTouchY = y;
                    return true;
            }
            return event.getAction() == MotionEvent.ACTION_CANCEL;
        }
    };

    private void startServer() {

        // Stopping first means a second onStartCommand releases port 8084 before a new server
        // binds to it.
        stopServer();

        Log.d("DEBUG", "startServer: " + isServerStarted + ", httpServer: " + httpServer);
        if (!isServerStarted && mPlayerPath != null && !TextUtils.isEmpty(mPlayerPath)) {
            try {

                File videoFile = new File(mPlayerPath);
                // The server's root is the video's parent folder, so only the file name is needed
                // in the URL. A path with no parent throws here, and the catch below stops the
                // service.
                String contextPath = videoFile.getParentFile().getAbsolutePath();

                // Remote http(s) URLs are played directly; only local paths go through the local
                // server.
                if (!mPlayerPath.startsWith("http://") && !mPlayerPath.startsWith("https://")) {
                    httpServer = new HdrmWebServer(
                            "localhost",
                            PORT_NUMBER,
                            new File(contextPath).getAbsoluteFile(),
                            false);

                    httpServer.start();
                    isServerStarted = true;
                    HdrmManager.isEqualDeviceUUID(this, videoFile);
                    mPlayerPath = HOST + videoFile.getName();
                }
            } catch (Exception e) {
                e.printStackTrace();
                isServerStarted = false;
                // If the server cannot start or the device check throws, the service shuts itself
                // down.
                stopSelf();
            }
        }
    }

    private void stopServer() {
        Log.d("DEBUG", "stopServer: " + isServerStarted + ", httpServer: " + httpServer);
        // Returns early when nothing was started, so repeated calls, as from startServer and
        // onDestroy, are harmless.
        if (!isServerStarted) return;

        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }

        isServerStarted = false;
    }

    private void releasePlayer() {
        if(mPlayer != null) {
            // Nulling after release makes a second call a no-op.
            mPlayer.release();
            mPlayer = null;
            mTrackSelector = null;
        }
    }

    @Override
    public void onDestroy() {
        //destroy the service and remove view from layout
        super.onDestroy();
        // The server is stopped and the player released before the overlay is removed; each step
        // checks its own state, so they are safe to run even if startup failed partway.
        stopServer();
        releasePlayer();

        if (mFloatingView != null)
            mWindowManager.removeView(mFloatingView);
    }

    /**
     * Returns a value that is not less than min and not greater than max.
     *
     * @param min The minimum value.
     * @param max The maximum value.
     * @param value The constrained value.
     */
    private float constrain(float min, float max, float value) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        } else {
            return value;
        }
    }



}
