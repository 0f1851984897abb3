/*
 * Drives a category browser from IxdevioCategoriesStore and learns that data is ready both through
 * a store listener and through a local broadcast. While resumed, the activity listens for
 * categories_updated and requests the collections under the key "putithere"; onPause drops both
 * registrations. Results reach setupView. Its first call swaps in the collections layout and
 * registers this activity as the three controllers of the collections view; later calls only
 * refresh it. Clicks send pod collections to PodListActivityCollections, nodes to
 * NodeLauncherActivity and authors to UserProfileActivity.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.IxdevioCategoriesStore;
import com.ixdevio.model.IxdevioCollection;
import com.ixdevio.model.IxdevioPodCollection;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.views.PodGridItemView;
import com.ixdevio.views.IxdevioCollectionView;
import com.ixdevio.views.IxdevioCollectionsView;

import java.util.List;

/**
 * Shows the collections from IxdevioCategoriesStore. A progress layout is shown until setupView
 * first runs, either from store data or from the categories_updated broadcast.
 */
public class CategoriesActivity extends ActivityBasedIxdevioActivity implements IxdevioCollectionsView.IxdevioCollectionsViewController,
        IxdevioCollectionView.IxdevioCollectionViewController, PodGridItemView.PodGridItemViewController, Store.StoreListener<List<IxdevioCollection<?>>> {

    private IxdevioCollectionsView collectionsView = null;
    /**
     * Null until requestSuccess sets it; setupView passes along whatever it holds, null included.
     */
    private List<IxdevioCollection<?>> collections = null;

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdevio.categories_updated".equals(action)) {
                // error state 0 means the request succeeded
                if (intent.getIntExtra("com.ixdevio.pod_request_error_state", -1) == 0) {
                    setupView();
                }
                else{
                    DialogFragment newFragment = new NetworkErrorDialogFragment();
                    newFragment.show(getFragmentManager(), "networkError");
                    // After the error dialog the view is still built from the collections
                    // currently held, which replaces the progress layout.
                    setupView();
                }
            }
        }
    };

    /**
     * False until setupView first swaps in the layout; later calls then skip inflation and only
     * refresh.
     */
    private boolean viewSet = false;

    public static ActivityLauncher getLauncher() {
        return new ActivityLauncher();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Categories");
        // The progress layout stays until setupView first runs.
        setContentView(R.layout.small_progress_bar);
    }

    private void setupView(){
        if(!viewSet) {
            setContentView(R.layout.activity_collections);
            collectionsView = (IxdevioCollectionsView) findViewById(R.id.cv_root);
            collectionsView.setController(this);
            collectionsView.setCollectionController(this);
            collectionsView.setGridViewController(this);
        }
        else{
            collectionsView.viewRefreshed();
        }
        collectionsView.setCollections(collections);
        viewSet = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter bmActions = new IntentFilter();
        bmActions.addAction("com.ixdevio.categories_updated");
        // Registered only while resumed; onPause unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, bmActions);
        // onPause unregisters the same key and listener, so no store callbacks arrive while the
        // activity is paused.
        IxdevioCategoriesStore.getInstance().request("putithere", IxdevioCategoriesStore.getInstance().getGetter(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        IxdevioCategoriesStore.getInstance().unregisterListener("putithere", this);
    }

    @Override
    public void requestSuccess(List<IxdevioCollection<?>> cat) {
        collections = cat;
        setupView();
    }

    @Override
    public void requestFailed(int errorCode) {
        // Unlike the broadcast error path, this shows the dialog without calling setupView, so the
        // layout is left as it is.
        DialogFragment newFragment = new NetworkErrorDialogFragment();
        newFragment.show(getFragmentManager(), "networkError");
    }

    @Override
    public void refreshView() {
        // Refetches under the same listener key used in onResume.
        IxdevioCategoriesStore.getInstance().refresh("putithere", IxdevioCategoriesStore.getInstance().getGetter(), this);
    }

    @Override
    public void titleClicked(IxdevioCollection<?> collection) {
        // Title clicks on any other collection type do nothing.
        if(collection instanceof IxdevioPodCollection){
            PodListActivityCollections.getLauncher(collection.getApiBase())
                    .setTitle(collection.getName())
                    .launch(this);
        }
    }

    @Override
    public void iconClicked(Node node) {
        // Opens a single node at index 0; podTitleClicked reuses this path.
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        launcher.addScid(node.getScid());
        launcher.setStartingIndex(0);
        launcher.launch(getActivity());
    }

    @Override
    public void podTitleClicked(Node node) {
        iconClicked(node);
    }

    @Override
    public void authorNameClicked(Node node) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        // The author is identified by the uuid extra, the same key ActivitiesFragment uses for
        // profiles.
        intent.putExtra("uuid", node.getUserUuid());
        startActivity(intent);
    }

    @Override
    public void addPodClicked() {

    }

    public static class ActivityLauncher {

        public void launch(Activity launchingActivity) {
            // The intent is built with the application context but started from the given
            // activity, so no new-task flag is needed.
            Intent intent = new Intent(BaseApplication.getContext(), CategoriesActivity.class);
            launchingActivity.startActivity(intent);
        }
    }
}
