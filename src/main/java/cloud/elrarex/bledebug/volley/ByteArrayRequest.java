/*
 * Wraps an HTTP call in Volley so that its result is the response body as raw bytes.
 * parseNetworkResponse wraps the body and the cache entry built from the headers in a success, and
 * deliverResponse then hands the bytes to the listener given at construction.
 */
package cloud.elrarex.bledebug.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * A request whose result is the response body as raw bytes.
 */
public class ByteArrayRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;
    private final Map<String, String> params;

    public ByteArrayRequest(int method,
                            String url,
                            Response.Listener<byte[]> listener,
                            Response.ErrorListener errorListener,
                            Map<String, String> params) {
        super(method, url, errorListener);

        this.listener = listener;
        this.params = params;
    }

    /**
     * Volley reads this map to build the body of POST or PUT requests; a null or empty map sends
     * no form body.
     */
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
