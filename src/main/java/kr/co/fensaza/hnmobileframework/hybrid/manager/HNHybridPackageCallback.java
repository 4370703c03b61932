/*
 * Callbacks an implementer supplies: the active network, progress as current of total per package
 * id, and completion with success and error information.
 */
package kr.co.fensaza.hnmobileframework.hybrid.manager;

import android.net.NetworkInfo;

import kr.co.fensaza.hnmobileframework.network.HNDownloadErrorInfo;

public interface HNHybridPackageCallback {
    NetworkInfo getActiveNetworkInfo();
    void onDownloadProgress(int packageId, long current, long total);
    void onDownloadCompletion(int packageId, boolean success, HNDownloadErrorInfo error);
}
