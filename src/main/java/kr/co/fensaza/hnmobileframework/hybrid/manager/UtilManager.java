/*
 * Answers the web page's device and account queries and saves its login details. addJob wraps each
 * request in a UtilRunnable, which acts on the command. getDeviceInfo reports the user id given to
 * setUserId, the package name and the push manager's device id. getUserInfo reads the saved
 * account from the private UserInfo preferences, and setUserInfo writes new values there.
 * Passwords pass through CryptoUtil encryption on write and decryption on read. Every job ends
 * with one Message sent through sendMessage, holding the request, a JSON response string and,
 * after a JSON error, the exception.
 */
package kr.co.fensaza.hnmobileframework.hybrid.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.UUID;

import kr.co.fensaza.hnmobileframework.push.HNPushNotificationMgr;
import kr.co.fensaza.hnmobileframework.utils.crypto.CryptoUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilManager extends BaseManager {
    // ================================================================================================
    // Members
    // ================================================================================================
    private String userId;

    // ================================================================================================
    // Constructors
    // ================================================================================================
    public UtilManager(Context context, WebView webView) {
        super(context, webView);
    }

    // ================================================================================================
    // Public Methods
    // ================================================================================================
    public void setUserId(String userId) {
        // This value is read only by the getDeviceInfo command. It is separate from the userId
        // saved in preferences by the setUserInfo command.
        this.userId = userId;
    }

    @Override
    public void addJob(JSONObject jsonObject) {
        // The argument is a UtilRunnable, not a JSONObject, so this calls the inherited overload
        // that takes a Runnable rather than recursing into this method.
        addJob(new UtilRunnable(jsonObject));
    }

    // ================================================================================================
    // Private Methods
    // ================================================================================================

    /**
     * 0. 사용자 정보 조회
     */
    private UserInfo getUserInfo() {
        // This is the same preferences file that setUserInfo writes, so values saved there are
        // read back here.
        SharedPreferences pref = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String userId = pref.getString("userId", "");
        // A null from deviceDecrypt is treated as a password saved before encryption was used, and
        // the raw stored string is returned as it is.
        String userPw = CryptoUtil.deviceDecrypt(mContext, pref.getString("userPw", ""));
        if (userPw == null) {
            userPw = pref.getString("userPw", ""); // 암호화하기 전에 저장된 비밀번호
        }
        String deviceId = pref.getString("deviceId", "");
        // On the first call a random UUID is created and saved, so later calls return the same id.
        // setUserInfo never writes deviceId, so the id survives account changes. apply writes to
        // disk asynchronously.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("deviceId", deviceId);
            editor.apply();
        }
        boolean autoLogin = pref.getBoolean("autoLogin", false);
        boolean isSaveId = pref.getBoolean("isSaveId", false);

        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(userId);
        userInfo.setUserPw(userPw);
        userInfo.setDeviceId(deviceId);
        userInfo.setAutoLogin(autoLogin);
        userInfo.setSaveId(isSaveId);

        return userInfo;
    }

    /**
     * Holds account fields on their way between preferences and JSON. deviceId is filled only when
     * reading.
     */
    class UserInfo {
        private String userId, userPw, deviceId;
        private boolean autoLogin, isSaveId;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserPw() {
            return userPw;
        }

        public void setUserPw(String userPw) {
            this.userPw = userPw;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public boolean isAutoLogin() {
            return autoLogin;
        }

        public void setAutoLogin(boolean autoLogin) {
            this.autoLogin = autoLogin;
        }

        public boolean isSaveId() {
            return isSaveId;
        }

        public void setSaveId(boolean saveId) {
            isSaveId = saveId;
        }
    }

    /**
     * 1. 사용자 정보 입력
     */
    private void setUserInfo(UserInfo userInfo) {
        SharedPreferences pref = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("userId", userInfo.getUserId());
        // The password is stored through deviceEncrypt, which getUserInfo reverses. deviceId is
        // not written, so the existing value is kept.
        editor.putString("userPw", CryptoUtil.deviceEncrypt(mContext, userInfo.getUserPw()));
        editor.putBoolean("autoLogin", userInfo.isAutoLogin());
        editor.putBoolean("isSaveId", userInfo.isSaveId());
        editor.apply();
    }

    // ================================================================================================
    // Internal or Helper Classes
    // ================================================================================================
    class UtilRunnable implements Runnable {
        private final String TAG = getClass().getSimpleName();
        JSONObject json;

        UtilRunnable(JSONObject json) {
            this.json = json;
        }

        @Override
        public void run() {
            JSONObject object;
            JSONException error = null;
            String response = "";
            int what;
            try {
                String command = json.getString("command");

                if ("getDeviceInfo".equals(command)) {
                    object = new JSONObject();
                    // If setUserId was never called, userId is null, and org.json's put with a
                    // null value leaves the key out of the response.
                    object.put("userID", userId);
                    object.put("appID", getContext().getPackageName());
                    // This device id comes from the push manager, not from the UUID that
                    // getUserInfo keeps in preferences.
                    object.put("deviceID", HNPushNotificationMgr.getInstance(getContext()).getDeviceId());

                    response = object.toString();
                    what = SUCCESS;
                } else if ("getUserInfo".equals(command)) {
                    UserInfo userInfo = getUserInfo();

                    object = new JSONObject();
                    object.put("userId", userInfo.getUserId());
                    object.put("userPw", userInfo.getUserPw());
                    object.put("deviceId", userInfo.getDeviceId());
                    // If the package is not found, only appVer is left out; the command still
                    // succeeds.
                    try {
                        object.put("appVer", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    object.put("autoLogin", userInfo.isAutoLogin());
                    object.put("isSaveId", userInfo.isSaveId());
                    response = object.toString();

                    what = SUCCESS;
                } else if ("setUserInfo".equals(command)) {
                    // Without param nothing is saved, yet the reply is still SUCCESS with "{}".
                    if (json.has("param")) {
                        JSONObject param = json.getJSONObject("param");
                        UserInfo userInfo = new UserInfo();
                        // Every field is read before setUserInfo runs. A missing or wrongly typed
                        // field throws JSONException, so nothing is saved and the reply is FAIL.
                        userInfo.setUserId(param.getString("userId"));
                        userInfo.setUserPw(param.getString("userPw"));
                        userInfo.setAutoLogin(param.getBoolean("autoLogin"));
                        userInfo.setSaveId(param.getBoolean("isSaveId"));

                        setUserInfo(userInfo);
                    }
                    object = new JSONObject();
                    response = object.toString();
                    what = SUCCESS;
                } else {
                    // An unknown command fails with an empty response and no exception.
                    what = FAIL;
                }
            } catch (JSONException e) {
                error = e;
                what = FAIL;
            }

            Message msg = new Message();
            msg.what = what;
            Bundle bundle = new Bundle();
            bundle.putString("key_json_request", json.toString());
            bundle.putString("key_response", response);
            // Only a JSON error adds key_error_exception. A FAIL caused by an unknown command
            // carries just the request and the empty response.
            if (error != null) {
                bundle.putSerializable("key_error_exception", error);
            }
            msg.setData(bundle);
            sendMessage(msg);
        }
    }
}
