package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device for an arriving push message.
 */
public class PushWakeLock_Cls {
	private static final long WAKE_TIMEOUT = 10 * 1000;	// 10초
	private static PowerManager.WakeLock sCpuWakeLock;

	public static synchronized void acquireCpuWakeLock(Context context) {
		if (sCpuWakeLock != null && sCpuWakeLock.isHeld()) return;

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fensaza:PushWakeLock");
		// Released by itself after the timeout.
		sCpuWakeLock.acquire(WAKE_TIMEOUT);
	}
}
