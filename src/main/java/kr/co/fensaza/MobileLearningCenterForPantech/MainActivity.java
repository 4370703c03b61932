/*
 * Startup screen that prepares the app before opening HomeActivity. onCreate shows the shared
 * loading dialog, starts TaskMonitorService and asks the hybrid package manager to check the HTML
 * package. The package download callbacks drive the progress bar, and on completion
 * reqMarketVersion runs unless the download failed with no mobile or Wi-Fi connection. The market
 * version reply either raises an update dialog or leads to goHomeActivity, which runs a full sync.
 * The sync listener then shows the one-time permission notice or starts HomeActivity for result,
 * and that activity's return finishes this one.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.scottyab.rootbeer.RootBeer;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.fensaza.MobileLearningCenterForPantech.Enum.LoginEnum;
import kr.co.fensaza.MobileLearningCenterForPantech.Method.fensazaAlertMethod;
import kr.co.fensaza.MobileLearningCenterForPantech.service.TaskMonitorService;
import kr.co.fensaza.edubank.hunetlib.BaseActivity;
import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.edubank.hunetlib.utility.NetworkUtility;
import kr.co.fensaza.edubank.hunetlib.utility.SyncUtility;
import kr.co.fensaza.hnmobileframework.config.HNConfigCallback;
import kr.co.fensaza.hnmobileframework.config.HNConfigMgr;
import kr.co.fensaza.hnmobileframework.hybrid.manager.HNHybridPackageCallback;
import kr.co.fensaza.hnmobileframework.hybrid.manager.HNHybridPackageMgr;
import kr.co.fensaza.hnmobileframework.json.HNJsonParser;
import kr.co.fensaza.hnmobileframework.network.HNDownloadErrorInfo;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements HNHybridPackageCallback {
    private static final String DEBUG = "DEBUG";
    /**
     * HomeActivity is started with this code, and any result for it closes this activity.
     */
    private static final int REQ_INTRO = 1111;      // 인트로 화면 요청 상수 값
    /**
     * Delay in milliseconds between showing the loading dialog and starting the sync.
     */
    private static final int DELAY_LOADING_TIME = 700;
    private NetworkUtility networkUtility;
    private ProgressBar mProgressBar;
    private boolean isFromPush;
    protected SyncUtility syncUtil;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mProgressBar = findViewById(R.id.pb_download);
        mProgressBar.setVisibility(View.GONE);

        networkUtility = new NetworkUtility(getApplicationContext());
        syncUtil = new SyncUtility(MainActivity.this);
        syncUtil.setSyncStatusEventListener(syncListener);

        // The loading dialog lives in a static field shared with the sync listener and the version
        // callbacks; all of them dismiss it, and the listener also clears the field.
        BaseApplication.loading = fensazaAlertMethod.AlertDialogForIng(this, 0);
        // Marks a launch that came from a push notification; it is forwarded unchanged to
        // HomeActivity.
        isFromPush = getIntent().getBooleanExtra("fromPush", false);
        startService(new Intent(this, TaskMonitorService.class));

        HNHybridPackageMgr mgr = HNHybridPackageMgr.getInstance(getSupportFragmentManager(), getApplicationContext());
        mgr.setCallback(this);
        mgr.checkHybridPackage(getApplicationContext(), getString(R.string.html_key));
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_INTRO == requestCode) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean checkUpdateVersion(String currentVersion, String updateVersion) {
        // Returns true only when updateVersion is strictly newer, comparing major, minor and build
        // as integers. For example, current "1.2.9" against update "1.3.0" gives true, while
        // "1.10.0" against "1.9.5" gives false because 10 > 9.
        String[] mCur = currentVersion.split("[.]");
        String[] mMar = updateVersion.split("[.]");
        // If either string has fewer than three dot-separated parts, including an empty current
        // version, there is no update; parts after the third are ignored.
        if (mMar.length <= 2 || mCur.length <= 2) return false;

        int nMaj = Integer.parseInt(mMar[0]);
        int nMin = Integer.parseInt(mMar[1]);
        int nBui = Integer.parseInt(mMar[2]);

        int nCMaj = Integer.parseInt(mCur[0]);
        int nCMin = Integer.parseInt(mCur[1]);
        int nCBui = Integer.parseInt(mCur[2]);

        return nCMaj < nMaj
                || nCMaj == nMaj && (nCMin < nMin || nCMin == nMin && nCBui < nBui);
    }

    /**
     * Runs when syncAll reports back; the result value itself is not inspected.
     */
    SyncUtility.SyncResultEventListener syncListener = result -> {
        try {
            if (BaseApplication.loading != null) {
                // The dialog is dismissed only while the activity is still alive, but the shared
                // reference is cleared either way; the catch keeps a failed dismiss from stopping
                // navigation.
                if (!isFinishing()) BaseApplication.loading.dismiss();
                BaseApplication.loading = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Resets the login state to the N code and the next url to the mobile home before moving
        // on.
        BaseApplication.setLoginYn(LoginEnum.N.getCode());
        BaseApplication.setNextUrl("http://m.learning.example/");
        BaseApplication.setPreUrl("");

        checkShowPermissionInfo();
    };

    protected void goHomeActivity() {
        if (BaseApplication.loading != null && !isFinishing()) BaseApplication.loading.show();

        // HomeActivity로 이동하기 전 동기화
        Timer timer = new Timer();
        // syncAll runs on the Timer's own thread after the 700 ms delay, not on the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                syncUtil.syncAll(false, false);
            }
        }, DELAY_LOADING_TIME);
    }

    private void resMarketVersion(JSONObject obj) {
        // A null reply skips the version check and goes straight to the sync.
        if (obj == null) goHomeActivity();
        else {
            Log.w(DEBUG, "resMarketVersion obj: " + obj.toString());

            // Missing keys fall back to "0.0.0" and "N"; "0.0.0" is never newer than a three-part
            // installed version, so no popup follows.
            String newVerName = "0.0.0";
            String oldVerName = getAppVersion();
            String forceUpdate = "N";
            HNJsonParser jsonParser = new HNJsonParser();
            newVerName = jsonParser.getJsonString(obj, "marketVer", newVerName);
            forceUpdate = jsonParser.getJsonString(obj, "forceUpdate", forceUpdate);

            checkUpdate(oldVerName, newVerName, forceUpdate);
        }
    }

    private void checkUpdate(String oldVer, String newVer, String forceUpdate) {
        if (checkUpdateVersion(oldVer, newVer)) showMoveMarketPopup(forceUpdate);
        else goHomeActivity();
    }

    private void reqMarketVersion() {
        // On a rooted device the app shows a toast and finishes before any version request is
        // made.
        boolean isRooted = new RootBeer(getApplicationContext()).isRooted();

        if (isRooted) {
            Toast.makeText(getApplicationContext(), "루팅이 감지 되었습니다. 앱을 종료합니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("_key", getString(R.string.version_key));

        HNConfigMgr.getInstance(getApplicationContext()).requestMarketVer(getString(R.string.version_url), params, new HNConfigCallback() {
            @Override
            public void onConfigSuccess(String jsonStr) {

            }

            @Override
            public void onConfigSuccess(JSONObject obj) {
                // Success and failure both dismiss the loading dialog. A failure also toasts the
                // message and opens HomeActivity directly, skipping the sync.
                if (BaseApplication.loading != null) BaseApplication.loading.dismiss();
                resMarketVersion(obj);
            }

            @Override
            public void onConfigFail(String errMsg) {
                if (BaseApplication.loading != null) BaseApplication.loading.dismiss();
                Toast.makeText(MainActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                MoveNextActivity();
            }
        });
    }

    private String getAppVersion() {
        String version = "";
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
            // Also shows the installed version in a toast each time it is called; returns "" if
            // the package lookup throws.
            Toast.makeText(this, "Ver " + version, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    protected void showMoveMarketPopup(String forceUpdate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("업데이트").setMessage(getString(R.string.ask_app_update_msg));
        builder.setPositiveButton("예", (dialog, which) -> {
            // The store link uses the package name with any ".debug" removed.
            String marketUrl = "market://details?id=" + getPackageName().replace(".debug", "");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
            finish();
        });

        // With forceUpdate "Y" there is no "아니오" button and the dialog cannot be cancelled, so the
        // store button is the only way forward.
        if (!forceUpdate.equals("Y")) {
            builder.setNegativeButton("아니오", (dialog, which) -> goHomeActivity());
        }
        builder.setCancelable(false).show();
    }

    public void onDownloadProgress(int index, long progress, long total) {
        // The first call, with progress 0, reveals the bar and sets its maximum to the total;
        // later calls only move the bar. Both values are cast to int.
        if (progress == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setMax((int) total);
        } else {
            mProgressBar.setProgress((int) progress);
        }
    }

    public void onDownloadCompletion(int index, boolean isSuccess, HNDownloadErrorInfo errorInfo) {
        Log.w(DEBUG, "onDownloadCompletion isSuccess: " + isSuccess + ", info: " + errorInfo.toString());
        if (!isSuccess) {
            // Each listed error gets its own toast; any other error value shows none.
            if (errorInfo == HNDownloadErrorInfo.CONFIG_SVR_FAIL) {
                Toast.makeText(this, "Config 서버 접속 실패", Toast.LENGTH_SHORT).show();
            } else if (errorInfo == HNDownloadErrorInfo.DISCONNECTED) {
                Toast.makeText(this, "서버 연결 실패", Toast.LENGTH_SHORT).show();
            } else if (errorInfo == HNDownloadErrorInfo.EXCEPTION) {
                Toast.makeText(this, "예외 발생", Toast.LENGTH_SHORT).show();
            } else if (errorInfo == HNDownloadErrorInfo.IO_EXCEPTION) {
                Toast.makeText(this, "I/O 예외 발생", Toast.LENGTH_SHORT).show();
            } else if (errorInfo == HNDownloadErrorInfo.STORAGE_SHORTAGE) {
                Toast.makeText(this, "용량 부족", Toast.LENGTH_SHORT).show();
            }

            // Without mobile or Wi-Fi the app closes; with either connection it goes on to the
            // version check despite the failed download.
            if (!networkUtility.isConnectedMobile() && !networkUtility.isConnectedWIFI()) {
                Toast.makeText(this, "인터넷 환경을 확인해주세요", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        reqMarketVersion();
    }

    protected void showGPSMoveMarketPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("알림").setMessage("구글 플레이 서비스 설치(업데이트)가 필요합니다. 마켓으로 이동하시겠습니까?");
        // "아니오" continues startup with the version check, while "예" hands off to
        // installPlayService.
        builder.setPositiveButton("예", (dialog, which) -> installPlayService());
        builder.setNegativeButton("아니오", (dialog, which) -> {
            dialog.dismiss();
            reqMarketVersion();
        }).setCancelable(false).show();
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    private void checkShowPermissionInfo() {
        SharedPreferences permissionPref = getSharedPreferences("permission", Context.MODE_PRIVATE);

        // The flag is stored as soon as the notice is shown, before the user responds, so the
        // notice appears at most once per app data.
        if(!permissionPref.getBoolean("isShowPermissionInfo", false)) {
            showPermissionInfo();

            SharedPreferences.Editor editor = permissionPref.edit();
            editor.putBoolean("isShowPermissionInfo", true);
            editor.apply();
        } else {
            MoveNextActivity();
        }
    }

    private void showPermissionInfo() {
        PermissionInfoDialog permissionInfoDialog = new PermissionInfoDialog();
        // The dialog listener moves on only when isAllPermission() holds; otherwise
        // onRequestPermissionsResult does.
        permissionInfoDialog.setPermissionInfoDialogListener(() -> {
            if(isAllPermission()) {
                MoveNextActivity();
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        permissionInfoDialog.setCancelable(false);
        permissionInfoDialog.show(ft, "dialog");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 거부도 넘어가고 허용도 넘어옴
        MoveNextActivity();
    }

    /**
     * HomeActivity is started for result under REQ_INTRO so that its return finishes this activity
     * through onActivityResult.
     */
    private void MoveNextActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("fromPush", isFromPush);
        startActivityForResult(intent, REQ_INTRO);
    }
}
