/*
 * A Volley request that sends the caller's map as form parameters. It decodes the body with the
 * charset named in the response headers, using UTF-8 when none is given, and hands the parsed
 * JSONObject to the listener.
 */
package volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * params 를 form 으로 보내고 JSON 객체로 응답을 받는 요청
 */
public class DnVolleyRequest extends Request<JSONObject> {
    private Response.Listener<JSONObject> listener;
    private HashMap<String, String> params;

    public DnVolleyRequest(int method, String url, HashMap<String, String> params,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // An unsupported charset, or a body that is not a JSON object, becomes a ParseError,
            // which Volley delivers to the error listener instead.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // The response's cache headers decide how long Volley's cache keeps this entry.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
