/*
 * Stand-in for the Naver login SDK's OAuthLoginHandler (not served by a registry): the login's outcome arrives
 * as a message on the main thread and is handed to run(success).
 */
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class OAuthLoginHandler extends Handler {

    public OAuthLoginHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        run(msg.what == 1);
    }

    public abstract void run(boolean success);
}
