/*
 * Drives DnJavascript, the page's bridge, after a full launch. Each social login must end either
 * on the site's oauth page, with a code and state built from the request, or on the provider's own
 * sign-in activity, whose result is fed back. getLocationData is then called from a separate
 * looper thread, as the WebView calls it, while the test walks through location off, permission
 * missing and GPS fixes.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

public class LoginAndLocationTest extends AppTest {

    /**
     * Builds the JSON that a page sends to appSocialLogin; extra is appended raw, so it must begin
     * with a comma.
     */
    private static String login(String type, String extra) {
        return "{\"type\":\"" + type + "\",\"isMerge\":\"N\",\"back_url\":\"/mypage\",\"type_code\":\"T7\",\"used_login_btn\":\"" + type + "\"" + extra + "}";
    }

    private void waitForOauth(String provider) {
        waitFor(provider + "'s oauth page", () -> String.valueOf(loadedUrl(ActMain.mainWb)).startsWith("https://shop.example/oauth?code="));
        String url = loadedUrl(ActMain.mainWb);
        // The expected code prefix drops "_sync", but the state keeps the full type: it joins
        // back_url, the type twice, an empty field and type_code with |. For kakao_sync that gives
        // a code of "kakao-" plus 32 hex digits and the state /mypage|kakao_sync|kakao_sync||T7.
        assertTrue(url, url.matches("https://shop\\.example/oauth\\?code=" + provider.replace("_sync", "") + "-[0-9a-f]{32}&state=/mypage\\|" + provider + "\\|" + provider + "\\|\\|T7"));
    }

    @Test
    public void kakaoKakaoSyncAndNaverEndOnTheSitesOauthPage() {
        ActMain main = launch();
        DnJavascript bridge = new DnJavascript(main);
        bridge.appSocialLogin(login("kakao", ",\"rest_api\":\"r1\""));
        waitForOauth("kakao");

        // Loading the login page moves the last loaded URL off the oauth page, so the next wait
        // can only pass on a new load.
        ActMain.mainWb.loadUrl("https://shop.example/login");
        bridge.appSocialLogin(login("kakao_sync", ",\"rest_api\":\"r1\""));
        waitForOauth("kakao_sync");

        ActMain.mainWb.loadUrl("https://shop.example/login");
        bridge.appSocialLogin(login("naver", ",\"client_id\":\"naver-client\",\"client_secret\":\"naver-secret\""));
        waitForOauth("naver");
    }

    @Test
    public void googleStartsItsSignInAndAFailureIsToldToTheUser() {
        ActMain main = launch();
        new DnJavascript(main).appSocialLogin(login("google", ",\"client_id\":\"google-client\",\"client_secret\":\"google-secret\""));
        // startedForResult skips activities started with any other request code.
        ShadowActivity.IntentForResult signIn = startedForResult(main, 999);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());

        // A cancelled result must make the app show the failure toast.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Sign-in failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookStartsItsLoginAndTheResultGoesToItsCallbacks() {
        ActMain main = launch();
        new DnJavascript(main).appSocialLogin(login("facebook", ""));
        ShadowActivity.IntentForResult facebook = startedForResult(main, 64206);
        assertEquals("com.facebook.FacebookActivity", facebook.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        // After the cancelled login, the web view still shows the first page, so a cancel loads
        // nothing new.
        assertEquals("https://shop.example/?app_device_code=" + new ClsSetting(app).getDeviceCode(), loadedUrl(ActMain.mainWb));
    }

    private static ShadowActivity.IntentForResult startedForResult(ActMain main, int requestCode) {
        ShadowActivity.IntentForResult[] found = {null};
        waitFor("an activity started for result " + requestCode, () -> {
            // Drains every activity started for result so far and keeps the last one with the
            // wanted code; the drain repeats after each looper step until a match is found.
            for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
                if (next.requestCode == requestCode) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The WebView calls the page's bridge methods on its own thread (one with a looper), not on the main thread. */
    private static void onJavaBridgeThread(Runnable call) throws Exception {
        Throwable[] thrown = {null};
        Thread bridge = new Thread(() -> {
            try {
                // Gives the thread a looper, as the real bridge thread has one; code that builds a
                // Handler on this thread would throw without it.
                android.os.Looper.prepare();
                call.run();
            } catch (Throwable e) {
                thrown[0] = e;
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        // A throwable caught on the bridge thread is rethrown here, so the test fails on its own
        // thread.
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
    }

    @Test
    public void locationComesFromTheDeviceOrLeadsToItsSettings() throws Exception {
        ActMain main = launch();
        DnJavascript bridge = new DnJavascript(main);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the app must show its settings dialog, and the positive button
        // must open the system location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        onJavaBridgeThread(bridge::getLocationData);
        ShadowLooper.idleMainLooper();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Turn on location services to find your position.", ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // location on but not yet allowed: the app asks for it, and asks the device for no position (a device refuses)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        onJavaBridgeThread(bridge::getLocationData);
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);
        // No registered listener shows that the app asked for no position while the permission was
        // missing.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // no Play services on this device: GPS gives the position, later or at once from the last one known
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        onJavaBridgeThread(bridge::getLocationData);
        ShadowLooper.idleMainLooper();
        // The fix reaches the app's GPS listener, and the app answers the page by loading a
        // javascript: URL with the latitude and longitude as strings.
        shadowOf(lm).simulateLocation(location(37.5665, 126.978));
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:MAP.setAndroidLocationData('37.5665', '126.978')", loadedUrl(ActMain.mainWb));

        // This fix becomes the last known position. The answer from it is posted to the main
        // thread, so the URL stays unchanged right after the call and only changes once the looper
        // is idled.
        shadowOf(lm).simulateLocation(location(35.1796, 129.0756));
        String before = loadedUrl(ActMain.mainWb);
        onJavaBridgeThread(bridge::getLocationData);
        assertEquals(before, loadedUrl(ActMain.mainWb));
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:MAP.setAndroidLocationData('35.1796', '129.0756')", loadedUrl(ActMain.mainWb));
    }

    private static Location location(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        return here;
    }
}
