package kr.co.fensaza.MobileLearningCenterForPantech;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import kr.co.fensaza.hnmobileframework.hybrid.FullscreenableChromeClient;

public class PermissionInfoDialog extends DialogFragment {
    // Listener
    private PermissionInfoDialogListener permissionInfoDialogListener;

    /** View */
    private WebView webView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // A host activity that implements the listener becomes the listener here, replacing
            // any listener set earlier. A host that does not implement it only produces a logged
            // stack trace, and any listener given through the setter stays in place.
            permissionInfoDialogListener = (PermissionInfoDialogListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets a caller supply the listener when the host activity is not one. If the host is a
     * listener, a later onAttach replaces the value set here.
     */
    public void setPermissionInfoDialogListener(PermissionInfoDialogListener permissionInfoDialogListener) {
        this.permissionInfoDialogListener = permissionInfoDialogListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_permission_info, container, false);
        webView = view.findViewById(R.id.wv_permission_info);

        initWebView();

        // 웹페이지 개설
        webView.loadUrl("file:///android_asset/popup/popup_permission.html");

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // this call must be made before "View#setContentView" and "Activity#setContentView"
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Background set Transparent
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is used without a dialog, so the window is only
        // changed when a dialog exists. MATCH_PARENT on both axes plus a transparent background
        // lets the page's own layout fill the screen.
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled", "ObsoleteSdkInt"})
    private void initWebView() {
        WebSettings ws = webView.getSettings();
        ws.setUserAgentString(ws.getUserAgentString() + " hunetandroid");
        // Unlike the offline screen, this WebView allows scripts, DOM storage, several windows and
        // media that starts without a tap. Window calls from the page go to
        // FullscreenableChromeClient.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setSupportMultipleWindows(true);
        ws.setMediaPlaybackRequiresUserGesture(false);

        // JavaScript - Window method Act
        webView.setWebChromeClient(new FullscreenableChromeClient(getActivity()));
        // Caching is turned off, so the page is read fresh on each load.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("close://")) {
                    dismiss();
                    permissionInfoDialogListener.onDialogDismiss();
                }

                return true;
            }
        });
    }

    /***********************************************************************
     * Listener
     **********************************************************************/
    public interface PermissionInfoDialogListener {
        /**
         * Called after the page's close link has dismissed the dialog.
         */
        void onDialogDismiss();
    }
}
