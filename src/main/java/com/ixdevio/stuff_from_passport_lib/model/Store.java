/*
 * Caches items of type T by a string key and fetches them from the server through Volley,
 * notifying weakly held listeners per key. request, refresh and refresh_lowPriority register the
 * caller's listener, and only the first call for a key with no pending listener set starts work;
 * later calls just join it. _refresh builds the request from the getter's StoreRequestBuilder, and
 * on a response the getter's processResponse must store the item under the key, after which each
 * waiting listener gets it once and the key's set is dropped. Subclasses supply parsing through
 * _addOrUpdateFromJson and the action used for refresh broadcasts.
 */
package com.ixdevio.stuff_from_passport_lib.model;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Store<T> {
    /**
     * Supplied per request: decides whether a cached item is complete enough to skip a fetch,
     * provides the request, and turns the response into a stored item.
     */
    public static interface StoreItemGetter<T> {
        public boolean isItemComplete(T item);
        public StoreRequestBuilder getRequestBuilder();
        public void processResponse(String storeKey, JSONObject response) throws Exception;
    }

    /**
     * For each pending cycle, each listener still alive gets exactly one of these two calls.
     */
    public static interface StoreListener<T> {
        public  void requestSuccess(T item);
        public void requestFailed(int errorState);
    }

    public static final int UNKNOWN_ERROR = 0;
    public static final int NETWORK_ERROR = -1;
    public static final int SUCCESS = 0;

    /**
     * Cache keyed by storeKey; entries are added by subclasses, and remove is the only removal in
     * this class.
     */
    protected Map<String, StoreItem<T>> items = new HashMap<String, StoreItem<T>>();

    // broadcast message names
    public final static String BM_REFRESH_VIEW = "com.ixdevio.pod_updated";
    // passed in the broadcast message for the error state
    public final static String SERVER_ERROR_STATE_EXTRA = "com.ixdevio.pod_request_error_state";

    public final static String BM_ITEM_REFRESHED = "com.ixdevio.item_refreshed";
    /**
     * A key's presence means a request cycle is pending for it. The set holds weak references, so
     * a listener kept alive only by the store can be collected and is then skipped.
     */
    private Map<String, Set<WeakReference<StoreListener<T>>>> registeredListeners = new HashMap<String, Set<WeakReference<StoreListener<T>>>>();

    private void cleanRegisteredListeners() {
    }

    /**
     * Drops the cached entry and unregisters its item from the VolleyBall bus; an unknown uuid
     * does nothing.
     */
    public void remove(String uuid) {
        StoreItem<T> item = items.remove(uuid);
        if(item != null) {
            VolleyBall.getInstance().getBus().unregister(item.getItem());
        }
    }

    /**
     * Reads the cache only: a missing key returns null and starts no fetch.
     */
    public T getWithToken(String token) {
        return (items.containsKey(token)) ? items.get(token).getItem() : null;
    }

    /**
     * Always passes doCompleteCheck as true, so a cached but incomplete item is fetched again.
     */
    public void request(final String storeKey, StoreItemGetter siGetter, StoreListener<T> listener) {
        _request(storeKey, siGetter, listener, true);
    }

    private void _request(final String storeKey, final StoreItemGetter siGetter, StoreListener<T> listener, boolean doCompleteCheck) {
        // Checked before registerListener, which creates the key's set; e.g. a second request for
        // key K while K is pending finds true and only adds its listener.
        boolean alreadyQueued = registeredListeners.containsKey(storeKey);
        registerListener(storeKey, listener);

        if(!alreadyQueued) {
            if(items.containsKey(storeKey)) { // we have it in the store
                final T item = items.get(storeKey).getItem(); // pull item out of the Store
                // An incomplete item is fetched again only when doCompleteCheck is set; otherwise
                // it is delivered as it is.
                if(!siGetter.isItemComplete(item) && doCompleteCheck) {
                    _refresh(storeKey, siGetter, Request.Priority.NORMAL);
                } else {
                    // deliver the cached item asynchronously, after a short delay on a worker thread
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            informListeners_gotItem(storeKey, item);
                        }
                    };
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.sendEmptyMessage(0);
                        }
                    };
                    new Thread(runnable).start();

                    return;
                }
            } else { // we don't have it in the store
                _refresh(storeKey, siGetter, Request.Priority.NORMAL);
            }
        }
    }

    /**
     * Same as refresh but queued at LOW priority, so Volley serves NORMAL requests first.
     */
    public void refresh_lowPriority(final String storeKey, final StoreItemGetter siGetter, StoreListener<T> listener) {
        boolean alreadyQueued = registeredListeners.containsKey(storeKey);
        registerListener(storeKey, listener);

        if(!alreadyQueued) {
            _refresh(storeKey, siGetter, Request.Priority.LOW);
        }
    }

    /**
     * Fetches even when a cached item exists; if the key is already pending, only the listener is
     * added and the pending fetch keeps its priority.
     */
    public void refresh(final String storeKey, final StoreItemGetter siGetter, StoreListener<T> listener) {
        boolean alreadyQueued = registeredListeners.containsKey(storeKey);
        registerListener(storeKey, listener);

        if(!alreadyQueued) {
            _refresh(storeKey, siGetter, Request.Priority.NORMAL);
        }
    }

    /**
     * Overwrites the builder's priority and listeners, so values a getter set there are replaced.
     */
    protected void _refresh(final String storeKey, final StoreItemGetter siGetter, Request.Priority priority) {
        StoreRequestBuilder reqBuilder = siGetter.getRequestBuilder();
        reqBuilder.setPriority(priority);

        Response.Listener<JSONObject> respListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    siGetter.processResponse(storeKey, response);

                    // Reads the entry processResponse should have stored; if none exists the
                    // lookup throws, and the catch below turns that into a failure for every
                    // listener.
                    informListeners_gotItem(storeKey, items.get(storeKey).getItem());

                } catch (JSONException e) {
                    informListeners_requestFailed(storeKey);
                } catch (Exception e) {
                    informListeners_requestFailed(storeKey);
                }
            }
        };

        reqBuilder
                .setResponseListener(respListener)
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        informListeners_requestFailed(storeKey);
                    }
                });

        VolleyBall.getInstance().getQueue().add(reqBuilder.build());
    }

    /**
     * Bad JSON throws JSONException before anything is stored.
     */
    public void addOrUpdateFromJson(String storeKey, String jsonString) throws JSONException {
        JSONObject json = JSONObjectInstrumentation.init(jsonString);
        addOrUpdateFromJson(storeKey, json);
    }

    /**
     * Always passes doCompleteCheck as true and discards the string the subclass returns.
     */
    public void addOrUpdateFromJson(String storeKey, JSONObject json) throws JSONException {
        _addOrUpdateFromJson(storeKey, json, true);
    }

    /**
     * Subclasses parse json into items under storeKey; what the returned string and
     * doCompleteCheck mean is up to them.
     */
    protected abstract String _addOrUpdateFromJson(String storeKey, JSONObject json, boolean doCompleteCheck) throws JSONException;

    /**
     * Creates the key's set even for a null listener, so a call without a listener still marks the
     * key pending.
     */
    private void registerListener(String storeKey, StoreListener<T> listener) {
        if(!registeredListeners.containsKey(storeKey)) { //make a new list
            registeredListeners.put(storeKey, new HashSet<WeakReference<StoreListener<T>>>());
        }

        if(listener != null) {
            registeredListeners.get(storeKey).add(new WeakReference<StoreListener<T>>(listener));
        }
    }

    /**
     * Matches by identity against each referent and removes at most one entry, stopping right
     * after the removal so iteration does not continue over the changed set.
     */
    public void unregisterListener(String storeKey, StoreListener<T> inListener) {
        if(registeredListeners.containsKey(storeKey)) {
            Set<WeakReference<StoreListener<T>>> listeners = registeredListeners.get(storeKey);

            for(WeakReference<StoreListener<T>> listener : listeners) {
                if(listener.get() == inListener){
                    listeners.remove(listener);
                    break;
                }
            }
        }
    }

    /**
     * Detaches the set before the loop, so a listener that requests again during its callback
     * starts a fresh cycle instead of being cleared. Unknown keys are ignored.
     */
    protected void informListeners_gotItem(String storeKey, T item) {
        if(registeredListeners.containsKey(storeKey)) {
            Set<WeakReference<StoreListener<T>>> listeners = registeredListeners.get(storeKey);
            registeredListeners.remove(storeKey);

            for(WeakReference<StoreListener<T>> listener : listeners) {
                if(listener.get() != null) listener.get().requestSuccess(item);
            }

            listeners.clear();
        }
    }

    /**
     * Every listener gets UNKNOWN_ERROR whatever the cause. As in informListeners_gotItem, the key
     * is removed first, so a listener that requests again starts a new cycle.
     */
    protected void informListeners_requestFailed(String storeKey) {
        if(registeredListeners.containsKey(storeKey)) {
            Set<WeakReference<StoreListener<T>>> listeners = registeredListeners.get(storeKey);
            registeredListeners.remove(storeKey);

            for(WeakReference<StoreListener<T>> listener : listeners) {
                if(listener.get() != null) listener.get().requestFailed(UNKNOWN_ERROR);
            }

            listeners.clear();
        }
    }

    protected abstract String getBroadcastAction();

    /**
     * Returns true only when uuid is not cached, telling the caller to fetch; a cached uuid
     * instead triggers a refresh broadcast with SUCCESS.
     */
    protected boolean requestItem(String uuid) {
        boolean shouldGet = false;

        if(!shouldGet) {
            if(items.containsKey(uuid)) {
                broadcastRefreshMessage(SUCCESS);
            } else {
                shouldGet = true;
            }
        }
        return shouldGet;
    }

    /**
     * Sends an in-process local broadcast with the subclass action and the error state extra,
     * using PassportApplication's static context, which is null before that Application's
     * onCreate.
     */
    protected void broadcastRefreshMessage(int errorState) {
        Intent intent = new Intent(getBroadcastAction());
        intent.putExtra(SERVER_ERROR_STATE_EXTRA, errorState);

        LocalBroadcastManager.getInstance(PassportApplication.getContext()).sendBroadcast(intent);
    }

    private long getAddedTime(String uuid) {
        return (items.containsKey(uuid)) ? items.get(uuid).getTimeAdded() : 0;
    }

    /**
     * Created by a getter with path, HTTP method and body; Store adds priority and listeners
     * before calling build, which only Store can call.
     */
    public static class StoreRequestBuilder {
        private final String api;
        private final int method;
        private final JSONObject request;
        /**
         * Package-visible; _refresh sets both listeners before build.
         */
        Response.Listener<JSONObject> resListener;
        Response.ErrorListener errListener;
        private Request.Priority priority = Request.Priority.NORMAL;
        /**
         * Empty means no Accept header is sent.
         */
        private String acceptHeader = "";


        public StoreRequestBuilder(String api, int method, JSONObject request) {
            this.api = api;
            this.method = method;
            this.request = request;
        }

        public StoreRequestBuilder setResponseListener(Response.Listener<JSONObject> l) {
            resListener = l;
            return this;
        }

        public StoreRequestBuilder setErrorListener(Response.ErrorListener l) {
            errListener = l;
            return this;
        }

        public StoreRequestBuilder setAccept(String value) {
            acceptHeader = value;
            return this;
        }

        public StoreRequestBuilder setPriority(Request.Priority priority) {
            this.priority = priority;
            return this;
        }

        private JsonObjectRequest build() {
            // The URL is the server string followed by api, with nothing inserted between them.
            StoreRequest sr = new StoreRequest(method, PassportServer.getServerString() + api, request, resListener, errListener);
            sr.setPriority(priority).setAccept(acceptHeader);
            return sr;
        }
    }



    /**
     * Adds an optional Accept header and a per-request priority to a JsonObjectRequest.
     */
    private static class StoreRequest extends JsonObjectRequest {
        private Priority priority = Priority.NORMAL;
        private String acceptHeader = "";

        public StoreRequest(int method, String url, JSONObject jsonRequest,
                                  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener
        ) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() {
            // A fresh map holding only Accept, and only when it is set, so no other custom headers
            // go with this request.
            HashMap<String, String> params = new HashMap<String, String>();

            if(!acceptHeader.isEmpty()) {
                params.put("Accept", acceptHeader);
            }

            return params;
        }

        @Override
        public Priority getPriority() {
            return priority;
        }

        public StoreRequest setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public StoreRequest setAccept(String value) {
            acceptHeader = value;
            return this;
        }
    }
}
