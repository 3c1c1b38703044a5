/*
 * Stores the server's language pack as one JSON string under "langData" in the "lang" preferences
 * file and looks phrases up by key. Every getLang call reparses the whole pack.
 */
package com.galritro.doznut;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 다국어 Class : init_app_info.cm 이 보내는 언어팩을 저장하고 key 로 문구를 돌려준다.
 */
public class ClsLang {
    private Context langCon;
    private ClsPreferences preferences = new ClsPreferences();

    public ClsLang(Context con) {
        this.langCon = con;
    }

    /**
     * @return 언어팩의 문구, 없으면 ""
     */
    public String getLang(String key) {
        // A missing key, a missing pack or malformed JSON all return "", so callers test for ""
        // and fall back to their own text.
        try {
            JSONObject langData = new JSONObject(preferences.getPreferences(langCon, "lang", "langData", "{}"));
            return langData.optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Besides the pack, this also records the pack's version in ClsSetting.
     */
    public void setLang(String langVersion, JSONObject langData) {
        preferences.setPreferences(langCon, "lang", "langData", langData.toString());
        new ClsSetting(langCon).setLangVersion(langVersion);
    }
}
