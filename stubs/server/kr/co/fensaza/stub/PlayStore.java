package kr.co.fensaza.stub;

// Stand-in for the phone's Play Store app (package com.android.vending), the parts the app calls: its
// install-referrer service (com.google.android.finsky.externalreferrer.GetInstallReferrerService), which
// the install-referrer library binds to and asks for the referrer of the app's install. The app was
// installed from this store; the answer is made from that install (the package asked for, its install time).

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public final class PlayStore {
    private PlayStore() {
    }

    static final String PACKAGE = "com.android.vending";
    private static final String REFERRER_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    /** Installs the store's package and its referrer service on the phone, and marks the app as installed from it. */
    static void install(Application app) {
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.installPackage(StubHost.systemApp(PACKAGE, "41.2.23-31", 84122310));
        ComponentName service = new ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(REFERRER_ACTION));
        pm.setInstallSourceInfo(app.getPackageName(), PACKAGE, PACKAGE);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(REFERRER_ACTION).setComponent(service), service, new ReferrerService(app.getPackageManager()));
    }

    /** The service's binder: the referrer of the package named in the request. */
    private static final class ReferrerService extends IGetInstallReferrerService.Stub {
        private final PackageManager pm;

        ReferrerService(PackageManager pm) {
            this.pm = pm;
        }

        @Override
        public Bundle c(Bundle request) {
            Bundle answer = new Bundle();
            try {
                PackageInfo installed = pm.getPackageInfo(request.getString("package_name"), 0);
                answer.putString("install_referrer", "utm_source=google-play&utm_medium=organic");
                answer.putLong("referrer_click_timestamp_seconds", 0);
                answer.putLong("install_begin_timestamp_seconds", installed.firstInstallTime / 1000);
                answer.putBoolean("google_play_instant", false);
            } catch (PackageManager.NameNotFoundException e) {
                answer.putString("install_referrer", "");
            }
            return answer;
        }
    }
}
