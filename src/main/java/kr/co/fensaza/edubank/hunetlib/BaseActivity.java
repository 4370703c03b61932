/*
 * Base activity that subclasses extend for shared helpers: runtime permission checks, a prompt
 * that sends the user to the store page for Play services, one reusable loading dialog, and a
 * simple alert. Each permission check requests whatever is missing and returns false at once, so a
 * true answer comes only on a later call after the user has granted. The loading dialog lives in a
 * single field, so showProgressDialog and dismissProgressDialog work as a pair, and a second show
 * while one is held does nothing.
 */
package kr.co.fensaza.edubank.hunetlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class BaseActivity extends AppCompatActivity {

    /*Custom Loading Dialog*/
    private AlertDialog loadingDialog;
    /**
     * Set to this instance on every resume, so it stays null until the first onResume.
     */
    protected Activity currentActivity;

    /**
     * Request codes passed to requestPermissions; the permission result comes back tagged with the
     * same code, for example 5000 when the phone and storage permissions are asked for together.
     */
    private static final int CODE_REQ_WRITE_EXTERNAL_STORAGE =   3000;
    private static final int CODE_REQ_READ_PHONE_STATE       =   4000;
    private static final int CODE_REQ_DOWNLOAD               =   5000;
    private static final int CODE_REQ_READ_CALENDAR               =   12289;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    /**
     * 외부 저장소 권한 요청
     * CODE_REQ_WRITE_EXTERNAL_STORAGE = 3000
     */
    protected boolean isExternalStoragePermission()
    {
        // Both initial values are overwritten below: from API 30 (R) on, the read storage
        // permission is checked and requested, and on older versions the write permission is.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionRet = PackageManager.PERMISSION_DENIED;

        // STORAGE 권한 확인
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.R)
        {
            permissionRet = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        else
        {
            permissionRet = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        // The request is fired first and the rationale check runs right after it. A settings hint
        // toast appears when no rationale applies. False is returned even if the user then grants,
        // so the caller sees true only on a later call.
        if (PackageManager.PERMISSION_DENIED == permissionRet)
        {
            // 저장공간 권한을 요청. 두번째 인자는 요청하는 권한 갯수에 따라서 적절히 변경해줍니다. ex) String[]{권한1, 권한2, 권한3}
            ActivityCompat.requestPermissions(this, new String[]{permission}, CODE_REQ_WRITE_EXTERNAL_STORAGE);

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                //권한 再 설명 ...
            }
            else
            {
                Toast.makeText(this, "시스템 [설정] -> [권한]에서 [저장공간] 권한을 승인해 주세요.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        else
        {
            return true;
        }
    }


    /**
     * 외부 저장소 권한  + 폰 상태 권한 요청
     * CODE_REQ_WRITE_EXTERNAL_STORAGE = 3000
     * CODE_REQ_READ_PHONE_STATE       = 4000
     * CODE_REQ_DOWNLOAD               = 5000
     */
    protected boolean isAllPermission()
    {
        String permissionPhone   = Manifest.permission.READ_PHONE_STATE;
        String permissionStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // WRITE_EXTERNAL_STORAGE 권한 확인
        int permissionRetPhone   = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int permissionRetStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // As in isExternalStoragePermission, on API 30 and later the storage result is replaced by
        // the read permission check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            permissionRetStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionStorage = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        // Branches go from most to least missing: both denied asks for both under 5000, then phone
        // alone under 4000, then storage alone under 3000. Example: on API 30 with phone granted
        // and read storage denied, only READ_EXTERNAL_STORAGE is requested, with code 3000, and
        // false is returned.
        if ( permissionRetPhone == PackageManager.PERMISSION_DENIED &&  permissionRetStorage == PackageManager.PERMISSION_DENIED)
        {
            // 두가지 권한 동시 요청
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, permissionStorage}, CODE_REQ_DOWNLOAD);

            // The combined toast appears only when neither permission has a rationale to show.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionPhone) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissionStorage))
            {
                // 권한 再 설명
            }
            else
            {
                Toast.makeText(this, "시스템 [설정] -> [권한]에서 [전화],[저장공간] 권한을 승인해 주세요.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        else if( permissionRetPhone == PackageManager.PERMISSION_DENIED )
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, CODE_REQ_READ_PHONE_STATE);

            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, permissionPhone) )
            {
                // 권한 再 설명
            }
            else
            {
                Toast.makeText(this, "시스템 [설정] -> [권한]에서 [전화] 권한을 승인해 주세요.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        else if ( permissionRetStorage == PackageManager.PERMISSION_DENIED )
        {
            ActivityCompat.requestPermissions(this, new String[]{permissionStorage}, CODE_REQ_WRITE_EXTERNAL_STORAGE);

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionStorage) )
            {
                // 권한 再 설명
            }
            else
            {
                Toast.makeText(this, "시스템 [설정] -> [권한]에서 [저장공간] 권한을 승인해 주세요.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    /***
     * 캘린더 권한 획득이 허용 되었는지 알려달라고 하는 함수
     * CODE_REQ_READ_CALENDAR = 12289
     */
    protected boolean isCalendarPermission()
    {
        String permission   = Manifest.permission.READ_CALENDAR;

        int permissionRet = ContextCompat.checkSelfPermission(this, permission);

        // Only READ_CALENDAR is checked, but WRITE_CALENDAR is requested along with it. Once read
        // is granted, true comes back without looking at write.
        if (PackageManager.PERMISSION_DENIED == permissionRet)
        {
            // 캘린더 READ/WRITE 권한을 요청. 두번째 인자는 요청하는 권한 갯수에 따라서 적절히 변경해줍니다. ex) String[]{권한1, 권한2, 권한3}
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, CODE_REQ_READ_CALENDAR);

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                //권한 再 설명 ...
            }
            else
            {
                Toast.makeText(this, "시스템 [설정] -> [권한]에서 [캘린더] 권한을 승인해 주세요.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        else
        {
            return true;
        }

    }

    /**
     * 플레이 서비스 설치(업데이트)를 위해 마켓으로 이동할지 묻는 팝업
     */
    protected void showGPSMoveMarketPopup()
    {
        // Not cancelable, so the popup closes only through one of its two buttons; "yes" hands off
        // to installPlayService.
        new AlertDialog.Builder(this).setTitle("알림")
                .setMessage("구글 플레이 서비스 설치(업데이트)가 필요합니다. 마켓으로 이동하시겠습니까?")
                .setPositiveButton("예", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        installPlayService();
                    }
                })
                .setNegativeButton("아니오", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 마켓의 플레이 서비스 페이지로 이동하는 함수
     */
    protected void installPlayService()
    {
        // Opens the Play services details page, limited to the Play Store app by setPackage, then
        // finishes this activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.vending");
        startActivity(intent);
        finish();
    }

    /**
     * 로딩 표시 하는 함수.
     */
    protected void showProgressDialog(String message)
    {
        // A dialog is built only when none is held, so the message of a later call is ignored
        // while one is showing.
        if (loadingDialog == null)
        {
            View customLayout = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null);
            TextView tvMessage = customLayout.findViewById(R.id.dialog_title);
            tvMessage.setText(message);

            AlertDialog.Builder loadingDialogBuilder = new AlertDialog.Builder(this);

            loadingDialogBuilder.setCancelable(false);
            loadingDialogBuilder.setView(customLayout);

            // Shown only while the activity is not finishing; if it is finishing, nothing is shown
            // and the field stays null.
            if (!isFinishing())
            {
                this.runOnUiThread(() ->
                {
                    // The field is assigned when this posted action runs. Called off the UI
                    // thread, it can still be null just after showProgressDialog returns.
                    loadingDialog = loadingDialogBuilder.show();
                });
            }
        }
    }

    /**
     * 로딩 Dismiss 하는 함수.
     */
    protected void dismissProgressDialog()
    {
        // The reference is cleared after dismissal, so a later showProgressDialog builds a new one.
        if (null != loadingDialog && !this.isFinishing())
        {
            this.runOnUiThread(() ->
            {
                loadingDialog.dismiss();
                loadingDialog = null;
            });

        }
    }

    /**
     * Alert Dialog 를 띄워 주는 함수
     */
    protected void showAlertDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder   .setTitle("알림").setMessage(message);
        builder   .setPositiveButton("확인", (dialog, id) ->
                                             {
                                                 dialog.dismiss();
                                             });

        AlertDialog dialog = builder.create();
        // Outside touches do not close it; the confirm button dismisses it.
        dialog    .setCanceledOnTouchOutside(false);

        // The dialog is shown only while the activity is not finishing; otherwise the built dialog
        // is dropped unseen.
        if (!this.isFinishing())
            dialog.show();
    }


}
