package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.views.HeaderBarView;
import com.ixdevio.views.PodSelectorListItemView;

/**
 * Lets the user pick a pod and returns it to the caller as "destination_scid" and
 * "destination_name". The subclasses say what the pod is picked for.
 */
public abstract class DestinationSelectorActivity extends FragmentBasedIxdevioActivity
        implements PodSelectorListItemView.PodListItemController {
    private static final String TITLE_EXTRA = "title_extra";

    /**
     * The title shown when the caller gives none.
     */
    protected abstract int getDefaultTitle();

    /**
     * A pod not to offer, or null.
     */
    protected String getExcludedScid() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(TITLE_EXTRA);
        setTitle(title == null ? getString(getDefaultTitle()) : title);
        setContentView(R.layout.fragment_container);
        getHeaderBar().addViewToLeft(HeaderBarView.makeCancelButton(this));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, PodSelectorListFragment.newInstance(getExcludedScid()))
                    .commit();
        }
    }

    @Override
    public void rOnViewClicked(Node node) {
        Intent result = new Intent();
        result.putExtra("destination_scid", node.getScid());
        result.putExtra("destination_name", node.getTitle());
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    public static class ActivityLauncher {
        private final Intent intent;

        ActivityLauncher(Class<? extends DestinationSelectorActivity> selector) {
            intent = new Intent(BaseApplication.getContext(), selector);
        }

        ActivityLauncher putExtra(String name, String value) {
            intent.putExtra(name, value);
            return this;
        }

        /**
         * Only pods, the top level, are offered: the selector has no deeper levels.
         */
        public ActivityLauncher setIsTopLevel(boolean isTopLevel) {
            return this;
        }

        public ActivityLauncher setTitle(String title) {
            intent.putExtra(TITLE_EXTRA, title);
            return this;
        }

        public void launch(Activity launchingActivity, int requestCode) {
            launchingActivity.startActivityForResult(intent, requestCode);
        }
    }
}
