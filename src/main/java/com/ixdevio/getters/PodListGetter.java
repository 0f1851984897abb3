/*
 * Keeps one list of pod scids under storageListKey in the UuidListList and extends it one page per
 * getPage call. getPage picks the offset from the stored list, queues a request, and on response
 * adds each node to the NodeStore and passes the scids to pageArrived, which appends or replaces
 * and then tells the listener. The optional user uuid and page size are read when each request is
 * built.
 */
package com.ixdevio.getters;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a list of pods page by page from an api base (e.g. "/pods/mine"): the pods go into the
 * NodeStore, their scids into the UuidListList under the storage key. A page starts after the last
 * stored scid; a reset starts from the first page and replaces the stored list.
 */
public class PodListGetter {
    /**
     * Key of the scid list in the UuidListList shared with other screens.
     */
    private final String storageListKey;
    private final String apiBase;
    private PodListGetterListener listener = null;
    private String userUuid = null;
    /**
     * Page size asked for and the threshold for a full page; defaults to 10.
     */
    private int podsPerPage = 10;

    public PodListGetter(String storageListKey, String apiBase) {
        this.storageListKey = storageListKey;
        this.apiBase = apiBase;
    }

    public void setListener(PodListGetterListener listener) {
        this.listener = listener;
    }

    public void setUserUuid(String uuid) {
        this.userUuid = uuid;
    }

    public void setPodsPerPage(int podsPerPage) {
        this.podsPerPage = podsPerPage;
    }

    public void getPage(final boolean reset) {
        ArrayList<String> stored = UuidListList.getInstance().getList(storageListKey);
        // Continues after the last stored scid: with [a, b, c] stored the offset is "c"; a reset
        // or an empty list asks for the first page.
        String offsetScid = (reset || stored == null || stored.isEmpty()) ? null : stored.get(stored.size() - 1);
        // Copied so the full-page test uses the size this request asked for, even if
        // setPodsPerPage runs before the answer arrives.
        final int perPage = podsPerPage;
        String api = new PassportServer(PassportApplication.getContext())
                .getApiForPodListCall(apiBase, perPage, null, offsetScid, userUuid);
        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api(api)
                .setResponseListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            ArrayList<String> page = new ArrayList<String>();
                            JSONArray nodes = response.getJSONArray("nodes");
                            for (int i = 0; i < nodes.length(); i++) {
                                // addNode stores the pod and returns its scid, kept in page order.
                                page.add(NodeStore.getInstance().addNode(nodes.getJSONObject(i)));
                            }
                            // With 10 per page, 10 nodes gives true and 7 gives false, so the
                            // listener can tell whether another page may follow.
                            pageArrived(page, reset, page.size() >= perPage);
                        } catch (JSONException e) {
                            // A response without a readable nodes array counts as a failed
                            // download.
                            if (listener != null) listener.pageDownloadError();
                        }
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and server errors reach the listener through the same callback.
                        if (listener != null) listener.pageDownloadError();
                    }
                });
        // Fire and forget: results arrive only through the listener callbacks.
        VolleyBall.getInstance().getQueue().add(builder.build());
    }

    private void pageArrived(ArrayList<String> page, boolean reset, boolean wasFullPage) {
        // The registered list object is kept, as others may hold it.
        ArrayList<String> stored = UuidListList.getInstance().getList(storageListKey);
        // The first page ever loaded for this key registers its own list.
        if (stored == null) {
            UuidListList.getInstance().addList(storageListKey, page);
        } else {
            // A reset empties the shared list before adding the first page, so the earlier entries
            // disappear.
            if (reset) {
                stored.clear();
            }
            stored.addAll(page);
        }
        // Without a listener the list is still updated.
        if (listener == null) {
            return;
        }
        // Reset and follow-on pages use separate callbacks so the listener can replace rather than
        // extend its display.
        if (reset) {
            listener.pageResetDownloadSuccess(wasFullPage);
        } else {
            listener.pageDownloadSuccess(wasFullPage);
        }
    }

    public interface PodListGetterListener {
        void pageDownloadSuccess(boolean wasFullPage);

        void pageResetDownloadSuccess(boolean wasFullPage);

        void pageDownloadError();
    }
}
