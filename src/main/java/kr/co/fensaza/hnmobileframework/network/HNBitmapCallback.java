/*
 * Interface for receiving a single Bitmap through onBitmap.
 */
package kr.co.fensaza.hnmobileframework.network;

import android.graphics.Bitmap;

public interface HNBitmapCallback {

    void onBitmap(Bitmap bm);
}
