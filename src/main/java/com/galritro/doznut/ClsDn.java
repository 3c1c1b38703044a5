/*
 * A shared helper that many screens build with a Context. It keeps a few settings in preferences,
 * decides how links are routed, shows toasts and dialogs, opens the album or camera after
 * permission checks, and gets the device location. Static fields carry state between instances and
 * screens: the header map, the single toast and its view, the camera output Uri and the
 * social-login JSON. Some calls need an order. setLocationInterface must run before getLocation,
 * and socialInfo must be set before getUrlstate. Permission dialogs also need the constructor's
 * Context to be an ActMain.
 */
package com.galritro.doznut;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.volley.toolbox.NetworkImageView;
import com.belvatix.doznut.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// doznut common class
public class ClsDn {

    /**
     * Context given to the constructor. Every preference, system-service, permission and dialog
     * call in this class goes through it.
     */
    private Context dnCon = null;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private GPS gps = null;
    private LocationScriptResult locationScriptResult;

    /**
     * Taken from the static ActMain.mainAct when the object is built. getCurrentLocation ties its
     * listener to this activity.
     */
    public ActMain mainAct = null;

    ClsSetting setting;

    public static String back_url;
    public static FragmentWeb fragmentWeb;

    public static Boolean open_frag = false;
    public static Uri mImageCaptureUri = null;
    public static JSONObject socialInfo;

    /**
     * Static, so the map is shared by every instance and rebuilt each time a ClsDn is constructed.
     * Code that reads it sees the headers from the most recent construction.
     */
    public static Map<String, String> customHeaderList = null;

    /**
     * Both fused-location intervals are 5 × 1000 = 5000 ms. getLocation stops updates at the first
     * fix, so in practice these only set how soon that first fix may arrive.
     */
    private static final long UPDATE_INTERVAL = 5 * 1000;

    private static final long FASTEST_INTERVAL = 5 * 1000; /* 5 sec */

    public ClsDn(Context con) {
        // A new map replaces the old one. The two extra headers appear only while the app_server
        // resource reads "test", and the "user-ipath" entry is always present.
        customHeaderList = new HashMap<String, String>();
        customHeaderList.put("user-ipath", "A");
        if("test".contentEquals(con.getString(R.string.app_server))){
            customHeaderList.put("imweb-user", "tester");
            customHeaderList.put("NO_CACHE", "Y");
        }

        if (dnCon == null) {
            dnCon = con;
        }

        if (mainAct == null) {
            mainAct = (ActMain) ActMain.mainAct;
        }

        // Used by checkPersonalDomain to append the device code to the default URL.
        setting = new ClsSetting(con);
    }


    public String getSiteDomain() {
        // Reads the "siteDomain" key, which is separate from the "tmp_domain" key used by
        // setDomain and getDomain. Returns "" when nothing has been stored.
        ClsPreferences clsPreferences = new ClsPreferences();
        return clsPreferences.getPreferences(dnCon, "appData", "siteDomain", "");
    }

    public void setDomain(String domain) {
        ClsPreferences clsPreferences = new ClsPreferences();
        // Stores the value under "tmp_domain" in the "appData" preference file. getDomain reads it
        // back, with "" as the default.
        clsPreferences.setPreferences(dnCon, "appData", "tmp_domain", domain);
    }

    public String getDomain(){
        ClsPreferences clsPreferences = new ClsPreferences();
        return clsPreferences.getPreferences(dnCon, "appData", "tmp_domain", "");
    }

    public String getApiUrl(){

        // Any app_server value other than "real", including "test", selects the non-production
        // host.
        return "real".contentEquals(dnCon.getString(R.string.app_server)) ? "https://api.service.example" : "http://api.staging.example";
    }

    // Log debug
    public void dnLog(String flag, String str) {

        // Index 3 of the current thread's stack is taken as the code that called dnLog. That
        // frame's class (without its package), method name and line number prefix every message.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String className = stackTraceElements[3].getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();


        // Only the flags "v", "d", "i", "w" and "e" log anything; any other flag drops the message
        // silently. All output goes under the tag "cocoa".
        switch (flag) {
            case "v":
                Log.v("cocoa", "[" + className + "." + methodName +"():" + lineNumber + "]" + str);
                break;
            case "d":

                Log.d("cocoa", "[" + className + "." + methodName +"():" + lineNumber + "]" + str);
                break;
            case "i":
                Log.i("cocoa", "[" + className + "." + methodName +"():" + lineNumber + "]" + str);
                break;
            case "w":
                Log.w("cocoa", "[" + className + "." + methodName +"():" + lineNumber + "]" + str);
                break;
            case "e":
                Log.e("cocoa", "[" + className + "." + methodName +"():" + lineNumber + "]" + str);
                break;
        }
    }

    // Net check
    public Boolean getNetworkConnectionStatus() {

        // Only the Wi-Fi and mobile network types are queried. A device online through any other
        // type reports false.
        ConnectivityManager connectivity =  (ConnectivityManager)dnCon.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifi = false;
        boolean mobile = false;


        NetworkInfo netInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(null != netInfo){
            wifi = netInfo.isConnected();
        }
        netInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(null != netInfo){
            mobile = netInfo.isConnected();
        }

        // Returns true when either radio is connected. If the system returns no info for a type,
        // that type counts as disconnected.
        if (wifi == true || mobile == true) {
            return true;
        } else {
            return false;
        }

    }


    /*
     * App finish
     */
    public void finshApp() {
        // Uses the static ActMain instance rather than dnCon, so it ends the main screen even when
        // called from another activity. It does nothing if that instance is null.
        ActMain main = (ActMain) ActMain.mainAct;
        if(main != null){
            main.finish();
        }
    }

    /*
     * Media scan
     */
    public void mediaScan(File file) {
        try {
            // Broadcasts a scan request so the media provider indexes the file. Any exception is
            // printed and ignored, so the caller gets no sign of failure.
            Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            mediaIntent.setData(uri);
            dnCon.sendBroadcast(mediaIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * Cache folder
     */
    public  String getCacheFolder() {

        String strSDPath;
        // Chooses external storage when it is mounted and otherwise the system root directory. In
        // both cases ".Dn/" is appended, so the result always ends with a slash.
        String mExternalStorageState = Environment.getExternalStorageState();
        if (!mExternalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            strSDPath = Environment.getRootDirectory().getAbsolutePath() + "/.Dn/";
        } else {
            strSDPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Dn/";
        }
        File f = new File(strSDPath);
        // mkdir creates only the last folder and its result is not checked. The path is returned
        // whether or not the folder exists afterwards.
        if (!f.exists()) {
            f.mkdir();
        }

        return strSDPath;

    }


    /**
     * Loads a bitmap from a URL off the main thread, then on the main thread hands it to
     * DoznutInterface as an add or change for viewId. actionStr must be "add" or "change" for any
     * callback to fire.
     */
    public static class NetworkImageBitmapReturn extends AsyncTask<String, Void, Bitmap> {
        Bitmap bm;
        private DoznutInterface doznutInterface;
        String actionStr;
        /**
         * Static, so it is shared by every task. It holds the last URL that decoded into a bitmap,
         * and a request for that same URL skips the download.
         */
        static String old_image = "";
        int viewId;

        NetworkImageBitmapReturn(DoznutInterface dozInterface, String actionStr, int viewId){
            this.doznutInterface = dozInterface;
            this.actionStr = actionStr;
            this.viewId = viewId;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {

                // A repeat URL switches actionStr to "old". No case in onPostExecute matches
                // "old", so the view keeps its current image and no callback runs.
                if(old_image.equals(urls[0])){
                    actionStr = "old";
                }else{
                    URL url = new URL(urls[0]);
                    try (InputStream in = url.openStream()) {
                        bm = BitmapFactory.decodeStream(in);
                    }
                    // only an image that loaded counts as the shown one, so a failed one loads again
                    if (bm != null) old_image = urls[0];
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // bm stays null when the URL repeats, the download throws, or the stream does not
            // decode. For "add" or "change", a null result is still passed to the callback.
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                // Any exception thrown by the callback is printed and swallowed.
                switch (actionStr){
                    case "add":
                        doznutInterface.addImage(viewId, bitmap);
                        break;

                    case "change":
                        doznutInterface.changeImage(viewId, bitmap);
                        break;

                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 로딩바 표시
     */
    public void showLoading() {
        // The loading bar lives only on the intro screen. When the static intro activity is null,
        // this call does nothing.
        ActIntro actIntro = (ActIntro) ActIntro.introAct;
        if(actIntro!=null){
            LinearLayout progressView = actIntro.findViewById(R.id.introLoading);
            progressView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * 로딩바 숨김
     */
    public void hideLoading() {
        ActIntro actIntro = (ActIntro) ActIntro.introAct;

        if(actIntro!=null){
            // Hides the intro image together with the progress bar, so this also ends the intro's
            // splash picture.
            LinearLayout progressView = actIntro.findViewById(R.id.introLoading);
            NetworkImageView introImage = actIntro.findViewById(R.id.introImage);
            progressView.setVisibility(View.GONE);
            introImage.setVisibility(View.GONE);
        }

    }

    /*
     * Activity move function
     */
    public void moveActivity(Activity preAct, Class moveAct) {
        Intent intent = new Intent(preAct, moveAct);
        preAct.startActivity(intent);
        // Applies the slide-in-from-bottom animation, with the old screen held in place.
        preAct.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
    }


    /*
     * Activity move function
     */
    public void moveActivityDatas(Activity preAct, Class moveAct, HashMap<String, String> data) {
        Intent intent = new Intent(preAct, moveAct);
        // Each map entry becomes a String extra under the same key. An empty map starts the
        // activity with no extras.
        Iterator iterator = data.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        preAct.startActivity(intent);
        preAct.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
    }

    // Toast

    private static Toast toast;
    /**
     * The toast and its inflated view are static. Every call from any screen reuses the same
     * toast, so a new message replaces the text of the one showing instead of stacking.
     */
    private static View layout;
    public void showToast(Context dnCon, String msg) {
        // The message "end" is a command, not text: it cancels any visible toast and returns. A
        // null msg throws here.
        if(msg.equals("end")){ if(toast != null) toast.cancel(); return; }

        if(toast == null){
            // The toast is built on the application context of the first caller and placed 200 px
            // above the bottom. Later calls keep that placement.
            toast = new Toast(dnCon.getApplicationContext());
            toast.setGravity(Gravity.BOTTOM, 0, 200);
        }
        toast.setDuration(Toast.LENGTH_SHORT);

        if(layout == null)
        {
            LayoutInflater inflater = (LayoutInflater)dnCon.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.custom_toast, null, false);
            // The view is attached only when it is first inflated. Later calls just update the
            // TextView inside it.
            toast.setView(layout);
        }
        TextView text = layout.findViewById(R.id.toast_text);
        text.setText(msg);

        toast.show();
    }

    /**
     * Same shared toast as showToast, with the duration set to LENGTH_LONG for this call. The next
     * showToast sets it back to short.
     */
    public void showToastLong(Context dnCon, String msg) {
        if(msg.equals("end")){ if(toast != null) toast.cancel(); return; }

        if(toast == null){
            toast = new Toast(dnCon.getApplicationContext());
            toast.setGravity(Gravity.BOTTOM, 0, 200);
        }
        toast.setDuration(Toast.LENGTH_LONG);

        if(layout == null)
        {
            LayoutInflater inflater = (LayoutInflater)dnCon.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.custom_toast, null, false);
            toast.setView(layout);
        }
        TextView text = layout.findViewById(R.id.toast_text);
        text.setText(msg);

        toast.show();
    }


    private String getBase64encode(String str) {
        // Encodes the platform-default bytes of the string. Base64.DEFAULT wraps the output with
        // line breaks, so a long input yields a multi-line result.
        return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
    }


    /**
     * Returns the SHA-512 digest as lowercase hex: 64 bytes give 128 characters. If SHA-512 is
     * unavailable, it returns "".
     */
    private String encryptSha512(String str) {
        String ret = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");

            messageDigest.update(str.getBytes());

            byte hashByte[] = messageDigest.digest();

            for (byte hashbyte : hashByte) {
                // Integer.toHexString sign-extends negative bytes. For example, byte -1 gives
                // "ffffffff", and the last two characters give "ff". Byte 10 gives "a", which is
                // padded to "0a".
                String hex = Integer.toHexString(hashbyte);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                ret += hex.substring(hex.length() - 2);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return ret;
    }


    // 카메라/앨범 선택 팝업창 노출
    public void showSelCameraAlbumDialog(Activity act, String mode){

        ClsSetting setting = new ClsSetting(dnCon);
        ClsLang clsLang = new ClsLang(act);
        final Dialog dialog = new Dialog(act);

        // Stores the mode before the dialog opens, so the album or camera screen that follows can
        // read which kind of pick was asked for.
        setting.setAlbumType(mode);

        LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.custom_select_camera_album, new RelativeLayout(act), false);

        LinearLayout customSelectAlbum = dialogLayout.findViewById(R.id.custom_select_album);
        TextView customSelectAlbumText = dialogLayout.findViewById(R.id.custom_select_album_text);
        LinearLayout customSelectCamera = dialogLayout.findViewById(R.id.custom_select_camera);
        TextView customSelectCameraText = dialogLayout.findViewById(R.id.custom_select_camera_text);


        // 다국어 설정
        customSelectAlbumText.setText(clsLang.getLang("custom_select_album_text"));
        customSelectCameraText.setText(clsLang.getLang("custom_select_camera_text"));

        // When a needed permission is missing, the request goes out with code 11 and the dialog
        // stays open. The user has to tap the album option again after granting.
        customSelectAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 스토리지 권한체크
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Android 14
                    return;
                }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13
                    if(dnCon.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED){
                        showPermissionDialog("permission_storage", new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 11, clsLang);
                        return;
                    }

                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10 ~ 12
                    if(dnCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        showPermissionDialog("permission_storage", new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 11, clsLang);
                        return;
                    }

                }else{
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if(dnCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || dnCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                            showPermissionDialog("permission_storage", new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 11, clsLang);
                            return;
                        }
                    }
                }

                // Reached only when every permission checked for this SDK level is granted.
                // moveActivity already applies the same slide animation that is applied again
                // next.
                dialog.dismiss();
                moveActivity(act, ActAlbumList.class);
                act.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
            }
        });

        customSelectCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The camera branch uses request code 12. It needs the camera permission on every
                // level checked, plus the storage or media permission that matches the SDK range.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Android 14
                    if(dnCon.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        showPermissionDialog("permission_camera", new String[]{ Manifest.permission.CAMERA }, 12, clsLang);
                        return;
                    }
                }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13
                    if(dnCon.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED || dnCon.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        showPermissionDialog("permission_camera", new String[]{ Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA }, 12, clsLang);
                        return;
                    }

                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10 ~ 12
                    if(dnCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || dnCon.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        showPermissionDialog("permission_camera", new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, 12, clsLang);
                        return;
                    }

                }else{
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if(dnCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || dnCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || dnCon.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                            showPermissionDialog("permission_camera", new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, 12, clsLang);
                            return;
                        }
                    }
                }

                dialog.dismiss();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The file name has one-second resolution. For example, dn_yyyyMMdd_HHmmss.jpg
                // with those fields filled in, so two captures in the same second target the same
                // file.
                Date nowDate = new Date();
                SimpleDateFormat simpleFormat = new SimpleDateFormat( "yyyyMMdd_HHmmss" );
                String strNowDate = simpleFormat.format( nowDate );
                String fileName = "dn_" + strNowDate + ".jpg";

                mImageCaptureUri = Uri.fromFile(new File(getCacheFolder(), fileName));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mImageCaptureUri = FileProvider.getUriForFile(act, act.getPackageName() + ".provider", new File(getCacheFolder(), fileName));
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                // The result comes back to the given activity with request code ActMain.CAMERA.
                act.startActivityForResult(intent, ActMain.CAMERA);
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // Touches outside the dialog and the default back handling both leave it open. The key
        // listener below supplies the only back-key dismissal.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(dialogLayout);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event)
            {
                // The back key dismisses the dialog. Returning false lets the event keep its
                // normal handling.
                switch (keyCode){
                    case KeyEvent.KEYCODE_BACK:
                        dialog.dismiss();
                        break;

                }
                return false;
            }
        });


        dialog.show();
    }


    public HashMap<String, String> getDeviceInfo(){
        TelephonyManager telephonyManager = (TelephonyManager) dnCon.getSystemService(Context.TELEPHONY_SERVICE);

        HashMap<String, String> deviceInfo = new HashMap<>();
        // Appending "" turns a null operator name into the text "null". The SDK level is stored as
        // a decimal string.
        deviceInfo.put("product",       telephonyManager.getNetworkOperatorName()+"");
        deviceInfo.put("model",         Build.MODEL);
        deviceInfo.put("manufacturer",  Build.MANUFACTURER);
        deviceInfo.put("version",       String.valueOf(Build.VERSION.SDK_INT));

        return deviceInfo;
    }


    /*
     * badge 설정
     */
    public void updateIconBadge(String tabId ,Context context, int badgeCount) {
        // Sends the badge count to launchers that listen for this broadcast action, naming the
        // package and its launcher activity. Launchers that do not listen ignore it.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", getLauncherClassName(context));
        context.sendBroadcast(intent);
        // The tab bar count is saved after the launcher broadcast. If that save fails, the
        // exception is printed and the launcher badge is still updated.
        try {
            if(Include_Tabbar.include_Tabbar != null){
                // tabbar가 load 전이면 exception
                Include_Tabbar.include_Tabbar.saveBadgecnt(tabId, badgeCount);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private String getLauncherClassName(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(context.getPackageName());

        // Returns the class name of the first launcher activity declared in this package, or "" if
        // none resolves.
        final List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);

        if(resolveInfoList != null && resolveInfoList.size() > 0)
            return resolveInfoList.get(0).activityInfo.name;
        else return "";
    }


    /*
     * 보안코드생성
     */
    public String createSecurityCode(){
        // Both parts come from the same instant, formatted with a Korean locale. The code changes
        // each hour, and calls within the same clock hour return the same value.
        long now = System.currentTimeMillis();
        Date mReDate = new Date(now);

        SimpleDateFormat Code1 = new SimpleDateFormat("HHyyyyMM", Locale.KOREA);
        String getTime1 = Code1.format(mReDate);

        SimpleDateFormat Code2 = new SimpleDateFormat("ddHHyyyy", Locale.KOREA);
        String getTime2 = Code2.format(mReDate);

        // Builds "doz" + ddHHyyyy + "studio" + HHyyyyMM. It is then SHA-512 hashed to 128 hex
        // characters and Base64-encoded.
        String code = "doz"+getTime2+"studio"+getTime1;

        // Base64.DEFAULT wraps the 172-character encoding into lines, so the returned code
        // contains line breaks.
        return getBase64encode(encryptSha512(code));
    }

    public String checkPersonalDomain(String url){
        // 도메인 설정
        Boolean isDomain = false;
        JSONArray array = null;

        // url default 설정
        if(url.contains("null")){ url = ""; }
        // A URL containing the text "null" anywhere is treated as empty first. Either way, an
        // empty URL becomes the stored site domain plus "/?app_device_code=" and the device code.
        if(url.equals("")){ url = getSiteDomain() + "/?app_device_code=" + setting.getDeviceCode(); }

        // domain 설정 확인
        String domainList = new ClsSetting(dnCon).getPersonalDomainList();
        String tmpUrl = url.toLowerCase();

        // A URL starting with "/" is taken as a path on the app's own site and returned unchanged.
        if(url.startsWith("/")){
            isDomain = true;
        }else{
            if(!"".contentEquals(domainList)){
                try {
                    array = new JSONArray(domainList);

                    for(int i = 0; i < array.length(); i++){
                        String realUrl = tmpUrl;
                        realUrl = realUrl.replace("https://", "");
                        realUrl = realUrl.replace("http://", "");
                        String domain = array.getString(i).toLowerCase();

                        if(realUrl.startsWith(domain)){
                            url = url.replaceFirst("(?i)" + Pattern.quote(domain), "");
                            url = url.replaceFirst("(?i)^https://", "");
                            url = url.replaceFirst("(?i)^http://", "");
                            isDomain = true;
                            break;
                        }

                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }

        }
        if(!isDomain){
            if(!url.startsWith("http://") && !url.startsWith("https://")){
                url = "http://" + url;
            }
        }

        return url;
    }


    public Boolean checkLocalMoveDomainList(String url){
        // The list is a JSON array of domain strings kept in settings. An empty string, or JSON
        // that fails to parse, makes the method return false.
        String domainList = new ClsSetting(dnCon).getLocalMoveDomainList();
        String tmpUrl = url.toLowerCase();

        if(!"".contentEquals(domainList)){
            try {
                JSONArray array = new JSONArray(domainList);

                for(int i = 0; i < array.length(); i++){
                    String domain = array.getString(i).toLowerCase();
                    // URLs containing this chat host are always excluded from the list, but only
                    // when the list is non-empty and parses as JSON.
                    if(tmpUrl.contains("channel.io")){
                        return false; // 채널톡
                    }
                    // Returns true at the first entry whose host (and path, if the entry has one)
                    // matches.
                    if(urlMatchesDomain(tmpUrl, domain)){
                        return true;
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        return false;
    }

    public Boolean checkShareMoveDomainList(String url){
        // Same matching as checkLocalMoveDomainList, but against the share list and with no host
        // exclusion.
        String domainList = new ClsSetting(dnCon).getShareMoveDomainList();
        String tmpUrl = url.toLowerCase();

        if(!"".contentEquals(domainList)){
            try {
                JSONArray array = new JSONArray(domainList);

                for(int i = 0; i < array.length(); i++){
                    String domain = array.getString(i).toLowerCase();
                    if(urlMatchesDomain(tmpUrl, domain)){
                        return true;
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        return false;
    }


    private boolean urlMatchesDomain(String url, String domain) {
        String entry = domain.replace("https://", "").replace("http://", "");
        String entryPath = "";
        int slash = entry.indexOf('/');
        if (slash >= 0) {
            entryPath = entry.substring(slash);
            entry = entry.substring(0, slash);
        }
        // A URL with no parsable host, or an entry that is empty once the scheme is stripped,
        // never matches.
        String host = Uri.parse(url).getHost();
        if (host == null || entry.isEmpty()) {
            return false;
        }
        host = host.toLowerCase();
        // The host must equal the entry or end with "." + entry. So "m.shop.example" matches
        // "shop.example", but "notshop.example" does not.
        if (!host.equals(entry) && !host.endsWith("." + entry)) {
            return false;
        }
        if (entryPath.isEmpty()) {
            return true;
        }
        // With an entry path, the URL path must start with it after lowercasing. For example,
        // "/board/1" matches "/board", while a URL with no path fails.
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase().startsWith(entryPath);
    }

    public String getDate(String type){
        // type is a SimpleDateFormat pattern applied to the current time in the device locale. An
        // invalid pattern throws IllegalArgumentException.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(type, Locale.getDefault());
        return simpleDateFormat.format(System.currentTimeMillis());
    }

    public static String getExtension(String url) {
        // The query is dropped first, so a dot inside it is ignored. For example, "a/b.jpg?x=1" is
        // cut to "a/b.jpg".
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        // Takes the text after the last dot, which is "jpg" in the example. A trailing dot gives
        // "" and so null. With no dot at all, the index is 0 and the whole string is returned.
        String ext = url.substring(url.lastIndexOf(".") + 1, url.length());
        if (TextUtils.isEmpty(ext)) {
            return null;
        }
        return ext;
    }

    // 버전 체크
    public PackageInfo getPackageInfo()  {
        // Returns null if the package manager cannot find this app's own package name.
        PackageInfo pInfo = null;
        try {
            pInfo = dnCon.getPackageManager().getPackageInfo(dnCon.getPackageName(), 0);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo;
    }


    // 네이티브 키보드 숨김
    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) dnCon.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the static main activity, so this hides the keyboard shown
        // over that activity's window.
        imm.hideSoftInputFromWindow(ActMain.mainAct.getWindow().getDecorView().getWindowToken(), 0);
    }

    // 네이티브 키보드 표시
    public void showKeyboard()
    {
        ActMain main = (ActMain) ActMain.mainAct;
        if(main != null){
            InputMethodManager imm = (InputMethodManager) dnCon.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard for whichever view currently has focus in the main
            // activity.
            imm.showSoftInput(main.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
        }

    }

    // app and web 연동 url
    public String getUrlstate(boolean forMerge, String siteCode, String memberCode, String backUrl)
    {
        String tmpBackUrl = "";

        // A null backUrl falls back to the back_url query parameter of the main web view's current
        // page. That parameter may itself be null.
        if(backUrl == null) {
            tmpBackUrl = Uri.parse(ActMain.mainWb.getUrl()).getQueryParameter("back_url");
        }else{
            tmpBackUrl = backUrl;
        }

        // type_code stays "" when the key is missing. socialInfo must already be set, because a
        // null object throws NullPointerException here rather than JSONException.
        String type_code = "";
        try {
            type_code = socialInfo.getString("type_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For example, with the values "/a", "S1", "m2" and "k" this gives
        // "&state=/a|S1|m2|merge|k" when merging and "&state=/a|S1|m2||k" when not. A null value
        // prints as "null".
        if(forMerge){
            return String.format("&state=%s|%s|%s|%s|%s", tmpBackUrl, siteCode, memberCode, "merge", type_code); // back_url|site_code|member_code|merge|type_code
        }else{
            return String.format("&state=%s|%s|%s|%s|%s", tmpBackUrl, siteCode, memberCode, "", type_code); // back_url|site_code|member_code|merge|type_code
        }
    }


    public String getDeviceLanguage(){
        String country;
        Configuration mConfiguration = dnCon.getResources().getConfiguration();
        Locale cur = mConfiguration.locale;
        country  = cur.getCountry();

        // Only the CN and TW regions map to the lowercase region code. Every other locale returns
        // its language code, so zh-HK gives "zh" and ko-KR gives "ko".
        switch(country){
            case "CN":
                country = "cn";
                break;
            case "TW":
                country = "tw";
                break;
            default:
                country = cur.getLanguage();

        }
        return country;
    }

    public void showPermissionDialog(String key, String[] permission, int code, ClsLang clsLang){
        // Built on dnCon, so the dialog needs the constructor's Context to be an activity.
        new AlertDialog.Builder(dnCon)
                .setMessage(clsLang.getLang(key))
                .setCancelable(false)
                .setNegativeButton(clsLang.getLang("confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The permission request casts dnCon to ActMain. The result arrives in
                        // ActMain's permission callback with the given request code.
                        ActivityCompat.requestPermissions((ActMain) dnCon, permission, code);
                    }
                })
                .show();
    }


    /**
     * Null counts as empty. A String counts as empty when it holds only whitespace, and a Map,
     * List or Object[] counts as empty when it has no entries.
     */
    public boolean isEmpty(Object object) {
        if(object == null) return true;

        if(object instanceof String) {
            if(((String) object).trim().length() == 0) {
                return true;
            }
        } else if(object instanceof Map<?, ?>) {
            return ((Map<?, ?>) object).isEmpty();
        } else if(object instanceof List<?>) {
            return ((List<?>) object).isEmpty();
        } else if(object instanceof Object[]) {
            // Arrays of primitives, such as int[], are not Object[] and reach the final false even
            // when their length is 0.
            return (((Object[]) object).length == 0);
        }

        return false;
    }


    /*
     * 상세위치정보 얻어오기(기존 방식)
     */
    public void getLocation() {

        // 위치 정보 설정이 되어있지 않다면 위치 정보 설정하는 곳으로
        if (!checkLocationServiceSetting()) {
            //위치설정 페이지로 이동
            showLocationServiceSettingDialog();

        } else {

            // 권한 체크
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both coarse and fine location must be granted. Otherwise the request goes out
                // with code 10 and the method returns without a location, so the caller has to
                // call getLocation again after the grant.
                if (dnCon.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || dnCon.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(ActMain.mainAct, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                    return;
                }
            }



            // With Google Play services it uses the fused provider. Otherwise it falls back to the
            // GPS helper, which reports through the same LocationScriptResult.
            if(checkPlayServices()){ // 구글 service 사용

                fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(dnCon);
                // A high-accuracy request every 5 s is used only to get the provider to produce a
                // fresh fix. The callback stops updates at the first one.
                LocationRequest locationRequest = new LocationRequest()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(UPDATE_INTERVAL)
                        .setFastestInterval(FASTEST_INTERVAL);

                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                builder.addLocationRequest(locationRequest);

                LocationCallback locationCallback = new LocationCallback(){
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        // A null result is ignored, and updates continue until a non-null location
                        // arrives.
                        if (locationResult == null) {
                            return;
                        }
                        for (Location location : locationResult.getLocations()) {
                            if(location != null){
                                // Updates are removed before reading the last location. The
                                // reported value is then the provider's latest cached fix, not
                                // this batch's Location.
                                fusedLocationProviderClient.removeLocationUpdates(this);
                                getCurrentLocation();
                            }
                        }
                    };
                };
                // Callbacks run on the calling thread's Looper, so getLocation must be called from
                // a thread that has one, such as the main thread.
                fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());


            }else{  // 일반 service 사용

                // The GPS helper is created once per ClsDn and then reused.
                if (gps == null) {
                    gps = new GPS(dnCon);
                }
                // locationScriptResult must already be set through setLocationInterface, or the
                // helper receives null.
                gps.getLocation(locationScriptResult);

            }

        }
    }

    /**
     * Sets the receiver for both location paths. Call it before getLocation.
     */
    public void setLocationInterface(LocationScriptResult locationInterface){
        locationScriptResult = locationInterface;
    }


        /**
     * 위치 서비스의 설정여부를 확인하는 메서드
     * 설정되어 있으면 true 가 리턴된다.
     */
    private boolean checkLocationServiceSetting() {
        LocationManager locationManager = (LocationManager) dnCon.getSystemService(Context.LOCATION_SERVICE);
        // Counts location as on when either the GPS or the network provider is enabled.
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    private void showLocationServiceSettingDialog() {
        ClsLang clsLang = new ClsLang(dnCon);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActMain.mainAct);
        builder.setTitle(clsLang.getLang("location_service_disable"));
        builder.setMessage(clsLang.getLang("location_service_edit"));
        builder.setCancelable(true);
        // The positive button opens the system location source settings screen. The app gets no
        // result, so the caller has to call getLocation again afterwards.
        builder.setPositiveButton(clsLang.getLang("setting"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent moveSetting = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                ActMain.mainAct.startActivity(moveSetting);
            }
        });
        builder.setNegativeButton(clsLang.getLang("cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Google Play services 사용 가능 여부를 확인한다.
     */
    private boolean checkPlayServices() {
        // Any status other than SUCCESS counts as unavailable, including one that only needs an
        // update. That status sends getLocation to the GPS fallback.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(dnCon);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }



    /**
     * 위치정보를 계속해서 얻지 않고, 최종적으로 갱신된 위치(getLastLocation())를
     * locationResult(double lat, double lon) 로 반환한다.
     */

    private void getCurrentLocation(){
        // Passing mainAct ties the listener to that activity, so it is removed when the activity
        // stops. It needs fusedLocationProviderClient, which only the fused path in getLocation
        // sets.
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(mainAct, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    // Logic to handle location object
                    locationScriptResult.locationResult(location.getLatitude(), location.getLongitude());
                } else {
                    // When the provider has no cached location, the sentinel -1, -1 is reported
                    // instead of a real coordinate.
                    locationScriptResult.locationResult(-1, -1);
                }

            }
        });
    }




}
