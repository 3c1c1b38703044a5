/*
 * Checks the app's start-up under Robolectric against the API server: ActIntro caching the launch
 * image and handing over, the handshake requests and the settings ActMain saves from them, the
 * no-network dialog loop, a maintenance window, the Korean permission notice, and deep links.
 * Tests begin at the splash with startIntro and move on with mainAfterSplash, or use launch. They
 * read what the server received through requests and wait on work off the main thread with waitFor
 * and advance. setConnected reports wifi and mobile as both connected or both not, and the offline
 * test changes it together with stopping and starting the server.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import com.belvatix.doznut.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import stubserver.ApiServer;

public class StartupTest extends AppTest {

    @Test
    public void splashCachesTheLaunchImageAndHandsOnWithThePush() {
        ActIntro intro = startIntro();
        // The cache path joins ClsDn's cache folder, the site_code string and "_launchImg.png"
        // with no separator added between them.
        File cached = new File(new ClsDn(app).getCacheFolder() + app.getString(R.string.site_code) + "_launchImg.png");
        waitFor("the cached launch image", cached::exists);
        assertEquals(1, requests("get_launch_img").size());

        // a push that opened the app: ActIntro passes it on to ActMain at once
        HashMap<String, String> push = new HashMap<>(ApiServer.sendPush("D0", "t", "m", "/shop", ""));
        Intent fromPush = new Intent(app, ActIntro.class).putExtra("url", push.get("url")).putExtra("alarm_idx", push.get("alarm_idx"));
        ActIntro pushed = Robolectric.buildActivity(ActIntro.class, fromPush).setup().get();
        // ActIntro repackages the extras into ActMain's pushData map under the keys pushUrl and
        // alarmIdx.
        Intent toMain = shadowOf(pushed).getNextStartedActivity();
        assertEquals("/shop", ((HashMap<?, ?>) toMain.getSerializableExtra("pushData")).get("pushUrl"));
        assertEquals(push.get("alarm_idx"), ((HashMap<?, ?>) toMain.getSerializableExtra("pushData")).get("alarmIdx"));
        assertNotNull(intro);
    }

    @Test
    public void backOnTheSplashStopsTheHandOver() {
        ActIntro intro = startIntro();
        // Waiting until the image has arrived and is shown puts the back press inside the splash's
        // wait before handing over.
        waitFor("the launch image answer", () -> requests("get_launch_img").size() == 1 && intro.findViewById(R.id.introImage).getVisibility() == android.view.View.VISIBLE);
        intro.onBackPressed();
        // Even after two more seconds, no activity has been started and the splash is finishing.
        advance(2000);
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void handshakeSavesTheSettingsAndASecondStartKeepsTheDevice() {
        ActMain main = launch();
        ClsSetting setting = new ClsSetting(main);
        String deviceCode = setting.getDeviceCode();

        // Each handshake endpoint is requested exactly once; its name is the assertion message.
        for (String endpoint : new String[]{"init_app_info", "set_hash_key", "check_push_log_switch", "set_fcm_id", "get_site_domain"}) {
            assertEquals(endpoint, 1, requests(endpoint).size());
        }
        assertEquals("#3a5ba0", setting.getBrandColor());
        assertEquals("u20190713c818dd", setting.getUnitCode());
        assertTrue(setting.isUseLogin());
        assertTrue(setting.getAllPushLog());
        assertEquals("OK", new ClsLang(main).getLang("confirm"));
        assertEquals("https://shop.example", new ClsDn(main).getSiteDomain());
        assertNotNull(Include_Tabbar.include_Tabbar);
        assertNotNull(((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(main.getString(R.string.notification_channel_id)));
        // The status bar is the brand color with its HSV value scaled by 0.8, that is, 20% darker.
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor("#3a5ba0"), hsv);
        hsv[2] *= 0.8f;
        assertEquals(Color.HSVToColor(hsv), main.getWindow().getStatusBarColor());
        assertEquals("A", shadowOf(ActMain.mainWb).getLastAdditionalHttpHeaders().get("user-ipath"));
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, ActMain.mainWb.getSettings().getMixedContentMode());

        // A second launch repeats init_app_info with the same device code but sends no new fcm_id,
        // because the token has not changed.
        launch();
        assertEquals(deviceCode, requests("init_app_info").get(1).get("device_code"));
        assertEquals(deviceCode, new ClsSetting(app).getDeviceCode());
        assertEquals(1, requests("set_fcm_id").size());
    }

    @Test
    public void noNetworkAtLaunchAsksAgainUntilTheNetworkIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both networks read as disconnected and the server is down, so the launch shows the
        // network dialog.
        setConnected(cm, false);
        ApiServer.stop();
        ActivityController<ActMain> controller = mainAfterSplash(startIntro());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("네트워크 접속상태를 확인해주세요", ((TextView) dialog.findViewById(R.id.pushMsgTitle)).getText().toString());
        assertEquals("확인", ((TextView) dialog.findViewById(R.id.networkStatusRestartBtn)).getText().toString());
        assertEquals("종료", ((TextView) dialog.findViewById(R.id.networkStatusEndBtn)).getText().toString());

        // Retrying while still offline closes nothing useful: a new dialog instance is shown.
        dialog.findViewById(R.id.networkStatusRestartBtn).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());

        // With the network and server back, the next retry lets the site load in the same
        // activity.
        setConnected(cm, true);
        ApiServer.start();
        again.findViewById(R.id.networkStatusRestartBtn).performClick();
        waitForSite(controller.get());

        setConnected(cm, false);
        // A second ActMain started offline shows its own dialog, and its end button finishes only
        // that activity, not the first.
        ActMain offline = Robolectric.buildActivity(ActMain.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.networkStatusEndBtn).performClick();
        assertTrue(offline.isFinishing());
        assertFalse(controller.get().isFinishing());
    }

    private static void setConnected(ConnectivityManager cm, boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // The arguments are the detailed state, the type, subtype 0, available true and the state;
        // both types are set so whichever one is queried gives the same answer.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_MOBILE, 0, true, state));
    }

    @Test
    public void maintenanceShowsItsNoticeAndStopsStartUp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // The window runs from an hour ago to an hour from now in "yyyy-MM-dd HH:mm"; the end
        // string must appear unchanged in the notice body.
        String end = format.format(new Date(System.currentTimeMillis() + 3600_000));
        ApiServer.setMaintenance(format.format(new Date(System.currentTimeMillis() - 3600_000)), end, "Server upgrade");

        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        waitFor("the maintenance notice", () -> ShadowDialog.getLatestDialog() instanceof InspectionDialog);
        String body = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.notice_dialog_body)).getText().toString();
        assertTrue(body, body.contains("Server upgrade") && body.contains(end));
        // One second later there is still no get_site_domain request and no WebView, so start-up
        // stopped at the notice.
        advance(1000);
        assertEquals(0, requests("get_site_domain").size());
        assertNull(ActMain.mainWb);

        ShadowDialog.getLatestDialog().findViewById(R.id.notice_dialog_confirm).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreanFirstStartShowsThePermissionNoticeOnce() {
        ActMain main = mainAfterSplash(startIntro()).get();
        assertTrue(ShadowDialog.getLatestDialog() instanceof NoticePermissionDialog);
        // The handshake waits for the notice: init_app_info is not requested until it is
        // confirmed.
        assertEquals(0, requests("init_app_info").size());

        ShadowDialog.getLatestDialog().findViewById(R.id.notice_dialog_confirm).performClick();
        waitForSite(main);
        assertEquals("확인", new ClsLang(main).getLang("confirm"));

        // Dialogs are cleared so that a null below means the second launch showed none.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deepLinksOpenTheirPageAtStartAndWhileRunning() {
        launch();
        // Pages opened through the doznut scheme get this query with the device code appended;
        // links on the site's own domain do not.
        String device = "/?app_device_code=" + new ClsSetting(app).getDeviceCode();

        ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class, new Intent(Intent.ACTION_VIEW, Uri.parse("doznut://open/shop/item/7"))).setup();
        waitForSite(controller.get());
        assertEquals("https://shop.example/shop/item/7" + device, loadedUrl(ActMain.mainWb));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/event?id=3")));
        assertEquals("https://shop.example/event?id=3", loadedUrl(ActMain.mainWb));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("doznut://open/notice")));
        assertEquals("https://shop.example/notice" + device, loadedUrl(ActMain.mainWb));

        // A link to another domain opens the site's home page with the device query instead.
        startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/x")));
        assertEquals("https://shop.example" + device, loadedUrl(ActMain.mainWb));
    }
}
