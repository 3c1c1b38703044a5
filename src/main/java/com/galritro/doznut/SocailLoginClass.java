/*
 * Runs one social sign-in (Kakao, Kakao Sync, Naver, Google or Facebook) chosen by the string
 * passed to execute, and for all providers except Google ends by loading the site's /oauth address
 * with the provider's token in the shared WebView ActMain.mainWb. The constructor reads isMerge,
 * back_url, type_code and used_login_btn from the JSON, keeps the whole object in the static
 * ClsDn.socialInfo and saves the button value in ClsSetting; doInBackground then picks the
 * provider. Naver and Google steps that open UI are posted to the main thread, and each success
 * path builds its URL from getSiteDomain, the token and getUrlstate.
 */
package com.galritro.doznut;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.belvatix.doznut.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kakao.sdk.user.UserApiClient;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
  *소셜 로그인 클래스 입니다.
 **/

class SocailLoginClass extends AsyncTask<String, Void, Void> {

    private Context mContext;
    private ClsDn dn;
    private ClsPreferences preferences;
    private ClsSetting setting;
    private boolean isMerge;
    private ClsLang lang;
    private String back_url;
    private String type_code;
    private boolean isKakaofirst;

    /**
     * Assigned in naverLogin before the login activity starts, so it is set when
     * mOAuthLoginHandler reads the token.
     */
    private OAuthLogin mOAuthLoginModule;
    /**
     * Runs when the Naver login activity returns; a failed login does nothing. The token is
     * URL-encoded before it goes into the query, and the WebView load is posted to the main looper
     * because WebView methods must run on the UI thread.
     */
    private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if (success) {
                try {
                    // UTF-8 is a charset every Java platform must support, so the catch below is
                    // not reached in practice.
                    final String encodingAt = URLEncoder.encode(mOAuthLoginModule.getAccessToken(ActMain.mainAct), "UTF-8");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            String url = dn.getSiteDomain() + "/oauth?code="+ encodingAt + dn.getUrlstate(isMerge, "naver", setting.getUsedLoginBtn(), back_url);
                            ActMain.mainWb.loadUrl(url);
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The helpers are built on ActMain.mainAct; mContext is used only for preferences and string
     * resources.
     */
    SocailLoginClass(Context context, JSONObject jsonObject) {
        mContext = context;
        dn = new ClsDn(ActMain.mainAct);
        preferences = new ClsPreferences();
        setting = new ClsSetting(ActMain.mainAct);
        lang = new ClsLang(ActMain.mainAct);

        try {
            // socialInfo is set before any key is read, so it holds the JSON even when a later
            // getString throws; in that case the remaining fields keep their defaults (false or
            // null).
            ClsDn.socialInfo = jsonObject;
            isMerge = jsonObject.getString("isMerge").equals("Y");
            back_url = jsonObject.getString("back_url");
            type_code = jsonObject.getString("type_code");
            setting.setUsedLoginBtn(jsonObject.getString("used_login_btn"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses KakaoTalk app login when the SDK reports it available, and the web account login
     * otherwise; both end in KakaoLoginComplete with the same isSync flag.
     */
    private void kakaoLogin(Boolean isSync) {
        dn.dnLog("e", "===kakako");
        if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(ActMain.mainAct)) {
            KakaoApplogin(isSync);
        } else {
            KakaoAccountLogin(isSync);
        }
    }

    public void KakaoApplogin(Boolean isSync) {
        // The SDK callback is a Kotlin function type, so the Java lambda must return a value, and
        // it returns null.
        UserApiClient.getInstance().loginWithKakaoTalk(ActMain.mainAct, (oAuthToken, error) -> {
            // Errors, including a cancelled login, are only shown as a toast, and no URL is
            // loaded.
            if (error != null) {
                dn.showToast(ActMain.mainAct, "[Error AppL] " + error.getMessage());
            } else if (oAuthToken != null) {
                dn.dnLog("e", "[Error AppL] " + "-카카오 로그인 성공 - ");
                KakaoLoginComplete(oAuthToken.getAccessToken(), isSync);
            }
            return null;
        });
    }

    public void KakaoAccountLogin(Boolean isSync) {
        UserApiClient.getInstance().loginWithKakaoAccount(ActMain.mainAct, (oAuthToken, error) -> {
            if (error != null) {
                dn.showToast(ActMain.mainAct, "[Error AccL]" + error.getMessage());
            } else if (oAuthToken != null) {
                dn.dnLog("e", "[Error AccL]" + "-카카오 로그인 성공 - ");
                KakaoLoginComplete(oAuthToken.getAccessToken(), isSync);
            }
            return null;
        });
    }

    public void KakaoLoginComplete(String accessToken, Boolean isSync) {
        // isSync only changes the provider name passed to getUrlstate, so Kakao Sync and plain
        // Kakao share this path.
        String url = dn.getSiteDomain() + "/oauth?code=" + accessToken + dn.getUrlstate(isMerge, isSync ? "kakao_sync" : "kakao", setting.getUsedLoginBtn(), back_url);
        dn.dnLog("e", dn.getSiteDomain() + "/oauth");
        ActMain.mainWb.loadUrl(url);
    }

    //네이버
    private void naverLogin() {
        dn.dnLog("e", "===naver");

        // The shared OAuthLogin instance is initialised on every login with the keys DnJavascript
        // saved; unsaved keys are passed as empty strings.
        mOAuthLoginModule = OAuthLogin.getInstance();
        mOAuthLoginModule.init(
                ActMain.mainAct
                , preferences.getPreferences(mContext, "naver", "client_id", "")
                , preferences.getPreferences(mContext, "naver", "client_secret", "")
                , mContext.getResources().getString(R.string.app_name)
        );

        mOAuthLoginModule.setMarketLinkWorking(true);
        // doInBackground runs on a worker thread, so starting the login activity is posted to the
        // main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mOAuthLoginModule.startOauthLoginActivity(ActMain.mainAct, mOAuthLoginHandler);
            }
        });
    }

    //페이스북
    private void facebookLogin() {
        LoginManager.getInstance().logInWithReadPermissions(ActMain.mainAct, Arrays.asList("public_profile", "email"));
        // Success loads the /oauth URL with the Facebook access token; a cancel does nothing and
        // errors only print a stack trace.
        LoginManager.getInstance().registerCallback(ActMain.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                try {
                    String url = dn.getSiteDomain() + "/oauth?code=" + loginResult.getAccessToken().getToken() + dn.getUrlstate(isMerge, "facebook", setting.getUsedLoginBtn(), back_url);
                    ActMain.mainWb.loadUrl(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
            }
        });
    }

    //구글
    private void googleLogin() {
        dn.dnLog("e", "소셜로그인 (구글) 시작함 ");

        // Asks for a server auth code for the saved client id (false means no forced refresh-token
        // code) plus the email scope.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestServerAuthCode(preferences.getPreferences(mContext, "google", "client_id", ""), false).requestEmail().build();

        ActMain.mainAct.runOnUiThread(new Runnable() {
            public void run() {
                Intent signInIntent = GoogleSignIn.getClient(ActMain.mainAct, gso).getSignInIntent();
                // The result, with request code 999, returns to ActMain's onActivityResult; this
                // class sets no handler for it.
                ActMain.mainAct.startActivityForResult(signInIntent, 999);
            }
        });
    }

    //시작
    @Override
    protected Void doInBackground(String... strings) {
        // Needs one argument; calling execute with none throws ArrayIndexOutOfBoundsException, and
        // an unknown type starts nothing.
        String login_type = strings[0];

        switch (login_type) {
            case "kakao_sync": //카카오, 카카오싱크
                kakaoLogin(true);
                break;
            case "kakao":
                kakaoLogin(false);
                break;
            case "facebook": //페이스북,
                facebookLogin();
                break;
            case "naver": //네이버,
                naverLogin();
                break;
            case "google": //구글,
                googleLogin();
                break;
            default:
        }
        return null;
    }

    private GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // Only logs the failed connection result.
            dn.dnLog("e", "onConnectionFailed:" + connectionResult);
        }
    };
}
