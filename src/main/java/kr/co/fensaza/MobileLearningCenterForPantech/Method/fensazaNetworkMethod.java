package kr.co.fensaza.MobileLearningCenterForPantech.Method;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class fensazaNetworkMethod
{
	/**
	 * 모든 네트워크 연결을 체크합니다.
	 * 
	 * @param context Context
	 * @return 연결 여부
	 */
	public static boolean connectAllConfirm(Context context)
	{
		// True if mobile, Wi-Fi or WiMAX is connected, checked in that order. If any check throws,
		// only Wi-Fi is retried, and a second failure reports no connection.
		try
		{
			if(connect3GConfirm(context) || connectWifiConfirm(context) || connectWimaxConfirm(context))
			{
				return true;
			}
			return false;
		}catch(Exception e)
		{
			try
			{
				if(connectWifiConfirm(context))
				{
					return true;
				}
				return false;
			}catch(Exception e2)
			{
				return false;
			}

		}

	}

	/**
	 * 3G 연결을 체크합니다.
	 * 
	 * @param context Context
	 * @return 연결 여부
	 */
	public static boolean connect3GConfirm(Context context)
	{
		// This call is outside the try, so a null context throws to the caller. connectAllConfirm
		// catches that.
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{

			// On a device without this network type the info can be null. The resulting exception
			// is swallowed and reported as not connected.
			NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(mobile.isConnected())
			{
				return true;
			}
		}catch(Exception e)
		{

		}

		return false;
	}

	/**
	 * Wi-fi 연결을 체크합니다.
	 * 
	 * @param context Context
	 * @return 연결 여부
	 */
	public static boolean connectWifiConfirm(Context context)
	{
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{
			NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if(wifi.isConnected())
			{
				return true;
			}
		}catch(Exception e)
		{

		}

		return false;
	}

	/**
	 * Wi-max(LTE 포함) 연결을 체크합니다.
	 * 
	 * @param context Context
	 * @return 연결 여부
	 */
	public static boolean connectWimaxConfirm(Context context)
	{
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{
			// Many devices have no WiMAX; a failed lookup just counts as not connected.
			NetworkInfo wimax = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

			if(wimax.isConnected())
			{
				return true;
			}
		}catch(Exception e)
		{

		}
		return false;
	}
}
