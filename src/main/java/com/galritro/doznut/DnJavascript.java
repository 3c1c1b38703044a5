/*
 * Bridges page JavaScript to native app features: each @JavascriptInterface method is called by
 * the WebView's script and hands its work to the ClsDn, ClsDnApi, ClsSetting and ClsPreferences
 * helpers made in the constructor. Login checks refresh the tab bar's profile image and the stored
 * login flag. Social login parses a JSON string, saves provider keys and starts a SocailLoginClass
 * task. Base64 downloads are written under the app's external Downloads folder and opened in a
 * viewer app. Location requests go through ClsDn and come back through locationResult, which
 * passes the coordinates to the page by loading a javascript: URL in ActMain.mainWb.
 */
package com.galritro.doznut;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *js를 실행하는 JavascriptInterface class 입니다.
 **/

public class DnJavascript implements LocationScriptResult{
    
    private ClsDn dn = null;
    /**
     * Taken from the static ActMain.mainAct; appSocialLogin writes backURL and isMerge onto it for
     * the Google flow.
     */
    private ActMain main = null;
    private ClsDnApi dnApi = null;
    private ClsSetting setting = null;
    /**
     * Cast to ActMain in openPostAlbum and getBase64FromBlobData, so the bridge must be built with
     * the main activity as its context or those calls throw ClassCastException.
     */
    private Context mContext;
    private ClsPreferences preferences;

    DnJavascript(Context context) {
        mContext = context;

        // The fields start as null when the constructor runs, so each check passes and every
        // instance creates its own helpers.
        if(dn == null)
            dn = new ClsDn(mContext);

        if(main == null)
            main = (ActMain) ActMain.mainAct;

        if(dnApi == null)
            dnApi = new ClsDnApi(mContext);

        if(setting == null)
            setting = new ClsSetting(mContext);

        if(preferences == null)
            preferences = new ClsPreferences();
    }

    @JavascriptInterface
    public void openPostAlbum() {
        dn.showSelCameraAlbumDialog((ActMain)mContext, "post");
    }

    /**
     * 로그인 확인 및 앱 아이콘 갱신 Javascriptinterface
     * */
    @JavascriptInterface
    public void checkLogin(String member_id, String userinfo){
        // Any value other than "Y" is treated as a profile image address, but only while
        // setting.isUseLogin() is true.
        if(!userinfo.equals("Y") && setting.isUseLogin()){
            // A value without "http" is taken as relative and prefixed with the API URL, so
            // "/img/a.png" becomes getApiUrl() + "/img/a.png".
            if(!userinfo.contains("http")){
                userinfo = dn.getApiUrl() + userinfo;
            }
            try {
                // getInt throws JSONException when the tab bar has no "my" entry; that is logged,
                // and the login status below is still updated.
                int myIndex = Include_Tabbar.include_Tabbar.tabTagList.getInt("my");
                new ClsDn.NetworkImageBitmapReturn(Include_Tabbar.include_Tabbar, "change", myIndex).execute(userinfo);
            } catch (JSONException e) {
                dn.dnLog("e", e.getMessage());
            }
        }
        // An empty id or the literal text "undefined" marks the user logged out; otherwise
        // dnApi.setLogin runs only while the stored status is not yet logged in, so repeated calls
        // do not log in again.
        if(member_id.equals("") || member_id.equals("undefined")){
            setting.setLoginStatus("N");
        }else{
            dn.dnLog("e", "LOGIN : " + setting.getLoginStatus());
            if(!setting.getLoginStatus()) {
                //로그인 확인
                dnApi.setLogin(member_id);
            }
        }
    }

    /**
     * 앱 아이콘 배지 갱신 Javascriptinterface
     * */
    @JavascriptInterface
    public void updateIconBadge(int badgeCount, String type){
        // The helper takes type first and count last, which is the reverse of this method's
        // parameters.
        dn.updateIconBadge (type, mContext, badgeCount);
    }

    /**
     * 키보드 숨기기 Javascriptinterface
     * */
    @JavascriptInterface
    public void hideKeyboard(){
        dn.hideKeyboard();
    }

    /**
     * 키보드 보여주기 Javascriptinterface
     * */
    @JavascriptInterface
    public void showKeyboard(){
        dn.showKeyboard();
    }

    /**
     * 다이얼로그 창 닫기 Javascriptinterface
     * */
    @JavascriptInterface
    public void dialogClose(){
        ((ActMain)ActMain.mainAct).actionKeyDown();
    }

    /**
     * 현재 위치 받아오기 Javascriptinterface
     * */
    @JavascriptInterface
    public void getLocationData(){
        // the WebView calls this on its own thread: the dialog and the page's answer belong on the main thread
        ActMain.mainWb.post(new Runnable(){
            public void run(){
                // Registers this object as the callback before asking for a position, so
                // locationResult has a target when ClsDn reports.
                dn.setLocationInterface(DnJavascript.this);
                dn.getLocation();
            }
        });
    }

    /**
     * 현재 위치 받아오기 javascript 실행
     * */
    @Override
    public void locationResult(double lat, double lng) {
        // The doubles are joined as Java strings, so 37.5 and 127.0 become
        // MAP.setAndroidLocationData('37.5', '127.0'), and the page receives text, not numbers.
        ActMain.mainWb.loadUrl("javascript:MAP.setAndroidLocationData('" + lat + "', '" + lng + "')");
    }


    /**
     * 앱 로그인 Javascriptinterface ( 카카오, 네이버, 구글, 페이스북 )
     * */
    @JavascriptInterface
    public void appSocialLogin(String type){
        // Despite its name, the argument is a JSON string; any missing required key throws
        // JSONException, which stops the login and only prints a stack trace.
        try {
            JSONObject jsonObject = new JSONObject(type);
            // The task is built before the type is checked, so its constructor reads isMerge,
            // back_url, type_code and used_login_btn from the same JSON even when the type is
            // unknown.
            SocailLoginClass socailLoginClass = new SocailLoginClass(mContext, jsonObject);
            // Stays -1 for an unrecognised "type", which reaches default and starts no login.
            int types = -1;

            switch (jsonObject.getString("type")){
                case "kakao":
                    types = 0;
                    break;
                case "kakao_sync":
                    types = 1;
                    break;
                case "naver":
                    types = 2;
                    break;
                case "google":
                    types = 3;
                    break;
                case "facebook":
                    types = 4;
                    break;
            }

            switch (types){
                case 0: //kakao
                    // Keys are saved in a preference group named after the provider before the
                    // task starts; naverLogin and googleLogin read their client id (and, for
                    // Naver, the secret) back from ClsPreferences.
                    preferences.setPreferences(mContext, "kakao", "rest_api", jsonObject.getString("rest_api"));
                    socailLoginClass.execute("kakao");
                    break;
                case 1: //kakao_sync
                    preferences.setPreferences(mContext, "kakao_sync", "rest_api", jsonObject.getString("rest_api"));
                    socailLoginClass.execute("kakao_sync");
                    break;
                case 2: //naver
                    preferences.setPreferences(mContext, "naver", "client_id", jsonObject.getString("client_id"));
                    preferences.setPreferences(mContext, "naver", "client_secret", jsonObject.getString("client_secret"));
                    socailLoginClass.execute("naver");
                    break;
                case 3: //google
                    preferences.setPreferences(mContext, "google", "client_id", jsonObject.getString("client_id"));
                    preferences.setPreferences(mContext, "google", "client_secret", jsonObject.getString("client_secret"));
                    // Only the Google branch copies back_url and isMerge onto ActMain, because the
                    // Google sign-in intent is started with startActivityForResult and its result
                    // goes back to the activity.
                    main.backURL = jsonObject.getString("back_url");
                    main.isMerge = jsonObject.getString("isMerge").equals("Y");
                    socailLoginClass.execute("google");
                    break;
                case 4: //facebook
                    socailLoginClass.execute("facebook");
                default :
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * base64를 file로 저장 및 실행하는 JavascriptInterface
     * */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data, String name, String fileType) {
        try {
            // Files go to the app-specific external Downloads folder.
            File downloadDir = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)));
            // The name is joined unchanged, so a name such as "../a.pdf" would point outside the
            // folder; the canonical-path check below rejects that.
            File file = new File(downloadDir + "/" + name);
            if (!isInsideDirectory(downloadDir, file)) {
                throw new IOException("Invalid file name: " + name);
            }
            // Base64.DEFAULT takes the standard alphabet and ignores line breaks; malformed input
            // throws IllegalArgumentException, which the outer catch reports with the
            // download-failed toast.
            byte[] pdfAsBytes = Base64.decode(base64Data, Base64.DEFAULT);

            // false overwrites any existing file with the same name; the stream is closed before
            // the file is handed to a viewer.
            try (FileOutputStream os = new FileOutputStream(file, false)) {
                os.write(pdfAsBytes);
                os.flush();
            }
            if(file.exists()){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri pdfURI;

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    pdfURI = Uri.fromFile(file);
                else {
                    pdfURI = FileProvider.getUriForFile((ActMain)mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                }
                intent.setDataAndType(pdfURI, fileType);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Grants the receiving app read access to the content URI, which it could not open
                // otherwise.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try{
                    mContext.startActivity(intent);
                }catch(Exception e){
                    Log.e("cocoa", e.getMessage());
                    Toast.makeText(mContext, "다운로드된 파일을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e("cocoa", e.getMessage());
            Toast.makeText(mContext, "다운로드에 실패하였습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both paths are resolved with getCanonicalPath, which removes "." and ".." and follows
     * symlinks, and the file must begin with the base plus a separator. With base /d/Download,
     * "../a.pdf" resolves to /d/a.pdf and fails; the added separator keeps /d/Download2/a from
     * matching; an empty name resolves to the base itself and fails too.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }
}
