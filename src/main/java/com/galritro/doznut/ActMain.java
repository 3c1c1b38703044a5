/*
 * Runs the app's main screen: one full-screen WebView that loads the site, plus the native
 * features the site calls on. onCreate runs init, which builds the helper objects and top-bar menu
 * listeners, then checkNetwork either shows a retry dialog or calls appStart, which may show a
 * permission notice before initMainStep(1). The steps chain onward: step 2 ends in
 * setStatusBarColor, which runs step 3 (initWeb) to configure the WebView, load the start URL or a
 * deep link, and act on push extras. The activity, the WebView and the top-bar menu views are
 * published in static fields. The chrome client and download listener handle file choosing,
 * JavaScript dialogs and downloads, and onActivityResult routes sign-in, camera and chooser
 * results back to the page.
 */
package com.galritro.doznut;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belvatix.doznut.BuildConfig;
import com.belvatix.doznut.R;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kakao.sdk.common.KakaoSdk;

import norvaro.FcmMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;

/**
 * Main -> act_main.xml WebView를 선언
 * Web 접근 관련 소스
 * - new WbClient(...) : WebViewClient 상속받고 있음
 * - mainWb.setWebViewClient(wbClient) : webView에 WebViewClient 세팅
 * WebView
 * - XML에 만들어논 WebView에 WebViewClient를 세팅
 * - URL을 불러오면 WebViewClient.onPageStarted -> ... -> WebViewClient.onPageFinishedt에 WebView Handler가 들어오는 구조
 * 네이티브 딥링크 수신 및 처리 관련
 * - getIntent().getDataString() 활용하여 수신
 * 카카오톡 SDK 세팅 관련
 * - KakaoSdk.init 활용
 * 웹뷰 딥링크 수신 처리 관련
 * - URL 불러올때 수신처리 해야함 아래 2가지 시나리오로 수신
 * - 현재 WebView 객체 생성 후 불러와짐
 * - mainWb.loadUrl(getIntent().getData())
 * - mainWb.WbClient.shouldOverrideUrlLoading 구간에서 수신
 */
public class ActMain extends AppCompatActivity {
    /**
     * Set to this activity in init; every helper class below is constructed with it, so init must
     * run before any helper is used.
     */
    private  Context mainCon            = null;    //Context 변수
    private  ClsDn dn                   = null;  //App 내 자주 쓰는 Class (Context가 용이한곳으로 사용)
    private  ClsDnApi dnApi             = null;    //App 내 서버 API 담당
    private  ClsLang lang               = null; //다국어 Class
    private  ClsSetting setting         = null;
    private  ClsPreferences preferences = null; //Preferences Class
    private  ClsBackPressClose backPressClose = null;  //Back Key 2번으로 앱 종료 Class
    private  DnDialog dnDialog          = null;             //로딩 Dialog 진행 및 종료
    /**
     * Created and registered for connectivity broadcasts in step 2; onDestroy unregisters it only
     * when it exists, so a screen closed before step 2 skips that call.
     */
    private NetworkStatusCheck receiver = null;
    /**
     * Built once in init and kept for the activity's life; the top-bar setting button calls into
     * it directly, and checkFCM hands it the push token.
     */
    private WbClient wbClient;
    /**
     * Replaced by the intent's "pushData" extra in initWeb and onNewIntent, so it is null whenever
     * that extra is absent; pushAction checks for null before reading it.
     */
    private HashMap<String, String> pushData = new HashMap<String, String>();
    /**
     * Camera output file made in onShowFileChooser before the capture intent is launched.
     */
    private File photoFile = null;                          //사진 파일 생성용 파일
    /**
     * Registered in onCreate and launched from onShowFileChooser on Android 10 and later.
     */
    private ActivityResultLauncher<PickVisualMediaRequest>  pickMedia;
    /**
     * Stays empty until checkFCM succeeds; onPause skips the icon badge refresh while it is empty
     * or null.
     */
    private String fcmToken = "";

    // 소셜 로그인 상태 값
    boolean isMerge;
    /**
     * isMerge and backURL are read only when onActivityResult builds the Google OAuth redirect
     * URL; this class leaves them at their defaults of false and an empty string.
     */
    String backURL = "";

    /**
     * MainAct 싱글톤화
     */
    public static AppCompatActivity mainAct   = null;

    /**
     * Looked up in init; public and static so code outside the activity can reach it without a
     * reference to the activity.
     */
    public static View include_scroll           = null;     // scrollview 내 include layout
    public static CardView tabbar_option_menu  = null;     // 상단 탭바 > 우측 더보기
    /**
     * Full-screen touch layer shown together with the more-options card; a tap on it hides both,
     * and actionKeyDown hides both the same way on back.
     */
    public static FrameLayout option_menu_click_another_space  = null;     // 상단 탭바 > 우측 더보기 외 다른 곳 클릭 시 return

    /**
     * 페이지 로딩 Progress Bar
     */
    private ProgressBar progressBar;

    /**
     * Call Back Function
     * - 카카오톡 인증처리시 필요한 CallBack
     * - Facebook 인증처리시 필요한 CallBack
     */
    public static CallbackManager callbackManager;

    /**
     * 사진 업로드, 다운로드 ( Context 활용)
     | vars
     */
    public static WebView mainWb                = null;
    /**
     * When set through setOnKeyBackPressedListener, onBackPressed passes the back key to this
     * listener and skips the default handling.
     */
    private FragBackPressedListener mFragBackPressedListener;

    /**
     * On a fresh launch the screen is built from init and then checkNetwork, and the photo picker
     * launcher is registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system is recreating the activity; it closes at once instead
        // of rebuilding the WebView, so only fresh launches reach init.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.act_main);

        // init can only return true, so checkNetwork runs on every fresh launch.
        if (init()) checkNetwork();

        // The picker result is only written to the log, as a URI or as a note that nothing was
        // chosen.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // Callback is invoked after the user selects a media item or closes the
            // photo picker.
            if(uri != null) {
                dn.dnLog("d", "Photo Picker Selected URI: "+uri);
            }else{
                dn.dnLog("d", "Photo Picker No Media selected");
            }
        });
    }
    /**
     * Offers one "save image" item, and only when the long-pressed WebView element is an image and
     * the storage permission for this Android version is held. The branches are: 14 and later need
     * no permission, 13 needs READ_MEDIA_IMAGES, 10 to 12 need READ_EXTERNAL_STORAGE, and 6 to 9
     * need both read and write. When a permission is missing it is requested and no menu is shown,
     * so the user must long-press again after granting it.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Starts true, so Android 14 and later and anything below Android 6 (which matches no
        // branch) get the menu item without a permission check.
        Boolean reqCheck = true;
        final WebView.HitTestResult webViewHitTestResult = mainWb.getHitTestResult();
        if (webViewHitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                //Android 사진 팝업 지원
                reqCheck = true;
                //Android 13 버전
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // A denial here comes back under code 14, where onRequestPermissionsResult only
                // shows a toast.
                if (mainCon.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    reqCheck = false;
                    ActivityCompat.requestPermissions(ActMain.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE2);
                    //Android 10 이상 버전
                } else {
                    reqCheck = true;
                }
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                if (mainCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    reqCheck = false;
                    ActivityCompat.requestPermissions(ActMain.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE2);
                    //Android 10 미만 버전
                } else {
                    reqCheck = true;
                }
            }else if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mainCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || mainCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    reqCheck = false;
                    // Both branches make the same request under code 13; when it is granted,
                    // onRequestPermissionsResult creates the DCIM app folder that pre-Android-10
                    // saving writes into.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mainAct, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(mainAct, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(ActMain.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE);
                    } else {
                        ActivityCompat.requestPermissions(ActMain.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE);
                    }
                } else {
                    reqCheck = true;
                }
            }
            if(reqCheck) {
                // onContextItemSelected does not look at the item id 1, so picking any context
                // item starts the image save.
                menu.setHeaderTitle("사진저장");
                menu.add(Menu.NONE, 1, Menu.NONE, "이미지저장");
            }
        }
    }

    /**
     * Request code that onActivityResult treats as a camera shot to resize and upload.
     */
    static final int CAMERA             = 100;                      //카메라 권한 관련
    /**
     * Before Android 10 it holds the photo file path with a "file:" prefix, which onActivityResult
     * strips to test whether the camera wrote anything.
     */
    private String mCameraPhotoPath;                                        //사진촬영한 파일 path
    /**
     * Request code for the chooser started in onShowFileChooser; onActivityResult handles chooser
     * results without testing for this value.
     */
    private final static int INPUT_FILE_REQUEST_CODE = 1;
    private static final String TYPE_IMAGE = "*/*";
    /**
     * Pending answer for the page's file input. It must get exactly one onReceiveValue call and
     * then be set to null, and onShowFileChooser answers any earlier one with null before storing
     * a new one.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Single-URI callback answered in onActivityResult's pre-Lollipop branch and in its not-OK
     * branch, then cleared.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * Handled in onRequestPermissionsResult: a grant creates the DCIM app folder and a denial
     * shows a toast.
     */
    private static final int MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE = 13;      // 안드로이드 10 미만 사진 저장 관련
    /**
     * Handled in onRequestPermissionsResult, where only a denial gets a response, a toast.
     */
    private static final int MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE2 = 14;     // 안드로이드 10 이상 사진 저장 관련

    /**
     * Saves the long-pressed image to the gallery on a background AsyncTask. Below Android 10 it
     * writes a file into DCIM/app_name and runs a media scan. From Android 10 it inserts a
     * MediaStore row marked pending, streams the bytes into it, then clears the pending flag.
     * Failures are only logged, and the menu call returns whatever super returns.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Read on the UI thread before the task starts; the background code only takes the image
        // URL from its getExtra.
        final WebView.HitTestResult webViewHitTestResult = mainWb.getHitTestResult();
        new AsyncTask<String , Integer, HttpResponse>() {
            @Override
            protected HttpResponse doInBackground(String... params) {
                try {
                    URL url = new URL(webViewHitTestResult.getExtra());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(50000);
                    conn.setUseCaches(true);
                    conn.setReadTimeout(50000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "image/png");
                    conn.connect();

                    // The saved name is the current time as yyyyMMdd_HHmmss plus this extension
                    // taken from the image URL by ClsDn.getExtension.
                    String ext = "." + ClsDn.getExtension(url.toString());
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // On this path the DCIM app folder must already exist; if it does not,
                        // FileOutputStream throws an IOException that is logged below and nothing
                        // is saved.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                            //Android 10 미만(29) - DCIM 폴더에 파일로 저장 후 미디어 스캔
                            String path = getDcimPath();
                            File file = new File(path, dn.getDate("yyyyMMdd_HHmmss") + ext);
                            FileOutputStream outStream = new FileOutputStream(file);
                            InputStream in = conn.getInputStream();
                            // Wraps the stream in GZIPInputStream when the server sends it
                            // gzip-encoded, so the file holds decoded image bytes.
                            if ("gzip".equals(conn.getContentEncoding())) {
                                in = new GZIPInputStream(in);
                            }
                            byte[] buffer = new byte[2048];
                            int bytesRead;
                            float progress = 0;
                            while ((bytesRead = in.read(buffer)) > 0) {
                                outStream.write(buffer, 0, bytesRead);
                                progress += bytesRead;
                                publishProgress((int) progress / conn.getContentLength() * 100);
                            }
                            in.close();
                            outStream.close();

                            // Registers the new file with the media scanner so gallery apps can
                            // list it.
                            dn.mediaScan(file);
                        } else {
                            //Android 10 이상 - MediaStore 사용하여 사진 Images에 저장
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, dn.getDate("yyyyMMdd_HHmmss") + ext);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
                            // Pending rows stay hidden from other apps until IS_PENDING goes back
                            // to 0 after the copy.
                            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                            ContentResolver resolver = getContentResolver();
                            // insert returns the new row's content URI, and the write descriptor
                            // is opened on that URI.
                            Uri mediaContentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            try {
                                ParcelFileDescriptor pfd = resolver.openFileDescriptor(mediaContentUri, "w", null);
                                if (pfd != null) {
                                    FileOutputStream outStream = new FileOutputStream(pfd.getFileDescriptor());
                                    InputStream in = conn.getInputStream();
                                    if ("gzip".equals(conn.getContentEncoding())) {
                                        in = new GZIPInputStream(in);
                                    }
                                    byte[] buffer = new byte[2048];
                                    int bytesRead;
                                    float progress = 0;
                                    while ((bytesRead = in.read(buffer)) > 0) {
                                        outStream.write(buffer, 0, bytesRead);
                                        progress += bytesRead;
                                        publishProgress((int) progress / conn.getContentLength() * 100);
                                    }
                                    in.close();
                                    outStream.close();

                                    // The values are cleared first so that the update below
                                    // changes only IS_PENDING and leaves the name and MIME type as
                                    // inserted.
                                    values.clear();
                                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                    resolver.update(mediaContentUri, values, null, null);
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    dn.dnLog("e", e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    dn.dnLog("e", e.getMessage());
                }

                // The task result is always null, and no onPostExecute uses it.
                return null;
            }
        }.execute();


        return super.onContextItemSelected(item);
    }
    /**
     * Creates DCIM/app_name with mkdir, which makes one level only, so the public DCIM folder must
     * already exist; it runs after storage permission code 13 is granted.
     */
    public void makeDir() {
        String dcimPath = getDcimPath();
        File file = new File(dcimPath + "/");
        if (!file.exists()){
            file.mkdir();
        }
    }

    /**
     * Builds the path from the public DCIM directory plus the app_name string resource; makeDir
     * and the pre-Android-10 image save both use it.
     */
    public String getDcimPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + getString(R.string.app_name);
    }
    /**
     * 다운로드
     | params
     | - fileName : "" 빈값이면 이미지 url 이름으로 저장됨
     */
    private void downloadFileAsync(String res, final String fileName) {
        new AsyncTask<String, Void, String>() {
            String SDCard;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... aurl) {
                try {

                    URL url = new URL(aurl[0]);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(true);
                    urlConnection.connect();
                    urlConnection.getContentLength();

                    // Public Downloads directory path, turned into a String by concatenation.
                    SDCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "";

                    // 같은 이름의 파일이 있으면 "(번호)"를 붙여 중복 회피
                    String saveFileName = fileName;
                    int a = 0;
                    boolean fCheck = false;
                    do {
                        if (a > 0) {
                            if (fileName.length() > 0) {
                                String baseName = fileName.substring(0, fileName.lastIndexOf("."));
                                // Replacing the base with nothing leaves the extension, so
                                // "report.pdf" gives ".pdf" and the candidate becomes
                                // "report(1).pdf".
                                saveFileName = baseName + "(" + a + ")" + fileName.replace(baseName, "");
                            } else {
                                // With no name supplied, the URL's last path segment is used as
                                // the base name.
                                String urlFileName = aurl[0].substring(aurl[0].lastIndexOf('/') + 1);
                                String baseName = urlFileName.substring(0, urlFileName.lastIndexOf("."));
                                saveFileName = baseName + "(" + a + ")" + urlFileName.replace(baseName, "");
                            }
                        }

                        File duplicateFile = new File(SDCard, saveFileName);
                        fCheck = duplicateFile.exists();

                        // The counter goes up every pass, so the first pass tests the plain name
                        // and the following passes test "(1)", "(2)" and so on.
                        a++;
                    } while (fCheck);

                    File file = new File(SDCard, saveFileName);     //파일경로생성
                    FileOutputStream fileOutput = new FileOutputStream(file, true);    //파일생성

                    InputStream inputStream = urlConnection.getInputStream();

                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;

                    // Copies 1 KB chunks until read returns -1 at the end of the stream.
                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }

                    // flushing output
                    fileOutput.flush();

                    //closing streams
                    fileOutput.close();
                    inputStream.close();

                } catch (Exception e) {
                }
                // Returns the second argument (fileName), which the empty onPostExecute ignores.
                return aurl[1];
            }

            @Override
            protected void onPostExecute(String unused) {
            }
        }.execute(res, fileName);
    }

    /**
     * 종료나 화면이 꺼질때
     */
    @Override
    protected void onStop(){
        super.onStop();

        if(dnApi == null)
            dnApi = new ClsDnApi(mainCon);

        dnApi.checkPushLogSwitch();
    }

    /**
     * ON RESUME
     * 다시 앱을 실행하게 되었을 경우 - 웹 페이지의 appPageReload() 호출
     */
    @Override
    protected void onResume(){
        super.onResume();
        try {
            // Calls WebView.onResume by name through reflection; any failure is printed and the
            // page reload below still runs.
            if (mainWb != null) Class.forName("android.webkit.WebView").getMethod("onResume", null).invoke(mainWb, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs the page's global appPageReload function; the page must define it for the resume to
        // have any effect.
        if(mainWb != null)
            mainWb.loadUrl("javascript:appPageReload()");
    }

    /*
        NOTICE:
        1. All WebView instances should be paused/resumed together, so we declare them as static variables;
        2. onPause/onResume should only be called once (in the main activity);
        3. If webviews are declared in Fragments, only top level Fragments should be declared as static variables.
           Fragments who will be replaced in FrameLayout shouldn't be declared as static variables, since more than
           one instance of the Fragment could exist at the same time: onPause/onResume wouldn't pause/resume all WebView instances.

           However, for full screened Activity, it is no harm to declare the webview in an Activity as a static variable
           (onPause/onResume will be called for all of the WebView instances)

        TIPS:
        if all webviews are declared as static variables, remember to clean up the reference in onDestroy if necessary
     */

    /**
     * ON PAUSE
     * 앱이 백그라운드로 갈 경우
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(mainWb != null){
            try{
                Class.forName("android.webkit.WebView").getMethod("onPause", null).invoke(mainWb, null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * 푸시 갯수로 앱 아이콘 뱃지 갱신
         */
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if(fcmToken != null && !"".equals(fcmToken)) dn.updateIconBadge("alarm", mainCon, dnApi.getPushCnt(fcmToken));
                return null;
            }
        }.execute();
    }

    /**
     * 메모리로 변수를 동적할당 한게 있기 때문에 해당 화면을 종료시킬때 변수 메모리를 clear함
     */
    @Override
    protected void onDestroy(){
        CookieManager.getInstance().removeSessionCookie();
        if(receiver != null) unregisterReceiver(receiver);

        if(mainWb != null) mainWb.destroy();
        super.onDestroy();
    }

    /**
     * 앱 설정 및 초기셋팅
     | return : boolean
     */
    private boolean init() {

        /**
         * Context 및 종료 변수 선언
         */
        mainCon = this;
        mainAct = this;

        /**
         * 각 App에서 기본 사용되는 공용 Class
         */
        if(dn == null)
            dn = new ClsDn(mainCon);

        if(dnApi == null)
            dnApi = new ClsDnApi(mainCon);

        //App 다국어 처리 Class
        if(lang == null)
            lang = new ClsLang(mainCon);

        // App Setting
        if(setting == null)
            setting = new ClsSetting(mainCon);

        /**
         * Preferences Class 선언
         */
        if(preferences == null)
            preferences = new ClsPreferences();

        /**
         * Back 버튼 종료 Class
         */
        if(backPressClose == null)
            backPressClose = new ClsBackPressClose(this);

        /**
         * DnDialog Class
         */
        if(dnDialog       == null)
            dnDialog      = new DnDialog(mainCon);
        // Shared by the WebViewClient built below and by the chrome client, which sets its
        // progress, and tinted with the brand color in step 2.
        progressBar = findViewById(R.id.progressBar);

        // main
        include_scroll  = findViewById(R.id.include_scroll);

        /**
         * Action Bar Top Menu
         * - tabbar_option_menu : 더보기 Card
         * - option_menu_click_another_space : 더보기 Card 외 클릭 시 리턴
         */
        tabbar_option_menu              = findViewById(R.id.tabbar_option_menu);
        option_menu_click_another_space = findViewById(R.id.option_menu_click_another_space);

        // 더보기 버튼 : 더보기 Card 열기, Card 외 영역 : 닫기, Card 의 설정 : 푸시 설정 화면 ( setting:// )
        findViewById(R.id.tabbar_option_menu_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                tabbar_option_menu.setVisibility(View.VISIBLE);
                option_menu_click_another_space.setVisibility(View.VISIBLE);
            }
        });
        option_menu_click_another_space.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                tabbar_option_menu.setVisibility(View.GONE);
                option_menu_click_another_space.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.tabbar_option_menu_setting).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                option_menu_click_another_space.performClick();
                wbClient.shouldOverrideUrlLoading(mainWb, "setting://");
            }
        });

        // Made only once, and given the same loading dialog that the chrome client uses for
        // JavaScript alerts.
        if(wbClient == null){
            wbClient = new WbClient(mainCon, progressBar);
            wbClient.setDnDialog(dnDialog);
        }

        //카카오톡
        try{
            // The app key comes from a string resource; the Facebook CallbackManager made next is
            // what onActivityResult forwards request code 64206 to.
            KakaoSdk.init(this, getString(R.string.kakao_app_key));
            callbackManager = CallbackManager.Factory.create();
        }catch(Exception e){
            dn.dnLog("e", "KaKaoInit Error :"+e.toString());
        }
        return true;
    }

    //카카오 키해시 생성하기 위한 코드
    private void setKeyHash(){
        try{
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo == null) return;

            for (Signature signature : packageInfo.signatures){
                try{
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                    messageDigest.update(signature.toByteArray());
                    String keyHash = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);

                    Log.e("cocoa", "HashKey :"+keyHash);
                    dnApi.setHashKey(keyHash);
                } catch (NoSuchAlgorithmException e){
                    Log.e("cocoa", "HashKeyError");
                }
            }
        }catch(PackageManager.NameNotFoundException e){
            Log.w("getPackageInfo", "Unable to getPackageInfo");
        }
    }

    /**
     * 네트워크 확인 후 앱 시작 또는 네트워크 확인 Dialog 표시
     */
    private void checkNetwork(){
        //네트워크 확인 후 페이지 로드할 지 결정
        boolean networkStatus;
        networkStatus = dn.getNetworkConnectionStatus();

        if(networkStatus)   appStart();
        else                showNetworkCheckDialog();
    }

    /**
     * The notice dialog appears only when it has not been seen yet, the device language is Korean
     * and the local move domain list is empty. If any of these fails, step 1 starts at once; for
     * example, a device set to "en" never sees the dialog. If the dialog is shown, dismissing it
     * starts step 1.
     */
    private void appStart(){
        // 첫 로딩여부 및 권한 안내 여부, 국내앱에서만 안내 Dialog 표시
        if(setting.getCheckNoticePermission() || !Locale.getDefault().getLanguage().equals("ko") || !setting.getLocalMoveDomainList().equals("")){
            initMainStep(1);
        }else{
            showNoticePermissionDialog();
        }
    }

    /**
     * 네트워크 접속상태 확인 관련 Dialog
     | params
     */
    private void showNetworkCheckDialog(){
        final Dialog dialog = new Dialog(mainCon);
        LayoutInflater mInflater = (LayoutInflater) mainCon.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogueView = mInflater.inflate(R.layout.network_check, new RelativeLayout(mainCon), false);
        TextView title_txt           = dialogueView.findViewById(R.id.pushMsgTitle);
        TextView restart_btn         = dialogueView.findViewById(R.id.networkStatusRestartBtn);
        TextView end_btn             = dialogueView.findViewById(R.id.networkStatusEndBtn);

        String titleStr      = (!"".contentEquals(lang.getLang("network_status_check")))? lang.getLang("network_status_check"):"네트워크 접속상태를 확인해주세요";
        String restartBtnStr = (!"".contentEquals(lang.getLang("confirm")))? lang.getLang("confirm"):"확인";
        String endBtnStr     = (!"".contentEquals(lang.getLang("finish")))?    lang.getLang("finish"):"종료";

        title_txt.setText(titleStr);
        restart_btn.setText(restartBtnStr);
        end_btn.setText(endBtnStr);

        restart_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
                checkNetwork();
            }
        });

        end_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
                finish();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(dialogueView);
        dialog.show();
    }

    /**
     * 첫 로딩 시 권한설정 Dialog
     | params
     */
    private void showNoticePermissionDialog(){
        NoticePermissionDialog dialog = new NoticePermissionDialog(mainCon);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
        // Resized after show(), and the width is taken from the current display size.
        resizingDialog(dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface arg0){
                initMainStep(1);
            }
        });
    }

    /**
     * Sets the dialog width to 85% of the display width with a wrap-content height; on a 1080 px
     * wide screen the dialog is 918 px wide.
     */
    private void resizingDialog(NoticePermissionDialog dialog) {
        int dialogWidth  = getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.copyFrom(dialog.getWindow().getAttributes());

        params.width  = (int) (dialogWidth * 0.85f);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(params);
    }

    /**
     * 초기화 데이터 처리
     | params
     | - step : Main 화면, 메뉴 단게별 관련 함수 호출
     */
    public void initMainStep(int step){
        switch(step){
            case 1://App Connect
                setKeyHash();

                if(checkLangCode() == true){
                    dnApi.initAppInfo(getUniqueID());
                }
                break;

            case 2://Push Data load
                //네트워크 체크 리스너
                setBackgroundNetworkStatus();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.createNotificationChannel();
                }

                setStatusBarColor();

                break;
            case 3: //top bar load
                initWeb();
                break;
        }
    }
    /**
     * Maps the device language to the code the app stores: "TW" becomes "zh-TW", "JA" becomes "JS"
     * and "KO" becomes "KR". Other codes are only upper-cased, so "en" becomes "EN". When the
     * result differs from the saved language, the cached language version is deleted. It returns
     * true in every case, so step 1 always calls initAppInfo.
     */
    private boolean checkLangCode(){
        String langCode;
        langCode = dn.getDeviceLanguage().toUpperCase();

        switch(langCode){
            case "TW":
                langCode="zh-TW";
                break;
            case "JA":
                langCode="JS";
                break;
            case "KO":
                langCode="KR";
                break;
        }
        if(!langCode.equals(setting.getLanguage()))
            setting.deleteLangVersion();

        return true;
    }

    /**
     * 유니크 아이디 생성 From ClsSetting > Preferences
     | params
     * Class setting 유니크 아이디 처리 함수
     */
    private String getUniqueID(){
        String uniqueID;

        uniqueID = setting.getUniqueID();
        if(uniqueID.equals("")){
            uniqueID = UUID.randomUUID().toString();
        }
        return uniqueID;
    }

    /**
     ! 백그라운드용 네트워크 상태 체크 리스너
     */
    private void setBackgroundNetworkStatus() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if(receiver == null){
            receiver = new NetworkStatusCheck();
        }

        registerReceiver(receiver, filter);
    }

    /**
     * Creates the high-importance channel that push notifications post to; the caller runs it only
     * on Android 8 and later, where channels exist. The channel id comes from resources, and the
     * name and description come from the language pack. The vibration pattern waits 100 ms,
     * vibrates 200 ms, pauses 100 ms and vibrates 200 ms again.
     */
    public void createNotificationChannel() {
        // Create channel to show notifications.
        String channelId = getString(R.string.notification_channel_id);
        String channelName = lang.getLang("notification_channel_name");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = new
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setDescription(lang.getLang("notification_channel_setting"));
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * When the brand-color flag is "Y", the brand color tints the page progress bar and a darker
     * shade colors the status bar. Three formats are read: "rgba(255,128,0,0.5)" takes the first
     * three numbers and drops alpha; a 4-character short hex such as "#f80" is doubled to
     * "#ff8800"; anything else goes to Color.parseColor. Step 3 is called at the end whether or
     * not the flag is set.
     */
    private void setStatusBarColor() {
        //상태바 색상 세팅
        if("Y".equals(setting.getUseBrandColorInStatusBar())){
            int BC = Color.WHITE;
            String brandColor = setting.getBrandColor();

            if(brandColor.contains("rgba")){
                // Splitting on commas gives "rgba(255", "128", "0", "0.5)"; the "rgba(" prefix is
                // removed from the first part, and each of the first three parts must be a bare
                // integer for parseInt.
                BC = Color.rgb(Integer.parseInt(brandColor.split(",")[0].replace("rgba(", "")), Integer.parseInt(brandColor.split(",")[1]), Integer.parseInt(brandColor.split(",")[2]));
            }else{
                if(brandColor.length() == 4){
                    String hexColor = String.format("#%s%s%s%s%s%s", brandColor.charAt(1), brandColor.charAt(1), brandColor.charAt(2), brandColor.charAt(2), brandColor.charAt(3), brandColor.charAt(3));
                    BC = android.graphics.Color.parseColor(hexColor);
                }else{
                    BC = android.graphics.Color.parseColor(brandColor);
                }
            }

            //Progress Bar Color
            LayerDrawable progressBarDrawable = (LayerDrawable) progressBar.getProgressDrawable();
            // The clip layer is found by the progress_bar id from the Facebook SDK's R class;
            // SRC_IN makes the filled part take the brand color while keeping its shape.
            ClipDrawable progressDrawable = (ClipDrawable) progressBarDrawable.findDrawableByLayerId(com.facebook.R.id.progress_bar);
            progressDrawable.setColorFilter(BC, PorterDuff.Mode.SRC_IN);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();

                // Drawing the system bar background and clearing translucency is needed for
                // setStatusBarColor to have an effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(darkenColor(BC));
            }
        }
        initMainStep(3);
    }

    /**
     * Lowers the HSV brightness to 80%. White has brightness 1.0, which becomes 0.8, giving 204
     * per channel, the grey #CCCCCC.
     */
    private int darkenColor(int color) {
        float[] hsv = new float[3];
        // 색상을 HSV 형식으로 변환
        Color.colorToHSV(color, hsv);
        // 밝기를 줄임 (80%)
        hsv[2] *= 0.8f;
        // 변환된 밝기를 다시 적용하여 색상 반환
        return Color.HSVToColor(hsv);
    }

    /**
     * 웹뷰 초기셋팅
     | params
     */
    private void initWeb(){
        // Assigned to the static field here, so mainWb is null before step 3 and onResume, onPause
        // and moveUrl test for that.
        mainWb = findViewById(R.id.mainWb);

        //쿠키접근 및 JS 설정
        mainWb.clearCache(true);

        CookieManager.getInstance().setAcceptCookie(true);
        // Page scripts call the DnJavascript methods through the global name dozAndroidBridge,
        // which exists only once it is added here before the first load.
        mainWb.addJavascriptInterface(new DnJavascript(mainCon), "dozAndroidBridge");
        mainWb.getSettings().setJavaScriptEnabled(true);

        // Enable the feature on Android Marshmallow and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mainWb.getSettings().setOffscreenPreRaster(true);

        //위치관련
        mainWb.getSettings().setGeolocationEnabled(true);
        mainWb.getSettings().setLoadWithOverviewMode(true);
        mainWb.getSettings().setUseWideViewPort(true);
        mainWb.getSettings().setGeolocationDatabasePath(mainCon.getFilesDir().getPath());

        //캐쉬처리
        mainWb.getSettings().setDatabaseEnabled(true);
        mainWb.getSettings().setLoadsImagesAutomatically(true);
        mainWb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // This second setCacheMode call replaces the first, so pages load with LOAD_NO_CACHE.
        mainWb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //애니메이션 속도
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mainWb.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mainWb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        //기타 환경 설정
        mainWb.getSettings().setSupportZoom(true);
        mainWb.getSettings().setBuiltInZoomControls(true);
        mainWb.getSettings().setSupportMultipleWindows(true);
        mainWb.getSettings().setSaveFormData(false);
        mainWb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // 스크롤바 설정
        mainWb.setHorizontalScrollBarEnabled(false);
        mainWb.setVerticalScrollBarEnabled(true);
        mainWb.setVerticalScrollbarOverlay(true);

        //DOM ID값 처리
        mainWb.getSettings().setDomStorageEnabled(true);
        mainWb.getSettings().setAllowContentAccess(true);

        //WebViewClient 세팅
        mainWb.setWebViewClient(wbClient);

        // Multi Download
        mainWb.setDownloadListener(downloadListener);

        //사용자 제스쳐 없이도 미디어를 재생할 수 있도록
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mainWb.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        //우클릭 관련
        if(setting.getCopyProtection().equals("Y")){
            mainWb.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v){
                    return true;
                }
            });
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        //디버깅 모드 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of web content follows the build type, so only debug builds allow
            // it.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        //시작 주소 설정
        String targetUrl = dn.getSiteDomain() + "/?app_device_code="+setting.getDeviceCode();

        // Context Menu 컨트롤
        registerForContextMenu(mainWb);

        // Built-in zoom stays on for pinch gestures while the on-screen zoom buttons are hidden;
        // the text zoom at 100 keeps page text from following the system font scale.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) mainWb.getSettings().setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) mainWb.getSettings().setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Plain-http content is never loaded into https pages, and third-party cookies are
            // accepted for this WebView.
            mainWb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager mCookieManager = CookieManager.getInstance();
            mCookieManager.setAcceptCookie(true);
            mCookieManager.setAcceptThirdPartyCookies(mainWb, true);
        }

        dn.dnLog("i", "최초도메인 로드 : "+targetUrl);
        mainWb.setWebChromeClient(webChromeClient);

        // Empty or missing intent data loads the start URL. For example, the deep-link scheme with
        // the path "/shop/item" loads siteDomain + "/shop/item/?app_device_code=" plus the device
        // code. Data that is neither the deep-link scheme nor the site's own host falls back to
        // the start URL, and every load sends ClsDn.customHeaderList.
        if(getIntent().getDataString() == null || "".equals(getIntent().getDataString())){
            mainWb.loadUrl(targetUrl, ClsDn.customHeaderList);
        }else{
            if(getString(R.string.deep_link_scheme).equals(getIntent().getData().getScheme())){
                mainWb.loadUrl(dn.getSiteDomain()+getIntent().getData().getPath()+"/?app_device_code="+setting.getDeviceCode(), ClsDn.customHeaderList);
            }else if(isSiteDomainUrl(getIntent().getData())){
                mainWb.loadUrl(getIntent().getDataString(), ClsDn.customHeaderList);
            }else{
                mainWb.loadUrl(targetUrl, ClsDn.customHeaderList);
            }

            // Replaces the handled link with an empty URI, so later code that reads getIntent()
            // does not see the same deep link again.
            getIntent().setData(Uri.parse(""));
        }

        //푸시를 통해 앱이 켜졌을경우
        pushData = (HashMap<String, String>) getIntent().getSerializableExtra("pushData");

        // pushData was just read from the launch intent's "pushData" extra; pushAction does
        // nothing when it is null or has no "alarmIdx".
        pushAction();

        //하드웨어 가속
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    /**
     * Handles links and push taps that arrive while the activity is already running, using the
     * same routing as initWeb. An unrecognized link leaves the current page as it is instead of
     * going back to the start URL. It clears the data of the stored getIntent(), not of the
     * incoming intent, and then runs the push action for the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent.getDataString() == null || "".equals(intent.getDataString())){

        }else{
            if(getString(R.string.deep_link_scheme).equals(intent.getData().getScheme()))
                mainWb.loadUrl(dn.getSiteDomain()+intent.getData().getPath()+"/?app_device_code="+setting.getDeviceCode(), ClsDn.customHeaderList);
            else if(isSiteDomainUrl(intent.getData()))
                mainWb.loadUrl(intent.getDataString(), ClsDn.customHeaderList);

            getIntent().setData(Uri.parse(""));
        }

        pushData = (HashMap<String, String>) intent.getSerializableExtra("pushData");

        pushAction();
    }

    /**
     * Every close of the activity, including the one in onCreate and the network dialog's end
     * button, uses the slide-out-to-bottom animation.
     */
    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_bottom);
    }

    /**
     * True only for http or https URIs, in any letter case, whose host equals the host of the
     * configured site domain, ignoring case. Port and path are not compared, so an "ftp" link or a
     * link to any other host gives false.
     */
    private boolean isSiteDomainUrl(Uri uri){
        if(uri == null || uri.getHost() == null) return false;
        String scheme = uri.getScheme();
        if(!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
        String siteHost = Uri.parse(dn.getSiteDomain()).getHost();
        return siteHost != null && siteHost.equalsIgnoreCase(uri.getHost());
    }

    /**
     * 푸시관련 함수
     | params
     */
    private void pushAction(){
        if(pushData != null && pushData.get("alarmIdx") != null){
            dn.dnLog("i", "pushAction, url: "+dnApi.pushRead(pushData));
            moveUrl(dnApi.pushRead(pushData));
        }
    }

    /**
     * FCM 처리
     */
    public void checkFCM(){
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>(){
            @Override
            public void onComplete(@NonNull Task<String> task){
                if(!task.isSuccessful()){
                    dn.dnLog("e", "Fetching FCM registration token failed : "+task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                dn.dnLog("d", "Fetching FCM registration token : "+token);

                FcmMethod fcmMethod = new FcmMethod(mainCon);
                if(fcmMethod.checkFcmToken(token)){
                    dnApi.setFcmId(token);                    //FCM 아이디 재설정
                }

                fcmToken = fcmMethod.fcmToken;
                wbClient.setFcmToken(fcmToken);
            }
        });
    }

    /**
     * 이미지 업로드 완료
     | params
     */
    public void PostImageUploadComplete(String result){
        mainWb.loadUrl("javascript:ANDROID_IMAGE_UPLOAD.androidAppPostImageUploadComplete("+result+")");
    }
    /**
     |  URL로 이동
     | params
     | : pageUrl, String [ 이동할 주소 ]
     */
    private void moveUrl(String pageUrl){

        String url;

        pageUrl = dn.checkPersonalDomain(pageUrl);
        if(pageUrl.startsWith("http://") || pageUrl.startsWith("https://")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
            startActivity(i);
        } else {
            url = "/";
            if (!"/".contentEquals(pageUrl)) {
                url = dn.getSiteDomain() + pageUrl;

                if(dn.isEmpty(url)) url = "/";

                if(mainWb == null){
                    mainWb = findViewById(R.id.mainWb);
                }

                mainWb.loadUrl(url);
            }
        }
    }

    /**
     * Google, Facebook 로그인 및 카메라, 파일 선택 결과 처리
     | params
     | - requestCode : new Intent() requestCode
     | - resultCode : new Intent() resultCode
     | - data : new Intent() data
     | return Void
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 999) {
            // Turns the sign-in intent into a result object; the later code needs the account's
            // server auth code.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            dn.dnLog("e", "google test"+result.getStatus().toString());
            if (result.isSuccess()) {

                // Exchanges the server auth code for an access token over the network, so it runs
                // on a background task. The client id and secret are read from the "google"
                // preferences, and the redirect URI is an empty string. Any failure is printed and
                // no page is loaded.
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... urls) {

                        try {
                            if(result.getSignInAccount().getServerAuthCode() != null){
                                String token = new GoogleAuthorizationCodeTokenRequest(
                                        new NetHttpTransport(),
                                        JacksonFactory.getDefaultInstance(),
                                        "https://www.googleapis.com/oauth2/v4/token",
                                        preferences.getPreferences(mainCon, "google", "client_id", ""),
                                        preferences.getPreferences(mainCon, "google", "client_secret", ""),
                                        result.getSignInAccount().getServerAuthCode(),
                                        ""
                                ).execute().getAccessToken();

                                // The OAuth URL loads on the main looper because WebView calls
                                // must run on the UI thread. The code query parameter carries the
                                // access token, followed by the state from dn.getUrlstate.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable(){
                                    public void run(){
                                        String url = dn.getSiteDomain() + "/oauth?code=" + token + dn.getUrlstate(isMerge, "google", setting.getUsedLoginBtn(), backURL);
                                        mainWb.loadUrl(url);
                                    }
                                });
                            }
                        }catch(FileNotFoundException e){
                            e.printStackTrace();
                        }catch(IOException e){
                            e.printStackTrace();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();

            } else {
                // Signed out, show unauthenticated UI.
                Toast.makeText(mainCon, lang.getLang("social_login_error"), Toast.LENGTH_SHORT).show();
            }

            // Returning here keeps sign-in results out of the camera and file chooser handling
            // below.
            return;
        } else if (requestCode == 64206) {
            //페이스북 로그인 콜백 추가
            callbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        String targetUrl = mainWb.getUrl();

        targetUrl = dn.checkPersonalDomain(targetUrl);

        dn.dnLog("e", "requestCode : " + requestCode);
        dn.dnLog("e", "resultCode : " + resultCode);
        //프로필 사진 수정이면서 기본정보가 와야할경우
        if (requestCode == CAMERA) {

            // A cancelled shot returns at once, so the chooser callback is not answered from this
            // result.
            if (resultCode == RESULT_CANCELED) {
                return;
            }

            // Read from the static ClsDn field that onShowFileChooser fills before starting a
            // capture.
            Uri mImageCaptureUri = ClsDn.mImageCaptureUri;

            ClsImageUtil imageUtil = new ClsImageUtil(mainCon);
            Bitmap bitmap = imageUtil.resizeImg(mImageCaptureUri);

            // A null bitmap skips the upload with no message.
            if (bitmap != null) {
                String imgSrc = imageUtil.saveBitmapToImg(bitmap, dn.getCacheFolder());
                // Album type "join" uploads the photo as the profile image; any other type sends
                // it as a one-item list to the post image upload.
                if ("join".contentEquals(setting.getAlbumType())) {
                    dnApi.setProfileImgeUpload(imgSrc);
                } else {
                    ArrayList<String> imgSrcs = new ArrayList<String>();
                    imgSrcs.add(imgSrc);
                    dnApi.postImgeMultUpload(imgSrcs);
                }
                // The bitmap is recycled after it has been saved to the cache folder and handed to
                // the upload, so it is not used again afterwards.
                ClsImageUtil.recycle(bitmap);
            }
        }

        // Each branch hands its result to the pending page callback and then sets it to null, so
        // the next file input starts fresh. With no pending callback the result goes to super and
        // the method returns.
        if(resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (mFilePathCallback == null) {
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                    }

                    Uri[] results = null;
                    // With no single data string, the picked items come back as ClipData from a
                    // multi-select, one URI per item.
                    if (data.getDataString() == null) {
                        results = new Uri[data.getClipData().getItemCount()];

                        for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                            ClipData.Item items = data.getClipData().getItemAt(index);
                            results[index] = items.getUri();
                        }
                    } else {
                        results = new Uri[]{Uri.parse(data.getDataString())};
                    }

                    mFilePathCallback.onReceiveValue(results);
                    mFilePathCallback = null;
                } else {
                    if (mFilePathCallback == null) {
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                    }

                    Uri[] results = null;
                    // Stripping the prefix turns "file:/storage/…/JPEG_x.jpg" into
                    // "/storage/…/JPEG_x.jpg". A length above zero means the camera wrote the
                    // photo, and then the camera file wins over any gallery pick.
                    String photoPath = mCameraPhotoPath.replace("file:/", "/");

                    if (new File(photoPath).length() > 0) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    } else {
                        if (data.getDataString() == null) {
                            results = new Uri[data.getClipData().getItemCount()];
                            for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                                ClipData.Item items = data.getClipData().getItemAt(index);
                                results[index] = items.getUri();
                            }
                        } else {
                            results = new Uri[]{Uri.parse(data.getDataString())};
                        }
                    }

                    mFilePathCallback.onReceiveValue(results);
                    mFilePathCallback = null;
                }
            } else {
                if (mUploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                // Pre-Lollipop file inputs take a single URI, and a missing data intent is
                // answered with null.
                Uri result = data == null ? null : data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else {
            // parseResult gives null for a non-OK result, so the page learns that nothing was
            // picked; both callbacks are then cleared.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            }
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mFilePathCallback = null;
            mUploadMessage = null;

            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Back전용 함수(Back키 누를때 동작)
     | params
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean checkDomain = false;

        try{

            ClsPreferences preferences = new ClsPreferences();
            // A null current URL throws here, and the catch leaves checkDomain false, so back goes
            // to actionKeyDown.
            checkDomain = mainWb.getUrl().contains(preferences.getPreferences(mainCon, "appData", "siteDomain", "No URL"));
        }catch(Exception e){
            e.printStackTrace();
        }

        /*
         * Back Key 예외처리
         */
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(checkDomain){
                mainWb.loadUrl("javascript:SITE_MEMBER.isDialogOpen()");
            }else{
                actionKeyDown();
            }
        }

        return false;
    }

    /**
     * Lets a fragment take over the back key; pass null to go back to the default behaviour.
     */
    public void setOnKeyBackPressedListener(FragBackPressedListener fragBackPressedListener) {
        mFragBackPressedListener = fragBackPressedListener;
    }

    @Override
    public void onBackPressed() {
        if (mFragBackPressedListener != null) {
            mFragBackPressedListener.onBackKey();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs native back handling on the WebView's UI queue. Priority order: an open "URL_FRAG"
     * fragment gets the back press, an open menu card is closed, and a page with history goes back
     * unless it is the site home. Otherwise the exit helper handles it. The home test drops the
     * URL's last character, so siteDomain + "/" counts as home, while siteDomain + "/board/"
     * becomes ".../board", is not part of siteDomain, and goes back. Any exception while posting
     * closes the activity.
     */
    public void actionKeyDown(){

        try {
            mainWb.post(new Runnable(){
                public void run(){
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment urlFragment = fm.findFragmentByTag("URL_FRAG");
                    if (urlFragment != null) {
                        onBackPressed();
                    } else if(tabbar_option_menu.getVisibility() == View.VISIBLE){
                        tabbar_option_menu.setVisibility(View.GONE);
                        option_menu_click_another_space.setVisibility(View.GONE);
                    }else if(mainWb != null && mainWb.canGoBack() && mainWb.getUrl() != null) {

                        if(dn.getSiteDomain().contains(mainWb.getUrl().substring(0, mainWb.getUrl().length()-1))){
                            backPressClose.onBackPressedMain();
                        }else{
                            mainWb.goBack();
                        }
                    } else {
                        backPressClose.onBackPressedMain();
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Anonymous subclass of WbChromeClient tied to this activity's views, dialog, file callbacks
     * and permission flow.
     */
    private WbChromeClient webChromeClient = new WbChromeClient(this){
        @Override
        public void onCloseWindow(WebView window){
            super.onCloseWindow(window);
            this.onHideCustomView();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message){
            if(message.message().contains("SITE_MEMBER is not defined")){
                actionKeyDown();
            }

            return super.onConsoleMessage(message);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress){
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback){
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            callback.invoke(origin, true, false);
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            dn.dnLog("e", "testestestsetestesst6etse");

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                if (mainCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || mainCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || mainCon.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    dn.showPermissionDialog("permission_storage", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 11, lang);
                    return false;
                }
            } else {
                pickMedia.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                        .build());
            }

            // The WebView expects every callback to be answered, so an earlier unanswered one gets
            // null before the new one replaces it.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            // from Android 10 on the photo picker alone answers the page (onActivityResult hands on its pick)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true;
            // Camera capture is offered only when some app can handle ACTION_IMAGE_CAPTURE.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = timeStamp + ".jpg";

                    photoFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageFileName);

                    Uri photoURI = FileProvider.getUriForFile(mainCon, mainCon.getPackageName() + ".provider", photoFile);

                    dn.dnLog("d", "mImageCaptureUri : "+photoURI);

                    ClsDn.mImageCaptureUri = photoURI;

                    mCameraPhotoPath = photoFile.getAbsolutePath();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    try {
                        photoFile = createImageFile();
                        intent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (photoFile != null) {
                        // The "file:" prefix is what onActivityResult strips before checking that
                        // the camera wrote the file.
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    }
                }
            }


            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            // The camera goes into the chooser as an extra initial option only when an output file
            // was attached to it.
            Intent[] intentArray = intent.hasExtra(MediaStore.EXTRA_OUTPUT) ? new Intent[]{intent} : new Intent[0];

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // The result comes back through onActivityResult, which answers mFilePathCallback.
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            return true;
        }

        // File.createTempFile adds random digits between the prefix and suffix, giving names like
        // "JPEG_<time>_<digits>.jpg" in the public Pictures folder.
        private File createImageFile() throws IOException {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File imageFile = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            return imageFile;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
            dnDialog.setTitle(getString(R.string.app_name));
            dnDialog.setBody(message);
            dnDialog.hideCancleBtn();
            dnDialog.setConfirmBtn(lang.getLang("confirm"));
            dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    dnDialog.closeDialog();
                    result.confirm();
                }
            });
            dnDialog.showDialog();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
            dnDialog.setTitle(getString(R.string.app_name));
            dnDialog.setBody(message);
            dnDialog.setConfirmBtn(lang.getLang("confirm"));
            dnDialog.setCancelBtn(lang.getLang("cancel"));
            dnDialog.btnCancle.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    dnDialog.closeDialog();
                    result.cancel();
                }
            });
            dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    dnDialog.closeDialog();
                    result.confirm();
                }
            });
            dnDialog.showDialog();
            return true;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        dn.dnLog("d", "Request Permission : "+requestCode+" / "+Arrays.toString(permissions)+" / "+Arrays.toString(grantResults));
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE2:
                // grantResults는 요청한 퍼미션 개수만큼 수신되며 없으면 길이가 0이다.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    dn.showToast(mainCon, "사진 저장기능을 사용하기 위해서는 외부저장소 접근 권한이 필요합니다.");
                }
                return;
            case MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE:

                // grantResults는 요청한 퍼미션 개수만큼 수신되며 없으면 길이가 0이다.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeDir();
                } else {
                    dn.showToast(mainCon, "사진 저장기능을 사용하기 위해서는 외부저장소 접근 권한이 필요합니다.");
                }
                return;
        }
    }

    /**
     * Gives WebView downloads to the system DownloadManager, saving into the public Downloads
     * folder with a notification shown when the download completes. The name comes from the
     * Content-Disposition header. Any failure, including a null header that makes decode throw,
     * lands in the catch. There, if the write permission is missing, a toast is shown and the
     * permission is requested with code 110.
     */
    private DownloadListener downloadListener = new DownloadListener(){
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength){
            try {
                String fileName = URLDecoder.decode(contentDisposition, "UTF-8");
                // URL-decoding first turns 'attachment; filename="a%20b.pdf"' into 'attachment;
                // filename="a b.pdf"', and stripping the prefix and quotes leaves "a b.pdf".
                fileName = fileName.replace("attachment; filename=", "").replace("\"", "");

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimeType);
                // The WebView's cookies and user agent are forwarded, so downloads that need the
                // logged-in session also work in DownloadManager.
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Downloading file...");
                request.setTitle(fileName);
                // Lets the media scanner index the finished file, so gallery and file apps can
                // list it.
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), lang.getLang("toast_download"), Toast.LENGTH_LONG).show();
            } catch(Exception e) {
                if(ContextCompat.checkSelfPermission(ActMain.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    if(ActivityCompat.shouldShowRequestPermissionRationale(ActMain.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        Toast.makeText(getBaseContext(), "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(ActMain.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                    }else{
                        Toast.makeText(getBaseContext(), "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(ActMain.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                    }
                }
            }
        }
    };

}
