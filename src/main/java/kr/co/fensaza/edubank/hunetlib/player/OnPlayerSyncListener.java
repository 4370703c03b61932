package kr.co.fensaza.edubank.hunetlib.player;

/**
 * 플레이어 동기화 콜백리스너. ExoPlayerActivity implements it: finish closes the player, stop
 * pauses it through the control bar.
 */
public interface OnPlayerSyncListener {
    void onPlayerFinish();

    void onPlayerStop();
}
