package norvaro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 저장된 FCM 토큰
 */
public class TokenPreferenceUtil {
    private static TokenPreferenceUtil tokenPreferenceUtil;
    private SharedPreferences pref;

    private TokenPreferenceUtil(Context con) {
        pref = con.getSharedPreferences("fcm", Context.MODE_PRIVATE);
    }

    public static synchronized TokenPreferenceUtil instance(Context con) {
        if (tokenPreferenceUtil == null) tokenPreferenceUtil = new TokenPreferenceUtil(con);
        return tokenPreferenceUtil;
    }

    public String getFcmToken() { return pref.getString("fcmToken", ""); }

    public void putFcmToken(String token) { pref.edit().putString("fcmToken", token).apply(); }

    public void deleteFcmToken() { pref.edit().remove("fcmToken").apply(); }
}
