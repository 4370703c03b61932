/*
 * An unbound service that acts only when the app's task is removed: if BaseCommon.LoginID is
 * non-empty it sends a debug log tagged AppEnd through LogWrapper, then stops itself.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;

public class TaskMonitorService extends Service{

    @Override
    public IBinder onBind(Intent intent) {
        // 바인딩은 지원하지 않음
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        if (BaseCommon.LoginID != null && !"".equals(BaseCommon.LoginID))
            LogWrapper.getInstance(getApplicationContext()).sendLog("_DEBUG_", "\uc571 \uc885\ub8cc", "AppEnd", null);
        // This runs whether or not a log was sent, so the service never outlives the removed task.
        stopSelf();
    }

}
