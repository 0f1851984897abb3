package com.ixdevio.sharers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

/**
 * Offers a node's link to the apps that can send text.
 */
public class NodeSharer {

    public NodeSharer(String scid, Activity activity) {
        Node node = NodeStore.getInstance().getWithToken(scid);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (node != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, node.getTitle());
        }
        intent.putExtra(Intent.EXTRA_TEXT, getLink(scid, node));
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The node's own page when the server gave one, else <server>/n/<scid>, which
     * LinkCatcherActivity opens.
     */
    static String getLink(String scid, Node node) {
        if (node != null && !node.getProfileUrl().isEmpty()) {
            return PassportServer.addServerIfNeeded(node.getProfileUrl());
        }
        return PassportServer.getServerString() + new Uri.Builder().appendEncodedPath("n").appendEncodedPath(scid).toString();
    }
}
