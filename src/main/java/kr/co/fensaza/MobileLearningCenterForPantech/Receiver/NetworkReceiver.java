/*
 * Handles connectivity broadcasts for a signed-in user: flags the change in BaseApplication and,
 * when the stored access setting equals the Check code, toasts which mobile network is now in use.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import kr.co.fensaza.MobileLearningCenterForPantech.Enum.SettingEnum;
import kr.co.fensaza.MobileLearningCenterForPantech.Method.fensazaNetworkMethod;
import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.AccessModel;

public class NetworkReceiver extends BroadcastReceiver {

    String action;
    SQLiteManager sqlManager;
    AccessModel model;

    @Override
    public void onReceive(Context context, Intent intent) {
        // 로그인 정보가 없으면 처리하지 않음
        if(BaseCommon.LoginID.equals(SettingEnum.Blank.getCode())) {
            return;
        }

        // Fetched once and reused by this receiver object on later broadcasts; the access row
        // itself is reloaded every time.
        if (sqlManager == null) {
            sqlManager = SQLiteManager.getInstance(context);
        }
        model = sqlManager.GetAccessData();

        action = intent.getAction();
        //변경시
        if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // Set before the access-setting test, so it is raised even when no toast follows.
            BaseApplication.setNetworkChangeYn("Y");
            if(model.access_text.equals(SettingEnum.Check.getCode())) {
                String ToastMessage = SettingEnum.Blank.getCode();
                // Mobile is checked before WiMAX, so if both report connected the 3G text wins;
                // Wi-Fi alone leaves the Blank code and no toast.
                if(fensazaNetworkMethod.connect3GConfirm(context)){
                    ToastMessage = "3G 네트워크로 전환되었습니다.";
                }else if(fensazaNetworkMethod.connectWimaxConfirm(context)) {
                    ToastMessage = "4G 네트워크로 전환되었습니다.";
                }

                if(!ToastMessage.equals(SettingEnum.Blank.getCode())) {
                    Toast.makeText(context, ToastMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
