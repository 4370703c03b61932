/*
 * Holds playback settings for a caller-supplied player view, namely a media path and a resume
 * position in seconds, and implements every player event callback with an empty body, so no event
 * changes this state. It also declares a local web server field and a base address for it.
 */
package kr.co.fensaza.hnmobileframework.ui;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmWebServer;

public class PlayerHelper implements Player.EventListener {
    private static final int PORT_NUMBER = 8083;
    private static final String HOST = "http://localhost:" + PORT_NUMBER + '/';
    private static final DefaultBandwidthMeter BAND_WIDTH_METER = new DefaultBandwidthMeter();
    private HdrmWebServer httpServer;

    /**
     * Starts as false.
     */
    private boolean isServerStarted = false;
    private Context mContext;
    private PlayerView mPlayerView;
    private DataSource.Factory mDataSourceFactory;
    private Handler mHandler;
    private TrackSelector mTrackSelector;
    private String mPath;

    /**
     * A resume position in whole seconds that starts at 0 and is changed only through
     * setLastViewSec.
     */
    private int mLastViewSec = 0;

    /**
     * Stores only the context and view; the path and resume position stay unset or zero until
     * their setters are called.
     */
    public PlayerHelper(Context context, PlayerView playerView) {
        this.mContext = context;
        this.mPlayerView = playerView;
    }

    /**
     * Replaces the stored path; the value is not checked, so null or empty strings are kept as
     * they are.
     */
    public void setPath(String path) {
        this.mPath = path;
    }

    public void setLastViewSec(int second) {
        this.mLastViewSec = second;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }
}
