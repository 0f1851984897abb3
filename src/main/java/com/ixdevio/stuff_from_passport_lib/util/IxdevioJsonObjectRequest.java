/*
 * Extends Volley's JSON request so the Accept header, the content type and the body can be set
 * after construction. getHeaders sends only Accept, and only when a value is set. Set form
 * parameters win: the body becomes URL-encoded key=value pairs and the content type says so.
 * Without them, a set content type replaces Volley's default for the JSON body.
 */
package com.ixdevio.stuff_from_passport_lib.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request with an optional Accept header, a settable body content type, and form
 * parameters that, when set, replace the JSON body.
 */
public class IxdevioJsonObjectRequest extends JsonObjectRequest {
    private String acceptHeader = "";
    private String contentType = null;
    private Map<String, String> postParams = null;

    public IxdevioJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public void setAcceptHeader(String value) {
        acceptHeader = value;
    }

    public void setContentType(String value) {
        contentType = value;
    }

    public void setPostparams(Map<String, String> params) {
        postParams = params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map each call, empty when no Accept value is set, including after setting null
        // or "".
        HashMap<String, String> headers = new HashMap<String, String>();
        if (acceptHeader != null && !acceptHeader.isEmpty()) {
            headers.put("Accept", acceptHeader);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        if (postParams != null) {
            return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
        }
        return contentType != null ? contentType : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() {
        if (postParams == null) {
            return super.getBody();
        }
        try {
            StringBuilder body = new StringBuilder();
            // Example: {a=1, b=x y} gives "a=1&b=x+y", in the map's own iteration order, which a
            // HashMap does not fix.
            for (Map.Entry<String, String> entry : postParams.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), getParamsEncoding()))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), getParamsEncoding()));
            }
            return body.toString().getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException e) {
            // Reached only if the params encoding is unknown to the platform; the request then has
            // no body.
            return null;
        }
    }
}
