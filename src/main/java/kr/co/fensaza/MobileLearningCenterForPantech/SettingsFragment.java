/*
 * Builds the settings screen from an XML preference resource and keeps the study and event push
 * checkboxes matched to this device's alarm record on the server. A sync starts in
 * getPushSettingAPI, either on first creation or on return from system settings. It branches on
 * whether system notifications are on and may send one follow-up PUT. Once a sync ends
 * successfully, each checkbox change heard through the shared-preference listener sends both
 * checkbox values through the two-argument setPushSettingAPI. Every request shows the same modal
 * loading dialog and closes it before it looks at the result.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import kr.co.fensaza.edubank.hunetlib.utility.DeviceInfo;
import kr.co.fensaza.hnmobileframework.network.HNApiCallMgr;
import kr.co.fensaza.hnmobileframework.network.HNCallback;
import kr.co.fensaza.hnmobileframework.push.HNPushNotificationMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen that keeps the two push checkboxes in step with the server's record for this
 * device. isPreProcessComplete blocks outgoing updates from the start of each sync until it has
 * finished. Because of that, checkbox changes made by the sync itself are never posted back.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Preference
    private CheckBoxPreference pref_key_push_study_info;
    private CheckBoxPreference pref_key_push_event;

    // Etc.
    private boolean isLoading = false;
    /**
     * isLoading and loadingDialog together keep at most one loading dialog open; showProgress does
     * nothing while a dialog is already showing.
     */
    private AlertDialog loadingDialog = null;
    /**
     * Cleared when a sync starts and set once a sync path ends successfully. Every path sets the
     * checkboxes before setting this flag. Keep that order, or those setChecked calls would be
     * posted to the server as user changes.
     */
    private boolean isPreProcessComplete;

    /***********************************************************************
     * RUNTIME EVENT
     **********************************************************************/
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Nested preference screens get a non-null rootKey and skip everything below, so only the
        // top screen wires click handlers, shows the version and starts a sync.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // Setting
        if (rootKey == null) {
            // Push Preference 설정
            pref_key_push_study_info = findPreference("pref_key_push_study_info");
            pref_key_push_event = findPreference("pref_key_push_event");
            // The study checkbox's summary is parsed as HTML, so the line breaks and the red font
            // are rendered rather than shown as text.
            pref_key_push_study_info.setSummary(Html.fromHtml("본 설정은 해당 기기에서만 유효하며, 수신에 동의 하시면 학습과 관련된 안내를 받으실 수 있습니다." +
                    "<br/><br/>" +
                    "<font color=red size=3>※ PUSH 수신에 동의 하실 경우 학습안내는 PUSH 로만 안내됩니다.</font>"));

            // Found Preference
            findPreference("pref_key_privacy_info").setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://my.service.example/User/PolicyPrivacy")));
                return true;
            });

            findPreference("pref_key_certificate_delete").setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getContext(), CertDeleteActivity.class));
                return true;
            });

            // Push 설정
            getPushSettingAPI();

            // 버전 설정
            findPreference("pref_key_version").setTitle("앱버전 : " + DeviceInfo.getPackageVersion(getContext()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The change listener is attached only while the fragment is resumed, so checkbox changes
        // made while it is paused are never posted.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code askGoSetting uses to open the system app settings. Coming back
        // from there runs a new sync against whatever notification state the user left.
        if (requestCode == 1000) getPushSettingAPI();
    }

    private void showProgress() {
        if (isLoading == false) {
            isLoading = true;

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setCancelable(false);
            dialog.setView(R.layout.loading_dialog);
            loadingDialog = dialog.show();
        }
    }

    private void dismissProgress() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // The flag is cleared even when no dialog was open, so the next request can always show
        // one. Every callback dismisses first, which lets a follow-up request such as
        // setPushSettingOffAPI show its own dialog.
        isLoading = false;
    }

    private boolean isEnabledNotificationChannel() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity());
        // Reads the app-wide notification switch, not the state of any single channel.
        return notificationManager.areNotificationsEnabled();
    }

    private void showPopupForcePushOff() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("PUSH 알림");
        alert.setMessage("시스템 알림 설정이 OFF 되어 예시 평생교육원 푸시 알림 설정이 강제 OFF 됩니다.");
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 푸시 설정 OFF
                pref_key_push_study_info.setChecked(false);
                pref_key_push_event.setChecked(false);

                isPreProcessComplete = true;
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    private void askGoSetting() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("PUSH 알림");
        alert.setMessage("시스템 알림 설정이 OFF 되어 있습니다.\n시스템 설정으로 이동 하시겠습니까?\n(시스템 알림 설정을 ON 하거나 앱 설정 메뉴에서 모든 알림을 OFF 하면 더이상 물어보지 않습니다)");
        // The positive button carries the "no" label and runs a new sync. With system
        // notifications still off and any server value Y, that sync turns everything off through
        // setPushSettingOffAPI. The neutral "yes" button opens this app's details page in system
        // settings and waits for a result, which onActivityResult handles.
        alert.setPositiveButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getPushSettingAPI();
            }
        });
        alert.setNeutralButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, 1000);
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    /***********************************************************************
     * API 작업
     **********************************************************************/
    private void getPushSettingAPI() {
        // Posting is blocked before the request is sent. It stays blocked if the request fails,
        // the body is missing, the response reports failure or parsing throws, and in all those
        // cases user changes are not sent until a later sync succeeds.
        isPreProcessComplete = false;
        Map<String, Object> params = new HashMap<>();
        // The record is looked up by the push manager's device id; siteCd is the same fixed value
        // in every request in this class.
        params.put("deviceId", HNPushNotificationMgr.getInstance(getActivity().getApplicationContext()).getDeviceId());
        params.put("siteCd", "wf");

        showProgress();
        // Every request uses this one endpoint: GET reads the record, and PUT writes all three
        // flags.
        HNApiCallMgr.getInstance(getActivity().getApplicationContext()).requestUrl("https://push.service.example/v1/api/wf/push/device/alarm", Request.Method.GET, params, new HNCallback() {
            @Override
            public void executeSuccess(HashMap<String, Object> result) {
                dismissProgress();

                // 결과값 확인
                String resultValue = (String) result.get("result");
                String resultMessage = null;
                // A missing body ends the callback silently; the loading dialog is already gone by
                // this point.
                if (resultValue == null) return;

                try {
                    JSONObject response = new JSONObject(resultValue);
                    boolean success = response.getBoolean("success");
                    if (success) {
                        JSONObject objResult = response.getJSONObject("obj");
                        // deviceAlarmReceiveYn is the device-level flag and has no checkbox. The
                        // study checkbox shows encourageReceiveYn, and the event checkbox shows
                        // marketingReceiveYn.
                        String rcvPush = objResult.getString("deviceAlarmReceiveYn");
                        String rcvEvent = objResult.getString("encourageReceiveYn");
                        String rcvMarket = objResult.getString("marketingReceiveYn");

                        // Example with notifications on and a server record of N, Y, N: the study
                        // box is checked and the event box is unchecked. A PUT of Y, Y, N then
                        // turns the device flag on and unlocks posting if it succeeds. When the
                        // device flag is already Y, posting is unlocked at once.
                        if (isEnabledNotificationChannel() == true) {
                            pref_key_push_study_info.setChecked("Y".equals(rcvEvent));
                            pref_key_push_event.setChecked("Y".equals(rcvMarket));

                            if ("N".equals(rcvPush)) setPushSettingAPI("Y", rcvEvent, rcvMarket);
                            else isPreProcessComplete = true;
                        } else {
                            // With notifications off, a record holding any Y is switched fully off
                            // on the server, and the boxes are cleared later by the confirm popup.
                            // A record that is all N just has its boxes cleared here.
                            if ("Y".equals(rcvPush) || "Y".equals(rcvEvent) || "Y".equals(rcvMarket)) setPushSettingOffAPI();
                            else {
                                pref_key_push_study_info.setChecked(false);
                                pref_key_push_event.setChecked(false);

                                isPreProcessComplete = true;
                            }
                        }
                    } else {
                        resultMessage = response.getString("message");
                        Toast.makeText(getActivity(), resultMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    Toast.makeText(getActivity(), "푸시 설정 가져오기 응답 값 파싱 실패", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void executeFail(HashMap<String, Object> result) {
                dismissProgress();

                Toast.makeText(getActivity(), "푸시 설정 가져오기 실패", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes N to all three flags. Success shows the forced-off popup, which is where the boxes
     * are cleared and posting is unlocked; any failure leaves posting blocked.
     */
    private void setPushSettingOffAPI() {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceAlarmReceiveYn", "N");
        params.put("deviceId", HNPushNotificationMgr.getInstance(getActivity().getApplicationContext()).getDeviceId());
        params.put("encourageReceiveYn", "N");
        params.put("marketingReceiveYn", "N");
        params.put("siteCd", "wf");

        showProgress();
        HNApiCallMgr.getInstance(getActivity().getApplicationContext()).requestUrl("https://push.service.example/v1/api/wf/push/device/alarm", Request.Method.PUT, params, new HNCallback() {
            @Override
            public void executeSuccess(HashMap<String, Object> result) {
                dismissProgress();

                // 결과값 확인
                String resultValue = (String) result.get("result");
                String resultMessage = null;
                if (resultValue == null) return;

                try {
                    JSONObject response = new JSONObject(resultValue);
                    boolean success = response.getBoolean("success");
                    if (success) showPopupForcePushOff();
                    else {
                        resultMessage = response.getString("message");
                        Toast.makeText(getActivity(), resultMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    Toast.makeText(getActivity(), "푸시 설정 OFF 응답 값 파싱 실패", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void executeFail(HashMap<String, Object> result) {
                dismissProgress();

                Toast.makeText(getActivity(), "푸시 설정 OFF 실패", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the user's current choices from onSharedPreferenceChanged. The device flag follows the
     * system notification switch at the moment of sending, not the value the server had. This
     * method never changes isPreProcessComplete.
     */
    private void setPushSettingAPI(final String rcvEvent, final String rcvMarket) {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceAlarmReceiveYn", isEnabledNotificationChannel() == true ? "Y" : "N");
        params.put("deviceId", HNPushNotificationMgr.getInstance(getActivity().getApplicationContext()).getDeviceId());
        params.put("encourageReceiveYn", rcvEvent);
        params.put("marketingReceiveYn", rcvMarket);
        params.put("siteCd", "wf");

        showProgress();
        HNApiCallMgr.getInstance(getActivity().getApplicationContext()).requestUrl("https://push.service.example/v1/api/wf/push/device/alarm", Request.Method.PUT, params, new HNCallback() {
            @Override
            public void executeSuccess(HashMap<String, Object> result) {
                dismissProgress();

                // 결과값 확인
                String resultValue = (String) result.get("result");
                String resultMessage = null;
                if (resultValue == null) return;

                try {
                    JSONObject response = new JSONObject(resultValue);
                    boolean success = response.getBoolean("success");
                    if (success) {
                        Toast.makeText(getActivity(), "설정이 변경되었습니다", Toast.LENGTH_SHORT).show();

                        // If the user has turned either box on while system notifications are off,
                        // askGoSetting offers to open system settings. Example: study on, event
                        // off and notifications off sends N, Y, N and then asks.
                        if ("Y".equals(rcvEvent) || "Y".equals(rcvMarket)) {
                            if (isEnabledNotificationChannel() == false) askGoSetting();
                        }
                    } else {
                        resultMessage = response.getString("message");
                        Toast.makeText(getActivity(), resultMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    Toast.makeText(getActivity(), "푸시 설정 수정 응답 값 파싱 실패", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void executeFail(HashMap<String, Object> result) {
                dismissProgress();

                Toast.makeText(getActivity(), "푸시 설정 수정 실패", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Used only during a sync, to switch the device flag on while keeping the server's
     * other two values. Success unlocks the posting of user changes.
     */
    private void setPushSettingAPI(final String deviceAlarm, final String rcvEvent, final String rcvMarket) {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceAlarmReceiveYn", deviceAlarm);
        params.put("deviceId", HNPushNotificationMgr.getInstance(getActivity().getApplicationContext()).getDeviceId());
        params.put("encourageReceiveYn", rcvEvent);
        params.put("marketingReceiveYn", rcvMarket);
        params.put("siteCd", "wf");

        showProgress();
        HNApiCallMgr.getInstance(getActivity().getApplicationContext()).requestUrl("https://push.service.example/v1/api/wf/push/device/alarm", Request.Method.PUT, params, new HNCallback() {
            @Override
            public void executeSuccess(HashMap<String, Object> result) {
                dismissProgress();

                // 결과값 확인
                String resultValue = (String) result.get("result");
                String resultMessage = null;
                if (resultValue == null) return;

                try {
                    JSONObject response = new JSONObject(resultValue);
                    boolean success = response.getBoolean("success");
                    if (success) isPreProcessComplete = true;
                    else {
                        resultMessage = response.getString("message");
                        Toast.makeText(getActivity(), resultMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    Toast.makeText(getActivity(), "푸시 설정 수정 응답 값 파싱 실패", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void executeFail(HashMap<String, Object> result) {
                dismissProgress();

                Toast.makeText(getActivity(), "푸시 설정 수정 실패", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /***********************************************************************
     * Preference 변경 이벤트
     **********************************************************************/
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The switch only reads the new value. The request below runs for a change to any key, not
        // just the two push keys, and always sends the state of both boxes.
        switch (key) {
            case "pref_key_push_study_info": {
                boolean pref_push = sharedPreferences.getBoolean(key, false);
                break;
            }

            case "pref_key_push_event": {
                boolean pref_push = sharedPreferences.getBoolean(key, false);
                break;
            }
        }

        // Push 설정 변경
        if (isPreProcessComplete == true)
            setPushSettingAPI(pref_key_push_study_info.isChecked() ? "Y" : "N", pref_key_push_event.isChecked() ? "Y" : "N");
    }
}
