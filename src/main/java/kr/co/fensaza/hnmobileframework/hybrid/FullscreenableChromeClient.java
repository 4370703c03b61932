/*
 * Extends WebView chrome handling in three ways: page popups get a new child WebView, HTML5 custom
 * views such as fullscreen video are shown in a black overlay on the activity's decor view, and
 * JavaScript alert and confirm become native dialogs. onShowCustomView and onHideCustomView share
 * mCustomView, mFullscreenContainer, mCustomViewCallback and the saved orientation. A shown view
 * must be hidden before another can be shown, because a second show is refused. setFullscreen
 * toggles the window's FLAG_FULLSCREEN while the overlay is up.
 */
package kr.co.fensaza.hnmobileframework.hybrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class FullscreenableChromeClient extends WebChromeClient {
    private final Activity mActivity;
    /**
     * Non-null exactly while a custom view is on screen; both show and hide check it first.
     */
    private View mCustomView;
    /**
     * One static match-parent layout, reused for the custom view inside its holder and for the
     * holder inside the decor view.
     */
    private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private FrameLayout mFullscreenContainer;
    private CustomViewCallback mCustomViewCallback;
    /**
     * Requested orientation saved at show and restored at hide.
     */
    private int mOriginalOrientation;

    public FullscreenableChromeClient(Activity activity) {
        mActivity = activity;
    }

    /**
     * Adds a new WebView as a child of the opener and returns it through the WebViewTransport in
     * resultMsg; sendToTarget delivers it so the popup loads there, and returning true reports
     * that a window was created.
     */
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, android.os.Message resultMsg) {
        WebView newWebView = new WebView(mActivity);
        view.addView(newWebView);
        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Hide the Status Bar and increase the View size when an HTML5 Video is in Fullscreen.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show is refused by telling its callback right away that the view is hidden,
        // which leaves the current overlay untouched.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }

        mOriginalOrientation = mActivity.getRequestedOrientation();

        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        mFullscreenContainer = new FullscreenHolder(mActivity);
        mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
        decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
        mCustomView = view;
        setFullscreen(true);
        mCustomViewCallback = callback;
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        // A hide without a matching show does nothing.
        if (mCustomView == null) {
            return;
        }

        // Runs before mCustomView is cleared so setFullscreen can still reset that view's system
        // UI visibility.
        setFullscreen(false);
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        // The page is told the view is gone only after the overlay has left the decor view.
        mCustomViewCallback.onCustomViewHidden();
        mActivity.setRequestedOrientation(mOriginalOrientation);
    }

    /**
     * Set or unset the mActivity to fullscreen.
     */
    private void setFullscreen(boolean enabled) {
        Window window = mActivity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        // OR sets only the fullscreen bit, and AND with its complement clears only that bit; all
        // other window flags stay as they were.
        final int BIT_MASK = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (enabled) {
            winParams.flags |= BIT_MASK;
        } else {
            winParams.flags &= ~BIT_MASK;
            if (mCustomView != null) {
                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        // The changed flags take effect only once the attributes are set back on the window.
        window.setAttributes(winParams);
    }

    /**
     * Black backdrop behind the custom view.
     */
    static private class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context context) {
            super(context);
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
        }

        // webview 터치 막기
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Touches that the custom view leaves unhandled are consumed here.
            return true;
        }
    }
    //-------------------------------------------------------------------------
    // 경고창 인터셉터.
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // No dialog is shown while the activity is finishing. The dialog cannot be cancelled, so
        // its button, which calls confirm, is the only way to release the page's waiting alert().
        if (mActivity != null &&!mActivity.isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setTitle("알림")
                    .setMessage(message)
                    .setPositiveButton("확인", (dialogInterface, which) -> result.confirm())
                    .create();
            dialog.setCancelable(false);
            dialog.show();
        }
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // "취소" returns false to the page's confirm() through cancel, and "확인" returns true through
        // confirm.
        if (mActivity != null &&!mActivity.isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setTitle("알림")
                    .setMessage(message)
                    .setNegativeButton("취소", (dialogInterface, which) -> result.cancel())
                    .setPositiveButton("확인", (dialogInterface, which) -> result.confirm())
                    .create();
            dialog.setCancelable(false);
            dialog.show();
        }
        return true;
    }

}
