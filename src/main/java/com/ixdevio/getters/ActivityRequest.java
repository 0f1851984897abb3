/*
 * Builds a Volley GET for an activity feed and turns the JSON reply into an array of News items.
 * getApiUri makes the path for one of three feed kinds. getBuilder wraps that path in a
 * RequestBuilder, whose Build appends paging parameters, prefixes the server string and returns
 * the ActivityRequest. Volley then calls parseNetworkResponse off the main thread to decode the
 * "news" array, and deliverResponse on the main thread to hand the array to the listener.
 */
package com.ixdevio.getters;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.model.node.News;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRequest extends Request<News[]> {
    public static final String DIRECTION_OLDER = "OLDER_THAN";
    public static final String DIRECTION_NEWER = "NEWER_THAN";

    public static final int FEED_TYPE_APP = 0;
    public static final int FEED_TYPE_USER = 1;
    public static final int FEED_TYPE_LOGGED = 2;

	private Response.Listener<News[]> listener;

	public ActivityRequest(String url,
			Response.Listener<News[]> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A fresh map is returned, so no superclass headers are kept; the Accept value asks for
		// version 7 of the activity type and also for the errors type.
		Map<String, String> headers = new HashMap<String, String>();

		headers.put("Accept", "application/vnd.ixdevio-activity+json;v=7"
				+ ", application/vnd.ixdevio-errors+json");

		return headers;
	}


	@Override
	protected void deliverResponse(News[] response) {
		// Runs only after parseNetworkResponse succeeded; failures go to the error listener given
		// to the constructor instead.
		listener.onResponse(response);
	}

	@Override
	protected Response<News[]> parseNetworkResponse(
			NetworkResponse response) {

		Response<News[]> result;

		try {
			byte[] data = response.data;
			// Volley falls back to ISO-8859-1 when the Content-Type header names no charset.
			String charset = HttpHeaderParser
					.parseCharset(response.headers);
			String serverSays = new String(data, charset);

			// A body without a top-level "news" array throws JSONException, which becomes a
			// ParseError below.
			JSONArray newsArray = JSONObjectInstrumentation.init(serverSays).getJSONArray("news");
			News[] workingNewsList;
            workingNewsList = new News[newsArray.length()];
			for (int i = 0; i < newsArray.length(); i++) {
				// An element that is not an object, or that News rejects with JSONException,
				// leaves null at its index, so the result has one slot per JSON element and
				// listeners must allow null entries.
				News workingNewsItem = null;
				try{
					JSONObject jsonObject = newsArray.getJSONObject(i);
					workingNewsItem = new News(jsonObject);
				}catch (JSONException e) {}

                workingNewsList[i] = workingNewsItem;
			}


			// These are the "cache headers" which include the Etag and Expiry
			// etc.
			result = Response.success(workingNewsList,
					HttpHeaderParser.parseCacheHeaders(response));

		} catch (JSONException e) {
			result = Response.error(new ParseError(e));

		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		}

		return result;
	}


	/**
	 * The Uri.Builder is kept, not copied, and Build appends the paging parameters to it.
	 */
	public static RequestBuilder getBuilder(Uri.Builder api, Response.Listener<News[]> listener){
		return new RequestBuilder(api, listener);
	}
    /**
     * Each path starts with a slash because the builder has no scheme or authority. With id "42":
     * App gives /n/42/_/activity_feed, User gives /42/activity_feed, and Logged ignores the id and
     * gives /home/activity_feed?include_activity=1 when includeActivity is true.
     */
    public static Uri.Builder getApiUri(ActivityAdapter.ParsingFor type, String typeAppropriateIdString, boolean includeActivity){
        Uri.Builder apiBase = new Uri.Builder();
        switch(type){
            case App: //FEED_TYPE_APP;
                apiBase.appendEncodedPath("n")
                        .appendEncodedPath(typeAppropriateIdString)
                        .appendEncodedPath("_").appendEncodedPath("activity_feed");
                break;
            case User: //FEED_TYPE_USER;
                apiBase.appendEncodedPath(typeAppropriateIdString)
                        .appendEncodedPath("activity_feed");
                break;
            case Logged: //FEED_TYPE_LOGGED;
                apiBase.appendEncodedPath("home").appendEncodedPath("activity_feed")
                        .appendQueryParameter("include_activity", (includeActivity?"1":"0"));
                break;
        }
        return apiBase;
    }

	public static class RequestBuilder {

        Response.ErrorListener errorListener = null;
		private String direction = DIRECTION_OLDER;
		/**
		 * A negative value means no offset_id parameter is sent; setOffset with 0 or more adds it.
		 */
		private int offset = -999;
        private int limit = 10;
        private boolean includeActivity = true;

        final Response.Listener<News[]> listener;


        private final Uri.Builder apiBase;

        private RequestBuilder(Uri.Builder api, Response.Listener<News[]> listener) {
            this.listener = listener;
            apiBase = api;
        }

		public RequestBuilder setErrorListener(Response.ErrorListener errorListener) {

			this.errorListener = errorListener;
			return this;
		}

		public RequestBuilder setDirection(String direction) {

			this.direction = direction;
			return this;
		}

		public RequestBuilder setOffset(int offset) {

			this.offset = offset;
			return this;
		}

        public RequestBuilder setLimit(int limit) {

            this.limit = limit;
            return this;
        }
		public ActivityRequest Build() {
			// With no error listener set, a no-op one is used, so failures are dropped silently.
			if (errorListener == null) {

				errorListener = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				};

			}
			ActivityRequest request = new ActivityRequest(
            PassportServer.getServerString() + makeApi(), listener, errorListener);

			// A 30 second timeout, no retries and a zero backoff multiplier, so a timed-out GET
			// fails at once instead of being repeated.
			request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0,
					0));

			return request;
		}

        private String makeApi(){
            // Appends to the shared apiBase, so each call adds another limit and direction pair;
            // with defaults and no offset a Logged feed becomes
            // /home/activity_feed?include_activity=1&limit=10&direction=OLDER_THAN.
            apiBase.appendQueryParameter("limit", Integer.toString(limit))
                    .appendQueryParameter("direction", direction);
            if (offset >= 0) apiBase.appendQueryParameter("offset_id", Integer.toString(offset));
            return apiBase.toString();
        }
	}

}
