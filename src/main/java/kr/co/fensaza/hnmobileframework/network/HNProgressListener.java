/*
 * Callback contract for reporting transfer progress, start and completion.
 */
package kr.co.fensaza.hnmobileframework.network;

public interface HNProgressListener {
      void onProgress(int percent, long current, long totalBytes);

      void showUploadLoading();

      void onProgressDone();
}
