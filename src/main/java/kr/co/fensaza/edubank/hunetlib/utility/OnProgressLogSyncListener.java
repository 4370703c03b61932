/*
 * Callbacks that report the start and the end of a progress sync.
 */
package kr.co.fensaza.edubank.hunetlib.utility;

/**
 * 진행정보 동기화 콜백리스너
 */


public interface OnProgressLogSyncListener {
    public abstract void onOldSyncStart();
    public abstract void onOldSyncEnd();
}
