/*
 * Wraps the app's server calls. Each public method builds a POST parameter map from resource
 * strings, ClsSetting values and often a fresh security code from ClsDn, queues it on the shared
 * Volley queue through DnVolleyRequest, and writes the JSON reply into ClsSetting or hands it to
 * an activity. Startup runs initAppInfo, whose success path chains checkPushLogSwitch,
 * ActMain.checkFCM and setSiteDomain; setSiteDomain then advances the main activity with
 * initMainStep(2). The launch image flow runs getLaunchImg, then actionStartImage, then
 * launchImgDownload, and all three use one cache file name built from the cache folder and the
 * site code. getPushCnt and imgDownload block on a RequestFuture, and the two AsyncTask classes
 * send multipart uploads with Apache HttpClient off the UI thread.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.RequestFuture;
import com.belvatix.doznut.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import volley.DnVolleyRequest;
import volley.DnVolleySingleton;
import volley.DoVolleyErrorListener;

/**
 * 서버 요청 및 반응
 */
public class ClsDnApi {
    /**
     * Used for resources, toasts and the Volley queue. Several error paths and actionStartImage
     * cast it to Activity, so those paths need an Activity here.
     */
    private Context dnApiCon = null;
    private ClsDn dn = null;
    private ClsSetting setting = null;
    private ClsLang lang = null;
    /**
     * Read from the static ActMain.mainAct once, in the constructor, so it keeps whichever main
     * activity existed at that moment. initAppInfo, setSiteDomain and setHashKey act on this
     * reference.
     */
    private ActMain main;
    private ClsImageUtil imageUtil  = null;
    /**
     * Base server address. Every endpoint path is appended to it, for example the base followed by
     * "/android/set_fcm_id.cm".
     */
    private String ApiUrl = "";

    /**
     * @name 생성자
     * @param con 컨텍스트
     */
    public ClsDnApi(Context con) {
        this.dnApiCon = con;
        this.dn = new ClsDn(dnApiCon);

        // The fields start as null, so inside the constructor these checks always pass and each
        // helper is created fresh for this instance.
        if (this.imageUtil == null) this.imageUtil = new ClsImageUtil(dnApiCon);
        if (this.setting == null) this.setting = new ClsSetting(dnApiCon); //세팅클래스
        if (this.lang == null) this.lang = new ClsLang(dnApiCon); //다국어 클래스

        // ApiUrl starts as an empty string, so this branch always runs and the base address always
        // comes from ClsDn.
        if ("".contentEquals(ApiUrl)) this.ApiUrl = dn.getApiUrl();
        this.main = (ActMain)ActMain.mainAct;
    }


    /**
     * @name 앱 초기동작
     * @param uniqueID 디바이스 고유번호
     */
    public void initAppInfo(final String uniqueID) {
        // Startup handshake. It sends device and app details together with the stored
        // language-pack version and device code, so the server can reply with app features, a
        // device code and a language pack.
        String url = ApiUrl + "/android/init_app_info.cm";
        String s_code = dn.createSecurityCode();
        HashMap<String, String> deviceInfo = dn.getDeviceInfo();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("site_code", dnApiCon.getString(R.string.site_code));
        param.put("language", dn.getDeviceLanguage().toUpperCase());
        param.put("device_type", "android");
        param.put("device_serial", uniqueID);
        param.put("device_manufacturer", deviceInfo.get("manufacturer"));
        param.put("device_model", deviceInfo.get("model"));
        // versionCode is an int, so it is concatenated with an empty string to fit the String map.
        param.put("app_version", dn.getPackageInfo().versionCode + "");
        param.put("version_string", dn.getPackageInfo().versionName);
        param.put("system_version", deviceInfo.get("version"));
        param.put("s_code", s_code);
        param.put("lang_version", setting.getLangVersion()); //현재 저장된 언어버전
        param.put("device_code", setting.getDeviceCode()); //디바이스 코드


        // Everything in the listener runs after the reply arrives, so initAppInfo returns at once
        // and callers cannot rely on the settings below being stored yet.
        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString throws JSONException when "msg" is missing. The catch at
                            // the end then skips all remaining handling, including the follow-up
                            // calls at the end of this branch.
                            if ("SUCCESS".contentEquals(response.getString("msg"))) {
                                //set app feature
                                setting.setBrandColor(response.getString("brand_color")); //브랜드 색상
                                setting.setUseBrandColorInStatusBar(response.getString("use_brand_color_in_status_bar")); //브랜드 색상을 사용하는 상태바
                                setting.setUnitCode(response.getString("unit_code")); //유닛코드 저장
                                setting.setCopyProtection(response.getString("copy_protection")); //카피방지 여부
                                // The unique ID is saved only on a SUCCESS reply, so setFcmId
                                // sends the serial stored here only after such a reply.
                                setting.setUniqueID(uniqueID); //디바이스 고유번호
                                // The boolean flag is stored as "Y" or "N", the string form
                                // ClsSetting uses for its switches.
                                if(response.getBoolean("isSitelogin")){ //지능형로그인 사용여부
                                    setting.setUseLogin("Y");
                                } else {
                                    setting.setUseLogin("N");
                                }

                                // The server code is upper-cased and matched with contains. A
                                // stored "KO" with a reply of "ko" causes no write. Only a stored
                                // value that does not contain the code is replaced.
                                if (!setting.getLanguage().contains(response.getString("language").toUpperCase())){
                                    setting.setLanguage(response.getString("language").toUpperCase()); //언어
                                }

                                //서버에서 디바이스 코드를 넘기니 그렇지 않을경우 예외처리해준다.
                                if(!response.isNull("device_code")) {
                                    setting.setDeviceCode(response.getString("device_code")); //디바이스 코드
                                }


                                // isNull is true both for a missing key and for a JSON null, so
                                // the badge changes only when the server sends a count.
                                if (!response.isNull("push_cnt")){
                                    int pushCount = response.getInt("push_cnt");
                                    dn.updateIconBadge("alarm", dnApiCon, pushCount);
                                }

                                if (!response.isNull("native_hash_key")){
                                    String hashKey = response.getString("native_hash_key");
                                    // Written through dn's own setting instance rather than
                                    // this.setting. setHashKey reads it back the same way.
                                    dn.setting.setNativeHashKey(hashKey);
                                }

                                if(!response.isNull("tabbar_data")){
                                    JSONObject tabbar_data = response.getJSONObject("tabbar_data");
                                    // An empty tabbar object is skipped, so a tab bar is built
                                    // only when the server sends entries.
                                    if (tabbar_data.length() != 0){
                                        new Include_Tabbar(main, tabbar_data).view();
                                    }
                                }

                                //언어팩 설정
                                if(!response.isNull("lang_data") && !response.isNull("lang_version")) {
                                    String langV = response.getString("lang_version");
                                    // The pack is applied only when its version differs from the
                                    // stored one. Stored "3" with reply "4" loads the new data,
                                    // while "4" with "4" leaves it alone.
                                    if(!langV.equals(setting.getLangVersion())) { //언어팩 버전이 다를경우
                                        JSONObject langData = response.getJSONObject("lang_data");
                                        lang.setLang(langV, langData);
                                    }
                                }
                                // These three run only after a SUCCESS reply has been stored, so
                                // the unit code, device code and language are in place when the
                                // next requests read them.
                                checkPushLogSwitch();
                                main.checkFCM();
                                setSiteDomain();

                            } else if ("INSPECTION".contentEquals(response.getString("msg"))) {
                                // An "INSPECTION" reply shows a centred dialog with the end date
                                // and message that the back key cannot close. Any other msg value
                                // is ignored.
                                InspectionDialog id = new InspectionDialog(dnApiCon, response.getString("end_date"), response.getString("content"));
                                id.setCancelable(false);
                                id.getWindow().setGravity(Gravity.CENTER);
                                id.show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new DoVolleyErrorListener(this){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The request URL is attached as a suppressed Throwable, so the error
                        // passed to the base listener records which endpoint failed. The other
                        // error listeners repeat this step.
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                    }
                });

        // Requests go on the queue held by DnVolleySingleton, so they share it with all other app
        // traffic.
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }



    /**
     * @name 사이트 도메인 확인
     */
    private void setSiteDomain(){
        // Fetches the site domain and the domain lists. It sends the unit code that initAppInfo
        // stored just before calling this method.
        final String url = ApiUrl + "/android/get_site_domain.cm";

        String s_code = dn.createSecurityCode();
        String siteCode     = dnApiCon.getString(R.string.site_code);
        String unitCode = setting.getUnitCode();

        HashMap<String, String> params = new HashMap<>();
        if(!TextUtils.isEmpty(siteCode) || !siteCode.equals("")) {
            params.put("site_code", siteCode);
        }
        params.put("unit_code", unitCode);
        params.put("s_code", s_code);


        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                            try {
                                // The domain is saved and the main activity moves to step 2 only
                                // when site_domain is present. Without it the main flow does not
                                // advance from here.
                                if (response.length() > 0 && !response.isNull("site_domain")) {
                                    ClsPreferences clspref = new ClsPreferences();
                                    clspref.setPreferences(dnApiCon, "appData", "siteDomain", response.getString("site_domain"));
                                    main.initMainStep(2); //step2 실행
                                }

                                if (response.length() > 0 && !response.isNull("domain_list")) {
                                    JSONArray domainList = response.getJSONArray("domain_list");
                                    // Each list is stored as its JSON array text, so a two-item
                                    // list stays as the string form of that array and readers must
                                    // parse it again.
                                    setting.setPersonalDomainList(domainList.toString());
                                }

                                if (response.length() > 0 && !response.isNull("local_move_domain_list")) {
                                    JSONArray localMoveDomainList = response.getJSONArray("local_move_domain_list");
                                    dn.dnLog("e", localMoveDomainList.toString());
                                    setting.setLocalMoveDomainList(localMoveDomainList.toString());
                                }

                                if (response.length() > 0 && !response.isNull("share_move_domain_list")) {
                                    JSONArray shareMoveDomainList = response.getJSONArray("share_move_domain_list");
                                    setting.setShareMoveDomainList(shareMoveDomainList.toString());
                                }

                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                    }
                }, new DoVolleyErrorListener(this){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);

                        // On failure, a localized network-error toast is shown and the activity
                        // behind dnApiCon is finished. That requires dnApiCon to be an Activity.
                        ClsLang lang = new ClsLang(dnApiCon);
                        dn.showToast(dnApiCon, lang.getLang("network_error"));
                        ((Activity)dnApiCon).finish();
                    }
                });

        //Add the request to the RequestQueue.
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }

    /**
     * @name 푸시 읽기 처리
     * @param data 푸시수신데이터
     * @return 딥링크 데이터
     */
    public String pushRead(final HashMap<String, String> data) {
        // Marks a push as read and returns the deep link immediately. The badge refresh in the
        // listener happens later, so callers get the link before the count updates.
        String url = ApiUrl + "/android/set_fcm_push_read.cm";

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("site_code", dnApiCon.getString(R.string.site_code));
        param.put("unit_code", setting.getUnitCode());
        param.put("device_code", setting.getDeviceCode());
        // The push index comes from the "alarmIdx" entry of the received data. If that key is
        // absent, HashMap.get yields null for this parameter.
        param.put("push_idx", data.get("alarmIdx"));

        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int pushCount = response.getInt("push_cnt");
                            dn.updateIconBadge("alarm", dnApiCon, pushCount);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new DoVolleyErrorListener(this){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                    }
                });

        // The return value does not depend on this request. It is computed from the data's
        // "pushUrl" entry by ClsDn.checkPersonalDomain.
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);

        //푸시 오픈시 딥링크 처리 데이터 리턴
        return dn.checkPersonalDomain(data.get("pushUrl"));
    }

    /**
     * @name 제작사로 에러보고서 제출
     * @param data 에러데이터
     */
    public void setError(JSONObject data){
        // Sends an error report to the server. Both listeners below are empty, so the reply and
        // any failure are ignored.
        final String url = this.ApiUrl + "/android/set_error.cm";

        HashMap<String, String> param = new HashMap<String, String>();
        // If any data.getString call throws, the later keys are skipped, but the request below
        // still goes out with the keys filled so far.
        try {
            param.put("site_code", dnApiCon.getString(R.string.site_code)); //사이트코드
            param.put("app_name", dnApiCon.getString(R.string.app_name)); //앱이름
            param.put("package_name", dn.getPackageInfo().packageName); //패키지명
            param.put("app_version_code", String.valueOf(dn.getPackageInfo().versionCode)); //앱버전
            param.put("android_version",  dn.getDeviceInfo().get("version")); // 안드로이드 버전
            param.put("phone_model", dn.getDeviceInfo().get("model")); //폰 모델명
            param.put("manufacturer", dn.getDeviceInfo().get("manufacturer")); //폰 제조사명
            param.put("product", dn.getDeviceInfo().get("product")); //프로덕트 명
            // Current time formatted with minute precision in the "yyyy-MM-dd HH:mm" pattern.
            param.put("use_crash_date", dn.getDate("yyyy-MM-dd HH:mm")); //현재시간
            param.put("type", data.getString("type")); //에러 타입
            param.put("error_log", data.getString("error_log")); //에러 로그
            param.put("use_commnet", data.getString("use_commnet")); //사용자 코멘트

        } catch (Exception e) {
            e.printStackTrace();
        }

        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }



    /**
     * @name 푸시토큰저장
     * @param fcmId fcm 푸시수신토큰
     */
    public void setFcmId(final String fcmId) {
        // Registers the FCM token against the device serial that initAppInfo saved. The reply is
        // not read.
        String url = ApiUrl + "/android/set_fcm_id.cm";
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("site_code", dnApiCon.getString(R.string.site_code));
        param.put("fcm_id", fcmId);
        param.put("device_serial", setting.getUniqueID());

        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new DoVolleyErrorListener(this){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                    }
                });

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }


    /**
     * @param pushIdx 알람고유번호
     * @name 푸시 수신 완료
     */
    public void pushReceiveComplete(final String pushIdx){
        // Reports that a push was received. Only a SUCCESS reply is logged, and other replies are
        // ignored.
        String url = ApiUrl + "/android/set_push_log.cm";
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("alarm_idx", pushIdx); //푸시 고유번호
        param.put("site_code", dnApiCon.getString(R.string.site_code));
        param.put("device_code", setting.getDeviceCode()); //디바이스 코드

        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if("SUCCESS".contentEquals(response.getString("msg"))){
                                dn.dnLog("i", response.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new DoVolleyErrorListener(this){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                        dn.dnLog("i", error.toString());
                        // Unlike most error listeners here, this one also shows the localized
                        // network-error text as a short toast.
                        Toast.makeText(dnApiCon, lang.getLang("network_error"), Toast.LENGTH_SHORT).show();
                    }
                });

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }

    /**
     * @name 푸시수신설정을 위한 푸시로그 테스트 여부 체크
     */
    public void checkPushLogSwitch(){
        // Refreshes the two push-log switches. A reply whose msg is not SUCCESS leaves the stored
        // values unchanged.
        final String url = this.ApiUrl + "/android/check_push_log_switch.cm";
        HashMap<String, String> param = new HashMap<String, String>();

        param.put("site_code", dnApiCon.getString(R.string.site_code));

        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if("SUCCESS".contentEquals(response.getString("msg"))){
                                // JSONObject.getBoolean also accepts the strings "true" and
                                // "false". The value is stored as "Y" or "N".
                                if(response.getBoolean("all_push_log")){ //전체 푸시로그 여부
                                    setting.setAllPushLog("Y");
                                } else {
                                    setting.setAllPushLog("N");
                                }
                                if(response.getBoolean("site_push_log")){ //사이트 푸시로그 여부
                                    setting.setSitePushLog("Y");
                                } else {
                                    setting.setSitePushLog("N");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new DoVolleyErrorListener(this){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                    }
                });

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }

    /**
     * @name 푸시 카운트 가져오기
     * @return 푸시 카운트
     */
    public int getPushCnt(String fcmToken){
        // Stays 0 if the request fails or is interrupted, or if push_cnt is absent or not an
        // integer.
        int pushCnt = 0;
        String url = ApiUrl + "/android/get_fcm_push_cnt.cm";
        String s_code = dn.createSecurityCode();
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("unit_code", this.setting.getUnitCode());
        params.put("fcm_token", fcmToken);
        params.put("s_code", s_code);

        // This is a blocking call. future.get() has no timeout, so it waits until Volley responds
        // or fails (the error listener hands the failure on to the future); it must not be called
        // on the main thread.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params, future, new DoVolleyErrorListener(this){
            @Override
            public void onErrorResponse(VolleyError error) {
                error.addSuppressed(new Throwable(url));
                super.onErrorResponse(error);
                future.onErrorResponse(error);
            }
        });
        // setRequest links the future to the queued request, so cancelling the future cancels the
        // request.
        future.setRequest(DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req));
        try {
            JSONObject response = future.get();
            if(response.length() > 0 && !response.isNull("push_cnt")){
                // push_cnt is read as text and then parsed. A numeric 7 becomes "7" and then 7. A
                // value such as 7.5 becomes "7.5", which throws NumberFormatException, so the
                // result stays 0.
                pushCnt = Integer.valueOf(response.getString("push_cnt"));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pushCnt;
    }

    /**
     * @param launchImg 런치이미지 설정을 적용할 이미지 뷰
     * @param isReCreateLaunchImg 이미지를 새로받게 할것인지 여부
     * @name 런치이미지 다운로드 및 생성
     */
    public void getLaunchImg(final NetworkImageView launchImg, final String isReCreateLaunchImg){
        // Asks the server whether a launch image is used and at which URL. The listener then
        // either shows the image through actionStartImage or starts the launch view without one.
        String url = ApiUrl + "/android/get_launch_img.cm";
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("site_code", dnApiCon.getString(R.string.site_code));
        param.put("unit_code", setting.getUnitCode());
        String s_code = dn.createSecurityCode();
        param.put("s_code", s_code);

        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String useLaunchImg = "N"; //런치이미지 사용여부
                        String imgUrl = ""; //이미지 URL
                        //이미지 파일경로 및 파일명
                        final File file = new File(dn.getCacheFolder() + dnApiCon.getString(R.string.site_code) + "_launchImg.png");
                        String isNewImg = "N"; //이미지 변경 여부

                        try {
                            if ("SUCCESS".contentEquals(response.getString("msg"))) {
                                if(!response.isNull("launch_img_url")) {
                                    imgUrl = response.getString("launch_img_url"); //런치시작 URL

                                    //새로운 URL일경우 설정값 업데이트
                                    if(!imgUrl.contentEquals(setting.getLaunchImgUrl())){
                                        isNewImg = "Y"; //이미지 변경 여부
                                        setting.setLaunchImgUrl(imgUrl);
                                    } else {
                                        isNewImg = "N"; //이미지 변경 여부
                                    }
                                }
                                if(!response.isNull("use_launch_img")) {
                                    useLaunchImg = response.getString("use_launch_img"); //런치시작 여부
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A reply other than SUCCESS, a parse error, or a missing use_launch_img
                        // leaves this at "N", which leads to startLaunchView(false).
                        if("Y".contentEquals(useLaunchImg)) {
                            /*
                            런치이미지 다운로드여부 결정
                            1.이미지가 바뀐경우 2.다시 만들라고 받은경우 3.없는경우
                            */
                            boolean isImgDown = false;
                            // With an unchanged URL, isReCreateLaunchImg "N" and an existing file,
                            // this stays false and the cached file is shown. Any one of the three
                            // conditions being true forces a download.
                            if("Y".contentEquals(isNewImg) || "Y".contentEquals(isReCreateLaunchImg) || !file.exists()){
                                isImgDown = true;
                            }

                            final String tmpImgUrl = imgUrl;
                            final boolean isImageDown = isImgDown;

                            // The fetched bitmap is discarded. Success and failure both continue
                            // into actionStartImage and differ only in which URL they pass.
                            final ImageRequest imgReq = new ImageRequest(imgUrl,
                                    new Response.Listener<Bitmap>() {
                                        @Override
                                        public void onResponse(Bitmap response) {
                                            actionStartImage(launchImg, tmpImgUrl, isImageDown);
                                        }
                                    }, 0, 0, null, new DoVolleyErrorListener(ClsDnApi.this){
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.addSuppressed(new Throwable(tmpImgUrl));
                                    super.onErrorResponse(error);
                                    if(tmpImgUrl.contains("http://")){
                                        actionStartImage(launchImg, tmpImgUrl.replace("http://", "https://"), isImageDown);
                                    } else if(tmpImgUrl.contains("https://")) {
                                        actionStartImage(launchImg, tmpImgUrl.replace("https://", "http://"), isImageDown);
                                    } else {
                                        actionStartImage(launchImg, tmpImgUrl, isImageDown);
                                    }
                                }
                            });

                            DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(imgReq);
                        } else {

                            ActIntro introAct = (ActIntro)ActIntro.introAct;
                            introAct.startLaunchView(false);
                        }
                    }
                }, new DoVolleyErrorListener(this){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        // After the base listener runs, the launch view starts without an image,
                        // so a failed config request does not stop the intro.
                        super.onErrorResponse(error);
                        ((ActIntro)ActIntro.introAct).startLaunchView(false);
                    }
                });

        // Only the config request is queued here. The image request is queued later, from its
        // listener.
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }

    /**
     * @name 이미지 다운로드 조건에따라 이미지 다운로드 및 로컬이미지 불러오기
     * @param launchImg 런치이미지 설정을 적용할 이미지 뷰
     * @param imgUrl 이미지 다운로드 URL
     * @param isImgDown 이미지 다운로드 여부
     */
    private void actionStartImage(final NetworkImageView launchImg, final String imgUrl, final boolean isImgDown){
        //이미지 다운로드가 필요할경우 다운로드 해라
        if (isImgDown) {
            // Builds a new ImageLoader and cache on every call, so nothing is cached between
            // calls. The view loads the image itself, and launchImgDownload fetches it a second
            // time to write the cache file.
            launchImg.setImageUrl(imgUrl,
                    new ImageLoader(DnVolleySingleton.getInstance(dnApiCon).getRequestQueue(),
                            new ImageLoader.ImageCache() {
                                // androidx LruCache counts entries by default, so this holds up to
                                // 10 bitmaps under the keys the ImageLoader supplies.
                                private final LruCache<String, Bitmap> mCache = new LruCache<>(10);

                                @Override
                                public void putBitmap(String url, Bitmap bitmap) {
                                    mCache.put(url, bitmap);
                                }
                                @Override
                                public Bitmap getBitmap(String url) {
                                    return mCache.get(url);
                                }
                            }));
            launchImg.setVisibility(View.VISIBLE);
            launchImgDownload(imgUrl);
        } else {
            //이미지 다운로드가 필요없을경우 기존 이미지 사용
            Thread thread = new Thread(new Runnable() {
                // The new thread only posts this Runnable to the UI thread, so the file decode
                // below runs on the UI thread.
                @Override
                public void run() {
                    ((Activity) dnApiCon).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //최초 실행시 이미지가 없을수도 있기때문에 이미지가 있으면 보이도록 처리.
                            Bitmap b = BitmapFactory.decodeFile(dn.getCacheFolder() + dnApiCon.getString(R.string.site_code) + "_launchImg.png");
                            // When no cached file decodes, such as on first run or after the cache
                            // is cleared, this calls getLaunchImg with "Y". That forces a download
                            // and comes back here with isImgDown true.
                            if (b == null) {
                                getLaunchImg(launchImg, "Y");
                            } else {
                                BitmapDrawable ob = new BitmapDrawable(dnApiCon.getResources(), b);
                                // setBackground exists only from API 16 (JELLY_BEAN), so older
                                // releases use setBackgroundDrawable. The cached bitmap becomes
                                // the view's background, not its image.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    launchImg.setBackgroundDrawable(ob);
                                } else {
                                    launchImg.setBackground(ob);
                                }

                                launchImg.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });

            thread.start();
        }

        //런치 화면 시작
        ActIntro introAct = (ActIntro)ActIntro.introAct;
        // Runs right away in both branches, before the image load or decode finishes. When the
        // cache file is missing, the retry through getLaunchImg reaches this call again.
        introAct.startLaunchView(true);
    }

    /**
     * @param imgUrl 이미지 url 주소
     * @name 백그라운드 실행을 위한 이미지 다운로드
     */
    private void launchImgDownload(String imgUrl){
        //백그라운드에서 한번 더 다운로드 한다.
        final ImageRequest downloadImgReq = new ImageRequest(imgUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {

                        //이미지 파일경로 및 파일명
                        File file = new File(dn.getCacheFolder() + dnApiCon.getString(R.string.site_code) + "_launchImg.png");
                        FileOutputStream out = null;

                        try {
                            // Overwrites the cached launch image at the path actionStartImage
                            // decodes. The bitmap is encoded as JPEG at quality 100.
                            out = new FileOutputStream(file);
                            response.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.close();

                            // The media scan runs only after a successful write, because an
                            // IOException jumps straight to the catch.
                            dn.mediaScan(file); //미디어 스캔
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, 0, 0, null, null
        );

        // No error listener is given, so a failed download leaves any older cached file in place.
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(downloadImgReq);
    }


    /**
     * @param imgSrc 다운로드 받을 이미지 url
     * @return 다운받은 이미지
     * @name 이미지 다운로드
     */
    public Bitmap imgDownload(String imgSrc){

        // Blocks the calling thread for up to 20 seconds and returns null on interruption, failure
        // or timeout. Like getPushCnt, it must not be called on the main thread.
        RequestFuture<Bitmap> future = RequestFuture.newFuture();
        // A maximum width and height of 0 ask Volley's ImageRequest for the full-size bitmap
        // without downscaling.
        final ImageRequest imgReq = new ImageRequest(imgSrc, future, 0, 0, null, null);
        future.setRequest(DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(imgReq));

        try {
            return future.get(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            dn.dnLog("e", "error1 : " + e.getMessage());
        } catch (ExecutionException e) {
            e.printStackTrace();
            dn.dnLog("e", "error2 : " + e.getMessage());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            dn.dnLog("e", "error3 : " + e.getMessage());
        } catch (TimeoutException e){
            e.printStackTrace();
            dn.dnLog("e", "error4 : " + e.getMessage());
        }


        return null;
    }

    /**
     * @name 로그인 상태 저장
     * @param memberCode 회원고유코드
     */
    public void setLogin(String memberCode) {
        dn.dnLog("e", "여기111");
        // Registers the logged-in member against this device's code and unit.
        String url = ApiUrl + "/android/set_login2.cm";
        String s_code = dn.createSecurityCode();
        String device_code = setting.getDeviceCode();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("unit_code", setting.getUnitCode());
        params.put("s_code", s_code);
        params.put("member_code", memberCode);
        params.put("device_code", device_code);

        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any successful reply sets the stored login status to "Y", whatever its
                        // content.
                        setting.setLoginStatus("Y");
                    }
                }, new DoVolleyErrorListener(this){
            @Override
            public void onErrorResponse(VolleyError error) {
                error.addSuppressed(new Throwable(url));
                super.onErrorResponse(error);
                dn.dnLog("d", error.toString());
                ClsLang lang = new ClsLang(dnApiCon);
                // On failure, the stored login status stays unchanged and the localized
                // network-error toast is shown.
                dn.showToast(dnApiCon, lang.getLang("network_error"));
            }
        });

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }

    /**
     * @name 프로필 이미지 업로드
     * @param imgPath 파일 경로
     */
    public void setProfileImgeUpload(String imgPath){
        // The upload runs on an AsyncTask, so the blocking HTTP call stays off the UI thread and
        // this method returns before the upload ends.
        new setProfileImgeUploadTask().execute(imgPath);
    }

    /**
     * @name 프로필 이미지 업로드 태스크
     */
    private class setProfileImgeUploadTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... value) {
            // Stays empty if the request throws IOException. onPostExecute proceeds either way.
            String result = "";
            String siteCode = dnApiCon.getString(R.string.site_code);
            String unitCode = setting.getUnitCode();
            String s_code = dn.createSecurityCode();

            String imgPath = value[0];
            String uploadFilePath = imgPath;

            //이미지일 경우
            String uploadUrl = ApiUrl + "/android/set_profile_img_upload.cm";
            ClsImageUtil imageUtil = new ClsImageUtil(dnApiCon);
            String tmpFilePath = dn.getCacheFolder();
            // The image is first copied into the cache folder, and the copy is what gets uploaded
            // and media-scanned.
            String tmpImgPath = imageUtil.copyImg(uploadFilePath, tmpFilePath);
            File file = new File(tmpImgPath);

            // The multipart boundary is a run of dashes followed by the current millisecond count,
            // so each upload gets its own boundary.
            String boundary = "-------------" + System.currentTimeMillis();
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.setCharset(Charset.forName("UTF-8"));
            builder.setBoundary(boundary);
            builder.addPart("files", new FileBody(file)); //파일 전송
            builder.addTextBody("temp", "Y"); //임시 여부
            builder.addTextBody("site_code", siteCode); //사이트 코드
            builder.addTextBody("unit_code", unitCode); //유닛 코드
            builder.addTextBody("s_code", s_code); //보안코드
            builder.addTextBody("target", "member"); //대상(회원, 게시물)
            builder.addTextBody("device_code", setting.getDeviceCode()); //디바이스코드


            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(uploadUrl);
                post.setEntity(builder.build());
                HttpResponse response = client.execute(post);
                HttpEntity resEntity = response.getEntity();
                InputStream inputStream = resEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String result_ = "";
                // Reads the body line by line and appends a newline after each line, so a
                // non-empty result always ends with a newline.
                while ((result_ = reader.readLine()) != null) {
                    sb.append(result_ + "\n");
                }
                inputStream.close();
                result = sb.toString();
                dn.mediaScan(file); //미디어 스캔

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            return result;
        }

        // 위의 doInBackground에서 POST Parsing이 끝나면 이 메소드를 통해 리턴되므로, 이후 결과 처리
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            //이미지 업로드 완료후 액티비티 종료
            ActAlbumList actAlbumList = (ActAlbumList)ActAlbumList.albumListAct;
            ActAlbumListSub actAlbumListSub = ActAlbumListSub.albumListSubAct;

            // The album screens close after the upload whatever the result. Their static
            // references may be null, so each one is checked first.
            if (actAlbumList != null) actAlbumList.finish();
            if (actAlbumListSub != null) actAlbumListSub.finish();
        }
    }

    /**
     * @name 다중 이미지 업로드
     * @param imgList 다중 이미지 정보
     */
    public void postImgeMultUpload(ArrayList<String> imgList){
        // An empty list starts no task.
        if (imgList.size() > 0){
            new postImgeMultUploadTask().execute(imgList);
        }
    }

    /**
     * @name 다중 이미지 업로드처리 태스크
     */
    private class postImgeMultUploadTask extends AsyncTask<ArrayList<String>, Void, String> {
        /**
         * These fields are filled in onPreExecute, which AsyncTask runs on the UI thread before
         * doInBackground.
         */
        String siteCode = "";
        String unitCode = "";
        ActMain mainAct = null; //메인액티비티
        ActAlbumListSub albumListSub = null; //앨범서브 업로드

        protected void onPreExecute() {
            super.onPreExecute();
            this.siteCode = dnApiCon.getString(R.string.site_code);
            this.unitCode = setting.getUnitCode();

            // The main activity is read from its static field when the task starts, so upload
            // results go to that instance.
            if (this.mainAct == null) this.mainAct = (ActMain)ActMain.mainAct;
            if (this.albumListSub == null) this.albumListSub = ActAlbumListSub.albumListSubAct;
        }


        protected String doInBackground(ArrayList<String>... imgData) {
            String result = "";
            // One security code is created per batch and sent with every image in it.
            String s_code = dn.createSecurityCode();

            ArrayList<String> imgList = imgData[0];


            if (imgList.size() > 0) {
                for (int i = 0; i < imgList.size(); i++) {
                    String imgPath = imgList.get(i);
                    String uploadFilePath = imgPath;

                    // A path containing ".gif" is uploaded as it is. Any other image is first
                    // copied into the cache folder, and the copy is sent.
                    if (!uploadFilePath.contains(".gif")) uploadFilePath = imageUtil.copyImg(uploadFilePath, dn.getCacheFolder());
                    //이미지일 경우
                    String uploadUrl = ApiUrl + "/android/post_img_upload.cm";
                    File file = new File(uploadFilePath);

                    String boundary = "-------------"+System.currentTimeMillis();
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    builder.setCharset(Charset.forName("UTF-8"));
                    builder.setBoundary(boundary);
                    builder.addPart("post_images", new FileBody(file)); //파일 전송

                    // Only the final image is marked. With three paths, indexes 0 and 1 send "N"
                    // and index 2 sends "Y".
                    if(i == imgList.size() -1){
                        builder.addTextBody("is_last", "Y"); //마지막 이미지여부
                    } else {
                        builder.addTextBody("is_last", "N"); //마지막 이미지여부
                    }

                    builder.addTextBody("temp", "Y"); //임시 여부
                    builder.addTextBody("site_code", siteCode); //사이트 코드
                    builder.addTextBody("unit_code", unitCode); //유닛 코드
                    builder.addTextBody("s_code", s_code); //보안코드
                    builder.addTextBody("target", "post"); //대상(회원, 게시물)
                    builder.addTextBody("device_code", setting.getDeviceCode()); //디바이스코드

                    // Each image is a separate request, so an IOException here is printed and the
                    // loop moves on to the next image.
                    try {
                        HttpClient client = new DefaultHttpClient();
                        HttpPost post = new HttpPost(uploadUrl);
                        post.setEntity(builder.build());
                        HttpResponse response = client.execute(post);
                        HttpEntity resEntity = response.getEntity();
                        InputStream inputStream  = resEntity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader (inputStream, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String result_ = "";
                        while ((result_ = reader.readLine()) != null) {sb.append(result_ + "\n");}
                        inputStream.close();
                        // result holds the latest reply that was read. If a later upload throws,
                        // it keeps the earlier text, and the task returns it at the end.
                        result = sb.toString();


                        //업로드 결과를 메인 액티비티에 전달
                        if (!"".contentEquals(result) && this.mainAct != null) {
                            // A local that is never reassigned, so the inner Runnable can capture
                            // this image's reply while result keeps changing on later passes.
                            String imgDataJson = result;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    mainAct.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dn.dnLog("d","ok");
                                            mainAct.PostImageUploadComplete(imgDataJson);
                                        }
                                    });
                                }
                            });

                            thread.start();
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            return result;
        }


        // 위의 doInBackground에서 POST Parsing이 끝나면 이 메소드를 통해 리턴되므로, 이후 결과 처리
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            //이미지 업로드 완료후 액티비티 종료
            ActAlbumList actAlbumList = (ActAlbumList)ActAlbumList.albumListAct;
            ActAlbumListSub actAlbumListSub = ActAlbumListSub.albumListSubAct;

            // As with the single upload, the album screens close once the whole batch finishes,
            // whatever the replies were.
            if (actAlbumList != null) actAlbumList.finish();
            if (actAlbumListSub != null) actAlbumListSub.finish();
        }
    }

    /**
     * 파라메터 해시키 저장
     * @param hashKey 파라메터 데이터
     */
    public void setHashKey(String hashKey){
        // The key is sent unless it matches the stored one. A stored "" always sends, a stored
        // "abc" with "abc" skips, and a stored "abc" with "xyz" sends.
        boolean isSetHashKey = true; //해시키 설정 여부
        String nativeHashKey = dn.setting.getNativeHashKey(); //저장된 해시키
        if ("".contentEquals(nativeHashKey)){
           isSetHashKey = true; //저장된 해시키가 없을경우
        } else if (nativeHashKey.contentEquals(hashKey)){
            isSetHashKey = false; //저장된 해시키와 같은 키가 넘어올경우 들어오지 않는다.
        }

        if(isSetHashKey) {
            String url = ApiUrl + "/android/set_hash_key.cm";
            HashMap<String, String> params = new HashMap<>();
            params.put("site_code", dnApiCon.getString(R.string.site_code)); //사이트 코드
            params.put("hash_key", hashKey); //해시 고유번호


            DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String hashCode = "";
                                //서버에서 응답 받으면 받는 해시코드 값을 설정값으로 저장
                                if (!response.isNull("hash_code")){
                                    hashCode = response.getString("hash_code");
                                }

                                // The reply's hash_code replaces the stored key. A missing or null
                                // hash_code stores "", which makes the next call send again.
                                dn.setting.setNativeHashKey(hashCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new DoVolleyErrorListener(this){
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.addSuppressed(new Throwable(url));
                    super.onErrorResponse(error);
                    // The failure toast uses the main activity captured in the constructor as its
                    // context.
                    Toast.makeText(main, "", Toast.LENGTH_SHORT).show();
                }
            });

            DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
        }

    }

}
