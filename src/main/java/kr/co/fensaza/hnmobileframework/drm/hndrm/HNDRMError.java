package kr.co.fensaza.hnmobileframework.drm.hndrm;

/**
 * Error code and message handed to HNDRMMgr.HNDRMCallBack when a DRM step fails.
 */
public class HNDRMError {
    private int code;
    private String msg;

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
