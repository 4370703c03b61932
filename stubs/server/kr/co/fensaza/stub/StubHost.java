package kr.co.fensaza.stub;

// Stand-in for the device and network around the app: starts the stub server for the app's servers,
// installs the AndroidKeyStore provider stand-in, the phone's calendar provider, the Play Store and Google
// Play services, and gives the app what an installed app has on a phone (an ANDROID_ID and its package's
// signing certificate). HostRunner calls setUp() before the app's Application.onCreate, as the device is there
// before the app's process starts.

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.provider.Settings;

import com.kica.android.vo.CertPath;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class StubHost {
    private StubHost() {
    }

    /** A system app of the phone (as the Play Store and Google Play services are), to be installed. */
    static PackageInfo systemApp(String packageName, String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
        return info;
    }

    /** The Application the device was last set up for (each test has a new one). */
    private static Application device;

    /** Idempotent: once for each test's Application. */
    public static synchronized void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == device) return;
        device = app;
        StubServer.start();
        AndroidKeyStoreProvider.install();
        try {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            info.signatures = new Signature[]{new Signature("308201a2a00302010202044f2b9e2a300d06092a864886f70d0101050500")};
            Robolectric.setupContentProvider(DeviceCalendarProvider.class, "com.android.calendar");
            PlayStore.install(app);
            GooglePlayServices.install(app);
            // What the Firebase libraries' init provider does when the app starts on a phone.
            if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
            // the certificate SDK's NPKI folder, which its process takes from this phone's external storage
            CertPath.certpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NPKI/";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
