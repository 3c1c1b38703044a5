/*
 * Stand-in for the Naver login SDK's OAuthLogin (not served by a registry; Naver's sign-in service can't be had
 * here). startOauthLoginActivity stands for the sign-in screen: with a client id and secret from init it makes
 * an access token, keeps it for getAccessToken, and reports success; without them it reports failure.
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

public class OAuthLogin {
    private static final OAuthLogin instance = new OAuthLogin();
    private static final String PREF = "com.nhn.android.naverlogin";

    private String clientId = "";
    private String clientSecret = "";

    public static OAuthLogin getInstance() {
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId == null ? "" : clientId;
        this.clientSecret = clientSecret == null ? "" : clientSecret;
    }

    public void setMarketLinkWorking(boolean working) {
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        boolean success = !clientId.isEmpty() && !clientSecret.isEmpty();
        if (success) {
            activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putString("access_token", "naver-" + UUID.randomUUID().toString().replace("-", "")).commit();
        }
        handler.sendEmptyMessage(success ? 1 : 0);
    }

    public String getAccessToken(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("access_token", null);
    }
}
