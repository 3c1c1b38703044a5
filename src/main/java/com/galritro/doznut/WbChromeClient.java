/*
 * Handles the WebView's chrome events: JavaScript alerts are confirmed at once, requests to open a
 * new window get a fresh WebView shown in a Dialog, and HTML5 fullscreen content is shown in a
 * black overlay added to the activity's decor view. The activity and fullscreen fields are static,
 * so every instance, including the popup's own client, shares one activity and one fullscreen
 * view. onShowCustomView sets that shared state and onHideCustomView clears it and restores the
 * saved orientation.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belvatix.doznut.R;

/**
 * 웹 뷰에 UI 처리와 JavaScript Dialog, favicons, title, progress 표시 등에 관련된 일을 보조하는 WebChromeClient를 호출하는 class 입니다.
 **/

class WbChromeClient extends WebChromeClient {

    private ClsDn dn;
    /**
     * Static so that hiding the view from one instance matches a show made through another.
     */
    private static WebChromeClient.CustomViewCallback mCustomViewCollback;
    private static View mCustomView;
    private static Activity mActivity = null;
    private static FullscreenHolder mFullscreenContainer;
    private static int mOriginalOrientation;

    WbChromeClient(Activity activity) {
        // Writes the static field, so the last client created decides the activity for all
        // instances.
        mActivity = activity;
    }
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Confirming first lets the page's alert() call return without waiting for a tap.
        result.confirm ();
        return super.onJsAlert (view, url, message, result);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // JavaScript and multiple windows are enabled so the popup can run scripts and open
        // further popups through this same class.
        WebView newWebView = new WebView(view.getContext());
        if(mActivity == null){
            mActivity = ActMain.mainAct;
        }

        WebSettings webSettings = newWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        final Dialog dialog = new Dialog(view.getContext());
        dialog.setContentView(newWebView);
        dialog.show();
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Back goes through the popup's history first and dismisses the dialog only when
                // no page is left; returning true keeps the key from reaching the activity.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (newWebView.canGoBack()) {
                        newWebView.goBack();
                    } else {
                        dialog.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        // The popup's WbClient reuses the activity's progress bar.
        ProgressBar progressBar = mActivity.findViewById (R.id.progressBar);

        WbClient popupClient = new WbClient(mActivity, progressBar);
        popupClient.setDnDialog(new DnDialog(mActivity));
        newWebView.setWebViewClient(popupClient);
        // Overrides onCloseWindow so that window.close() in the popup dismisses its dialog.
        newWebView.setWebChromeClient(new WbChromeClient(mActivity){
            @Override
            public void onCloseWindow(WebView window) {
                dialog.dismiss();
            }
        });

        // Handing the new WebView back through the transport and sending resultMsg makes the
        // opener's request load in it; returning true reports that a window was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    //전체화면 Show
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while one is shown is refused by calling its callback's
        // onCustomViewHidden at once.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        if(mActivity == null){
            mActivity = ActMain.mainAct;
        }
        // Saved here and restored in onHideCustomView.
        mOriginalOrientation = mActivity.getRequestedOrientation();
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        mFullscreenContainer = new FullscreenHolder(mActivity);
        // The second argument is an index; MATCH_PARENT is -1, which addView treats as appending,
        // and FrameLayout's default layout parameters fill the parent.
        mFullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
        decor.addView(mFullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);
        mCustomView = view;
        mCustomViewCollback = callback;
        mActivity.setRequestedOrientation(mOriginalOrientation);
    }


    //전체화면 Hide
    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        if(mActivity == null){
            mActivity = ActMain.mainAct;
        }
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        // The shared state is cleared before onCustomViewHidden, so a show that follows is
        // accepted.
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        mCustomViewCollback.onCustomViewHidden();
        mActivity.setRequestedOrientation(mOriginalOrientation);
    }


    //전체화면 addView
    public class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Consumes every touch so nothing reaches the views beneath the fullscreen overlay.
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }

}
