package kr.co.fensaza.hnmobileframework.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver that HNNetworkStatusMonitor registers below API 21 for connectivity and Wi-Fi state
 * changes. Like the API 21+ network callback it only logs the new state.
 */
public class HNNetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = HNNetworkStatusMonitor.getInstance(context).getNetworkStatus();
        Log.d("DEBUG", intent.getAction() + " 통신 상태 : " + (status == 0 ? "불가능" : status == 2 ? "WiFi" : "Mobile"));
    }
}
