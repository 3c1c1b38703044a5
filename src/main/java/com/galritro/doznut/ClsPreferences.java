/*
 * Thin string-only wrapper over SharedPreferences. Each file name selects a separate private
 * preferences file, so the same key in "setting" and "lang" never collides.
 */
package com.galritro.doznut;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 저장/조회 ( file : Preferences 파일명, "appData" 등 )
 */
public class ClsPreferences {

    public String getPreferences(Context con, String file, String key, String defaultValue) {
        SharedPreferences pref = con.getSharedPreferences(file, Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

    public void setPreferences(Context con, String file, String key, String value) {
        SharedPreferences pref = con.getSharedPreferences(file, Context.MODE_PRIVATE);
        // apply updates memory at once and writes to disk in the background, so a following
        // getPreferences already sees the new value.
        pref.edit().putString(key, value).apply();
    }
}
