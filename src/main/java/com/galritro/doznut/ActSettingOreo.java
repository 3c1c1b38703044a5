package com.galritro.doznut;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.belvatix.doznut.R;

/**
 * 푸시 설정 ( Oreo 이상 ) : 소리, 진동은 알림 채널이 정하므로 채널의 시스템 설정 화면으로 보낸다.
 */
public class ActSettingOreo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This channel settings screen exists only from Android 8.0. The extra must be the channel
        // id that notifications are posted on.
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, getString(R.string.notification_channel_id));
        startActivity(intent);
        // Finishes at once so that Back from the system screen skips this empty activity.
        finish();
    }
}
