package com.galritro.doznut;

import android.app.Activity;

/**
 * Back Key 2번으로 앱 종료 : 첫 번째는 안내 Toast, 2초 안에 한 번 더 누르면 종료
 */
public class ClsBackPressClose {
    private static final long CLOSE_INTERVAL = 2000;

    private long backKeyPressedTime = 0;
    private Activity activity;

    public ClsBackPressClose(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressedMain() {
        // Only a press more than 2000 ms after the last recorded one warns, e.g. a press at 10000
        // warns, 11500 closes, and 12500 would warn again.
        if (System.currentTimeMillis() > backKeyPressedTime + CLOSE_INTERVAL) {
            backKeyPressedTime = System.currentTimeMillis();
            String msg = new ClsLang(activity).getLang("back_press_close");
            new ClsDn(activity).showToast(activity, (!"".contentEquals(msg)) ? msg : "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.");
            return;
        }
        activity.finish();
    }
}
