/*
 * Plugs into the app's WebView to decide what happens to each page load and error. WebView load
 * errors, HTTP errors and SSL errors are reported through ClsDnApi.setError as JSON, and SSL
 * errors also show the injected DnDialog. On each finished page it does four things: it pushes
 * login data to a JavaScript bridge, asks for the notification and location permissions, and
 * refreshes the alarm badge in the background. shouldOverrideUrlLoading sends special schemes to
 * other apps and own-domain URLs to the main WebView. Other http(s) URLs go to a shared
 * FragmentWeb held in static ClsDn fields. setDnDialog and setFcmToken must be called before SSL
 * errors and page loads that need them.
 */
package com.galritro.doznut;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvatix.doznut.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class WbClient extends WebViewClient {

    String pre_domain;

    private DnDialog dnDialog;

    private ClsDn dn;
    private ClsDnApi dnApi;
    private AppCompatActivity actMain;
    private Context context;
    private ClsLang lang;
    private FragmentManager fragmentManager;
    private boolean isFirstStart;
    private ProgressBar progressBar;
    private ClsSetting setting = null;
    Integer count = 0;
    private String fcmToken;
    /**
     * Request code for the notification permission request; Android hands it back to the
     * activity's permission-result callback so that result can be told apart from the location
     * request (code 10).
     */
    private static final int MY_PERMISSION_REQUEST_POST_NOTIFICATIONS = 16;

    WbClient(Context context, ProgressBar progressBar) {
        dn = new ClsDn(context);
        dnApi = new ClsDnApi(context);
        // The context must be an ActMain, or this cast throws ClassCastException; it also supplies
        // the activity used for intents, permissions and fragments.
        actMain = (ActMain) context;
        this.context = context;
        lang = new ClsLang(context);
        // Lets onPageStarted skip the progress bar for the very first load only.
        isFirstStart = true;
        this.progressBar = progressBar;
        fragmentManager = actMain.getSupportFragmentManager();


        // The field starts as null, so a new ClsSetting is always created here;
        // shouldOverrideUrlLoading uses it for the device code.
        if (setting == null) setting = new ClsSetting(context);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);

        try {
            JSONObject jsonObjectError = new JSONObject();
            jsonObjectError.put("type", "app_WebviewHttpError");
            // On API 21 and above the response's reason phrase is logged; below that a fixed label
            // is sent instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                jsonObjectError.put("error_log", errorResponse.getReasonPhrase());
            } else jsonObjectError.put("error_log", "onReceivedHttpError");
            dnApi.setError(jsonObjectError);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The superclass gets 0 and an empty URL; the real errorCode and failingUrl are used only
        // in the log built below.
        super.onReceivedError(view, 0, description, "");

        String error_str = "";
        // Maps the WebViewClient error constant to its name; a code not listed leaves error_str
        // empty, so the log starts with "[]".
        switch(errorCode) {
            case ERROR_UNKNOWN:
                error_str = "ERROR_UNKNOWN"; break;
            case ERROR_HOST_LOOKUP:
                error_str = "ERROR_HOST_LOOKUP"; break;
            case ERROR_UNSUPPORTED_AUTH_SCHEME:
                error_str = "ERROR_UNSUPPORTED_AUTH_SCHEME"; break;
            case ERROR_AUTHENTICATION:
                error_str = "ERROR_AUTHENTICATION"; break;
            case ERROR_PROXY_AUTHENTICATION:
                error_str = "ERROR_PROXY_AUTHENTICATION"; break;
            case ERROR_CONNECT:
                error_str = "ERROR_CONNECT"; break;
            case ERROR_IO:
                error_str = "ERROR_IO"; break;
            case ERROR_TIMEOUT:
                error_str = "ERROR_TIMEOUT"; break;
            case ERROR_REDIRECT_LOOP:
                error_str = "ERROR_REDIRECT_LOOP"; break;
            case ERROR_UNSUPPORTED_SCHEME:
                error_str = "ERROR_UNSUPPORTED_SCHEME"; break;
            case ERROR_FAILED_SSL_HANDSHAKE:
                error_str = "ERROR_FAILED_SSL_HANDSHAKE"; break;
            case ERROR_BAD_URL:
                error_str = "ERROR_BAD_URL"; break;
            case ERROR_FILE:
                error_str = "ERROR_FILE"; break;
            case ERROR_FILE_NOT_FOUND:
                error_str = "ERROR_FILE_NOT_FOUND"; break;
            case ERROR_TOO_MANY_REQUESTS:
                error_str = "ERROR_TOO_MANY_REQUESTS"; break;
        }

        // For example, a DNS failure gives "[ERROR_HOST_LOOKUP] description : <desc> / failingUrl
        // : <url>".
        String errorLog = "[" + error_str + "] description : " + description + " / failingUrl : " + failingUrl;


        try {
            JSONObject jsonObjectError = new JSONObject();
            jsonObjectError.put("type", "app_WebviewReceivedError");
            jsonObjectError.put("error_log", errorLog);
            dnApi.setError(jsonObjectError);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        String message;
        // Chooses a user-facing message from the certificate's primary error, with a generic
        // message for any other code.
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                message = "이 사이트의 보안 인증서는 신뢰할 수 없습니다.";
                break;
            case SslError.SSL_EXPIRED:
                message = "이 사이트의 보안 인증서가 만료되었습니다.";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "이 사이트의 보안 인증서는 호스트이름과 일치하지 않습니다.";
                break;
            case SslError.SSL_NOTYETVALID:
                message = "이 사이트의 보안 인증서는 아직 유효하지 않습니다.";
                break;
            default:
                message = "보안 인증서에 오류가 있습니다.";
        }

        // tell the user of the certificate error: the page is not loaded, whichever button is tapped
        dnDialog.setTitle(actMain.getString(R.string.app_name));
        dnDialog.setBody(message);
        dnDialog.setConfirmBtn(lang.getLang("confirm"));
        dnDialog.setCancelBtn(lang.getLang("cancel"));
        dnDialog.btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dnDialog.closeDialog();

                handler.cancel();
            }
        });
        dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dnDialog.closeDialog();

                handler.cancel();//confirmClicked
            }
        });
        // Nothing here decides the handler; it stays pending until a button calls cancel.
        dnDialog.showDialog();

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // The first page start leaves the progress bar as it is; every later start shows it until
        // onPageFinished hides it.
        if(!isFirstStart) progressBar.setVisibility(View.VISIBLE);
        isFirstStart = false;

        // Hides ClsDn's loading indicator on every page start, so it never stays over a page that
        // has begun loading.
        dn.hideLoading();
    }

    @Override
    public void onPageFinished(WebView wv, String url) {
        super.onPageFinished(wv, url);

        dn.dnLog("e", "WB : " + url);

        progressBar.setVisibility(View.GONE);

        // Reads two hidden input values from the page and passes them to the dozAndroidBridge
        // JavaScript interface. If either element is missing, getElementById returns null, reading
        // .value throws, and the bridge is not called.
        wv.loadUrl("javascript:var element = document.getElementById('ios_site_member_code').value;var imagepath = document.getElementById('imagepath').value; dozAndroidBridge.checkLogin(element,imagepath);");

        // check push
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Permission check
            if (actMain.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The request is made only when no rationale is due, which also covers the first
                // time the permission is asked.
                if (!actMain.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // Requests through the static ActMain.mainAct rather than actMain; the result
                    // arrives with code 16.
                    ActivityCompat.requestPermissions(ActMain.mainAct, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSION_REQUEST_POST_NOTIFICATIONS);
                }
            }
        }

        // check gps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permission check
            if ((url.contains("https") && actMain.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || actMain
                    .checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // Requests both location permissions, with code 10, when either one has no
                // rationale to show.
                if (!actMain.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) || !actMain.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(ActMain.mainAct, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                }
            }
        }

        // badge cnt init
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Skipped until setFcmToken has given a non-empty token.
                if (fcmToken != null && !"".equals(fcmToken)) {
                    int pushCnt = dnApi.getPushCnt(fcmToken);
                    dn.updateIconBadge("alarm", context, pushCnt);
                }

                return null;
            }
        }.execute();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView wv, String target) {
        // 'ispmobile' 스킴이 주어졌을 경우
        if(target.startsWith("ispmobile://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(target));
                actMain.startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                dn.showToastLong(actMain, "모바일 ISP 설치 후 재시도해주세요");
            }


            return true;
        }

        // 'market' 스킴이 주어졌을 경우
        if(target.startsWith("market://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(target));
            actMain.startActivity(intent);
            return true;
        }

        // 'setting' 스킴이 주어졌을 경우
        if(target.startsWith("setting://")) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) dn.moveActivity(actMain, ActSettingOreo.class);
            else dn.moveActivity(actMain, ActSetting.class);

            actMain.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);

            return true;
        }

        // 'finish' 스킴이 주어졌을 경우
        if(target.startsWith("finish://")) {
            actMain.finish();
            return true;
        }

        // 'tel:' 스킴이 주어졌을 경우
        if(target.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(target));
            actMain.startActivity(intent);
            return true;
        }

        // 'sms:' 또는 'mailto:' 스킴이 주어졌을 경우
        if(target.startsWith("sms:") || target.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(target));
            actMain.startActivity(intent);
            return true;
        }

        // 'intent:' 스킴이 주어진 경우
        if (target.startsWith("intent:")) {
            try {
                // Parses the intent: URI into an Intent, then opens its data URI as a VIEW in a
                // new, cleared task.
                Intent intent = Intent.parseUri(target, Intent.URI_INTENT_SCHEME);

                Uri uri = Uri.parse(intent.getDataString());
                PackageManager packageManager = actMain.getPackageManager();

                Intent appIntent = packageManager.getLaunchIntentForPackage(intent.getPackage());
                try {
                    appIntent = new Intent(Intent.ACTION_VIEW, uri);
                    appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    actMain.startActivity(appIntent);
                } catch (ActivityNotFoundException e) {
                    // 해당 앱의 실행 시도가 실패한 경우
                    e.printStackTrace();

                    // 스토어로 이동
                    Intent intentStore = new Intent(Intent.ACTION_VIEW);
                    // If no app handles the URI, opens the store page for the intent's package
                    // instead.
                    intentStore.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    actMain.startActivity(intentStore);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        // 네이버톡 스킴이 주어졌을 경우
        if(target.contains("talk.naver.com")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            actMain.startActivity(intent);
            return true;
        }

        // These ClsDn checks sort the URL. A personal_domain result starting with "/" counts as
        // the app's own domain. The local and share lists decide between loading inside the app
        // and opening an external app.
        String personal_domain = dn.checkPersonalDomain(target);
        Boolean local_move = dn.checkLocalMoveDomainList(target);
        Boolean share_move = dn.checkShareMoveDomainList(target);

        // 내 도메인의 관리자일 경우
        if(personal_domain.startsWith("/") && personal_domain.contains("/admin")) {
            dn.dnLog("d", "target00 : " + target);

            ClsDn.back_url = target;

            FragmentTransaction tr = fragmentManager.beginTransaction();
            ClsDn.fragmentWeb = new FragmentWeb();

            Bundle args = new Bundle(1);
            args.putString("Url", target);
            ClsDn.fragmentWeb.setArguments(args);

            tr.setCustomAnimations(R.animator.frag_anim_slide_in_left, R.animator.frag_anim_hold);
            tr.add(R.id.mainLayout, ClsDn.fragmentWeb, "URL_FRAG");
            tr.commit();

            return true;
        }
        // 내 도메인 접속일 경우
        else if(personal_domain.startsWith("/") || (local_move && !share_move)) {
            if (personal_domain.endsWith("/")) {
                target += "?app_device_code="+setting.getDeviceCode();
                wv.loadUrl(target);
                return true;
            }
            // Returns the default false, so the main WebView loads the URL itself.
            return super.shouldOverrideUrlLoading(wv, target);
        }
        // 타 도메인 접속일 경우
        else {
            // 외부 브라우저 접속일 경우
            if(share_move) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                actMain.startActivity(intent);
            }
            // 내부 브라우저 접속일 경우 (보안프로그램 출력은 제외)
            else if(!target.contains("vguardend://") && (personal_domain.startsWith("http://") || personal_domain.startsWith("https://"))) {
                try {
                    // Reuses the existing FragmentWeb's WebView when the static reference is set,
                    // rather than stacking a second fragment.
                    if (ClsDn.fragmentWeb != null) {
                        dn.dnLog("e", "target22 : " + target);
                        ClsDn.fragmentWeb.fragWebView.loadUrl(target);
                    } else {
                        dn.dnLog("e", "target11 : " + target);
                        ClsDn.back_url = target;

                        FragmentTransaction tr = fragmentManager.beginTransaction();
                        ClsDn.fragmentWeb = new FragmentWeb();

                        Bundle args = new Bundle(1);
                        args.putString("Url", target);
                        ClsDn.fragmentWeb.setArguments(args);

                        tr.setCustomAnimations(R.animator.frag_anim_slide_in_left, R.animator.frag_anim_hold);
                        tr.add(R.id.mainLayout, ClsDn.fragmentWeb, "URL_FRAG");
                        tr.commit();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Every other-domain case returns true, so the main WebView never navigates away from
            // the app's own pages.
            return true;
        }
    }

    /**
     * Gives the local time of day with milliseconds, such as "14:03:07.042", or null if formatting
     * throws.
     */
    private String getCurrentTimeStamp() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
            return dateFormat.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Needed before a page finishes for the badge refresh to run.
     */
    public void setFcmToken(String token) { this.fcmToken = token; }

    /**
     * Must be called before any SSL error reaches onReceivedSslError.
     */
    public void setDnDialog(DnDialog dnDialog) { this.dnDialog = dnDialog; }

}
