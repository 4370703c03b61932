/*
 * The bar inflates its layout into itself, binds every view and turns each control into a call on
 * the listener set by SetEventListener; without a listener, only the fit button and the show/hide
 * tap still act. The host calls InitControlBar for each new media, then feeds it through
 * SetSeekBarMax, SetProgress and the time texts. The flags below mirror the player only as the
 * listener last accepted it, and InitControlBar resets all of them except the index and ppt
 * toggles. Seek and volume changes made from code do not reach the listener, since only user moves
 * are passed on.
 */
package kr.co.fensaza.edubank.hunetlib.player.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import kr.co.fensaza.edubank.hunetlib.R;
import kr.co.fensaza.edubank.hunetlib.player.interfaces.IControlBarEventListener;

/**
 * 플레이어 컨트롤바. Lies over the whole player view: a title bar on top and the controls at the
 * bottom. Every button only asks the event listener; the bar changes its own state (play/pause
 * text, A-B step, fit and full toggles) when the listener returns true. A tap on the bar outside
 * the controls shows or hides them. Seek bar values are seconds, the volume bar a percentage.
 */
public class ControlBar extends FrameLayout {
    /**
     * Null until SetEventListener; clicks that need it are then ignored.
     */
    private IControlBarEventListener listener;

    private View layoutTop;
    private View layoutBottom;
    private View layoutRate;
    private TextView txtTitle;
    private TextView txtTime;
    private TextView txtTotalTime;
    private TextView txtRate;
    private SeekBar seekProgress;
    private SeekBar seekVolume;
    private Button btnPlay;
    private Button btnRepeat;
    private Button btnFit;
    private Button btnIndex;
    private Button btnPpt;

    /**
     * Changes only when the listener accepts a play or pause, or on InitControlBar; the play
     * button goes by this flag, not by the player.
     */
    private boolean isPlaying = false;
    /**
     * Flips on every fit click, even with no listener, because nothing asks first.
     */
    private boolean isScreenFit = false;
    /**
     * These two flip only when the listener accepts; InitControlBar leaves them as they are.
     */
    private boolean isIndexFull = false;
    private boolean isPptFull = false;
    /**
     * "0" no repeat, "1" start marked, "2" end marked (repeating).
     */
    private String repeatType = "0";

    /**
     * All three constructors run init, so creation from code and from layout inflation both get
     * the wired bar.
     */
    public ControlBar(Context context) {
        super(context);
        init(context);
    }

    public ControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ControlBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot true adds the layout's views as children of this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.player_control_bar, this, true);

        layoutTop = findViewById(R.id.cb_layout_top);
        layoutBottom = findViewById(R.id.cb_layout_bottom);
        layoutRate = findViewById(R.id.cb_layout_rate);
        txtTitle = findViewById(R.id.cb_txt_title);
        txtTime = findViewById(R.id.cb_txt_time);
        txtTotalTime = findViewById(R.id.cb_txt_total_time);
        txtRate = findViewById(R.id.cb_txt_rate);
        seekProgress = findViewById(R.id.cb_seek_progress);
        seekVolume = findViewById(R.id.cb_seek_volume);
        btnPlay = findViewById(R.id.cb_btn_play);
        btnRepeat = findViewById(R.id.cb_btn_repeat);
        btnFit = findViewById(R.id.cb_btn_fit);
        btnIndex = findViewById(R.id.cb_btn_index);
        btnPpt = findViewById(R.id.cb_btn_ppt);

        // 컨트롤 밖을 누르면 보이기/숨기기
        setOnClickListener(v -> {
            // The bottom part's visibility decides for both, so top and bottom always switch
            // together.
            if (layoutBottom.getVisibility() == View.VISIBLE) {
                Hide();
            } else {
                Show();
            }
        });

        btnPlay.setOnClickListener(v -> {
            if (isPlaying) {
                Pause();
            } else {
                Play();
            }
        });

        // The listener's return value is ignored here; the bar keeps no state for skipping.
        findViewById(R.id.cb_btn_back15).setOnClickListener(v -> {
            if (listener != null) listener.OnClickBack(this);
        });

        findViewById(R.id.cb_btn_forward15).setOnClickListener(v -> {
            if (listener != null) listener.OnClickForward(this);
        });

        findViewById(R.id.cb_btn_speed_down).setOnClickListener(v -> {
            if (listener != null) listener.OnClickSpeedDown(this);
        });

        findViewById(R.id.cb_btn_speed_up).setOnClickListener(v -> {
            if (listener != null) listener.OnClickSpeedUp(this);
        });

        // 구간반복: 시작(1) -> 종료(2) -> 해제(0)
        btnRepeat.setOnClickListener(v -> {
            // Without a listener the step does not move at all.
            if (listener == null) return;
            String next = "0".equals(repeatType) ? "1" : ("1".equals(repeatType) ? "2" : "0");
            // A refusal keeps repeatType, so the next press asks for the same step again.
            if (listener.OnClickRepeat(next)) {
                repeatType = next;
                btnRepeat.setText("1".equals(next) ? R.string.cb_repeat_start : ("2".equals(next) ? R.string.cb_repeat_end : R.string.cb_repeat));
            }
        });

        btnFit.setOnClickListener(v -> {
            // Toggled and relabelled before the listener hears of it, and the listener's reply is
            // void.
            isScreenFit = !isScreenFit;
            btnFit.setText(isScreenFit ? R.string.cb_fit_original : R.string.cb_fit);
            if (listener != null) listener.OnClickScreenFit(isScreenFit);
        });

        findViewById(R.id.cb_btn_sound).setOnClickListener(v -> {
            // The volume bar appears or hides only when the listener returns true; INVISIBLE keeps
            // its space in the layout.
            if (listener != null && listener.OnClickSound(this)) {
                seekVolume.setVisibility(seekVolume.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });

        findViewById(R.id.cb_btn_complete).setOnClickListener(v -> {
            if (listener != null) listener.OnClickComplete(this);
        });

        btnIndex.setOnClickListener(v -> {
            // The listener gets the state asked for, the opposite of the current one, and the flag
            // follows only on true.
            if (listener != null && listener.OnClickIndexFull(this, !isIndexFull)) {
                isIndexFull = !isIndexFull;
            }
        });

        btnPpt.setOnClickListener(v -> {
            if (listener != null && listener.OnClickPptFull(this, !isPptFull)) {
                isPptFull = !isPptFull;
            }
        });

        seekProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser keeps SetProgress calls from code from echoing back to the listener as
                // seeks.
                if (fromUser && listener != null) listener.OnProgressChanged(ControlBar.this, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The start and stop of a drag report the seek bar's current position.
                if (listener != null) listener.OnStartTrackingTouch(ControlBar.this, seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.OnStopTrackingTouch(ControlBar.this, seekBar.getProgress());
            }
        });

        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves are passed on, so SetVolume from the player does not loop back.
                if (fromUser && listener != null) listener.OnChangeVolume(ControlBar.this, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void SetEventListener(IControlBarEventListener listener) {
        this.listener = listener;
    }

    /**
     * Resets the bar for a new media: title, times, seek bar, rate, A-B repeat and fit.
     */
    public void InitControlBar(String title) {
        setTitle(title);
        isPlaying = false;
        btnPlay.setText(R.string.cb_play);
        // A max of 0 leaves the seek bar empty until SetSeekBarMax gives the length.
        seekProgress.setMax(0);
        seekProgress.setProgress(0);
        txtTime.setText("00:00");
        txtTotalTime.setText("00:00");
        SetMediaRateText(1.0f);
        // The listener is not told that A-B repeat and fit were reset here.
        repeatType = "0";
        btnRepeat.setText(R.string.cb_repeat);
        isScreenFit = false;
        btnFit.setText(R.string.cb_fit);
        // The controls are shown for every new media.
        Show();
    }

    public void setTitle(String title) {
        // Null shows as an empty title.
        txtTitle.setText(title == null ? "" : title);
    }

    /**
     * Asks the listener to play; the button shows 일시정지 once it did.
     */
    public void Play() {
        // Even when called from code, Play goes through the listener, so the bar's label never
        // runs ahead of an accepted play.
        if (listener != null && listener.OnClickPlay(this)) {
            isPlaying = true;
            btnPlay.setText(R.string.cb_pause);
        }
    }

    public void Pause() {
        if (listener != null && listener.OnClickPause(this)) {
            isPlaying = false;
            btnPlay.setText(R.string.cb_play);
        }
    }

    public void Show() {
        layoutTop.setVisibility(View.VISIBLE);
        layoutBottom.setVisibility(View.VISIBLE);
    }

    public void Hide() {
        // GONE rather than INVISIBLE, so the hidden parts take no space.
        layoutTop.setVisibility(View.GONE);
        layoutBottom.setVisibility(View.GONE);
    }

    public void SetHideMediaRateButton() {
        layoutRate.setVisibility(View.GONE);
    }

    public void SetShowMediaRateButton() {
        layoutRate.setVisibility(View.VISIBLE);
    }

    /**
     * true hides the rate controls, false shows them.
     */
    public void setHiddenMediaRate(boolean hidden) {
        if (hidden) {
            SetHideMediaRateButton();
        } else {
            SetShowMediaRateButton();
        }
    }

    /**
     * Coming back to the window shows the controls again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus changes nothing; only regaining it shows the controls.
        if (hasWindowFocus) {
            Show();
        }
    }

    public void SetVolume(int iVolume) {
        // Clamped to 0..100: 150 becomes 100 and -5 becomes 0; fromUser is false here, so the
        // listener is not called.
        seekVolume.setProgress(Math.max(0, Math.min(100, iVolume)));
    }

    public void SetSeekBarMax(int iMaxSec) {
        // Set once the media length is known; until then, InitControlBar's 0 holds.
        seekProgress.setMax(iMaxSec);
    }

    public void SetProgress(int iSec) {
        seekProgress.setProgress(iSec);
    }

    public void SetTimeText(String time) {
        txtTime.setText(time);
    }

    public void SetTotalTimeText(String time) {
        txtTotalTime.setText(time);
    }

    public void SetMediaRateText(float fRate) {
        // Locale.US keeps a dot as the decimal separator on every device; 1.5f shows as "1.5x" and
        // 2.0f as "2.0x".
        txtRate.setText(String.format(Locale.US, "%.1fx", fRate));
    }
}
