/*
 * Receives Firebase data messages and turns each one into a system notification that opens the app
 * with the message's title, text, image and link. onMessageReceived reports the receipt and,
 * depending on OS version and settings, calls setNotiData, which copies the payload into fields.
 * setNotiCommon then fills the other shared fields the builders read (pending intent, defaults,
 * icons, picture) and picks one builder by OS version. These fields carry a single message from
 * step to step, so each step must run after the one before it. When the screen is off, showing a
 * notification may take a static wake lock that a timer releases 15 seconds later.
 */
package norvaro;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.belvatix.doznut.R;
import com.galritro.doznut.ActIntro;
import com.galritro.doznut.ActMain;
import com.galritro.doznut.ClsDn;
import com.galritro.doznut.ClsDnApi;
import com.galritro.doznut.ClsLang;
import com.galritro.doznut.ClsSetting;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FireBaseMessagingService extends FirebaseMessagingService {

    private Context context;
    private FcmMethod fcmMethod;
    private ClsDn dn;
    private ClsDnApi dnApi;
    private ClsLang lang;
    private ClsSetting setting;

    private Bitmap bitmap;
    private Bitmap pushImgBitmap = null;
    private PendingIntent pendingIntent;

    private NotificationManager notificationManager;
    /**
     * Static, so it is shared by every instance of the service and by the timer threads that call
     * offScreen.
     */
    private static PowerManager.WakeLock cpuWakeLock;

    /**
     * Filled only below Android O and read by setNotiOverJellyBeanUnderOreo. It decides whether
     * the notification is shown and whether the screen is woken.
     */
    private String pushAlarmPopup = "";

    private String pushTitle = "";
    private String pushMsg = "";
    private String pushImg = "";
    private String alarmIdx = "";
    /**
     * Unread count from the server. It feeds the summary text, the launcher badge and nothing else
     * in this class.
     */
    private int pushCnt = 0;
    private int launch_resource = 0;
    /**
     * Bit mask of Notification.DEFAULT_* flags built in setNotiCommon and passed to every builder.
     */
    private int setDefaults = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        dn = new ClsDn(this);
        dnApi = new ClsDnApi(this);
        lang = new ClsLang(this);
        setting = new ClsSetting(this);
        fcmMethod = new FcmMethod(this);
    }

    @Override
    public void onNewToken(String token) {
        dn.dnLog("d", "기존 토큰이 변경되었습니다.");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();

        // Messages with no data payload are ignored entirely: no receipt is logged and no
        // notification is shown.
        if (data.isEmpty()) {
            return;
        }

        if (setting.getAllPushLog()) {
            // The log names this message's alarm, read from its data (setNotiData assigns the
            // alarmIdx field only afterwards).
            dnApi.pushReceiveComplete(data.get("alarm_idx"));
        } else if (setting.getSitePushLog()) {
            dnApi.pushReceiveComplete(data.get("alarm_idx"));
        }

        // From Android O on, sound and visibility are left to the notification channel, so the
        // app's own push and do-not-disturb settings are checked only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setNotiData(data);
        } else {
            if (setting.getPushAlarm()) {
                if (!checkDoNotDisturbTime()) {
                    this.setNotiData(data);
                }
            }
        }

    }

    private void setNotiData(Map<String, String> data) {

        // a message without a url opens the site's home page
        String url = data.get("url") == null ? "" : data.get("url");
        pushTitle = data.get("title");
        pushMsg = data.get("msg");
        pushImg = data.get("img");
        alarmIdx = data.get("alarm_idx");

        // The count is fetched with the token kept by FcmMethod, not one taken from the message.
        pushCnt = dnApi.getPushCnt(fcmMethod.getFcmToken());

        // HTML 인코딩된 & 복원
        if(!url.isEmpty()){
            url = url.replace("&amp;", "&");
        }

        HashMap<String, String> pushData = new HashMap<>();
        pushData.put("pushTitle", pushTitle);
        pushData.put("pushMsg", pushMsg);
        pushData.put("pushImg", pushImg);
        pushData.put("pushUrl", url);
        pushData.put("alarmIdx", alarmIdx);

        this.setNotiCommon(pushData);
    }

    private void setNotiCommon(HashMap<String, String> pushData) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            pushAlarmPopup = setting.getPushAlarmPopup();
        }

        Intent intent;
        // A running task of this app reopens ActMain; otherwise ActIntro starts the app from the
        // beginning.
        if (checkTask()) {
            intent = new Intent(this, ActMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(this, ActIntro.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // The whole payload travels as a serializable HashMap extra under the key "pushData".
        intent.putExtra("pushData", pushData);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android S and later require a mutability flag on every PendingIntent. Request code 0
            // with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are replaced by
            // the latest message.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        {
            // Each message starts from no defaults, so a sound or vibration turned off in the
            // settings does not stay on from an earlier message.
            setDefaults = 0;
            // On O and later, sound and vibration are always requested here, because the channel
            // has the final say.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setDefaults = setDefaults | Notification.DEFAULT_SOUND;
                setDefaults = setDefaults | Notification.DEFAULT_VIBRATE;
            } else {
                if (setting.getPushSound()) setDefaults = setDefaults | Notification.DEFAULT_SOUND;
                if (setting.getPushVibrate()) setDefaults = setDefaults | Notification.DEFAULT_VIBRATE;
            }

            BitmapDrawable bd;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bd = (BitmapDrawable)getResources().getDrawable(R.mipmap.ic_launcher, null);
            } else {
                bd = (BitmapDrawable)getResources().getDrawable(R.mipmap.ic_launcher);
            }

            if (bd != null) {
                // The launcher icon becomes the large icon. If the drawable is null, bitmap keeps
                // whatever an earlier message left in it.
                bitmap = bd.getBitmap();
            }

            // 이미지 파일 읽기: each message starts with no picture of its own
            pushImgBitmap = null;
            if (pushImg != null && pushImg.length() > 0) {

                // Downloaded on the calling thread before any notification is built; a null result
                // simply leaves the picture out.
                pushImgBitmap = dnApi.imgDownload(pushImg);

            }

            // getIdentifier returns 0 when no ic_alarm mipmap exists, which makes the builders
            // fall back to ic_launcher.
            launch_resource = getResources().getIdentifier("ic_alarm", "mipmap", this.getPackageName());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    this.setNotiOverJellyBeanUnderOreo();
                } else {
                    this.setNotiOverOreo();
                }
            } else {
                this.setNotiUnderJellyBean();
            }

            // mainWb is a static web view on ActMain. The script is posted to its thread because
            // loadUrl must run on the UI thread.
            if (ActMain.mainWb != null) {
                ActMain.mainWb.post(new Runnable() {
                    @Override
                    public void run() {
                        ActMain.mainWb.loadUrl("javascript:ALARM_BADGE.runAlarmBadgeSystem()");
                    }
                });
            }

            dn.updateIconBadge("alarm", context, pushCnt);
        }

    }

    private void setNotiOverOreo() {

        Notification.Builder builder = new Notification.Builder(this, this.getString(R.string.notification_channel_id));

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);

        // Both setStyle calls pass the same BigTextStyle, so it ends up with both the full message
        // and a summary. For example, pushCnt 3 gives "3" followed by the "not_read_message" text.
        builder.setTicker(pushTitle).
            setContentTitle(pushTitle).
            setContentText(pushMsg).
            setWhen(System.currentTimeMillis()).
            setShowWhen(true).
            setContentIntent(pendingIntent).
            setAutoCancel(true).
            setPriority(Notification.PRIORITY_HIGH).
            setDefaults(setDefaults).
            setLargeIcon(this.bitmap).
            setStyle(bigTextStyle.bigText(pushMsg)).
            setStyle(bigTextStyle.setSummaryText(pushCnt + lang.getLang("not_read_message")));

        if (launch_resource > 0) {
            builder.setSmallIcon(launch_resource);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        // A downloaded picture replaces the text style with a big-picture style carrying the
        // title, message and image.
        if (pushImgBitmap != null) {
            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(builder);
            bigPictureStyle.setBigContentTitle(pushTitle).setSummaryText(pushMsg).bigPicture(pushImgBitmap);
            builder.setStyle(bigPictureStyle);
        }

        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(this.getString(R.string.notification_channel_id));

        // Without the channel nothing is posted; if the main activity exists it is asked to create
        // the channel, so this message is still not shown.
        if (notificationChannel != null) {
            if (notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                if (this.isOnScreen()) {
                    // Notification id 0 is used every time, so each new push replaces the one
                    // before it.
                    notificationManager.notify(0, builder.build());
                } else {
                    this.onScreen(this);
                    notificationManager.notify(0, builder.build());
                    Timer myTimer = new Timer();
                    TimerTask myTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            offScreen();
                        }
                    };
                    // 15000 ms after the notification, offScreen releases whatever lock is then
                    // held in the static field.
                    myTimer.schedule(myTimerTask, 15000);
                }
            }
        } else if (ActMain.mainAct != null) {
            ((ActMain) ActMain.mainAct).createNotificationChannel();
        }

    }

    private void setNotiOverJellyBeanUnderOreo() {

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, this.getString(R.string.notification_channel_id));
        } else {
            builder = new Notification.Builder(this);
        }

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);

        builder.setTicker(pushTitle).
            setContentTitle(pushTitle).
            setContentText(pushMsg).
            setWhen(System.currentTimeMillis()).
            setContentIntent(pendingIntent).
            setAutoCancel(true).
            setPriority(Notification.PRIORITY_HIGH).
            setDefaults(setDefaults).
            setLargeIcon(this.bitmap).
            setStyle(bigTextStyle.bigText(pushMsg)).
            setStyle(bigTextStyle.setSummaryText(pushCnt + lang.getLang("not_read_message")));

        if (launch_resource > 0) {
            builder.setSmallIcon(launch_resource);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        if (pushImgBitmap != null) {
            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(builder);
            bigPictureStyle.setBigContentTitle(pushTitle).setSummaryText(pushMsg).bigPicture(pushImgBitmap);
            builder.setStyle(bigPictureStyle);
        }

        // 팝업 설정에 따라 알림 표시 및 화면 켜기
        if (!"setting_alarm_alarm_popup_off".contentEquals(pushAlarmPopup)) {
            if (this.isOnScreen()) {
                notificationManager.notify(0, builder.build());
            } else {
                if (!"setting_alarm_alarm_popup_onscreen_receive".contentEquals(pushAlarmPopup)) {
                    this.onScreen(this);
                    notificationManager.notify(0, builder.build());
                    Timer myTimer = new Timer();
                    TimerTask myTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            offScreen();
                        }
                    };
                    myTimer.schedule(myTimerTask, 15000);
                }
            }
        }

    }


    private void setNotiUnderJellyBean() {

        // Fills in the same text, intent, defaults and icons as the other builders, but with no
        // style and no picture.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, this.getString(R.string.notification_channel_id));

        builder.setTicker(pushTitle).
            setContentTitle(pushTitle).
            setContentText(pushMsg).
            setWhen(System.currentTimeMillis()).
            setContentIntent(pendingIntent).
            setAutoCancel(true).
            setPriority(Notification.PRIORITY_HIGH).
            setDefaults(setDefaults).
            setLargeIcon(this.bitmap);

        // The same small-icon fallback as the other builders when ic_alarm is missing.
        if (launch_resource > 0) {
            builder.setSmallIcon(launch_resource);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

    }

    private boolean isOnScreen() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Reports whether the display is on, which decides if a wake lock is needed before
        // notifying.
        if (pm.isScreenOn()) {
            return true;
        }
        return false;
    }

    /* WakeLock Start */
    private void onScreen(Context context){
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The bright screen lock with ACQUIRE_CAUSES_WAKEUP turns the display on. ON_AFTER_RELEASE
        // keeps it on for a short while after the timer releases the lock.
        int levelAndFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
        // The lock is static: a second push before the timer fires releases the earlier lock
        // before it takes a new one, so no lock is left held.
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) cpuWakeLock.release();
        cpuWakeLock = pm.newWakeLock(levelAndFlags, "hello");
        cpuWakeLock.acquire();
    }

    private void offScreen(){
        // Nulling the field after release keeps a later timer, or the check in onScreen, from
        // releasing the same lock twice.
        if(cpuWakeLock != null){
            cpuWakeLock.release();
            cpuWakeLock = null;
        }
    }
    /* WakeLock End */

    private boolean checkDoNotDisturbTime() {
        Date now = new Date();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        String nowTime = timeFormat.format(now);
        String startTime = setting.getDoNotDisturbStartTime();
        String startTimeAmPm = setting.getDoNotDisturbStartTimeAmPm();
        String endTime = setting.getDoNotDisturbEndTime();
        String endTimeAmPm = setting.getDoNotDisturbEndTimeAmPm();

        // 12-hour times to 24-hour ones: "12:xx" PM is 12:xx and "12:xx" AM is 00:xx.
        String[] startTimeConvert = startTime.split(":");
        // Turns the stored 12-hour time into 24-hour form, e.g. "07:30" PM becomes 7 % 12 + 12 =
        // 19, giving "19:30". A value with no colon or no number throws here, before the
        // do-not-disturb setting is checked.
        startTimeConvert[0] = String.valueOf(Integer.valueOf(startTimeConvert[0]) % 12 + ("PM".contentEquals(startTimeAmPm) ? 12 : 0));
        startTime = startTimeConvert[0] + ":" + startTimeConvert[1];

        String[] endTimeConvert = endTime.split(":");
        endTimeConvert[0] = String.valueOf(Integer.valueOf(endTimeConvert[0]) % 12 + ("PM".contentEquals(endTimeAmPm) ? 12 : 0));
        endTime = endTimeConvert[0] + ":" + endTimeConvert[1];

        try {
            // Formatting and then parsing "now" drops the date and seconds, so all three Dates
            // fall on the same epoch day and compare by minute alone.
            Date nowDate = timeFormat.parse(nowTime);
            Date startDate = timeFormat.parse(startTime);
            Date endDate = timeFormat.parse(endTime);

            if (setting.getDoNotDisturb()) { // 방해금지 설정 유무
                // A window that crosses midnight, e.g. 22:00 to 06:00, starts after it ends: it
                // holds from its start until midnight and from midnight until its end.
                if (startDate.after(endDate) ? nowDate.after(startDate) || nowDate.before(endDate) : nowDate.after(startDate) && nowDate.before(endDate)) {
                    return true;
                } else if (nowDate.equals(startDate) || nowDate.equals(endDate)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only after a ParseException, which lets the notification through.
        return false;
    }

    private boolean checkTask() {
        boolean isAppActive = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        // Looks at up to 100 running tasks for one whose top activity belongs to this package.
        List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(100);

        for (int i=0; i<taskList.size(); i++) {
            String strPackname = taskList.get(i).topActivity.getPackageName() ;

            String currentPackageName = context.getPackageName();

            if (strPackname.contentEquals(currentPackageName) == true) {
                isAppActive = true;
                break;
            }
        }
        return isAppActive;
    }

}
