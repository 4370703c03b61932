package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

/**
 * Raised when an asynchronous string download completes or ends with an exception.
 */
public interface OnDownloadStringCompletedListener {
	void onDownloadStringCompleted(DownloadStringCompleted event);
}
