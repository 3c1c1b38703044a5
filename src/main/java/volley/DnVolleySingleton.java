/*
 * Builds one RequestQueue on the first getInstance call and returns that same holder to every
 * later caller; synchronized keeps two threads from creating two queues.
 */
package volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * App 전체에서 하나의 Volley RequestQueue
 */
public class DnVolleySingleton {
    private static DnVolleySingleton instance;
    private RequestQueue requestQueue;

    private DnVolleySingleton(Context con) {
        // The application context is used so the queue does not hold on to an activity.
        requestQueue = Volley.newRequestQueue(con.getApplicationContext());
    }

    public static synchronized DnVolleySingleton getInstance(Context con) {
        if (instance == null) instance = new DnVolleySingleton(con);
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
