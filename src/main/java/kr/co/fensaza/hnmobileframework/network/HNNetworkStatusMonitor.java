/*
 * Tracks device connectivity through one shared monitor: start() subscribes to system network
 * changes, stop() unsubscribes, and getNetworkStatus() answers on demand from the active network.
 * On API 21 and later, a ConnectivityManager.NetworkCallback built once in the constructor is
 * registered, and its handlers only log availability, loss and unavailability. Older releases
 * register a HNNetworkChangeReceiver for connectivity and Wi-Fi state broadcasts instead. A
 * boolean flag and the receiver field record what is registered, so start() and stop() can each be
 * repeated and must be paired to release the registration.
 */
package kr.co.fensaza.hnmobileframework.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

public class HNNetworkStatusMonitor {

      /**
       * Holder class whose instance is built on first access by getInstance() using the
       * no-argument constructor, so it has no context, connectivity manager or network callback.
       */
      private static class Singleton{
            private static final HNNetworkStatusMonitor instance = new HNNetworkStatusMonitor();
      }

      /**
       * Separate from Singleton.instance; set on the first getInstance(Context) call and reused
       * afterwards.
       */
      private static HNNetworkStatusMonitor mInstance;

      @Deprecated
      public static HNNetworkStatusMonitor getInstance() {
            return Singleton.instance;
      }
      /**
       * The context passed on the first call is kept; later calls return that same monitor and
       * ignore their argument, and the static field keeps that context referenced for the life of
       * the process.
       */
      public static HNNetworkStatusMonitor getInstance(Context context) {
            if (mInstance == null) {
                  mInstance = new HNNetworkStatusMonitor(context);
            }
            return mInstance;
      }

      private Context mContext;
      private ConnectivityManager mConnectivityManager;
      private ConnectivityManager.NetworkCallback mNetworkCallback;
      private HNNetworkChangeReceiver mNetworkChangeReceiver;
      /**
       * True while mNetworkCallback is registered; start() sets it and stop() clears it.
       */
      private boolean mIsCallbackRegistered;

      private HNNetworkStatusMonitor() { }

      private HNNetworkStatusMonitor(Context context) {
            this.mContext = context;
            this.mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            // NetworkCallback exists only from API 21, so older releases leave mNetworkCallback
            // null and rely on the broadcast receiver path in start().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                              super.onAvailable(network);
                              Log.d("DEBUG", "onAvailable 통신 상태 가능 : " + network.toString());

                              
                        }

                        @Override
                        public void onLosing(Network network, int maxMsToLive) {
                              super.onLosing(network, maxMsToLive);
                        }

                        @Override
                        public void onLost(Network network) {
                              super.onLost(network);
                              Log.d("DEBUG", "onLost 통신 해제됨 : " + network.toString());

                              
                        }

                        @Override
                        public void onUnavailable() {
                              super.onUnavailable();

                              Log.d("DEBUG", "onUnavailable 통신 불가능");
                        }

                        @Override
                        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                              super.onCapabilitiesChanged(network, networkCapabilities);
                        }

                        @Override
                        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                              super.onLinkPropertiesChanged(network, linkProperties);
                        }
                  };
            }
      }

      /**
       * On API 21 and later the callback is registered with a default NetworkRequest, so it hears
       * about networks matching that request.
       */
      public void start() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  NetworkRequest.Builder builder = new NetworkRequest.Builder();
                  // The flag keeps repeated start() calls from registering the callback twice.
                  if (mConnectivityManager != null && !mIsCallbackRegistered) {
                        mConnectivityManager.registerNetworkCallback(builder.build(), mNetworkCallback);
                        mIsCallbackRegistered = true;
                  }
            } else {
                  // A non-null receiver means one is already registered, so a second start() does
                  // nothing on this path.
                  if (mNetworkChangeReceiver == null) {
                        mNetworkChangeReceiver = new HNNetworkChangeReceiver();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                        mContext.registerReceiver(mNetworkChangeReceiver, filter);
                  }
            }
      }

      /**
       * Undoes start(); calling it without a prior start does nothing on either path because of
       * the flag and the null check.
       */
      public void stop() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  if (mConnectivityManager != null && mIsCallbackRegistered) {
                        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
                        mIsCallbackRegistered = false;
                  }
            } else {
                  if (mNetworkChangeReceiver != null) {
                        mContext.unregisterReceiver(mNetworkChangeReceiver);
                        // Clearing the field lets a later start() register a fresh receiver.
                        mNetworkChangeReceiver = null;
                  }
            }
      }

      /**
       * @return 0: not connected, 1: mobile, 2: wifi
       */
      public int getNetworkStatus() {
            // Fetches the service again instead of using mConnectivityManager, so this only needs
            // mContext to be set.
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                  // Connectedness is checked before type, so a disconnected Wi-Fi network returns
                  // 0, not 2.
                  if (info.isConnected() == false) {
                        return 0;
                  } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        return 2;
                  } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return 1;
                  }
            }


            // Reached with no active network, or with a connected network of another type such as
            // Ethernet, which also reports 0.
            return 0;
      }

}
