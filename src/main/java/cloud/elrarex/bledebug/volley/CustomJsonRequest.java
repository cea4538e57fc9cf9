/*
 * Wraps a Volley string request so that the body is parsed as JSON and handed to a JSON listener.
 * parseNetworkResponse turns the raw bytes into text, and Volley runs it off the main thread.
 * deliverResponse then parses that text, chooses what the listener receives, and routes any parse
 * failure to deliverError. Each instance tags its log lines with a short id taken from the clock,
 * together with the URL path.
 */
package cloud.elrarex.bledebug.volley;

import android.content.Context;
import android.net.Uri;

import cloud.elrarex.bledebug.Utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonRequest extends StringRequest {
    private final Context mContext;
    private final Uri mURI;
    private final Response.ErrorListener errorListener;
    private final Response.Listener<JSONObject> listener;
    private VolleyError lastError;
    private final Map<String, String> params;
    private final boolean authorisation;
    private final String rqID;
    private boolean logFullResponse = false;
    public CustomJsonRequest(Context context,
                             int method,
                             String url,
                             Map<String, String> params,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener,
                             boolean authorisation) {
        // No listeners go to StringRequest because deliverResponse and deliverError are overridden
        // and call the listeners kept in this class.
        super(
        method,
                url,
        null,
        null
        );

        mContext = context;
        mURI = Uri.parse(url);
        this.listener = listener;
        this.errorListener = errorListener;
        this.params = params;
        this.authorisation = authorisation;
        // Drops the first five digits of the millisecond clock, so 1234567890123 becomes 67890123.
        // Two requests created in the same millisecond share an id.
        rqID = String.valueOf(System.currentTimeMillis()).substring(5);
        Utils.logData("["+rqID+":"+mURI.getPath()+"] JSON request to "+url+" with params "+params);
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Utils.logData("["+rqID+":"+mURI.getPath()+"] Response arrived: "+(response.data != null ? response.data.length+" bytes" : "NULL?!?"));
        try {
            // The charset comes from the response headers. A null body makes this constructor
            // throw, and the catch turns that into a ParseError.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        JSONObject jResponse = new JSONObject();
        try {
            jResponse = new JSONObject(response);
            if (logFullResponse) Utils.logData(jResponse.toString(2));
            JSONObject jData = jResponse.optJSONObject("data");
            Utils.logData("["+rqID+":"+mURI.getPath()+"] Response "+(jResponse.optBoolean("isok")?"":"NOT ")+"OK"+(jData != null ? ", dataLen: "+jData.length() : ", no data; will return full JSON object."));
            // A body carrying all four token fields is passed on whole. Otherwise an ok reply is
            // unwrapped to its data object when one exists, so {"isok":true,"data":{"a":1}} yields
            // {"a":1}. A reply whose isok is missing or false reaches the success listener
            // unchanged.
            if (jResponse.has("access_token") && jResponse.has("refresh_token") && jResponse.has("token_type") && jResponse.has("expires_in")) {
                listener.onResponse(jResponse);
            }else if (jResponse.optBoolean("isok")) {
                listener.onResponse(jData == null ? jResponse : jData);
            }else{
                listener.onResponse(jResponse);
            }
        } catch (JSONException e) {
            Utils.logData("Error checking response for ISOK: " + e.getMessage());
            e.printStackTrace();
            // A body that is not valid JSON goes to the error listener, not to the success one.
            deliverError(new ParseError(e));
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // The error is kept before the optional listener is called; with a null listener the error
        // is only recorded.
        lastError = error;
        if (errorListener != null) errorListener.onErrorResponse(error);
    }

    public void setLogFullResponse(boolean logFullResponse) {
        this.logFullResponse = logFullResponse;
    }
}
