/*
 * Handles incoming VIEW links. It logs in through LogIner, then opens NodeLauncherActivity with
 * the link's second path segment as the scid and finishes. A cancelled login finishes it
 * immediately.
 */
package com.ixdevio.ixdevio.lib;

import android.content.Intent;
import android.os.Bundle;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.util.LogIner;

import java.util.List;

public class LinkCatcherActivity extends ActivityBasedIxdevioActivity implements LogIner.LogInerHandler {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so the login is handled by the LogIner below.
        checkLoggedIn = false;
        super.onCreate(savedInstanceState);

        LogIner li = new LogIner(this, this);
        li.logIn(false);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else {
            // must be log in that triggerd this
            loggedIn();
        }
    }

    @Override
    public void loggedIn() {
        Intent inIntent = getIntent ();
        String action = inIntent.getAction ();
        // Any other action leaves this activity open without launching anything.
        if (Intent.ACTION_VIEW.equals(action)) {
            // the second path segment of the link is the scid
            List<String> segments = inIntent.getData().getPathSegments();
            // A path such as /item/abc gives the segments [item, abc] and opens scid "abc"; a path
            // with fewer than two segments launches nothing and does not finish.
            if (segments.size() > 1) {
                NodeLauncherActivity.getLauncher().addScid(segments.get(1)).launch(this);
                finish();
            }
        }
    }
}
