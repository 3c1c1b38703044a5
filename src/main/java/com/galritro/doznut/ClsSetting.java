/*
 * Typed accessors for app settings, each bound to one key in the "setting" preferences file
 * through ClsPreferences. String settings return their stored text, with a default chosen per key,
 * usually "". Flag settings are written as strings but read through is() as booleans, so their
 * setters take a "Y"/"N" string rather than a boolean.
 */
package com.galritro.doznut;

import android.content.Context;

/**
 * App 설정값 ( ClsPreferences "setting" 파일에 저장 )
 * - "Y"/"N" 으로 저장하고 boolean 으로 읽는 값 : UseLogin, LoginStatus, AllPushLog, SitePushLog, PushAlarm, PushSound, PushVibrate, DoNotDisturb, CheckNoticePermission
 */
public class ClsSetting {
    private static final String FILE = "setting";

    private Context con;
    private ClsPreferences preferences = new ClsPreferences();

    public ClsSetting(Context con) {
        this.con = con;
    }

    private String get(String key, String defaultValue) { return preferences.getPreferences(con, FILE, key, defaultValue); }
    private void set(String key, String value) { preferences.setPreferences(con, FILE, key, value); }
    /**
     * Only an exact "Y" counts as true, so "y", "yes" and "" all read false. The default matters
     * only when the key was never written: PushAlarm reads true on a fresh install, while
     * LoginStatus reads false.
     */
    private boolean is(String key, String defaultValue) { return "Y".equals(get(key, defaultValue)); }

    public String getDeviceCode() { return get("DeviceCode", ""); }
    public void setDeviceCode(String value) { set("DeviceCode", value); }

    public String getUnitCode() { return get("UnitCode", ""); }
    public void setUnitCode(String value) { set("UnitCode", value); }

    public String getUniqueID() { return get("UniqueID", ""); }
    public void setUniqueID(String value) { set("UniqueID", value); }

    public String getLanguage() { return get("Language", ""); }
    public void setLanguage(String value) { set("Language", value); }

    public String getLangVersion() { return get("LangVersion", ""); }
    public void setLangVersion(String value) { set("LangVersion", value); }
    /**
     * Writes "" rather than removing the key, so afterwards getLangVersion returns "" just as it
     * did before any pack was stored.
     */
    public void deleteLangVersion() { set("LangVersion", ""); }

    public String getBrandColor() { return get("BrandColor", ""); }
    public void setBrandColor(String value) { set("BrandColor", value); }

    /**
     * This value and CopyProtection are kept as "Y"/"N" strings with default "N". Unlike the flags
     * further down, they are returned as strings, not turned into booleans.
     */
    public String getUseBrandColorInStatusBar() { return get("UseBrandColorInStatusBar", "N"); }
    public void setUseBrandColorInStatusBar(String value) { set("UseBrandColorInStatusBar", value); }

    public String getCopyProtection() { return get("CopyProtection", "N"); }
    public void setCopyProtection(String value) { set("CopyProtection", value); }

    public String getLocalMoveDomainList() { return get("LocalMoveDomainList", ""); }
    public void setLocalMoveDomainList(String value) { set("LocalMoveDomainList", value); }

    public String getPersonalDomainList() { return get("PersonalDomainList", ""); }
    public void setPersonalDomainList(String value) { set("PersonalDomainList", value); }

    public String getShareMoveDomainList() { return get("ShareMoveDomainList", ""); }
    public void setShareMoveDomainList(String value) { set("ShareMoveDomainList", value); }

    public String getNativeHashKey() { return get("NativeHashKey", ""); }
    public void setNativeHashKey(String value) { set("NativeHashKey", value); }

    public String getLaunchImgUrl() { return get("LaunchImgUrl", ""); }
    public void setLaunchImgUrl(String value) { set("LaunchImgUrl", value); }

    /**
     * ActAlbumListSub compares this value with "join" to choose between a profile upload and a
     * post upload.
     */
    public String getAlbumType() { return get("AlbumType", ""); }
    public void setAlbumType(String value) { set("AlbumType", value); }

    public String getUsedLoginBtn() { return get("UsedLoginBtn", ""); }
    public void setUsedLoginBtn(String value) { set("UsedLoginBtn", value); }

    public boolean isUseLogin() { return is("UseLogin", "N"); }
    public void setUseLogin(String value) { set("UseLogin", value); }

    public boolean getLoginStatus() { return is("LoginStatus", "N"); }
    public void setLoginStatus(String value) { set("LoginStatus", value); }

    public boolean getAllPushLog() { return is("AllPushLog", "N"); }
    public void setAllPushLog(String value) { set("AllPushLog", value); }

    public boolean getSitePushLog() { return is("SitePushLog", "N"); }
    public void setSitePushLog(String value) { set("SitePushLog", value); }

    public boolean getCheckNoticePermission() { return is("CheckNoticePermission", "N"); }
    public void setCheckNoticePermission(String value) { set("CheckNoticePermission", value); }

    /* 푸시 설정 ( ActSetting ) */
    public boolean getPushAlarm() { return is("PushAlarm", "Y"); }
    public void setPushAlarm(String value) { set("PushAlarm", value); }

    /**
     * Sound, like PushAlarm and PushVibrate, defaults to "Y", so notifications with sound and
     * vibration stay on until ActSetting saves "N".
     */
    public boolean getPushSound() { return is("PushSound", "Y"); }
    public void setPushSound(String value) { set("PushSound", value); }

    public boolean getPushVibrate() { return is("PushVibrate", "Y"); }
    public void setPushVibrate(String value) { set("PushVibrate", value); }

    /** setting_alarm_alarm_popup_on, setting_alarm_alarm_popup_onscreen_receive, setting_alarm_alarm_popup_off */
    public String getPushAlarmPopup() { return get("PushAlarmPopup", "setting_alarm_alarm_popup_on"); }
    /**
     * The value is a radio button's resource entry name, which ActSetting resolves with
     * getIdentifier. Any string stored here must therefore match an id in that layout.
     */
    public void setPushAlarmPopup(String value) { set("PushAlarmPopup", value); }

    /**
     * Defaults to "N", so the quiet period stays off until it is enabled.
     */
    public boolean getDoNotDisturb() { return is("DoNotDisturb", "N"); }
    public void setDoNotDisturb(String value) { set("DoNotDisturb", value); }

    /** "hh:mm" with AM/PM */
    public String getDoNotDisturbStartTime() { return get("DoNotDisturbStartTime", "10:00"); }
    /**
     * The defaults make the quiet period run from 10:00 PM to 07:00 AM, crossing midnight.
     * ActSetting writes new times only when both match h:mm with hours from 1 to 12.
     */
    public void setDoNotDisturbStartTime(String value) { set("DoNotDisturbStartTime", value); }

    public String getDoNotDisturbStartTimeAmPm() { return get("DoNotDisturbStartTimeAmPm", "PM"); }
    public void setDoNotDisturbStartTimeAmPm(String value) { set("DoNotDisturbStartTimeAmPm", value); }

    public String getDoNotDisturbEndTime() { return get("DoNotDisturbEndTime", "07:00"); }
    public void setDoNotDisturbEndTime(String value) { set("DoNotDisturbEndTime", value); }

    public String getDoNotDisturbEndTimeAmPm() { return get("DoNotDisturbEndTimeAmPm", "AM"); }
    public void setDoNotDisturbEndTimeAmPm(String value) { set("DoNotDisturbEndTimeAmPm", value); }
}
