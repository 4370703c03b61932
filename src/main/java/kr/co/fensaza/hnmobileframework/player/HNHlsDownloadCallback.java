package kr.co.fensaza.hnmobileframework.player;

import android.net.NetworkInfo;

import kr.co.fensaza.hnmobileframework.network.HNDownloadErrorInfo;

/**
 * HLS파일 다운로드를 위한 콜백
 */
public interface HNHlsDownloadCallback {

      /**
       * The service passes the truncated percentage as read and the byte count as downloaded.
       */
      void onDownloadProgress(String id, long read, long downloaded);

      void onDownloadCompletion(String id, boolean bSuc, HNDownloadErrorInfo errorCode);

      NetworkInfo getActiveNetworkInfo();
}
