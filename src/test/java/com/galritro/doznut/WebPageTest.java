/*
 * Robolectric tests of the main WebView's behaviour. The WebViewClient and WebChromeClient are
 * taken from the shadow of ActMain.mainWb and called directly with URLs, JavaScript dialogs,
 * certificate and load errors, popups and custom views. Results are read back from started
 * intents, the latest Dialog or toast, the URL each WebView last loaded, and the requests recorded
 * per endpoint. Other tests cover DnJavascript bridge calls, the back-key sequence, crash and
 * error reports, network loss, and the two settings activities.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvatix.doznut.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.ApiServer;

public class WebPageTest extends AppTest {

    /**
     * The client is fetched from the shadow on every call, so it is whichever client the activity
     * set last.
     */
    private WebViewClient client() {
        return shadowOf(ActMain.mainWb).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(ActMain.mainWb).getWebChromeClient();
    }

    /**
     * A true result means the app took the URL, so the WebView does not load it. The intent that
     * was started is then returned; it is null when none was started.
     */
    private Intent linkOpens(ActMain main, String url) {
        assertTrue(url, client().shouldOverrideUrlLoading(ActMain.mainWb, url));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void linksGoToOtherAppsTheBrowserOrTheInAppBrowser() {
        ActMain main = launch();
        assertEquals(Intent.ACTION_VIEW, linkOpens(main, "ispmobile://TID=1").getAction());
        // A store link is passed on with its data string unchanged.
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", linkOpens(main, "market://details?id=kvp.jjy.MispAndroid320").getDataString());
        assertEquals(Intent.ACTION_DIAL, linkOpens(main, "tel:0212345678").getAction());
        assertEquals(Intent.ACTION_SENDTO, linkOpens(main, "sms:01012345678").getAction());
        assertEquals(Intent.ACTION_SENDTO, linkOpens(main, "mailto:help@shop.example").getAction());
        // A chat link on an https host is sent to another app rather than loaded.
        assertEquals("https://talk.naver.com/ct/w1", linkOpens(main, "https://talk.naver.com/ct/w1").getDataString());
        assertEquals(ActSettingOreo.class.getName(), linkOpens(main, "setting://").getComponent().getClassName());
        assertEquals("https://share.example/p/1", linkOpens(main, "https://share.example/p/1").getDataString());

        // an intent: link opens its app, or its store page when the app is missing
        String kakao = "intent://send?text=hi#Intent;scheme=kakaolink;package=com.kakao.talk;end";
        assertEquals("kakaolink://send?text=hi", linkOpens(main, kakao).getDataString());
        // With activity checking on, starting an intent that no activity resolves throws. The app
        // link therefore fails, and the store intent registered below resolves instead. Checking
        // is turned off again afterwards, so later links need no resolvers.
        shadowOf(app).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        assertEquals("market://details?id=com.kakao.talk", linkOpens(main, kakao).getDataString());
        shadowOf(app).checkActivities(false);

        // the site's own pages and its payment partner stay in the WebView; a folder page gets the device code
        assertFalse(client().shouldOverrideUrlLoading(ActMain.mainWb, "https://shop.example/item/1"));
        assertTrue(client().shouldOverrideUrlLoading(ActMain.mainWb, "https://shop.example/board/"));
        assertEquals("https://shop.example/board/?app_device_code=" + new ClsSetting(app).getDeviceCode(), loadedUrl(ActMain.mainWb));
        assertFalse(client().shouldOverrideUrlLoading(ActMain.mainWb, "https://pay.shop-partner.example/pay"));

        // admin pages and outside links open the in-app browser; a second outside link loads in it
        assertTrue(client().shouldOverrideUrlLoading(ActMain.mainWb, "https://outside.example/a"));
        // The clock is advanced so the fragment transaction that shows the in-app browser is
        // committed.
        advance(100);
        Fragment frag = main.getSupportFragmentManager().findFragmentByTag("URL_FRAG");
        // The fragment tagged URL_FRAG is the one held statically in ClsDn.fragmentWeb, and its
        // view is attached to mainLayout.
        assertTrue(frag == ClsDn.fragmentWeb && frag.getView().getParent() == main.findViewById(R.id.mainLayout));
        assertEquals("https://outside.example/a", loadedUrl(ClsDn.fragmentWeb.fragWebView));
        // While the in-app browser is open, a further outside link loads in its WebView.
        assertTrue(client().shouldOverrideUrlLoading(ActMain.mainWb, "https://outside.example/b"));
        assertEquals("https://outside.example/b", loadedUrl(ClsDn.fragmentWeb.fragWebView));

        assertTrue(client().shouldOverrideUrlLoading(ActMain.mainWb, "finish://"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void adminPagesOpenInTheInAppBrowser() {
        ActMain main = launch();
        // A path under /admin/ goes to the in-app browser even though the host is the site's own.
        assertTrue(client().shouldOverrideUrlLoading(ActMain.mainWb, "https://shop.example/admin/orders"));
        advance(100);
        assertEquals("https://shop.example/admin/orders", loadedUrl(((FragmentWeb) main.getSupportFragmentManager().findFragmentByTag("URL_FRAG")).fragWebView));
    }

    @Test
    public void backKeyAsksThePageThenStepsBackThroughWhatIsOpen() {
        ActMain main = launch();
        DnJavascript bridge = new DnJavascript(main);
        // The back key does not go back directly. It loads a javascript: URL that asks the page
        // whether a dialog is open. The page's answer arrives as dialogClose on the bridge, which
        // these steps call directly.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:SITE_MEMBER.isDialogOpen()", loadedUrl(ActMain.mainWb));

        // an open in-app browser goes back in its history, then closes
        client().shouldOverrideUrlLoading(ActMain.mainWb, "https://outside.example/a");
        advance(100);
        FragmentWeb frag = ClsDn.fragmentWeb;
        // With history available, the answer makes the in-app browser go back once instead of
        // closing.
        shadowOf(frag.fragWebView).setCanGoBack(true);
        bridge.dialogClose();
        advance(100);
        assertEquals(1, shadowOf(frag.fragWebView).getGoBackInvocations());
        shadowOf(frag.fragWebView).setCanGoBack(false);
        // A console error saying SITE_MEMBER is undefined also triggers the back step. With no
        // history left, that removes the fragment and clears ClsDn.fragmentWeb.
        chrome().onConsoleMessage(new ConsoleMessage("Uncaught ReferenceError: SITE_MEMBER is not defined", "", 1, ConsoleMessage.MessageLevel.ERROR));
        advance(100);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("URL_FRAG"));
        assertNull(ClsDn.fragmentWeb);

        // an open option menu closes
        main.findViewById(R.id.tabbar_option_menu_btn).performClick();
        assertEquals(View.VISIBLE, ActMain.tabbar_option_menu.getVisibility());
        bridge.dialogClose();
        advance(100);
        assertEquals(View.GONE, ActMain.tabbar_option_menu.getVisibility());

        // a page with history goes back; on the home page two presses close the app
        shadowOf(ActMain.mainWb).setCanGoBack(true);
        ActMain.mainWb.loadUrl("https://shop.example/item/1");
        bridge.dialogClose();
        advance(100);
        assertEquals(1, shadowOf(ActMain.mainWb).getGoBackInvocations());
        shadowOf(ActMain.mainWb).setCanGoBack(false);
        bridge.dialogClose();
        advance(100);
        assertFalse(main.isFinishing());
        assertEquals("Press back again to exit.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        // Closing the toast does not reset the double press, so the next back still finishes.
        new ClsDn(main).showToast(main, "end");  // closes the toast, shows no text of its own
        assertEquals("Press back again to exit.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        bridge.dialogClose();
        advance(100);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageDialogsAnswerThePage() {
        ActMain main = launch();
        JsResult alert = jsResult();
        // Returning true means the app handles the alert. The alert has no cancel button, and
        // confirm sets the result to true.
        assertTrue(chrome().onJsAlert(ActMain.mainWb, "", "Saved", alert));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.app_name), text(dialog, R.id.dn_dialog_title));
        assertEquals("Saved", text(dialog, R.id.dn_dialog_body));
        assertEquals(View.GONE, dialog.findViewById(R.id.dn_dialog_cancel).getVisibility());
        dialog.findViewById(R.id.dn_dialog_confirm).performClick();
        assertTrue(alert.getResult() && !dialog.isShowing());

        JsResult confirm = jsResult();
        chrome().onJsConfirm(ActMain.mainWb, "", "Delete?", confirm);
        // This text is read from the alert's Dialog object, so the confirm is expected to reuse
        // that same dialog.
        assertEquals("Cancel", text(dialog, R.id.dn_dialog_cancel));
        dialog.findViewById(R.id.dn_dialog_cancel).performClick();
        assertFalse(confirm.getResult());

        // a certificate error is told to the user, and the page is not loaded
        final String[] answer = {""};
        // The handler records which of proceed or cancel it receives.
        client().onReceivedSslError(ActMain.mainWb, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] += "proceed";
            }

            @Override
            public void cancel() {
                answer[0] += "cancel";
            }
        }, new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, "https://shop.example"));
        // The body must contain the message text expected for an expired certificate.
        assertTrue(text(dialog, R.id.dn_dialog_body).contains("만료"));
        dialog.findViewById(R.id.dn_dialog_confirm).performClick();
        // Pressing confirm still cancels the load, and proceed is never called.
        assertEquals("cancel", answer[0]);
    }

    @Test
    public void newWindowsShowInADialogAndVideoGoesFullScreen() {
        ActMain main = launch();
        // The popup's WebView is handed back through this transport. The resultMsg targets the
        // main looper.
        WebView.WebViewTransport transport = ActMain.mainWb.new WebViewTransport();
        Message resultMsg = Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()), 1, transport);
        assertTrue(chrome().onCreateWindow(ActMain.mainWb, false, true, resultMsg));
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing() && transport.getWebView() != null);

        // a certificate error in the popup is told to the user: either button cancels the load
        WebView popup = transport.getWebView();
        final String[] answers = {""};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers[0] += "proceed ";
            }

            @Override
            public void cancel() {
                answers[0] += "cancel ";
            }
        };
        SslError untrusted = new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://pay.example");
        // The popup has its own WebViewClient. Calling it twice shows that both the confirm and
        // the cancel button cancel the load.
        shadowOf(popup).getWebViewClient().onReceivedSslError(popup, handler, untrusted);
        Dialog ssl = ShadowDialog.getLatestDialog();
        assertTrue(ssl.isShowing() && text(ssl, R.id.dn_dialog_body).contains("신뢰할 수 없습니다"));
        ssl.findViewById(R.id.dn_dialog_confirm).performClick();
        shadowOf(popup).getWebViewClient().onReceivedSslError(popup, handler, untrusted);
        ssl.findViewById(R.id.dn_dialog_cancel).performClick();
        assertEquals("cancel cancel ", answers[0]);
        assertFalse(ssl.isShowing());

        // The page closing its popup dismisses the dialog that holds it.
        shadowOf(transport.getWebView()).getWebChromeClient().onCloseWindow(transport.getWebView());
        assertFalse(window.isShowing());

        chrome().onCreateWindow(ActMain.mainWb, false, true, Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()), 1, ActMain.mainWb.new WebViewTransport()));
        Dialog second = ShadowDialog.getLatestDialog();
        // The back key on a popup dialog dismisses it.
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(second.isShowing());

        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        int children = decor.getChildCount();
        final boolean[] hidden = {false};
        // The custom view is added to the window's decor view. Hiding it removes the view again
        // and runs the callback passed here.
        chrome().onShowCustomView(new View(main), () -> hidden[0] = true);
        assertEquals(children + 1, decor.getChildCount());
        chrome().onHideCustomView();
        assertEquals(children, decor.getChildCount());
        assertTrue(hidden[0]);
    }

    @Test
    public void bridgeBadgesKeyboardAndBlobDownloads() throws Exception {
        ActMain main = launch();
        DnJavascript bridge = new DnJavascript(main);
        // The count goes out in a broadcast extra, badge_count, and also reaches the alarm tab's
        // badge after queued work runs.
        bridge.updateIconBadge(4, "alarm");
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(4, broadcasts.get(broadcasts.size() - 1).getIntExtra("badge_count", -1));
        advance(10);
        TextView badge = alarmTabBadge();
        assertEquals("4", badge.getText().toString());

        android.view.inputmethod.InputMethodManager ime = (android.view.inputmethod.InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(main).setCurrentFocus(ActMain.mainWb);  // the user is on a field of the page
        bridge.showKeyboard();
        assertTrue(shadowOf(ime).isSoftInputVisible());
        bridge.hideKeyboard();
        assertFalse(shadowOf(ime).isSoftInputVisible());

        // The Base64 data is decoded and written to the app's own Downloads folder. It is then
        // opened with ACTION_VIEW through a content URI under the provider authority, with the
        // MIME type given.
        bridge.getBase64FromBlobData(Base64.encodeToString("%PDF-1.4".getBytes(), Base64.DEFAULT), "order.pdf", "application/pdf");
        File saved = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "order.pdf");
        assertEquals("%PDF-1.4", new String(java.nio.file.Files.readAllBytes(saved.toPath())));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.belvatix.doznut.provider/external_files/Download/order.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());

        // A file name with parent-directory segments writes nothing outside the app folder and
        // shows the download-failed toast.
        bridge.getBase64FromBlobData(Base64.encodeToString("x".getBytes(), Base64.DEFAULT), "../../escape.txt", "text/plain");
        assertFalse(new File(main.getExternalFilesDir(null).getParentFile(), "escape.txt").exists());
        assertEquals("다운로드에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorsAndCrashesAreReported() throws Exception {
        ActMain main = launch();
        // The typed null selects the WebResourceRequest overload of onReceivedHttpError.
        WebResourceRequest request = null;
        client().onReceivedHttpError(ActMain.mainWb, request, new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
        client().onReceivedError(ActMain.mainWb, -2, "net::ERR_NAME_NOT_RESOLVED", "https://shop.example/x");
        waitFor("two reports", () -> requests("set_error").size() == 2);
        // For an HTTP error, the reason phrase is reported as the error log.
        assertEquals("Bad Gateway", requests("set_error").get(0).get("error_log"));
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, and the report begins with that constant's name
        // in brackets.
        assertTrue(requests("set_error").get(1).get("error_log").startsWith("[ERROR_HOST_LOOKUP]"));

        // an API call that fails (the server refuses a device it does not know)
        new ClsSetting(main).setDeviceCode("Dunknown");
        new ClsDnApi(main).setLogin("member1");
        waitFor("the failed call's report", () -> requests("set_error").size() == 3);
        assertTrue(requests("set_error").get(2).get("error_log").startsWith(ApiServer.BASE_URL + "/android/set_login2.cm"));

        // An exception left uncaught on another thread is still reported, with type "app_finish"
        // and the exception message in its log.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        crash.start();
        crash.join();
        waitFor("the crash report", () -> requests("set_error").size() == 4);
        Map<String, String> report = requests("set_error").get(3);
        assertEquals("app_finish", report.get("type"));
        assertTrue(report.get("error_log").contains("crash for the report"));
    }

    @Test
    public void losingTheNetworkIsToldToTheUser() {
        launch();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected before the connectivity broadcast, so no
        // network is left.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        advance(10);
        assertEquals("Please check your network connection", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }

    @Test
    public void settingsKeepThePushChoicesAndOreoHandsOnToTheChannel() {
        // setup runs create, start and resume. The choices are read back only after pause, so they
        // are expected to be saved then.
        org.robolectric.android.controller.ActivityController<ActSetting> controller = Robolectric.buildActivity(ActSetting.class).setup();
        ActSetting screen = controller.get();
        screen.findViewById(R.id.setting_push_sound).performClick();
        screen.findViewById(R.id.setting_alarm_alarm_popup_off).performClick();
        screen.findViewById(R.id.setting_do_not_disturb).performClick();
        ((TextView) screen.findViewById(R.id.setting_dnd_start)).setText("11:30");
        controller.pause();
        ClsSetting setting = new ClsSetting(app);
        // Only sound was toggled off; alarm and vibrate stay on.
        assertFalse(setting.getPushSound());
        assertTrue(setting.getPushAlarm() && setting.getPushVibrate() && setting.getDoNotDisturb());
        assertEquals("setting_alarm_alarm_popup_off", setting.getPushAlarmPopup());
        assertEquals("11:30", setting.getDoNotDisturbStartTime());

        // ActSettingOreo starts the system channel settings for the app's notification channel and
        // finishes itself.
        ActSettingOreo oreo = Robolectric.buildActivity(ActSettingOreo.class).setup().get();
        Intent channel = shadowOf(oreo).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals(app.getString(R.string.notification_channel_id), channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertTrue(oreo.isFinishing());
    }

    /**
     * This JsResult's receiver does nothing. getResult reports whether confirm or cancel was
     * called on it.
     */
    private static JsResult jsResult() {
        return new JsResult(result -> { });
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

}
