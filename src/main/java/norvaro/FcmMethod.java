/*
 * Remembers the last push token in TokenPreferenceUtil and tells the caller whether a newly
 * received token differs from it.
 */
package norvaro;

import android.content.Context;
import android.text.TextUtils;

public class FcmMethod {

    private Context fcmCon = null;
    public String fcmToken;

    public FcmMethod(Context con) {
        fcmCon = con;
    }

    /**
     * Returns true and stores the token when nothing was stored or the stored one differs. Returns
     * false and leaves storage alone when the two match. The public fcmToken field is overwritten
     * on every call.
     */
    public boolean checkFcmToken(String token) {
        String preToken = TokenPreferenceUtil.instance(fcmCon.getApplicationContext()).getFcmToken();

        fcmToken = token;
        if (TextUtils.isEmpty(preToken)) {
            TokenPreferenceUtil.instance(fcmCon.getApplicationContext()).putFcmToken(fcmToken);
            return true;
        }
        else if (!preToken.equals(fcmToken)) {
            TokenPreferenceUtil.instance(fcmCon.getApplicationContext()).deleteFcmToken();
            TokenPreferenceUtil.instance(fcmCon.getApplicationContext()).putFcmToken(fcmToken);
            // 변경시 처리
            return true;
        }
        else if (preToken.equals(fcmToken)) {
            // 유지시 처리
            return false;
        }
        return false;
    }

    public String getFcmToken() {
        return TokenPreferenceUtil.instance(fcmCon.getApplicationContext()).getFcmToken();
    }

}
