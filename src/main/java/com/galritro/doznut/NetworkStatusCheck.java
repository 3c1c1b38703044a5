/*
 * On each broadcast it receives, checks the connection through ClsDn and, when none is reported,
 * shows a toast with the localized text or a built-in Korean fallback.
 */
package com.galritro.doznut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 백그라운드 네트워크 상태 리스너 ( CONNECTIVITY_ACTION ) : 연결이 끊기면 안내
 */
public class NetworkStatusCheck extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ClsDn dn = new ClsDn(context);
        if (!dn.getNetworkConnectionStatus()) {
            String msg = new ClsLang(context).getLang("network_status_check");
            dn.showToast(context, (!"".contentEquals(msg)) ? msg : "네트워크 접속상태를 확인해주세요");
        }
    }
}
