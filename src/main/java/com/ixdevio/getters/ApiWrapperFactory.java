/*
 * Creates IxdevioJsonObjectRequests through a fluent RequestBuilder that holds the method,
 * headers, listeners, and either form params or a JSON body. Several helpers preset paths and
 * methods for comments, node deletion, thumbnail deletion and permissions. The
 * getBMThrowingRequest family and getPodCategoriesRequest instead report the outcome by sending a
 * local broadcast whose "success" extra is true or false. A receiver registered for that action
 * then learns the result without holding a listener. No method here queues a request; each only
 * returns it or a builder.
 */
package com.ixdevio.getters;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.IxdevioJsonObjectRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for IxdevioJsonObjectRequests whose paths are relative to
 * PassportServer.getServerString().
 */
public class ApiWrapperFactory {
    /**
     * Selects the comment target in getCommentBuilder; any value other than POD_PARENT_TYPE is
     * treated as a user.
     */
    public static final int USER_PARENT_TYPE = 0;
    public static final int POD_PARENT_TYPE = 1;

    public static IxdevioJsonObjectRequest getPodCategoriesRequest(final String bmAction) {
        //Success Listener
        Response.Listener<JSONObject> listner = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A new Intent is made per reply, so the action string is the only link to the
                // receiver. On success the whole reply JSON travels as a string in "results"; on
                // error only "success" false is sent.
                Intent bm_intent = new Intent(bmAction);
                bm_intent.putExtra("success", true);
                bm_intent.putExtra("results", JSONObjectInstrumentation.toString(response));
                LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(bm_intent);
            }

        };
        //Error  Listener
        Response.ErrorListener errlistner = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Intent bm_intent = new Intent(bmAction);
                bm_intent.putExtra("success", false);
                LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(bm_intent);
            }

        };

        // The body is null, so this is a plain GET of the pod categories path.
        return new IxdevioJsonObjectRequest(Request.Method.GET, PassportServer.getServerString() + "/content/get_pod_categories", null, listner, errlistner);
    }

    public static IxdevioJsonObjectRequest getBMThrowingRequest(String api, final Intent bm_intent){
        // Without a method or a body, the request is a DELETE.
        return getBMThrowingRequest(api, bm_intent, Request.Method.DELETE);
    }
    public static IxdevioJsonObjectRequest getBMThrowingRequest(String api, final Intent bm_intent, int method){

        RequestBuilder builder = getBuilderForBMThrower(api, bm_intent)
                .setMethod(method);
        return builder.build();
    }
    /**
     * Passing a JSONObject selects POST; getBMThrowingPutRequest does the same with PUT.
     */
    public static IxdevioJsonObjectRequest getBMThrowingRequest(String api, final Intent bm_intent, JSONObject json){

        RequestBuilder builder = getBuilderForBMThrower(api, bm_intent)
                .setMethod(Request.Method.POST)
                .setJsonPostBody(json);
        return builder.build();
    }
    public static IxdevioJsonObjectRequest getBMThrowingPutRequest(String api, final Intent bm_intent, JSONObject json){

        RequestBuilder builder = getBuilderForBMThrower(api, bm_intent)
                .setMethod(Request.Method.PUT)
                .setJsonPostBody(json);
        return builder.build();
    }

    /**
     * Both listeners write into the caller's Intent before broadcasting it, so that Intent object
     * is changed and its action and other extras travel with the result; the JSON reply itself is
     * not attached.
     */
    private static RequestBuilder getBuilderForBMThrower(String api, final Intent bm_intent){
        RequestBuilder builder = getBuilder_api(api)
            .setResponseListener(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    bm_intent.putExtra("success", true);
                    LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(bm_intent);
                }
            })
            .setErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    bm_intent.putExtra("success", false);
                    LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(bm_intent);
                }
            });
        return builder;

    }



	public static RequestBuilder getBuilder_api(String api){
		return getBuilder_url(PassportServer.getServerString() + api);
	}
	public static RequestBuilder getBuilder_url(String url){
		return new RequestBuilder(url);
	}
    public static class RequestBuilder {
        private final String url;
        private int method = Request.Method.GET;
        /**
         * Empty means no value was chosen; build passes the accept header on even when it is
         * empty, but sets a content type only when one was given.
         */
        private String acceptHeader = "";
        private String contentType = "";
        private Response.Listener<JSONObject> responseListener = null;
        private Response.ErrorListener errorListener = null;
        private Map<String, String> params = null;
        private JSONObject jsonPostBody = null;

        private RequestBuilder(String url) {
            this.url = url;
        }
        public IxdevioJsonObjectRequest build() {
            // Missing listeners are replaced with no-ops, so build never hands a null listener to
            // the request, and unset callbacks just ignore the outcome.
            if (responseListener == null) responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }

            };
            if(errorListener==null) errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            };
            IxdevioJsonObjectRequest request = new IxdevioJsonObjectRequest(method, url, jsonPostBody, responseListener, errorListener);
            // Params are set only when present; because setParams and setJsonPostBody clear each
            // other, at most one of params and the JSON body is non-null here.
            if(params!=null)request.setPostparams(params);
            request.setAcceptHeader(acceptHeader);
            if(!contentType.isEmpty()) request.setContentType(contentType);
            return request;
        }

        public RequestBuilder setAcceptHeader(String value) {
            acceptHeader = value;
            return this;
        }
        public RequestBuilder setContentType(String value) {
            contentType = value;
            return this;
        }

        public RequestBuilder setMethod(int method){
            // Only DELETE, PUT, POST and GET are accepted; any other Volley method code throws
            // IllegalArgumentException before the field changes.
            if(method!=Request.Method.DELETE && method!=Request.Method.PUT
                    && method!=Request.Method.POST && method!=Request.Method.GET) throw new IllegalArgumentException("Must be of a known type." );
            this.method = method;
            return this;
        }

        public RequestBuilder setResponseListener(Response.Listener<JSONObject> responseListener) {
            this.responseListener = responseListener;
            return this;
        }

        public RequestBuilder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public RequestBuilder setParams(Map<String, String> params){
            // Clearing the JSON body keeps the two bodies exclusive, so the last setter called
            // wins.
            jsonPostBody = null;
            this.params = params;
            return this;
        }
        public RequestBuilder setJsonPostBody(JSONObject json){
            params = null;
            jsonPostBody = json;
            return this;
        }
    }

	public static RequestBuilder getCommentBuilder(int parentType, String idString, String comment){
        Uri.Builder api = new Uri.Builder();
        // With idString "7", a pod gives /n/7/_/comments and anything else gives
        // /users/7/activity_feed; both are POSTed a body like {"body": comment}.
        if(parentType==POD_PARENT_TYPE){
            api.appendEncodedPath("n").appendEncodedPath(idString).appendEncodedPath("_").appendEncodedPath("comments");
        }else{
            api.appendEncodedPath("users").appendEncodedPath(idString).appendEncodedPath("activity_feed");
        }
        JSONObject bodyJson = null;
        // If put throws, the exception is swallowed and the already created object is posted
        // without a body key.
        try {
            bodyJson = new JSONObject();
            bodyJson.put("body", comment);
        } catch (JSONException e) {}

		RequestBuilder builder = getBuilder_api(api.toString())
                .setAcceptHeader("application/vnd.ixdevio-comment+json;v=1,application/vnd.ixdevio-errors+json")
                .setContentType("application/vnd.ixdevio-comment.add+json;v=1")
                .setMethod(Request.Method.POST)
				.setJsonPostBody(bodyJson);
		return builder;
	}

    /**
     * Builds DELETE /n/<scid>/_ for the node itself; getNodeThumbDeleterBuilder adds an image
     * segment to delete only its thumbnail.
     */
    public static RequestBuilder getNodeDeleterBuilder(String scid){
        Uri.Builder api = new Uri.Builder();
        api.appendEncodedPath("n").appendEncodedPath(scid).appendEncodedPath("_");

        RequestBuilder builder = getBuilder_api(api.toString())
                .setMethod(Request.Method.DELETE);
        return builder;
    }

    public static RequestBuilder getNodeThumbDeleterBuilder(String scid){
        Uri.Builder api = new Uri.Builder();
        api.appendEncodedPath("n").appendEncodedPath(scid).appendEncodedPath("_").appendEncodedPath("image");

        RequestBuilder builder = getBuilder_api(api.toString())
                .setMethod(Request.Method.DELETE);
        return builder;
    }

    public static RequestBuilder getPermissionsBuilder(String nodeScid, String userScid){
        Uri.Builder api = new Uri.Builder();
        api.appendEncodedPath("n").appendEncodedPath(nodeScid).appendEncodedPath("_").appendEncodedPath("permissions");
        // appendPath escapes the user id, while the other segments are appended already encoded.
        // An empty user id leaves the path at /n/<nodeScid>/_/permissions. The method stays GET
        // unless the caller sets another.
        if(!(userScid.isEmpty())) api.appendPath(userScid);

        RequestBuilder builder = getBuilder_api(api.toString());
        return builder;
    }
}
