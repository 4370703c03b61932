/*
 * Receives per-download progress and completion reports keyed by download index, and supplies the
 * network info checked before any transfer begins.
 */
package kr.co.fensaza.hnmobileframework.network;

import android.net.NetworkInfo;

public interface HNDownloadCallback {

    void onDownloadProgress(int downloadIdx, long downloadedSize, long totalSize, String drmType);

    void onDownloadCompletion(int downloadIdx, boolean isSuc, HNDownloadErrorInfo errorInfo, String reservedDrmType);

    NetworkInfo getActiveNetworkInfo();
}
