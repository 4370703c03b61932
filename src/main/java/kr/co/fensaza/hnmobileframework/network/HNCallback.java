package kr.co.fensaza.hnmobileframework.network;

import java.util.HashMap;

/**
 * Result of an API call. Both methods get the response fields keyed by name.
 */
public interface HNCallback {
    void executeSuccess(HashMap<String, Object> result);

    void executeFail(HashMap<String, Object> result);
}
