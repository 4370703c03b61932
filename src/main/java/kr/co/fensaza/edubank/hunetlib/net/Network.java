package kr.co.fensaza.edubank.hunetlib.net;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * 모바일 네트워크 관련 클래스
 */
public class Network {
	// 현재 네트워크가 접속가능한 상태인지...
	public static boolean connectAllConfirm(Context oContext) {	
		// Returns true as soon as one of mobile, Wi-Fi or WiMAX is connected, checked in that
		// order.
		try     
		{
			// 3G 네트워크 체크 
			if(connect3GConfirm(oContext)) return true;  
			// 와이파이 체크 
			if(connectWifiConfirm(oContext)) return true;
			// 와이맥스 체크
			if(connectWimaxConfirm(oContext)) return true;
		} 
		catch (Exception e) 
		{
			// The confirm methods catch their own errors, so an exception here comes from
			// getSystemService, e.g. a null context. The retry then throws too, is swallowed, and
			// false is returned.
			try
			{
				if(connectWifiConfirm(oContext)) return true;
			}
			catch (Exception e2) {}			
		}
		
        return false;
    }
	
	// 3G 네트워크 연결을 체크한다.
	public static boolean connect3GConfirm(Context oContext) {
		// Outside the try, so a null context throws to the caller.
		ConnectivityManager connManager = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
    	{
			// getNetworkInfo returns null for a network type the device lacks; the resulting
			// exception is caught and gives false.
			if(connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) return true;
    	}
    	catch (Exception e) {}
    	return false;
	}
	
	
	// 와이파이 네트워크 연결을 체크한다.
	public static boolean connectWifiConfirm(Context oContext) {
		ConnectivityManager connManager = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
    	{
			if(connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) return true;
    	}
    	catch (Exception e) {}
    	return false;
	}
	
	// 와이맥스(WIBRO) 네트워크 연결을 체크한다.
	public static boolean connectWimaxConfirm(Context oContext) {
		ConnectivityManager connManager = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
    	{
			if(connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected()) return true;
    	}
    	catch (Exception e) {}
    	return false;
	}
	
	// 현재 접속한 네트워크
	// 0 : 접속 없음
	// 1 : wifi(wravelan) 접속
	// 2 : 3G 접속
	// 3 : 와이맥스 접속
	public static int GetCurrentUseNetwork(Context oContext) {
		// Wi-Fi is checked first here, unlike connectAllConfirm, so with both connected the result
		// is 1.
		if(connectWifiConfirm(oContext)) 
		{		
			// 와이파이 접속 여부
			return 1;
		}
		else if(connect3GConfirm(oContext)) 
		{
			// 3G 접속 여부
			return 2;
		}
		else if(connectWimaxConfirm(oContext)) 
		{
			// 와이맥스 접속 여부
			return 3;
		}		
		
		// 네트워크 접속 없음
		return 0;
	}
}
