package kr.co.fensaza.hnmobileframework.player;

import android.net.NetworkInfo;

import kr.co.fensaza.hnmobileframework.network.HNDownloadErrorInfo;

/**
 * HLS파일 다운로드를 위한 콜백
 */
public interface HNHlsDownloadCallback {

      /**
       * The service passes the truncated percentage and the byte count downloaded so far.
       */
      void onDownloadProgress(String id, long percent, long downloaded);

      void onDownloadCompletion(String id, boolean bSuc, HNDownloadErrorInfo errorCode);

      NetworkInfo getActiveNetworkInfo();
}
