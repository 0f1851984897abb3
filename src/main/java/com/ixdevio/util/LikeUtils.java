package com.ixdevio.util;

import android.net.Uri;

import com.android.volley.Request;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;

/**
 * Likes and unlikes nodes: locally at once, then on the server.
 */
public class LikeUtils {

    /**
     * Returns the node's new like count. The server's reply, when it comes, is merged into the
     * node.
     */
    public static int likeNode(final Node node, boolean like) {
        int count = node.like(like);
        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api(likesApi(node.getScid()).toString())
                .setMethod(like ? Request.Method.POST : Request.Method.DELETE)
                .setAcceptHeader("application/vnd.ixdevio-node+json;v=1, application/vnd.ixdevio-errors+json")
                .setResponseListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            NodeStore.getInstance().addOrUpdateFromJson(node.getScid(), response.getJSONObject("node"));
                        } catch (JSONException e) {
                        }
                    }
                });
        VolleyBall.getInstance().getQueue().add(builder.build());
        return count;
    }

    /**
     * The absolute url of the first page of the people who like the node.
     */
    public static String getLikersApiString(String scid) {
        return PassportServer.getServerString()
                + likesApi(scid).appendQueryParameter("limit", Integer.toString(10)).toString();
    }

    private static Uri.Builder likesApi(String scid) {
        return new Uri.Builder().appendEncodedPath("n").appendEncodedPath(scid)
                .appendEncodedPath("_").appendEncodedPath("likes");
    }
}
