package kr.co.fensaza.hnmobileframework.network;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import kr.co.fensaza.hnmobileframework.base.HNActivity;

/**
 * Glide 라이브러리 wrapping Class
 */

public class HNLoadImage {

    private static HNLoadImage mInstance;
    private Context mContext;

    @Deprecated
    public static HNLoadImage getInstance() {
        if (mInstance == null) {
            mInstance = new HNLoadImage();
        }

        return mInstance;
    }

    /**
     * Both overloads share one instance, so the first call's application context is kept and later
     * contexts are ignored.
     */
    public static HNLoadImage getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new HNLoadImage(context);
        }

        return mInstance;
    }

    private HNLoadImage() {
        mContext = HNActivity.baseContext;
    }

    private HNLoadImage(Context context) {
        // The application's context, so a screen closed since does not stay held or used here.
        mContext = context.getApplicationContext();
    }

    /**
     * Glide scopes the request to the stored application context, not to the view's own host.
     */
    public void setImage(String fileUrl, ImageView targetView) {
        Glide.with(mContext).load(fileUrl).into(targetView);
    }


    public void setImage(Uri fileUrl, ImageView targetView) {
        Glide.with(mContext).load(fileUrl).into(targetView);
    }

}
