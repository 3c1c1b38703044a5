/*
 * Edits the push preferences that ClsSetting stores. onCreate copies each stored value into its
 * checkbox, radio group, time field or AM/PM toggle, and onPause writes them back, so changes
 * persist whenever the screen is left. Checkboxes map to "Y"/"N".
 */
package com.galritro.doznut;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.belvatix.doznut.R;

/**
 * 푸시 설정 ( Oreo 미만 ) : FireBaseMessagingService 가 읽는 값을 저장한다.
 * - PushAlarm, PushSound, PushVibrate, PushAlarmPopup, DoNotDisturb ( 시작/종료 시각 hh:mm, AM/PM )
 */
public class ActSetting extends AppCompatActivity {
    private ClsSetting setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);
        // The popup choice is stored as a radio button's resource entry name, for example the
        // default setting_alarm_alarm_popup_on. getIdentifier below turns that name back into a
        // view id, so stored names must match ids in act_setting.
        setting = new ClsSetting(this);

        ((CheckBox) findViewById(R.id.setting_push_alarm)).setChecked(setting.getPushAlarm());
        ((CheckBox) findViewById(R.id.setting_push_sound)).setChecked(setting.getPushSound());
        ((CheckBox) findViewById(R.id.setting_push_vibrate)).setChecked(setting.getPushVibrate());
        ((CheckBox) findViewById(R.id.setting_do_not_disturb)).setChecked(setting.getDoNotDisturb());
        ((RadioGroup) findViewById(R.id.setting_push_popup)).check(getResources().getIdentifier(setting.getPushAlarmPopup(), "id", getPackageName()));
        ((EditText) findViewById(R.id.setting_dnd_start)).setText(setting.getDoNotDisturbStartTime());
        ((ToggleButton) findViewById(R.id.setting_dnd_start_pm)).setChecked("PM".equals(setting.getDoNotDisturbStartTimeAmPm()));
        ((EditText) findViewById(R.id.setting_dnd_end)).setText(setting.getDoNotDisturbEndTime());
        ((ToggleButton) findViewById(R.id.setting_dnd_end_pm)).setChecked("PM".equals(setting.getDoNotDisturbEndTimeAmPm()));
    }

    /**
     * 화면을 떠날 때 저장 ( 시각은 h:mm 형식일 때만 )
     */
    @Override
    protected void onPause() {
        super.onPause();
        setting.setPushAlarm(yn(R.id.setting_push_alarm));
        setting.setPushSound(yn(R.id.setting_push_sound));
        setting.setPushVibrate(yn(R.id.setting_push_vibrate));
        setting.setDoNotDisturb(yn(R.id.setting_do_not_disturb));
        // Stores the entry name of the checked id, which is the form onCreate resolves with
        // getIdentifier.
        setting.setPushAlarmPopup(getResources().getResourceEntryName(((RadioGroup) findViewById(R.id.setting_push_popup)).getCheckedRadioButtonId()));

        String start = ((EditText) findViewById(R.id.setting_dnd_start)).getText().toString();
        String end = ((EditText) findViewById(R.id.setting_dnd_end)).getText().toString();
        // Accepts hours 1 to 12 with an optional leading zero, followed by two-digit minutes:
        // "9:05" and "09:05" pass, while "13:00" and "9:5" fail. Both fields must pass; otherwise
        // neither time nor either AM/PM toggle is saved, and the previous values remain.
        if (start.matches("(0?[1-9]|1[0-2]):[0-5][0-9]") && end.matches("(0?[1-9]|1[0-2]):[0-5][0-9]")) {
            setting.setDoNotDisturbStartTime(start);
            setting.setDoNotDisturbStartTimeAmPm(((ToggleButton) findViewById(R.id.setting_dnd_start_pm)).isChecked() ? "PM" : "AM");
            setting.setDoNotDisturbEndTime(end);
            setting.setDoNotDisturbEndTimeAmPm(((ToggleButton) findViewById(R.id.setting_dnd_end_pm)).isChecked() ? "PM" : "AM");
        }
    }

    /**
     * Converts a checkbox to the "Y"/"N" string that ClsSetting reads back as a boolean.
     */
    private String yn(int checkBoxId) {
        return ((CheckBox) findViewById(checkBoxId)).isChecked() ? "Y" : "N";
    }
}
