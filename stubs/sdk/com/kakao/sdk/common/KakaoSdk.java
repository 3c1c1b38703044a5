/*
 * Stand-in for the Kakao SDK (not served by a registry): init keeps the app key that UserApiClient's logins need.
 */
package com.kakao.sdk.common;

import android.content.Context;

public class KakaoSdk {
    static String appKey;

    public static void init(Context context, String appKey) {
        if (appKey == null || appKey.isEmpty()) throw new IllegalArgumentException("appKey is empty");
        KakaoSdk.appKey = appKey;
    }

    public static boolean isInitialized() {
        return appKey != null;
    }
}
