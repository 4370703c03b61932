/*
 * The asynchronous methods return nothing, so their file, text, error and progress can reach the
 * caller only through the three listeners set here; downloadString instead gives back the text at
 * once or throws IOException.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Downloads data from a URL into a file or a string (DownloadManager).
 */
public interface Downloader_Interface_Cls {
	void downloadFileAsync(String url, String path, ArrayList<NameValuePair> nameValuePairs);

	String downloadString(String url, ArrayList<NameValuePair> nameValuePairs) throws IOException;

	void downloadStringAsync(String url, ArrayList<NameValuePair> nameValuePairs);

	void setOnDownloadFileCompletedListener(OnDownloadFileCompletedListener listener);

	void setOnDownloadProgressChangedListener(OnDownloadProgressChangedListener listener);

	void setOnDownloadStringCompletedListener(OnDownloadStringCompletedListener listener);
}
