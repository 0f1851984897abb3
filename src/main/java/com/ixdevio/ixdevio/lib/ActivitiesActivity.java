package com.ixdevio.ixdevio.lib;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.views.HeaderBarView;

/**
 * A screen with one activity feed; HomeScreenActivity opens the logged-in user's feed with the
 * extras "parse_type" (ActivityAdapter.ParsingFor) and "uuid".
 */
public class ActivitiesActivity extends FragmentBasedIxdevioActivity {
    private ActivitiesFragment feed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_feed);
        setContentView(R.layout.fragment_container);
        getHeaderBar().addViewToLeft(HeaderBarView.makePulloutMenuButton(this));

        // A recreated screen gets its fragment back from the fragment manager.
        if (savedInstanceState != null) {
            feed = (ActivitiesFragment) getSupportFragmentManager().findFragmentByTag("customtag");
        } else {
            feed = ActivitiesFragment.newInstance(getIntent().getStringExtra("uuid"),
                    (ActivityAdapter.ParsingFor) getIntent().getSerializableExtra("parse_type"));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, feed, "customtag").commit();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(feed.getBmReceiver(),
                new IntentFilter(UploadService.BM_UPLOAD_FINISHED));
        MyMixPanel.newEvent(MyMixPanel.VIEW_ACTIVITY_FEED).setLocation(MyMixPanel.ACTIVITY_FEED).queue(this);
    }

    /**
     * The fragment's list exists once the base has started it; only then can paging begin.
     */
    @Override
    protected void onStart() {
        super.onStart();
        feed.comingOnScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feed.getBmReceiver());
    }
}
