package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

/**
 * Raised as an asynchronous file download goes on. totalBytesToReceive is -1 while the size is
 * unknown.
 */
public interface OnDownloadProgressChangedListener {
	void onDownloadProgressChanged(long bytesReceived, long totalBytesToReceive);
}
