/*
 * Shows the push message box page as a bridge activity and keeps it current while it is visible.
 * onCreate reads the user id from the launching intent, the device id from the push manager and
 * the package name as app id, builds the broadcast receiver, and then passes the user id to the
 * bridge, which needs the managers created by super.onCreate. The receiver is registered with
 * LocalBroadcastManager in onResume and removed in onPause, so "PUSH_RECEIVED" refreshes the list
 * only in the foreground.
 */
package kr.co.fensaza.hnmobileframework.hybrid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.co.fensaza.hnmobileframework.hybrid.manager.HNHybridPackageMgr;
import kr.co.fensaza.hnmobileframework.push.HNPushNotificationMgr;

public class MessageBoxActivity extends BridgeBaseActivity {
    private String userId;
    private String deviceId;
    private String  appId;
    private BroadcastReceiver registrationBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = this.getIntent().getStringExtra("userId");
        deviceId = HNPushNotificationMgr.getInstance(getApplicationContext()).getDeviceId();
        appId = this.getPackageName();
        // The receiver must exist before onResume registers it; onCreate always runs first.
        registBroadcastReceiver();
        super.setUserId(userId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationBroadcastReceiver,
                                                                 new IntentFilter("PUSH_RECEIVED"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationBroadcastReceiver);
        super.onPause();
    }

    public void registBroadcastReceiver() {
        registrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("PUSH_RECEIVED")) {
                    // Calls the page's refreshListWithParam with the three ids as single-quoted
                    // strings. For example, user u1, app a.b and device d9 give
                    // refreshListWithParam('u1','a.b','d9').
                    webView.loadUrl("javascript:refreshListWithParam(" +
                                            "'" + userId + "'" +
                                            ",'" + appId + "'" +
                                            ",'" + deviceId + "'" + ");");
                }
            }
        };
    }

    @Override
    protected String getLoadingUrl() {
        return HNHybridPackageMgr.getMessageBoxHtmlFile(getApplicationContext());
    }

    @Override
    protected String getHtmlPath() {
        // Same local HTML root the bridge uses for the database query file, so the origin check
        // and the query path agree.
        return HNHybridPackageMgr.getLocalHtmlPath(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        this.webView.loadUrl("javascript:"
                + "canGoBack();"
                );
    }
}
