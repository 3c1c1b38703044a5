/*
 * Splash screen that shows a launch image through ClsDnApi and then hands off to ActMain. When it
 * is opened with a "url" extra, onCreate starts ActMain at once with a pushData map built from
 * that extra and "alarm_idx". startLaunchView starts ActMain either after one second or right
 * away, passing on any pushData map found in this activity's own intent, and then finishes the
 * splash. Pressing back cancels a pending delayed start.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.NetworkImageView;
import com.belvatix.doznut.R;

import java.util.HashMap;

public class ActIntro extends AppCompatActivity {

    /**
     * Created only by startLaunchView(true); it stays null otherwise, which is why onBackPressed
     * checks it before removing messages.
     */
    private Handler handler;
    private HashMap<String, String> pushData = new HashMap<String, String>();
    /**
     * Static reference to the most recently created splash instance, assigned in onCreate and used
     * by startLaunchView to build ClsSetting.
     */
    static Activity introAct;
    private ClsSetting setting                                              = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_intro);

        introAct = this;

        NetworkImageView introImage                                         = findViewById(R.id.introImage);

        Bundle bundle                                                       = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("url")) {
            Log.d("ActIntro", "url: " + bundle.getString("url"));

            // Repackages the push extras under the "pushData" key, the same key startLaunchView
            // forwards, with the keys "pushUrl" and "alarmIdx"; a missing "alarm_idx" gives a null
            // value.
            Intent intent                                                   = new Intent(this, ActMain.class);
            HashMap<String, String> sendData                                = new HashMap<String, String>();
            sendData.put("pushUrl", bundle.getString("url"));
            sendData.put("alarmIdx", bundle.getString("alarm_idx"));
            intent.putExtra("pushData", sendData);

            // The splash is not finished here, so it stays underneath ActMain, and onCreate still
            // goes on to request the launch image.
            startActivity(intent);
        }

        //LaunchImage
        new ClsDnApi(ActIntro.this).getLaunchImg(introImage, "N");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (handler != null) {
            // The delayed start runnable is posted as a message whose what is 0, so this call
            // removes it and ActMain is not started after the splash has closed.
            handler.removeMessages(0);
        }
    }

    //런치뷰 호출
    public void startLaunchView(Boolean isRun){
        // From API 33 the typed overload of getSerializableExtra is used; both branches yield null
        // when the intent carries no "pushData" extra.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Build.VERSION_CODES.TIRAMISU = 33
            pushData = (HashMap<String, String>) getIntent().getSerializableExtra("pushData", HashMap.class);
        } else { // 하위 버전에서 사용하던 기존의 메소드
            pushData = (HashMap<String, String>) getIntent().getSerializableExtra("pushData");
        }
        setting                                                             = new ClsSetting(introAct);

        // True waits 1000 ms on a Handler bound to the calling thread's looper before opening
        // ActMain; false opens it at once. Both paths attach pushData only when it is non-null.
        if(isRun) {
            handler                                                         = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pushData != null) {
                        startActivity(
                                new Intent(getApplicationContext(), ActMain.class).putExtra("pushData", pushData)
                        );
                    } else {
                        startActivity(
                                new Intent(getApplicationContext(), ActMain.class)
                        );
                    }

                    // Passing 0 for both animations turns off the transition, so the splash is
                    // replaced without a visible animation.
                    overridePendingTransition(0, 0);
                    finish();
                }
            }, 1000);
        } else {
            if (pushData != null) {
                startActivity(
                        new Intent(getApplicationContext(), ActMain.class).putExtra("pushData", pushData)
                );
            } else {
                startActivity(
                        new Intent(getApplicationContext(), ActMain.class)
                );
            }

            overridePendingTransition(0, 0);
            finish();
        }
    }
}
