/*
 * Takes the code and the remaining lifetime handed over by step 1, reads the certificate password,
 * and asks CertImportUtility to import the certificate with them. A one-second Timer counts the
 * lifetime down without any display. At zero it finishes with RESULT_RELOAD_AUTH_CODE so step 1
 * fetches a new code. Every exit sets a result first: RESULT_MOVE_HOME after the home button or a
 * successful import, and RESULT_RELOAD_AUTH_CODE on back, pause, expiry or missing extras. Leaving
 * the screen in any way ends it, because onPause calls onBackPressed.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.fensaza.MobileLearningCenterForPantech.Cert.CertImportUtility;
import kr.co.fensaza.edubank.hunetlib.BaseActivity;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;

public class CertImportStep02Activity extends BaseActivity
{
    private CertImportUtility certUtility;

    private Timer timer;
    /**
     * Remaining milliseconds of the code, taken from step 1's extra and changed only by the timer.
     */
    private int expireMilliseconds;
    /**
     * Sent with the password to doCertImport. It can be null when step 1 had not yet received a
     * code.
     */
    private String authCode;

    /**
     * 메인으로 가기 위한 ResultCode
     */
    public static final int RESULT_MOVE_HOME = 0;
    //새로운 인증번호로 다시 가져오기를 요청하기 위한 Code
    public static final int RESULT_RELOAD_AUTH_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_import_step02);

        findViewById(R.id.btnImport).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText txtCertPassword = (EditText) findViewById(R.id.txtCertPassword);

                // Only an empty string is rejected; a password made of spaces goes on to the
                // import.
                String password = txtCertPassword.getText().toString();

                if (password.isEmpty()) {
                    new AlertDialog.Builder(CertImportStep02Activity.this)
                            .setTitle("알림")
                            .setMessage("인증서 비밀번호를 입력해 주시기 바랍니다.")
                            .setCancelable(true)
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                else
                {
                    // The dialog is closed in both import callbacks.
                    showProgressDialog("공동인증서 전송을 요청 중입니다. 잠시만 기다려주세요.");

                    certUtility.doCertImport(password, authCode);
                }

            }
        });

        findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 0 here makes step 1 finish with its own home code.
                setResult(RESULT_MOVE_HOME);
                finish();
            }
        });

        // listener is a field initializer, so it is already set when onCreate passes it here.
        this.certUtility = new CertImportUtility(this.listener, getApplicationContext());

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // A missing extra reads as 0, the same as an expired code, so in both cases the user
            // is sent back for a new code.
            this.expireMilliseconds = extras.getInt("expireMilliseconds", 0);
            this.authCode = extras.getString("authCode");

            if (this.expireMilliseconds != 0) {
                startTimer(); // 타이머를 동작시킨다.
            }
            else
            {
                setResult(RESULT_RELOAD_AUTH_CODE); // Step01 액티비티에서 결과 값을 받아 새로운 인증번호로 받을 수 있게 유도한다.
                finish();
            }
        }
        else
        {
            setResult(RESULT_RELOAD_AUTH_CODE); // Step01 액티비티에서 결과 값을 받아 새로운 인증번호로 받을 수 있게 유도한다.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is stopped first, so no later tick can try to finish the activity again after
        // onBackPressed has finished it.
        stopTimer();

        // 화면을 벗어나면 현재 액티비티 종료
        onBackPressed();
    }

    /**
     * Does not call super. It sets RESULT_RELOAD_AUTH_CODE, cancels certUtility's task and
     * finishes, so step 1 requests a fresh code whenever the user backs out. onPause reaches this
     * method too.
     */
    @Override
    public void onBackPressed() {
        // setResult 설정 후 finish 해야함
        setResult(RESULT_RELOAD_AUTH_CODE);

        if (this.certUtility != null) {
            this.certUtility.cancelTask();
        }

        finish();
    }

    /**
     * Keeps only the deadline, with nothing shown. With 2000 ms left, the second tick reaches 0
     * and finishes the screen.
     */
    private void startTimer() {
        if (this.timer != null) {
            stopTimer();
        }

        this.timer = new Timer();

        this.timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // The guard keeps the value from being lowered again once it has reached zero.
                if (expireMilliseconds > 0) {
                    expireMilliseconds -= 1000;
                }

                if (expireMilliseconds <= 0) {

                    // 타이머를 종료 시킨다.
                    stopTimer();

                    // setResult and finish are posted to the main thread, because this code runs
                    // on the timer thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Toast.makeText(CertImportStep02Activity.this, "인증서 번호가 만료되어 다시 가져옵니다.", Toast.LENGTH_LONG).show();

                            setResult(RESULT_RELOAD_AUTH_CODE); // Step01 액티비티에서 결과 값을 받아 새로운 인증번호로 받을 수 있게 유도한다.
                            finish();  //만료되었을 경우, 새로운 인증번호를 가져와야 한다. CertImportStep01Activity.java 에서 새롭게 인증서 번호를 가져오도록 유도함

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

    /**
     * 릴레이 서버에서 인증서를 가져오는 리스너 임
     */
    private final CertImportUtility.OnRelayAuthEventListener listener = new CertImportUtility.OnRelayAuthEventListener()
    {
        // The code callbacks belong to step 1 and are empty on this screen.
        @Override
        public void onGetAuthCodeSuccess(String authCode, int expireMillisecond)
        {

        }

        @Override
        public void onGetAuthCodeFailure(String errorMessage) {

        }

        @Override
        public void onCertImportSuccess(String certName)
        {
            dismissProgressDialog();

            Toast.makeText(CertImportStep02Activity.this, String.format("%s 인증서 복사에 성공하였습니다.", certName), Toast.LENGTH_LONG).show();

            // Step 1 maps this to its own RESULT_MOVE_HOME and finishes as well.
            setResult(RESULT_MOVE_HOME);
            finish();
        }

        @Override
        public void onCertImportFailure(String errorMessage)
        {
            // On failure the screen stays open with the same code, so the user can retry while the
            // countdown runs.
            dismissProgressDialog();

            Toast.makeText(CertImportStep02Activity.this, errorMessage, Toast.LENGTH_LONG).show();

            Map<String, Object> logParam = new HashMap<String, Object>();
            // The error text goes into the log parameters under the key error, which may hold
            // null.
            logParam.put("error", errorMessage);

            // 필요한 컨텍스트를 전달하여 LogHelper 인스턴스 생성 및 로그 전달
            LogWrapper logHelper = LogWrapper.getInstance(getApplicationContext());
            logHelper.sendLog("_ERROR_", "인증서 정보 가져오기 실패", "CertImportError", logParam);
        }

    };

}
