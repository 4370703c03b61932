/*
 * Keeps the stored SD-card preference in step with media mount events, and shows a toast on mount
 * or removal.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import kr.co.fensaza.edubank.hunetlib.storage.CommonVo;
import kr.co.fensaza.edubank.hunetlib.storage.HNStorageMgr;
import kr.co.fensaza.edubank.hunetlib.storage.PreferencesManager;

public class MediaMountReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		PreferencesManager pm = new PreferencesManager(context);
		// Loaded before the action is checked, so every broadcast reads preferences, even one that
		// is then ignored.
		CommonVo cv = pm.getCommon();
		
		String action = intent.getAction();
        if (action != null)
        {
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED))
            {
            	// A mount that HNStorageMgr does not report as SD-card storage turns the SD-card
            	// setting off instead of showing a toast.
            	if(HNStorageMgr.isSdCardStorage(context))
    			{	
    				Toast.makeText(context, "SD 카드가 인식 되었습니다.", Toast.LENGTH_SHORT).show();
    			}
    			else
    			{
    				cv.setUseSdCard(false);
    				pm.setCommon(cv);
    			}
               
            }
            else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
            {

            	// Removal always clears the flag and saves it.
            	cv.setUseSdCard(false);
            	pm.setCommon(cv);
            	Toast.makeText(context, "SD 카드가 분리 되었습니다.", Toast.LENGTH_SHORT).show();
            }
        }
	}
}
