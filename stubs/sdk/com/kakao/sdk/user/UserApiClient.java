/*
 * Stand-in for the Kakao SDK's UserApiClient (not served by a registry; Kakao's sign-in service can't be had here).
 * KakaoTalk login is available when the KakaoTalk app is installed; the account login stands for the browser
 * sign-in and answers, on the main thread as the SDK does, with an access token that it makes. Both refuse
 * before KakaoSdk.init.
 */
package com.kakao.sdk.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.KakaoSdk;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class UserApiClient {
    private static final String KAKAOTALK_PACKAGE = "com.kakao.talk";
    private static final UserApiClient instance = new UserApiClient();

    public static UserApiClient getInstance() {
        return instance;
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(KAKAOTALK_PACKAGE) != null;
    }

    public void loginWithKakaoTalk(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(isKakaoTalkLoginAvailable(context) ? null : "KakaoTalk is not installed", callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(null, callback);
    }

    private void login(String error, final Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        if (error == null && !KakaoSdk.isInitialized()) error = "KakaoSdk is not initialized";
        final Throwable failure = error == null ? null : new IllegalStateException(error);
        final OAuthToken token = error == null ? new OAuthToken("kakao-" + UUID.randomUUID().toString().replace("-", "")) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.invoke(token, failure);
            }
        });
    }
}
