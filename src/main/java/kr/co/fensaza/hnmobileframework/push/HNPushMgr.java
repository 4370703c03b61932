/*
 * Stores push tokens and posts simple notifications for the app. The token getters and setters
 * keep strings in HNSimpleKVDataMgr, under either the fixed key "GCM_TOKEN" or a key the caller
 * supplies, and return "" when nothing is stored. showNotification makes sure the notification
 * channel exists on Android 8.0 and later, then posts a star-icon notification that opens the
 * given intent.
 */
package kr.co.fensaza.hnmobileframework.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import kr.co.fensaza.hnmobileframework.base.HNActivity;
import kr.co.fensaza.hnmobileframework.network.HNCallback;
import kr.co.fensaza.hnmobileframework.storage.HNSimpleKVDataMgr;

/**
 * Push Library
 */
public class HNPushMgr {

    /**
     * Cached by getInstance(Context). The context from the first call is kept, and contexts passed
     * on later calls are ignored.
     */
    private static HNPushMgr mInstance;
    private Context mContext;

    public static final String NOTI_CHANEL_ID = "NOTI_CHANEL_ID";

    /**
     * Holds a second, separate instance. Its context is HNActivity.baseContext as read when this
     * holder class first loads, so it is not the object that getInstance(Context) returns.
     */
    private static class Singleton {
        private static final HNPushMgr instance = new HNPushMgr();
    }

    @Deprecated
    public static HNPushMgr getInstance() {
        return Singleton.instance;
    }

    public static HNPushMgr getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new HNPushMgr(context);
        }
        return mInstance;
    }

    private HNPushMgr() {
        mContext = HNActivity.baseContext;
    }

    private HNPushMgr(Context context){
        this.mContext = context;
    }

    public void setPushKey(String pushKey){
        HNSimpleKVDataMgr.getInstance(mContext).putString("GCM_TOKEN", pushKey);
    }

    public String getPushKey(){
        return HNSimpleKVDataMgr.getInstance(mContext).getStringForKey("GCM_TOKEN", "");
    }

    public void setPushKey(String apiKey, String pushKey){
        HNSimpleKVDataMgr.getInstance(mContext).putString(apiKey, pushKey);
    }

    public String getPushKey(String apiKey){
        return HNSimpleKVDataMgr.getInstance(mContext).getStringForKey(apiKey, "");
    }

    public void showNotification(String title, String body, Intent intent){
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so
        // only the newest one stays live.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mContext,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTI_CHANEL_ID)
                .setSmallIcon(android.R.drawable.btn_star)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are required from Android 8.0. Creating a channel id that already exists leaves
        // the user's settings for that channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(NOTI_CHANEL_ID, "알림", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The fixed id 0 makes each call replace the previous notification rather than add
        // another.
        mNotificationManager.notify(0, builder.build());
    }

    private void requestSendPushTokenApi(HNCallback callback){
    }

}
