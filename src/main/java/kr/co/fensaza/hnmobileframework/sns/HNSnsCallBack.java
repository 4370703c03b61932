/*
 * Reports a share outcome, either success or failure with a reason text.
 */
package kr.co.fensaza.hnmobileframework.sns;

public interface HNSnsCallBack {
    void onSuccess();
    void onFail(String msg);
}
