/*
 * Narrows CustomJsonRequest for the app's GET calls. It hands every parsed reply to the listener
 * whole, without the parent's data unwrapping, and adds headers set through its setters. MyVolley
 * creates it, sets the requested-with header and, when asked, the authorization header, then
 * queues it. The listeners are kept again here because the overridden delivery methods call them
 * directly.
 */
package cloud.elrarex.bledebug.volley;

import android.content.Context;

import cloud.elrarex.bledebug.Utils;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShellyJsonRequest extends CustomJsonRequest {
    private final String rqID;
    private final Response.ErrorListener errorListener;
    private final Response.Listener<JSONObject> listener;
    private String userAgent;
    private String xRequestedWith;
    private String authorisation;
    private final Map<String, String> params;
    private boolean logFullResponse = false;

    public ShellyJsonRequest(Context context,
                             int method,
                             String url,
                             Map<String, String> params,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener,
                             boolean authorisation,
                             int timeout) {
        super(
                context,
                method,
                url,
                params,
                listener,
                errorListener,
                authorisation
        );
        this.params = params;
        this.listener = listener;
        this.errorListener = errorListener;
        // Takes the same kind of clock-based id as the parent, read a second time, so the two ids
        // can differ if the clock ticks between the two reads.
        rqID = String.valueOf(System.currentTimeMillis()).substring(5);
        Utils.logData("[" + rqID + "] MyKiJuniorJsonRequest to " + url + " with params: " + params + " and timeout " + timeout);
    }

    /**
     * Sends all parameters as one JSON string in the "jreq" field
     * */
    @Override
    public Map<String, String> getParams() {
        Map<String, String> reqParams = new HashMap<String, String>();
        // Packs the whole map into one JSON string under jreq, so {a=1} becomes jreq={"a":"1"}. A
        // null or empty map gives an empty map, never null.
        if (params != null && params.size() > 0) {
            reqParams.put("jreq", new JSONObject(params).toString());
        }
        return reqParams;
    }

    @Override
    protected void deliverResponse(String response) {
        // Logs at most the first 1000 characters and appends ... when the body was cut.
        Utils.logData("["+rqID+"] Response: "+response.substring(0, Math.min(response.length(), 1000))+(response.length() > 1000 ? "..." : ""));
        JSONObject jResponse = new JSONObject();
        try {
            jResponse = new JSONObject(response);
            if (logFullResponse) Utils.logData(jResponse.toString(2));
            // Unlike the parent, an ok reply is not unwrapped, so callers such as
            // updateDeviceConfig read isok and data themselves.
            listener.onResponse(jResponse);
        } catch (JSONException e) {
            Utils.logData("[" + rqID + "] Error checking response for ISOK: " + e.getMessage());
            e.printStackTrace();
            // A body that is not valid JSON goes to the error listener, not to the success one.
            deliverError(new ParseError(e));
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // The parent's deliverError is not called, so the error goes to the listener without being
        // stored in the parent.
        Utils.logData("["+rqID+"] JSON ERROR!!!!!1 ");
        if (errorListener != null) errorListener.onErrorResponse(error);
    }

    /**
     * Passing some request headers
     * */
    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // content-type is always sent. The other three headers appear only after their setter has
        // been given a non-null value; the boolean authorisation flag passed to the constructor
        // adds no header by itself.
        headers.put("content-type", "application/json");
        if (userAgent != null) headers.put("user-agent", userAgent);
        if (xRequestedWith != null) headers.put("x-requested-with", xRequestedWith);
        if (authorisation != null) headers.put("authorization", authorisation);
        return headers;
    }

    public boolean isLogFullResponse() {
        return logFullResponse;
    }

    public void setLogFullResponse(boolean logFullResponse) {
        this.logFullResponse = logFullResponse;
    }

    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

    public String getUserAgent() { return userAgent; }

    public void setRequestedWith(String xRequestedWith) { this.xRequestedWith = xRequestedWith; }

    public String getRequestedWith() { return xRequestedWith; }

    public void setAuthorisation(String authorisation) { this.authorisation = authorisation; }

    public String getAuthorisation() { return authorisation; }
}
