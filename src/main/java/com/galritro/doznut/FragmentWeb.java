/*
 * In-app browser fragment shown over ActMain. onAttach registers it as ActMain's back-key
 * listener, and onCreateView builds a JavaScript-enabled WebView for the "Url" argument. onBackKey
 * either steps back through its history or unregisters itself, clears ClsDn.fragmentWeb and
 * removes the fragment.
 */
package com.galritro.doznut;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * 내부 브라우저 ( 관리자 페이지, 타 도메인 링크 ) : WbClient 가 mainLayout 에 "URL_FRAG" 로 추가
 * - Back : 방문기록이 있으면 뒤로, 없으면 닫기
 */
public class FragmentWeb extends Fragment implements FragBackPressedListener {
    public WebView fragWebView;

    @Override
    public void onAttach(@NonNull Context context) {
        // The host must be ActMain; any other activity makes the cast on the next line throw
        // ClassCastException.
        super.onAttach(context);
        ((ActMain) context).setOnKeyBackPressedListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragWebView = new WebView(inflater.getContext());
        fragWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fragWebView.setBackgroundColor(Color.WHITE);
        fragWebView.getSettings().setJavaScriptEnabled(true);
        fragWebView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        fragWebView.setWebViewClient(new WebViewClient());
        // Requires arguments carrying a "Url" string, and sends ClsDn.customHeaderList with this
        // initial load.
        fragWebView.loadUrl(getArguments().getString("Url"), ClsDn.customHeaderList);
        return fragWebView;
    }

    @Override
    public void onBackKey() {
        if (fragWebView != null && fragWebView.canGoBack()) {
            fragWebView.goBack();
        } else {
            ((ActMain) requireActivity()).setOnKeyBackPressedListener(null);
            // The shared reference is cleared in the same step as the listener, before the remove
            // transaction is committed.
            ClsDn.fragmentWeb = null;
            getParentFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
