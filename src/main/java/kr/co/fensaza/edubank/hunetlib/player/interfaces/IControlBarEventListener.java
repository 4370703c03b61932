package kr.co.fensaza.edubank.hunetlib.player.interfaces;

import kr.co.fensaza.edubank.hunetlib.player.controls.ControlBar;

/**
 * 컨트롤바 버튼 이벤트 리스너. The boolean methods return true when the player took the action, so
 * the control bar changes its own state (play/pause button, A-B repeat step, full toggles) only then.
 * Seek bar values are in seconds; volume is a percentage (0-100).
 */
public interface IControlBarEventListener {
    void OnChangeVolume(ControlBar controlBar, int iVolume);

    boolean OnClickPlay(ControlBar controlBar);

    boolean OnClickPause(ControlBar controlBar);

    boolean OnClickBack(ControlBar controlBar);

    boolean OnClickForward(ControlBar controlBar);

    boolean OnClickSpeedUp(ControlBar controlBar);

    boolean OnClickSpeedDown(ControlBar controlBar);

    boolean OnClickIndexFull(ControlBar controlBar, boolean bIsFull);

    boolean OnClickPptFull(ControlBar controlBar, boolean bIsFull);

    boolean OnClickSound(ControlBar controlBar);

    void OnStartTrackingTouch(ControlBar controlBar, int iProgressValue);

    void OnStopTrackingTouch(ControlBar controlBar, int iProgressValue);

    void OnProgressChanged(ControlBar controlBar, int iProgressValue);

    void OnClickComplete(ControlBar controlBar);

    void OnClickScreenFit(boolean bScreenFit);

    /**
     * "1" marks the start, "2" the end, "0" clears the repeat.
     */
    boolean OnClickRepeat(String repeatType);
}
