/*
 * Lets the user pick a certificate from a list and log in with it, then returns the outcome to the
 * caller as the activity result. onCreate loads the certificates from CertLoginUtility into the
 * adapter and wires the buttons. Each onResume shows a progress dialog and asks the utility for
 * the server's encryption key information. Tapping a row stores that CertSet and repaints the
 * highlight, and the login button passes it with the trimmed password to doCertLogin. The utility
 * answers through certEventListener, whose callbacks close the progress dialog and then finish
 * with a result code, show an alert or toast, or send an error log.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kica.android.util.CertSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.fensaza.MobileLearningCenterForPantech.Cert.CertLoginUtility;
import kr.co.fensaza.edubank.hunetlib.BaseActivity;
import kr.co.fensaza.edubank.hunetlib.net.HttpData;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;

import org.apache.http.NameValuePair;

/**
 * 인증서 로그인 액티비티
 */
public class CertLoginActivity extends BaseActivity {

    /**
     * Read directly by CertAdapter, so it must be assigned before the adapter is attached to the
     * list view.
     */
    private ArrayList<CertSet> certList;
    /**
     * Stays null until a row is tapped; the login button passes whatever value it holds at that
     * moment.
     */
    private CertSet selectedCertSet;
    private String homeUrl;
    private CertLoginUtility certUtil;
    private CertAdapter certAdapter;

    // 인증서 로그인 성공
    public static final int RESULT_LOGIN_SUCCESS = 1;
    // 인증서 로그인 실패
    public static final int RESULT_LOGIN_FAILURE = 2;
    // 돌아가기
    public static final int RESULT_NONE = 3;
    // 홈으로 이동
    public static final int RESULT_MOVE_HOME = 4;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cert_login);

        // Handed back unchanged as the "returnUrl" extra on a successful login; it is null when
        // the caller did not supply it.
        homeUrl = getIntent().getStringExtra("homeUrl");

        // 하단 로그인 버튼
        findViewById(R.id.btnLogin).setOnClickListener(v -> {
            // Trimming makes a whitespace-only password count as empty, so it gets the prompt
            // instead of a login attempt.
            String pw = ((EditText) findViewById(R.id.txtCertPassword)).getText().toString().trim();

            if (!TextUtils.isEmpty(pw)) {
                showProgressDialog("인증서 로그인 중입니다.");
                // The outcome arrives later through certEventListener, and each of its callbacks
                // dismisses this progress dialog.
                certUtil.doCertLogin(selectedCertSet, pw);
            } else {
                showAlertDialog("인증서 패스워드를 입력해주세요.");
            }
        });

        // 인증서 초기화 관련 함수
        certUtil = new CertLoginUtility(this, certEventListener);
        // The list is read once here, so certificates added while the screen is open are not shown
        // until it is recreated.
        certList = certUtil.getCertList();

        certAdapter = new CertAdapter();
        ListView certListView = (ListView) this.findViewById(R.id.certList);
        certListView.setOnItemClickListener(certListView_OnClickItem);
        certListView.setAdapter(certAdapter);

        // 타이틀바 돌아가기 버튼
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            // The title-bar back returns RESULT_NONE, while the hardware back key goes through
            // onBackPressed and returns RESULT_LOGIN_FAILURE.
            setResult(RESULT_NONE);
            finish();
        });

        // 홈 버튼
        findViewById(R.id.btnHome).setOnClickListener(v -> {
            setResult(RESULT_MOVE_HOME);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, not just the first, so the key request repeats each time the
        // screen comes back; onServerCertInfoResult or onShowAlertMessage closes the dialog.
        showProgressDialog("인증서를 불러들이고 있습니다.");
        certUtil.getServerCertInfoForEncryptionKey();
    }

    @Override
    public void onBackPressed() {
        // Also reached from the OK button of the server-certificate failure dialog.
        setResult(RESULT_LOGIN_FAILURE);
        finish();
    }

    /**
     * 리스트뷰 아이템 클릭시 이벤트 리스너
     */
    private final AdapterView.OnItemClickListener certListView_OnClickItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            selectedCertSet = certAdapter.getItem(position);
            // Updates only the highlight; the CertSet used for login is the one stored on the line
            // above.
            certAdapter.setSelectedPosition(position);
        }
    };

    /**
     * 어댑터 클래스
     */
    private class CertAdapter extends BaseAdapter {

        /**
         * -1 matches no position, so no row is highlighted before the first tap.
         */
        private int selectedPosition = -1;

        private void setSelectedPosition(int position) {
            // A position at or past the count falls back to 0: with 3 certificates, position 2 is
            // kept but position 5 highlights the first row.
            this.selectedPosition = 0;
            if (getCount() > position) {
                this.selectedPosition = position;
            }

            // Redraws the visible rows so the previously highlighted row is repainted as
            // unselected.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return certList.size();
        }

        @Override
        public CertSet getItem(final int position) {
            return certList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            AdapterHolder holder = null;
            // A recycled row reuses its holder from the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.activity_cert_list_item, parent, false);

                holder = new AdapterHolder();
                holder.txtExpireDate = (TextView) convertView.findViewById(R.id.txtExpireDate);
                holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                holder.txtOrgName = (TextView) convertView.findViewById(R.id.txtOrgName);
                holder.certCheckBox = (ImageView) convertView.findViewById(R.id.certCheckId);
                convertView.setTag(holder);

            } else {
                holder = (AdapterHolder) convertView.getTag();
            }

            CertSet certSet = getItem(position);
            holder.txtName.setText(certUtil.getName(certSet));
            holder.txtOrgName.setText(certUtil.getCertOrganizationName(certSet));
            holder.txtExpireDate.setText(certUtil.getCertExpireDate(certSet));

            // Both branches set the background and the icon, because a recycled view may still
            // show another row's selection state.
            if (position == selectedPosition) {
                // 선택처리
                convertView.setBackgroundColor(Color.parseColor("#ebebeb"));
                holder.certCheckBox.setBackgroundResource(R.drawable.xx_check_on);
            } else {
                // 비선택처리
                convertView.setBackgroundColor(Color.WHITE);
                holder.certCheckBox.setBackgroundResource(R.drawable.xx_check_off);

            }
            return convertView;
        }

        private class AdapterHolder {
            private TextView txtName;
            private TextView txtOrgName;
            private TextView txtExpireDate;
            private ImageView certCheckBox;
        }
    }

    /**
     * 인증서 이벤트 리스너
     */
    private final CertLoginUtility.OnCertEventListener certEventListener = new CertLoginUtility.OnCertEventListener() {
        /**
         * 공동인증서 로그인 에러처리
         */
        @Override
        public void onCertLoginFailure(HttpData result) {

            // Kept when the response has no text of its own.
            String errorMessage = "인증서 로그인이 실패되었습니다.";

            Map<String, String> logParams = new HashMap<String, String>();
            try {
                // If result is null, its data is empty or reading it throws, the default message is
                // kept. The finally block still closes the dialog, shows the toast and sends the log.
                if (!TextUtils.isEmpty(result.data)) errorMessage = result.data;

                // Each posted parameter is copied into the log map; if a name repeats, the last
                // value wins.
                List<NameValuePair> errorParams = result.postParam;
                for (int i = 0; i < errorParams.size(); i++) {
                    NameValuePair param = errorParams.get(i);
                    logParams.put(param.getName(), param.getValue());
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dismissProgressDialog();

                // 인증서 로그인 에러 메시지
                Toast.makeText(CertLoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();

                // Put after the copied parameters, so it replaces any posted parameter that is
                // also named "error".
                logParams.put("error", "MSG :" + errorMessage);
                LogWrapper.getInstance(getApplicationContext())
                        .sendLog("_ERROR_", "공동인증서 로그인 실패", "CertLoginError", logParams);
            }
        }

        @Override
        public void onCertLoginSuccess(String resultData) {
            dismissProgressDialog();

            Intent resultIntent = new Intent();
            resultIntent.putExtra("returnUrl", homeUrl);
            setResult(CertLoginActivity.RESULT_LOGIN_SUCCESS, resultIntent);
            finish();
        }

        @Override
        public void onShowAlertMessage(String errorCode) {
            dismissProgressDialog();

            // This code gets a dialog that ends the screen; any other code is shown as the text of
            // a plain alert.
            if ("SERVER_CERT_GET_FAIL".equals(errorCode)) {
                showServerCertGetFailDialog();
            } else {
                showAlertDialog(errorCode);
            }
        }

        @Override
        public void onServerCertInfoResult(boolean isSuccess) {
            dismissProgressDialog();

            // On success only the dialog closes; the certificate list itself is not reloaded.
            if (!isSuccess) {
                Toast.makeText(CertLoginActivity.this, "서버로부터 인증서 정보를 가져오지 못했습니다.", Toast.LENGTH_LONG).show();

                LogWrapper.getInstance(getApplicationContext())
                        .sendLog("_ERROR_", "서버 인증서 정보 가져오기 실패", "CertInfoError", null);
            }
        }
    };

    private void showServerCertGetFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("알림");
        builder.setMessage("서버 인증서 공개키 가져오기에 실패 했습니다.\n잠시후 다시 시도해 주세요.");
        builder.setPositiveButton("확인", (DialogInterface dialog, int which) -> {
            dialog.dismiss();
            onBackPressed();
        });
        AlertDialog alert = builder.create();
        // Taps outside the dialog do not close it; OK closes it and calls onBackPressed, which
        // finishes with RESULT_LOGIN_FAILURE.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }
}
