package kr.co.fensaza.edubank.hunetlib.net.interfaces;

import kr.co.fensaza.edubank.hunetlib.net.HttpData;

/**
 * Receives the result of an AsyncHttpRequestData request on the main thread.
 */
public interface IAsyncHttpRequestData {
    void AsyncRequestDataResult(HttpData data);
}
