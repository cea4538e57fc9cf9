/*
 * Holds one process-wide Volley queue and builds the GET requests the app sends through it. init
 * must run before any request; until then each request method returns without queuing anything,
 * and no listener is called. Every request gets a retry policy with zero retries, so it is tried
 * once and fails after its timeout.
 */
package cloud.elrarex.bledebug.volley;

import android.content.Context;

import cloud.elrarex.bledebug.Preferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class MyVolley {
    private static RequestQueue mRequestQueue;

    private MyVolley(){}

    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public static void requestJSONObjectGET(Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean withAuth) {
        requestJSONObjectGET(context, url, listener, errorListener, withAuth, requestTimeout);
    }

    /**
     * Default timeout in milliseconds for the shorter overload and for the plain-text and byte
     * requests. It is read at each call, so changing it affects only later requests.
     */
    public static int requestTimeout = 10000;

    public static void requestJSONObjectGET(Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean withAuth, int timeout) {
        RequestQueue mRQ = getRequestQueue();
        if (mRQ == null) return;

        ShellyJsonRequest request = new ShellyJsonRequest(context, Request.Method.GET, url, null, listener, errorListener, withAuth, timeout);
        // The header value is the stored token type (Bearer when none is stored), then a space,
        // then the stored auth token.
        if (withAuth) request.setAuthorisation(Preferences.getString(context, "tokenType", "Bearer")+" "+Preferences.getString(context, "authToken"));
        request.setRequestedWith(context.getPackageName());
        // Zero retries means one attempt that gives up after the timeout, for example after 10000
        // ms with the default.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mRQ.add(request);
    }

    public static void requestPlainText(String url, Response.Listener<String> onSuccess, Response.ErrorListener onError) {
        RequestQueue mRQ = getRequestQueue();
        if (mRQ == null) return;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, onSuccess, onError);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRQ.add(stringRequest);
    }

    public static void requestBytes(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        RequestQueue mRQ = getRequestQueue();
        if (mRQ == null) return;

        ByteArrayRequest byteArrayRequest = new ByteArrayRequest(Request.Method.GET, url, listener, errorListener, null);
        byteArrayRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRQ.add(byteArrayRequest);
    }
}
