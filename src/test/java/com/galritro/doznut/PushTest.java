/*
 * Exercises the app's push handling under Robolectric: the FCM token upload at launch, messages
 * delivered to FireBaseMessagingService, the notifications, logs and badges that follow, opening a
 * notification, and the do-not-disturb and pre-Oreo paths reached through reflection.
 * ApiServer.sendPush registers a message on the server and returns its data map. startService
 * turns that map into a messaging intent for one ServiceController that lives for the whole test.
 * receive then waits until the notification and that message's launcher badge broadcast have both
 * appeared. appRuns puts ActMain's task on top before messages are delivered.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.belvatix.doznut.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import norvaro.FireBaseMessagingService;
import norvaro.TokenPreferenceUtil;
import stubserver.ApiServer;

public class PushTest extends AppTest {

    @Test
    public void tokenIsSentOnlyWhenNewOrChanged() {
        launch();
        // The first launch stores a token with the "fcm-" prefix and uploads that same value as
        // fcm_id.
        String token = TokenPreferenceUtil.instance(app).getFcmToken();
        assertTrue(token.startsWith("fcm-"));
        assertEquals(token, requests("set_fcm_id").get(0).get("fcm_id"));

        // A second launch with the stored token unchanged must not upload again, so the count
        // stays at 1.
        launch();
        assertEquals(1, requests("set_fcm_id").size());

        // Storing a different token makes the next launch upload once more (count 2), and
        // afterwards the stored token is the one from the first launch again.
        TokenPreferenceUtil.instance(app).putFcmToken("fcm-earlier");
        launch();
        assertEquals(2, requests("set_fcm_id").size());
        assertEquals(token, TokenPreferenceUtil.instance(app).getFcmToken());
    }

    @Test
    public void aPushIsLoggedNotifiedAndCounted() {
        ActMain main = launch();
        String device = new ClsSetting(main).getDeviceCode();
        // Two messages go to this device on the server but only the second reaches the service;
        // the badges below are expected to read 2.
        ApiServer.sendPush(device, "Earlier", "unread", "/", "");
        Map<String, String> data = ApiServer.sendPush(device, "Sale", "Today only", "/event", ApiServer.BASE_URL + "/files/member.png");
        // Marks the app's task as running before delivery, so the running-app path is the one
        // checked here.
        appRuns(main);

        Notification notification = receive(data);
        // The service logs the message by sending its alarm_idx to set_push_log.
        assertEquals(data.get("alarm_idx"), requests("set_push_log").get(0).get("alarm_idx"));
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today only", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(main.getString(R.string.notification_channel_id), notification.getChannelId());
        // The tap intent targets ActMain and carries a HashMap extra pushData whose pushUrl is the
        // message's url.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActMain.class.getName(), tap.getComponent().getClassName());
        assertEquals("/event", ((HashMap<?, ?>) tap.getSerializableExtra("pushData")).get("pushUrl"));

        // The service asks the page to refresh its badge by loading this javascript url into the
        // main WebView.
        waitFor("the page's badge refresh", () -> "javascript:ALARM_BADGE.runAlarmBadgeSystem()".equals(loadedUrl(ActMain.mainWb)));
        // the service posts the page's refresh before it sends the launcher badge from its own thread
        waitFor("the launcher badge of 2", () -> {
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            // Only the newest broadcast is checked, and a missing badge_count reads as -1, so an
            // older badge broadcast or one without a count never passes.
            Intent badge = broadcasts.get(broadcasts.size() - 1);
            return "android.intent.action.BADGE_COUNT_UPDATE".equals(badge.getAction()) && badge.getIntExtra("badge_count", -1) == 2;
        });
        TextView tabBadge = alarmTabBadge();
        waitFor("the alarm tab's badge", () -> tabBadge.getVisibility() == View.VISIBLE && "2".contentEquals(tabBadge.getText()));

        // the next message, without a picture, to the same running service shows its text
        Notification plain = receive(ApiServer.sendPush(device, "Notice", "No picture", "/", ""));
        // Without a picture there is no EXTRA_PICTURE, and the text uses the big-text template
        // instead.
        assertNull(plain.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(Notification.BigTextStyle.class.getName(), plain.extras.getString(Notification.EXTRA_TEMPLATE));

        // a message without data is not shown
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes the zero count below reflect only the empty message.
        nm.cancelAll();
        startService(Collections.emptyMap());
        // The half second gives the service time to act before asserting that nothing was shown;
        // set_push_log still holds only the two messages shown so far.
        advance(500);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(2, requests("set_push_log").size());

        // a message without a url is shown and opens the home page
        Map<String, String> noUrl = ApiServer.sendPush(device, "Hello", "Welcome", null, "");
        // sendPush is given a null url but the returned map still gets a url key, so it is removed
        // to send a message that has no url at all; pushUrl then comes through as an empty string.
        noUrl.remove("url");
        Notification home = receive(noUrl);
        assertEquals("", ((HashMap<?, ?>) shadowOf(home.contentIntent).getSavedIntent().getSerializableExtra("pushData")).get("pushUrl"));
    }

    @Test
    public void aPushWhileTheAppIsNotRunningAndTheServerIsOutOfReach() {
        ActMain main = launch();
        String device = new ClsSetting(main).getDeviceCode();
        String channel = main.getString(R.string.notification_channel_id);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel(channel);
        ActMain.mainAct = null;  // a new process: the app's screens are not running
        ActMain.mainWb = null;
        // With the server stopped, the service's set_push_log request fails.
        ApiServer.stop();

        // Broadcasts already sent are counted so that waitForBadge only looks at those caused by
        // this message.
        int sent = shadowOf(app).getBroadcastIntents().size();
        startService(ApiServer.sendPush(device, "Sale", "Today only", "/event", ""));
        waitForBadge(sent);
        // The failed log is reported as a toast carrying ClsLang's network_error text.
        waitFor("the failed log's notice", () -> new ClsLang(app).getLang("network_error").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openingAPushMarksItReadAndLoadsItsPage() {
        // Built through a controller rather than launch so that newIntent can hand tap intents to
        // this same running activity.
        ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class).setup();
        ActMain main = waitForSite(controller.get());
        String device = new ClsSetting(main).getDeviceCode();
        appRuns(main);

        // An absolute url on the site's own domain is loaded in the WebView as it stands.
        Map<String, String> data = ApiServer.sendPush(device, "New", "Arrivals", "https://shop.example/New?page=A1", "");
        controller.newIntent(shadowOf(receive(data).contentIntent).getSavedIntent());
        waitFor("the push's page", () -> "https://shop.example/New?page=A1".equals(loadedUrl(ActMain.mainWb)));
        // Opening the message makes the server record its alarm_idx as read, and the following
        // answer hides the alarm tab's badge.
        waitFor("the read mark", () -> ApiServer.isAlarmRead(data.get("alarm_idx")));
        waitFor("the badge from the answer", () -> alarmTabBadge().getVisibility() == View.GONE);

        // a link to another site goes to the browser
        Map<String, String> outside = ApiServer.sendPush(device, "Partner", "Offer", "https://partner.example/offer", "");
        controller.newIntent(shadowOf(receive(outside).contentIntent).getSavedIntent());
        // A url on another domain is not loaded in the WebView; an ACTION_VIEW intent with that
        // url is started instead.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://partner.example/offer", browser.getDataString());

        // a notification that the system showed opens ActIntro with "url" and "alarm_idx"
        Map<String, String> system = ApiServer.sendPush(device, "Notice", "Read me", "/notice", "");
        // ActIntro receives url and alarm_idx as plain extras and starts ActMain; the relative
        // "/notice" is joined to the site domain.
        ActIntro intro = Robolectric.buildActivity(ActIntro.class, new Intent(app, ActIntro.class)
                .putExtra("url", system.get("url")).putExtra("alarm_idx", system.get("alarm_idx"))).setup().get();
        startMain(shadowOf(intro).getNextStartedActivity());
        waitFor("the notice page", () -> "https://shop.example/notice".equals(loadedUrl(ActMain.mainWb)));
        waitFor("its read mark", () -> ApiServer.isAlarmRead(system.get("alarm_idx")));
    }

    @Test
    public void doNotDisturbWindowsHoldAcrossMiddayAndMidnight() throws Exception {
        FireBaseMessagingService service = Robolectric.buildService(FireBaseMessagingService.class).create().get();
        // checkDoNotDisturbTime is private, so it is reached by reflection on a separately built
        // service.
        Method check = FireBaseMessagingService.class.getDeclaredMethod("checkDoNotDisturbTime");
        check.setAccessible(true);
        ClsSetting setting = new ClsSetting(app);
        setting.setDoNotDisturb("Y");
        long now = System.currentTimeMillis();
        boolean pm = new Date(now).getHours() >= 12;

        // Start is an hour ago and end two hours ago, so the window runs forward through midnight
        // and holds now: at 10:30 it is 09:30 to 08:30 and includes 10:30, giving true. Shifted an
        // hour or two ahead, it is 11:30 to 12:30 and excludes 10:30.
        setWindow(setting, now - 3600_000, now - 7200_000);     // 23 hours up to an hour ago
        assertTrue((Boolean) check.invoke(service));
        setWindow(setting, now + 3600_000, now + 7200_000);
        assertFalse((Boolean) check.invoke(service));

        // 12:00 PM to 11:59 PM is noon until 23:59, so the check is true only in the afternoon;
        // the AM window covers midnight until 11:59, so it is true only in the morning.
        setWindow(setting, "12:00", "PM", "11:59", "PM");
        assertEquals(pm, check.invoke(service));
        setWindow(setting, "12:00", "AM", "11:59", "AM");
        assertEquals(!pm, check.invoke(service));

        // With the switch at "N", a window that holds now still gives false.
        setting.setDoNotDisturb("N");
        setWindow(setting, now - 3600_000, now - 7200_000);
        assertFalse((Boolean) check.invoke(service));
    }

    private static void setWindow(ClsSetting setting, long start, long end) {
        // The hh pattern yields a 12-hour clock from 01 to 12 and "a" yields AM or PM in
        // Locale.US; 14:05 becomes "02:05" and "PM", the same form as the literal windows above.
        SimpleDateFormat time = new SimpleDateFormat("hh:mm", Locale.US);
        SimpleDateFormat amPm = new SimpleDateFormat("a", Locale.US);
        setWindow(setting, time.format(new Date(start)), amPm.format(new Date(start)), time.format(new Date(end)), amPm.format(new Date(end)));
    }

    private static void setWindow(ClsSetting setting, String start, String startAmPm, String end, String endAmPm) {
        // All four settings are written each time, so no value from an earlier window carries
        // over.
        setting.setDoNotDisturbStartTime(start);
        setting.setDoNotDisturbStartTimeAmPm(startAmPm);
        setting.setDoNotDisturbEndTime(end);
        setting.setDoNotDisturbEndTimeAmPm(endAmPm);
    }

    @Test
    public void belowOreoEachPushHasItsOwnDefaultsAndOneWakeLock() throws Exception {
        launch();
        FireBaseMessagingService service = Robolectric.buildService(FireBaseMessagingService.class).create().get();
        // setNotiCommon is private and is called with an empty message; it leaves the chosen flags
        // in the private field setDefaults, which is read back below.
        Method notify = FireBaseMessagingService.class.getDeclaredMethod("setNotiCommon", HashMap.class);
        notify.setAccessible(true);
        Method onScreen = FireBaseMessagingService.class.getDeclaredMethod("onScreen", Context.class);
        onScreen.setAccessible(true);
        ClsSetting setting = new ClsSetting(app);
        // SDK_INT is a static field, so it is saved and restored in finally; otherwise the faked
        // level would stay for the rest of the test.
        int sdk = Build.VERSION.SDK_INT;
        // N_MR1 is API 25, the last level before Oreo, where the flags are set on each
        // notification.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            notify.invoke(service, new HashMap<String, String>());
            // By default both sound and vibration are set; with the push sound at "N", only
            // vibration remains.
            assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, (int) ReflectionHelpers.getField(service, "setDefaults"));
            setting.setPushSound("N");
            notify.invoke(service, new HashMap<String, String>());
            assertEquals(Notification.DEFAULT_VIBRATE, (int) ReflectionHelpers.getField(service, "setDefaults"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // Calling onScreen twice releases the first wake lock while the second is held, so only
        // one is held at a time.
        onScreen.invoke(service, service);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        onScreen.invoke(service, service);
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** The device: this app's task is on top. */
    private void appRuns(ActMain main) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(main, ActMain.class);
        // setTasks replaces the task list with this single entry, whose top activity is ActMain.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * FCM delivers the message to the app's messaging service, as the stand-in does; returns what it shows once the
     * service is done with it (the page's badge refresh that it posted has run).
     */
    private Notification receive(Map<String, String> data) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means the size check and get(0) below can only see this message's
        // notification.
        nm.cancelAll();
        int sent = shadowOf(app).getBroadcastIntents().size();
        startService(data);
        waitFor("the notification", () -> shadowOf(nm).size() > 0);
        waitForBadge(sent);
        advance(10);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** The launcher badge that the service sends last for a message, among the broadcasts after the first sent ones. */
    private void waitForBadge(int sent) {
        waitFor("the message's launcher badge", () -> {
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            // Only broadcasts after index sent are searched, and any badge action counts, whatever
            // its count.
            return broadcasts.subList(sent, broadcasts.size()).stream().anyMatch(badge -> "android.intent.action.BADGE_COUNT_UPDATE".equals(badge.getAction()));
        });
    }

    /** The messaging service keeps running between the messages of a test, as on a device. */
    private ServiceController<FireBaseMessagingService> messaging;
    /**
     * Raised before each start, so every startCommand gets a new id; JUnit makes a new test
     * instance per method, so both fields start empty in each test.
     */
    private int startId;

    private void startService(Map<String, String> data) {
        // Each entry of the data map becomes a string extra on the messaging event intent.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (Map.Entry<String, String> entry : data.entrySet()) message.putExtra(entry.getKey(), entry.getValue());
        // The service is created on the first message only and then receives every later start of
        // the test.
        if (messaging == null) messaging = Robolectric.buildService(FireBaseMessagingService.class).create();
        messaging.withIntent(message).startCommand(0, ++startId);
    }
}
