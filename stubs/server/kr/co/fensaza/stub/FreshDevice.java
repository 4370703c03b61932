package kr.co.fensaza.stub;

// Stand-in for a fresh install of the app on a new phone, before each test: the app's process starts anew.
// Robolectric runs all tests of one sandbox in one class loader, so the app's process-wide state (singletons
// that keep the first Context they were given, static fields), its keys in the device keystore and the stub
// servers' data would carry over from the test before. Robolectric calls this plugin (named in
// src/test/resources/META-INF/services) before it makes each test's Application, so the Application's onCreate
// runs as in a new process. It holds no app logic.

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.KeyStore;
import java.security.Security;
import java.util.Collections;

import kr.co.fensaza.MobileLearningCenterForPantech.CommonActivity;
import kr.co.fensaza.MobileLearningCenterForPantech.Config.Config_AlramSetting_Cls;
import kr.co.fensaza.MobileLearningCenterForPantech.EtcClass.C2dm_Cls;
import kr.co.fensaza.MobileLearningCenterForPantech.EtcClass.PushWakeLock_Cls;
import kr.co.fensaza.MobileLearningCenterForPantech.EtcClass.UtilPlayer_Cls;
import kr.co.fensaza.MobileLearningCenterForPantech.SqlLite.fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls;
import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.net.VolleyRequestQue;
import kr.co.fensaza.edubank.hunetlib.player.exo.ExoPlayerActivity;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;
import kr.co.fensaza.hnmobileframework.base.HNActivity;
import kr.co.fensaza.hnmobileframework.common.HNGlobalHybrid;
import kr.co.fensaza.hnmobileframework.config.HNConfigMgr;
import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmManager;
import kr.co.fensaza.hnmobileframework.log.HNLogMgr;
import kr.co.fensaza.hnmobileframework.network.HNApiCallMgr;
import kr.co.fensaza.hnmobileframework.network.HNDownloadMgr;
import kr.co.fensaza.hnmobileframework.network.HNLoadImage;
import kr.co.fensaza.hnmobileframework.network.HNNetworkStatusMonitor;
import kr.co.fensaza.hnmobileframework.player.HNHlsDownloadMgr;
import kr.co.fensaza.hnmobileframework.push.HNPushMgr;
import kr.co.fensaza.hnmobileframework.push.HNPushNotificationMgr;
import kr.co.fensaza.hnmobileframework.sns.HNFacebookMgr;
import kr.co.fensaza.hnmobileframework.storage.HNQueryXmlMgr;
import kr.co.fensaza.hnmobileframework.storage.HNSimpleKVDataMgr;
import kr.co.fensaza.hnmobileframework.storage.HNSqlMapClient;
import kr.co.fensaza.hnmobileframework.utils.crypto.Crypto;
import kr.co.fensaza.hnmobileframework.utils.crypto.StoreUtil;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import static org.robolectric.util.ReflectionHelpers.setStaticField;

public final class FreshDevice implements TestEnvironmentLifecyclePlugin {
    /** Each static field of the app's process with the value a new process gives it: {class, field, value}. */
    private static final Object[][] PROCESS = {
            {SQLiteManager.class, "uniqueInstance", null}, {fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls.class, "uniqueInstance", null},
            {VolleyRequestQue.class, "instance", null}, {LogWrapper.class, "instance", null},
            {HNLogMgr.class, "hnLogMgr", null}, {HNLogMgr.class, "context", null}, {HNLogMgr.class, "logServer", null},
            {HNLogMgr.class, "userId", HNLogMgr.GUEST}, {HNLogMgr.class, "isBackground", true}, {HNLogMgr.class, "isPossibleToSendLog", true},
            {HNPushNotificationMgr.class, "mInstance", null}, {HNPushMgr.class, "mInstance", null}, {HNApiCallMgr.class, "mInstance", null},
            {HNNetworkStatusMonitor.class, "mInstance", null}, {HNQueryXmlMgr.class, "mInstance", null}, {HNSqlMapClient.class, "mInstance", null},
            {HNLoadImage.class, "mInstance", null}, {HNSimpleKVDataMgr.class, "mInstance", null}, {HNFacebookMgr.class, "mInstance", null},
            {HNConfigMgr.class, "hnConfigMgr", null}, {StoreUtil.class, "instance", null}, {Crypto.class, "ctx", null},
            {HNActivity.class, "baseContext", null}, {HNGlobalHybrid.class, "DEBUG_MODE", false},
            {HNDownloadMgr.class, "CURRENT_DOWNLOAD_CNT", 0}, {HNHlsDownloadMgr.class, "CURRENT_DOWNLOAD_CNT", 0},
            {HdrmManager.class, "currentLocalFilepath", ""}, {HdrmManager.class, "currentDrmInfo", null},
            {BaseCommon.class, "LoginID", ""}, {BaseCommon.class, "LoginPW", ""}, {BaseCommon.class, "UserNm", ""},
            {BaseCommon.class, "EmailNm", ""}, {BaseCommon.class, "STUDY_GUID", ""},
            {BaseCommon.class, "networkUtil", null}, {BaseCommon.class, "baseUtil", null},
            {BaseApplication.class, "isGooglePlayService", false}, {BaseApplication.class, "loading", null},
            {BaseApplication.class, "loginYn", ""}, {BaseApplication.class, "offlineMode", false}, {BaseApplication.class, "nextUrl", ""},
            {BaseApplication.class, "preUrl", ""}, {BaseApplication.class, "currentUrl", ""},
            {BaseApplication.class, "networkChangeYn", null}, {BaseApplication.class, "registId", ""},
            {UtilPlayer_Cls.class, "loading", null}, {CommonActivity.class, "isShowProgress", false},
            {PushWakeLock_Cls.class, "sCpuWakeLock", null}, {C2dm_Cls.class, "authKey", ""}, {Config_AlramSetting_Cls.class, "authKey", ""},
            {ExoPlayerActivity.class, "onDestroy", false},
            // the support library's in-process broadcasts keep their receivers (and first Context) per process
            {LocalBroadcastManager.class, "mInstance", null},
            // and so do FCM's token store, its connection to the app's messaging service and to Google Play services
            {FirebaseMessaging.class, "store", null}, {FcmBroadcastProcessor.class, "fcmServiceConn", null},
            {com.google.android.gms.cloudmessaging.zze.class, "zza", null},
    };

    /** The JVM's default uncaught-exception handler before this sandbox ran any app (a crash reporter wraps it). */
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void onSetupApplicationState() {
        for (Object[] f : PROCESS) setStaticField((Class<?>) f[0], (String) f[1], f[2]);
        // the Firebase apps its init provider starts in each process, and the crash handler one installs
        FirebaseApp.clearInstancesForTest();
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
        // the app's keys in the device keystore go with the app
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) != null) {
            try {
                KeyStore keys = KeyStore.getInstance(AndroidKeyStoreProvider.NAME);
                keys.load(null);
                for (String alias : Collections.list(keys.aliases())) keys.deleteEntry(alias);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        StubServer.reset();
    }
}
