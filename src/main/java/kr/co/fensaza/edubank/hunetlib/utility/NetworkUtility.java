package kr.co.fensaza.edubank.hunetlib.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * 네트워크 연결 상태 확인 및 변경 감시.
 * One instance is shared through BaseCommon. Each startMonitoring takes the listener set before it
 * and each stopMonitoring drops the latest one, so the screen that started last gets the changes
 * and the screen below it gets them again when it stops; monitoring ends with the last stop.
 * The listener is told only when the connected state changes, on the main thread.
 */
public class NetworkUtility {
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NetworkChangeEventListener listener;
    private final ArrayList<NetworkChangeEventListener> started = new ArrayList<>();
    private boolean isMonitoring = false;
    private boolean lastConnected;

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            onNetworkChanged(true);
        }

        @Override
        public void onLost(Network network) {
            // Another network (e.g. mobile after Wi-Fi) may still be up.
            onNetworkChanged(isConnectedMobile() || isConnectedWIFI());
        }
    };

    public NetworkUtility(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void setNetworkChangeEventListener(NetworkChangeEventListener listener) {
        this.listener = listener;
    }

    // 모바일 네트워크 연결 여부
    public boolean isConnectedMobile() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    // 와이파이 연결 여부
    public boolean isConnectedWIFI() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    private boolean isConnected(int type) {
        if (connectivityManager == null) return false;
        NetworkInfo info = connectivityManager.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    // 네트워크 변경 감시 시작 (이미 감시 중이면 그대로)
    public synchronized void startMonitoring() {
        if (connectivityManager == null) return;
        started.add(listener);
        if (isMonitoring) return;
        lastConnected = isConnectedMobile() || isConnectedWIFI();
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        isMonitoring = true;
    }

    // 네트워크 변경 감시 중지
    public synchronized void stopMonitoring() {
        if (!isMonitoring) return;
        started.remove(started.size() - 1);
        if (!started.isEmpty()) return;
        connectivityManager.unregisterNetworkCallback(networkCallback);
        isMonitoring = false;
    }

    private void onNetworkChanged(boolean connected) {
        mainHandler.post(() -> {
            if (!isMonitoring || connected == lastConnected) return;
            lastConnected = connected;
            NetworkChangeEventListener listener = started.get(started.size() - 1);
            if (listener != null) {
                listener.onNetworkChanged(connected);
            }
        });
    }

    public interface NetworkChangeEventListener {
        void onNetworkChanged(boolean isConnected);
    }
}
