/*
 * Builds one log line for a failed Volley request and sends it through ClsDnApi.setError. The line
 * holds the messages of the request's suppressed throwables first, then the error, then its HTTP
 * status when a response came back.
 */
package volley;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galritro.doznut.ClsDnApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 요청 실패 공용 처리 : 실패한 URL ( suppressed Throwable 로 붙어 온다 ) 과 오류를 set_error.cm 으로 보고
 */
public class DoVolleyErrorListener implements Response.ErrorListener {
    private ClsDnApi dnApi;

    public DoVolleyErrorListener(ClsDnApi dnApi) {
        this.dnApi = dnApi;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        StringBuilder errorLog = new StringBuilder();
        // Each suppressed entry adds "message : ", so an entry u with an HTTP 404 response gives
        // "u : <error> (HTTP 404)".
        for (Throwable url : error.getSuppressed()) {
            errorLog.append(url.getMessage()).append(" : ");
        }
        errorLog.append(error);
        if (error.networkResponse != null) errorLog.append(" (HTTP ").append(error.networkResponse.statusCode).append(")");

        try {
            JSONObject data = new JSONObject();
            data.put("type", "app_VolleyError");
            data.put("error_log", errorLog.toString());
            data.put("use_commnet", "");
            dnApi.setError(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
