package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

/**
 * Raised when an asynchronous file download completes or ends with an exception.
 */
public interface OnDownloadFileCompletedListener {
	void onDownloadFileCompleted(DownloadFileCompleted event);
}
