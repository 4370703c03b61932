/*
 * Lists why a download ended, where NONE means no error was recorded.
 */
package kr.co.fensaza.hnmobileframework.network;

public enum HNDownloadErrorInfo {
    NONE,
    DISCONNECTED,
    IO_EXCEPTION,
    EXCEPTION,
    CANCELED,
    STORAGE_SHORTAGE,
    ALREADY_DOWNLOADED,
    LATEST_VERSION,
    CONFIG_SVR_FAIL
}
