/*
 * Wraps the Facebook SDK's link share dialog for one activity and reports the outcome through
 * HNSnsCallBack. getInstance keeps one shared instance and rebuilds it whenever a different
 * activity is passed, so the dialog is bound to the caller. The constructor creates a
 * CallbackManager and a ShareDialog, and doShare shows the dialog. The host activity must forward
 * its onActivityResult here so the CallbackManager can deliver the share result to the registered
 * callback.
 */
package kr.co.fensaza.hnmobileframework.sns;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class HNFacebookMgr {
    private static HNFacebookMgr mInstance = null;
    private Activity mActivity;
    private HNSnsCallBack mHNSnsCallBack;

    private CallbackManager mCallbackManager;
    private ShareDialog mShareDialog;

    /**
     * A null or finishing activity leaves every field null and skips SDK setup, so later doShare
     * and onActivityResult calls find nothing initialized.
     */
    private HNFacebookMgr(Activity activity, HNSnsCallBack callBack){
        if(activity==null || activity.isFinishing()){
            this.mActivity = null;
            this.mHNSnsCallBack = null;
        }else{
            this.mActivity = activity;
            this.mHNSnsCallBack = callBack;
            initFacebook();
        }
    }

    public static HNFacebookMgr getInstance(Activity activity, HNSnsCallBack callBack){
        if(mInstance==null){
            mInstance = new HNFacebookMgr(activity, callBack);
        }else {
            // Activities are compared by reference. Passing the same activity with a new callback
            // keeps the old callback.
            if (mInstance.mActivity != activity) {     //Activity 가 변경되었을 경우 재생성한다.
                mInstance = new HNFacebookMgr(activity, callBack);
            }
        }
        return mInstance;
    }

    /*
    *   Facebook 초기화.
    */
    private void initFacebook(){
        mCallbackManager = CallbackManager.Factory.create();
        mShareDialog = new ShareDialog(mActivity);
        // A success maps to onSuccess, a user cancel to onFail("cancel"), and an SDK error to
        // onFail with the error's message.
        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>(){
            @Override
            public void onSuccess(Sharer.Result result) {
                mHNSnsCallBack.onSuccess();
            }
            @Override
            public void onCancel() {
                mHNSnsCallBack.onFail("cancel");
            }
            @Override
            public void onError(FacebookException error) {
                mHNSnsCallBack.onFail(error.getMessage());
            }
        });
    }

    /*
    *   Facebook 공유하기
    */
    public void doShare(String url){
        // When the dialog cannot show link content, the call returns without notifying the
        // callback.
        if(ShareDialog.canShow(ShareLinkContent.class)){
            ShareLinkContent shareLinkContent=new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();
            if(mActivity != null){
                mShareDialog.show(shareLinkContent);
            }else if(mHNSnsCallBack != null){
                mHNSnsCallBack.onFail("Activity is null.");
            }
        }
    }

    /*
    *   Activity onActivityResult
    */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // This is null when the instance was built without a usable activity, and then the result
        // is ignored.
        if(mCallbackManager != null){
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
