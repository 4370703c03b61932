/*
 * Receives Firebase Cloud Messaging callbacks. On a new registration token it hands the token and
 * the logged-in user ID to HNPushNotificationMgr for upload. On an incoming data message it shows
 * a notification that reopens MainActivity and then sends a local broadcast. Both paths read the
 * static BaseCommon.LoginID and skip sending or showing anything while it is null or empty.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.fcm;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.co.fensaza.MobileLearningCenterForPantech.MainActivity;
import kr.co.fensaza.MobileLearningCenterForPantech.R;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.hnmobileframework.config.HNConfigMgr;
import kr.co.fensaza.hnmobileframework.push.HNPushNotificationMgr;

/**
 * FCM Push 
 */

public class SeumFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM";

    @Override
    public void onNewToken(String newToken) {

        // 기존 저장된 토큰과 비교후 다르거나 사용자 ID로 전송된 적이 없으면 서버로 전송
        String existingToken = HNPushNotificationMgr.getInstance(getApplicationContext()).loadToken();
        // && binds tighter than ||, so this reads as (token non-empty and different from the
        // stored one) or (not yet sent with a user ID). For example, an unchanged token still
        // passes when isSendTokenWithUserId() returns false.
        if (!TextUtils.isEmpty(newToken) && !newToken.equals(existingToken)
                || !HNPushNotificationMgr.getInstance(getApplicationContext()).isSendTokenWithUserId()) {

            // With no logged-in ID nothing is sent here, and this method does not keep the new
            // token for a later attempt.
            if (BaseCommon.LoginID != null && !"".equals(BaseCommon.LoginID)) {
                HNPushNotificationMgr.getInstance(getApplicationContext()).sendPushInfo("https://push.example/v1/api/wf/aws/endpoint", newToken, BaseCommon.LoginID);
            }

        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        Map<String, String> lpData;

        try {

            // 메시지는 1가지 이상의 데이터로 구성 된다.
            lpData = remoteMessage.getData();
            if (lpData!=null && lpData.size() > 0) {
                
                if (BaseCommon.LoginID != null && !"".equals(BaseCommon.LoginID)) {
                    
                    // Dynamic PushUI를 기본으로 사용 합니다.
                    HNConfigMgr.getInstance(getApplicationContext()).saveEnableDynamicPushUI(true);
                    
                    // CLEAR_TOP brings an existing MainActivity in the task forward and finishes
                    // the activities above it. eventName is null when the payload lacks that key.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("fromPush", true);
                    intent.putExtra("eventName", lpData.get("eventName"));
                    HNPushNotificationMgr.getInstance(getApplicationContext()).showNotification(lpData, intent, R.drawable.status_icon);
                    
                    // Push Data Receive 브로드케스트
                    Intent pushReceivedintent = new Intent("PUSH_RECEIVED");
                    // The broadcast carries no extras, so receivers learn only that a push
                    // arrived, not its content.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(pushReceivedintent);
                }
            }

            // 발송 요청시 '메시지' 옵션으로 보낸경우
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
        } catch (Exception e) {
            // Any exception from reading the payload or showing the notification is printed and
            // swallowed, so a failure never propagates out of the callback.
            e.printStackTrace();
        }
    }
}
