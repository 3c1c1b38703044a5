/*
 * Keeps one string, the FCM token, under "fcmToken" in the private "fcm" preferences. Each
 * instance() call wraps the same preferences again, and getFcmToken defaults to an empty string.
 */
package norvaro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 저장된 FCM 토큰
 */
public class TokenPreferenceUtil {
    private SharedPreferences pref;

    private TokenPreferenceUtil(Context con) {
        pref = con.getSharedPreferences("fcm", Context.MODE_PRIVATE);
    }

    public static TokenPreferenceUtil instance(Context con) {
        return new TokenPreferenceUtil(con);
    }

    public String getFcmToken() { return pref.getString("fcmToken", ""); }

    public void putFcmToken(String token) { pref.edit().putString("fcmToken", token).apply(); }

    public void deleteFcmToken() { pref.edit().remove("fcmToken").apply(); }
}
