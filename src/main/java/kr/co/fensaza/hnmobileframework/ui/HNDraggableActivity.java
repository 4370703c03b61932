/*
 * Plays video streams in a panel that can be dragged, maximized or closed, and loads two poster
 * images. onCreate wires the views, creates one player, binds it to the view and prepares the
 * current path; a playlist tap swaps the path and prepares again. The chosen path's text after its
 * last dot picks the media source type, and each source reads through a data source factory that
 * preparePlayer rebuilds first. Panel callbacks and player state callbacks share mClosed and the
 * player's play-when-ready flag, so playback starts only when the panel is open and loading has
 * stopped.
 */
package kr.co.fensaza.hnmobileframework.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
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
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import kr.co.fensaza.hnmobileframework.R;
import kr.co.fensaza.hnmobileframework.ui.draggable.panel.DraggableListener;
import kr.co.fensaza.hnmobileframework.ui.draggable.panel.DraggableView;

/**
 * Registers itself as the player's event listener in initExoPlayer, so the state callbacks below
 * drive the play and pause logic.
 */
public class HNDraggableActivity extends AppCompatActivity implements Player.EventListener, PlayerControlView.VisibilityListener {
    private static final String NORMAL_URL = "https://media-cdn.example/f403dc20-8131-4b8e-ab63-9f7e32ebaca9/HLS-playlist.m3u8";
    private static final String ENCRYPT_URL = "https://media-cdn.example/aes128uri/playlist.m3u8";
    private static final String YOUTUBE_URL = "https://www.youtube.com/watch?v=YxiY0MIZEF0&t=0s";
    private static final String FENSAZA_URL = "http://video.example/M_Learning/HLSC23768/11.mp4";

    private static final DefaultBandwidthMeter BAND_WIDTH_METER = new DefaultBandwidthMeter();
    private DraggableView mDraggableView;
    private ImageView imageViewBg, imageView;
    private ListView mPlaylist;
    PlayerView mPlayerView;
    SimpleExoPlayer mPlayer;
    private Handler mHandler;
    private DataSource.Factory mDataSourceFactory;
    private TrackSelector mTrackSelector;
    /**
     * The path that preparePlayer loads; it starts at the first constant and the playlist handler
     * replaces it.
     */
    private String mPlayerPath = NORMAL_URL;
    /**
     * True after the panel is closed to either side, and false again once it is maximized;
     * startVideo reads it.
     */
    private boolean mClosed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);
        mDraggableView = findViewById(R.id.draggable_view);
        imageViewBg = findViewById(R.id.iv_poster);
        imageView = findViewById(R.id.iv_thumbnail);
        mPlayerView = findViewById(R.id.playerView);
        mPlaylist = findViewById(R.id.playlist);

        // The draggable listener is hooked before the player exists, so its callbacks rely on the
        // null checks in pauseVideo and startVideo.
        hookDraggableViewListener();

        mPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Playback is paused before the source is replaced, so the new source starts
                // paused until startVideo sets play-when-ready.
                pauseVideo();
                switch (position) {
                    case 0:

                        break;
                    case 1:
                        mPlayerPath = NORMAL_URL;
                        break;
                    case 2:
                        mPlayerPath = ENCRYPT_URL;
                        break;
                    case 3:
                        mPlayerPath = FENSAZA_URL;
                        break;
                    case 4:
                        mPlayerPath = YOUTUBE_URL;
                        break;
                }
                preparePlayer();
            }
        });

        // The player must exist before bindExoPlayer and preparePlayer run, because both use
        // mPlayer.
        mPlayer = initExoPlayer();
        bindExoPlayer();
        preparePlayer();
        initImageView();
        initImageViewPoster();
    }

    private SimpleExoPlayer initExoPlayer() {
        // Builds a track selector that uses adaptive selection and hands it to the player builder.
        mHandler = new Handler();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        mTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(this).setTrackSelector(mTrackSelector).setBandwidthMeter(bandwidthMeter).build();
        player.addListener(this);
        return player;
    }

    private void bindExoPlayer() {
        mPlayerView.setPlayer(mPlayer);
    }

    private void preparePlayer() {
        // Builds a fresh factory before the source because buildMediaSource reads
        // mDataSourceFactory for segment and media data.
        mDataSourceFactory = buildDataSourceFactory(true);
        MediaSource mediaSource = getMediaSource(Uri.parse(mPlayerPath));
        mPlayer.prepare(mediaSource);
    }

    private MediaSource getMediaSource(Uri uri) {
        // The extension comes from mPlayerPath, not from the uri argument. For a path ending in
        // "11.mp4" the last dot gives "mp4". If the path has no dot, lastIndexOf returns -1 and
        // substring(0) keeps the whole string.
        String originUrl = mPlayerPath;
        int extIndex = originUrl.lastIndexOf('.');
        String ext = originUrl.substring(extIndex + 1).toLowerCase();
        Uri[] uris;
        String[] extensions;
        uris = new Uri[]{uri};
        extensions = new String[]{
                ext
        };
        MediaSource[] mediaSources = new MediaSource[uris.length];
        for (int i = 0; i < uris.length; i++) {
            mediaSources[i] = buildMediaSource(uris[i], extensions[i]);
        }
        // With one URI the single source is returned as is, and only several URIs would be joined
        // in a ConcatenatingMediaSource.
        MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
                : new ConcatenatingMediaSource(mediaSources);

        return mediaSource;
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        int type;
        // An empty extension falls back to the URI's last path segment; otherwise a dot is
        // prefixed, so "m3u8" is checked as ".m3u8".
        if (TextUtils.isEmpty(overrideExtension)) {
            type = Util.inferContentType(uri.getLastPathSegment());
        } else {
            type = Util.inferContentType("." + overrideExtension);
        }
        Log.d("DEBUG", "Uri: " + uri.getPath() + ", Extension: " + overrideExtension + ", type: " + type);
        switch (type) {
            case C.TYPE_DASH:
                // DASH and SmoothStreaming read segments through mDataSourceFactory, which has the
                // bandwidth meter, and read the manifest through a second factory without one.
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_SS:
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_HLS:
                // HLS and the progressive case both read through mDataSourceFactory alone; the
                // progressive case also passes a DefaultExtractorsFactory to parse container
                // formats such as mp4.
                return new HlsMediaSource.Factory(mDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mDataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
            default: {
                // Any other inferred type throws an exception. The playlist handler does not catch
                // it.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // True passes the shared static meter so transfers feed its estimate; false passes null
        // and no estimate is kept.
        return buildDataSourceFactory(useBandwidthMeter ? BAND_WIDTH_METER : null);
    }

    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Wraps an HTTP factory that uses the same meter, so both network and local URIs can be
        // opened.
        return new DefaultDataSourceFactory(this, bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "DemoExoPlayer"), bandwidthMeter);
    }

    private void initImageView() {
        String url = "http://wac.450f.edgecastcdn.net/80450F/screencrush.com/files/2013/11/the-amazing-spider-man-2-poster-green-goblin.jpg";
        Glide.with(this)
                .load(url)
                .into(imageView);
    }

    private void initImageViewPoster() {
        // A poster tap maximizes the panel, which goes through onMaximized and so can start
        // playback.
        imageViewBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPosterClicked();
            }
        });
        String url = "http://wac.450f.edgecastcdn.net/80450F/screencrush.com/files/2013/11/the-amazing-spider-man-2-poster-rhino.jpg";
        Glide.with(this)
                .load(url)
                .into(imageViewBg);
    }

    private void onPosterClicked() {
        // Maximizing ends in the listener's onMaximized, which clears mClosed before it calls
        // startVideo.
        mDraggableView.maximize();
    }

    private void hookDraggableViewListener() {
        mDraggableView.setDraggableListener(new DraggableListener() {
            @Override
            public void onMaximized() {
                mClosed = false;
                startVideo();
            }

            @Override
            public void onMinimized() {

            }

            @Override
            public void onClosedToLeft() {
                mClosed = true;
                pauseVideo();
            }

            @Override
            public void onClosedToRight() {
                mClosed = true;
                pauseVideo();
            }
        });
    }

    private void pauseVideo() {
        // The null check keeps this harmless after releasePlayer; it changes the flag only when it
        // is set.
        if (mPlayer != null && mPlayer.getPlayWhenReady())
            mPlayer.setPlayWhenReady(false);
    }

    private void startVideo() {
        // Skipped while the panel is closed. Also skipped while the player is loading; then
        // onLoadingChanged calls this again once loading stops.
        if (mPlayer != null && !mClosed && !mPlayer.isLoading() && !mPlayer.getPlayWhenReady()) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    private void releasePlayer() {
        // Setting mPlayer to null makes the later null checks skip their work once the player is
        // released.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mTrackSelector = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the activity is destroyed.
        releasePlayer();
    }


    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        Log.d("DEBUG", "onTimelineChanged");

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.d("DEBUG", "onTracksChanged");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d("DEBUG", "onLoadingChanged: " + isLoading);
        // This restarts playback when loading stops after the player reached the ready state, a
        // case that startVideo skipped earlier because isLoading was true.
        if (!isLoading && mPlayer.getPlaybackState() == Player.STATE_READY) startVideo();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d("DEBUG", "onPlayerStateChanged - playWhenReady : " + playWhenReady + ", playbackState : " + playbackState);
        // Buffering clears play-when-ready, and the ready branch calls startVideo to set it again,
        // so playback holds until the player is ready, the panel is open and loading has stopped.
        if (playbackState == Player.STATE_BUFFERING) {
            Log.d("DEBUG", "onPlayerStateChanged ==== STATE_BUFFERING");
            mPlayer.setPlayWhenReady(false);
        } else if (playbackState == Player.STATE_READY) {
            Log.d("DEBUG", "onPlayerStateChanged ==== STATE_READY");
            startVideo();
        } else if (playbackState == Player.STATE_ENDED) {
            Log.d("DEBUG", "onPlayerStateChanged ==== STATE_ENDED");
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d("DEBUG", "onRepeatModeChanged repeatMode: " + repeatMode);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d("DEBUG", "onShuffleModeEnabledChanged shuffleModeEnabled: " + shuffleModeEnabled);

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Prints the stack trace, then shows a short toast with a fixed message followed by the
        // error text; the player is not prepared again.
        error.printStackTrace();
        Toast.makeText(this, "재생할 수 없습니다.\n" + error.toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Log.d("DEBUG", "onPositionDiscontinuity reason: " + reason);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d("DEBUG", "onPlaybackParametersChanged playbackParameters: " + playbackParameters.toString());
    }

    @Override
    public void onSeekProcessed() {
        Log.d("DEBUG", "onSeekProcessed");
    }

    @Override
    public void onVisibilityChange(int visibility) {
        // Only logs when the control overlay is shown or hidden.
        Log.d("DEBUG", "onVisibilityChange: " + visibility);
    }
}
