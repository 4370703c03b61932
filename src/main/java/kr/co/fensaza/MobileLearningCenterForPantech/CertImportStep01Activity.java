/*
 * Fetches an authentication code through CertImportUtility, shows it with a live countdown, and
 * passes the code and the remaining time to step 2. onCreate shows a progress dialog and calls
 * getAuthInfo. The listener stores the expiry, shows the code in three groups of four, and starts
 * a one-second Timer. Each tick lowers expireMilliseconds on the timer thread and repaints on the
 * UI thread; at zero the code is cleared and a new one is requested. Step 2's result either ends
 * this screen with RESULT_MOVE_HOME or triggers the same renewal.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.fensaza.MobileLearningCenterForPantech.Cert.CertImportUtility;
import kr.co.fensaza.edubank.hunetlib.BaseActivity;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;

public class CertImportStep01Activity extends BaseActivity {

    private CertImportUtility certUtility;

    private TextView txtAuthCode;
    private TextView txtExpireTime;

    /**
     * Only one Timer runs at a time: startTimer cancels any existing one, and stopTimer nulls the
     * field.
     */
    private Timer timer;
    /**
     * Remaining lifetime of the current code in milliseconds. It is decremented on the timer
     * thread and read on the UI thread by showExpireTime.
     */
    private int expireMilliseconds;
    /**
     * Stays null until a code of at least 12 characters arrives. onResume uses it to decide
     * whether to restart the countdown.
     */
    private String mAuthCode;
    /**
     * 인증서 가져오기 2단계 Activity
     */
    public static final int ACTIVITY_CERT_IMPORT_STEP02 = 0;
    /**
     * 메인으로 가기 위한 ResultCode
     */
    public static final int RESULT_MOVE_HOME = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_import_step01);

        this.txtAuthCode = (TextView) findViewById(R.id.txtAuthCode);
        this.txtExpireTime = (TextView) findViewById(R.id.txtExpireTime);

        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Step 2 gets the time left at the moment of the tap, not the original lifetime.
                // If that value is 0, step 2 returns at once asking for a new code.
                Intent intent = new Intent(CertImportStep01Activity.this, CertImportStep02Activity.class);
                intent.putExtra("expireMilliseconds", expireMilliseconds);
                intent.putExtra("authCode", mAuthCode);
                startActivityForResult(intent, ACTIVITY_CERT_IMPORT_STEP02);
            }
        });

        findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_MOVE_HOME);
                finish();
            }
        });

        // listener is a field initializer, so it is already set when onCreate passes it here.
        this.certUtility = new CertImportUtility(this.listener, getApplicationContext());

        showProgressDialog("인증번호 요청 중입니다. 잠시만 기다려주세요.");

        // The reply arrives through listener, which dismisses the progress dialog on both success
        // and failure.
        this.certUtility.getAuthInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The countdown of the code shown goes on; while a new code is requested, its arrival starts it.
        if (mAuthCode != null && txtAuthCode.length() > 0) startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown while the screen is hidden, including while step 2 is on top.
        // onResume restarts it from whatever value is left in expireMilliseconds.
        stopTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case ACTIVITY_CERT_IMPORT_STEP02 :
            {
                // Step 2 reports home as 0, while this screen reports home as 1, so the code is
                // translated before finishing. 0 is also Activity.RESULT_CANCELED.
                if (resultCode == CertImportStep02Activity.RESULT_MOVE_HOME)
                {
                    setResult(RESULT_MOVE_HOME);
                    finish();
                }
                //새로운 인증번호로 다시 요청
                else if (resultCode == CertImportStep02Activity.RESULT_RELOAD_AUTH_CODE)
                {
                    // Clearing the text stops onResume, which runs right after this, from
                    // restarting the old countdown while the new code is fetched.
                    this.txtAuthCode.setText("");
                    Toast.makeText(this, "인증서 번호를 갱신합니다.", Toast.LENGTH_LONG).show();
                    showProgressDialog("인증번호 요청 중입니다. 잠시만 기다려주세요.");
                    this.certUtility.getAuthInfo(); 	//새로운 인증번호를 요청.
                }

                break;
            }
        }
    }

    /**
     * The first tick comes after one second, then one every second. Example: with 3000 ms left the
     * value goes 2000, 1000, 0, and the third tick starts the renewal.
     */
    private void startTimer() {
        if (this.timer != null) {
            stopTimer();
        }

        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (expireMilliseconds > 0) {
                    expireMilliseconds -= 1000;
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showExpireTime();
                    }
                });
                // The timer is cancelled here so no further tick runs. The UI work is posted
                // because the views and the progress dialog must be touched on the main thread.
                if (expireMilliseconds <= 0) {
                    stopTimer();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(CertImportStep01Activity.this, "인증서 번호가 만료되어 다시 가져옵니다.", Toast.LENGTH_LONG).show();
                            // An empty code text keeps onResume from restarting the countdown
                            // until the new code arrives.
                            txtAuthCode.setText("");
                            showProgressDialog("인증번호 요청 중입니다. 잠시만 기다려주세요.");
                            certUtility.getAuthInfo();
                        }
                    });
                }
            }
        }, 1000, 1000);
    }

    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    private void showExpireTime() {
        // Integer division truncates. 125000 ms gives 125 s, shown as 02:05. A start of 500 ms is
        // cut to -500 by one tick, which divides to 0 and shows 00:00.
        int totalSeconds = this.expireMilliseconds / 1000;
        int minutes = totalSeconds / 60;
        int seconds = (totalSeconds % 60);
        txtExpireTime.setText(String.format("%s:%s", String.format(Locale.getDefault(), "%02d", minutes), String.format(Locale.getDefault(), "%02d", seconds)));
    }

    /**
     * 릴레이 서버에서 인증번호를 가져오는 리스너 임
     */
    private final CertImportUtility.OnRelayAuthEventListener listener = new CertImportUtility.OnRelayAuthEventListener()
    {
        @Override
        public void onGetAuthCodeSuccess(String authCode, int expireMillisecond)
        {
            // The dialog is closed before the length check, so it also closes when the code is too
            // short to show.
            dismissProgressDialog();

            // 인증번호의 만료 시간을 저장
            expireMilliseconds = expireMillisecond;

            // 남은 시간을 텍스트 뷰에 표시
            showExpireTime();

            // A code shorter than 12 characters is not shown and starts no timer, though its
            // expiry is already displayed above. Characters past the twelfth are left out of the
            // display but kept in mAuthCode; for example, ABCDEFGHIJKL shows as ABCD-EFGH-IJKL.
            if (authCode != null && authCode.length() >= 12) {

                mAuthCode = authCode;

                String[] firstAuth = new String[3];
                firstAuth[0] = authCode.substring(0, 4);
                firstAuth[1] = authCode.substring(4, 8);
                firstAuth[2] = authCode.substring(8, 12);

                // 받은 인증번호를 텍스트 뷰에 표시
                txtAuthCode.setText(String.format("%s-%s-%s", firstAuth[0], firstAuth[1], firstAuth[2]));

                startTimer();
            }
        }

        @Override
        public void onGetAuthCodeFailure(String errorMessage) {
            dismissProgressDialog();

            if (errorMessage == null || errorMessage.isEmpty()) {
                errorMessage = "인증서 번호를 가져오지 못했습니다. 네트워크를 확인해 주세요.";
            }

            Toast.makeText(CertImportStep01Activity.this, errorMessage, Toast.LENGTH_LONG).show();

            // 필요한 컨텍스트를 전달하여 LogHelper 인스턴스 생성 및 로그 전달
            LogWrapper logHelper = LogWrapper.getInstance(getApplicationContext());
            // The failure is logged with no extra parameters, and no new request is made here.
            logHelper.sendLog("_ERROR_", "인증서 번호 가져오기 실패", "CertInfoError", null);
        }

        // The import callbacks belong to step 2 and are empty on this screen.
        @Override
        public void onCertImportSuccess(String certName) {

        }

        @Override
        public void onCertImportFailure(String errorMessage) {

        }

    };

    @Override
    protected void onDestroy()
    {
        // Asks certUtility to cancel its task before super.onDestroy(); the null check covers a
        // certUtility that was never created.
        if (this.certUtility != null) {
            this.certUtility.cancelTask();
        }
        super.onDestroy();
    }

}
