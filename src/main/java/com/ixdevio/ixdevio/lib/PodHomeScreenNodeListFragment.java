package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.views.ContainerBannerView;
import com.ixdevio.views.NodeListItemView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class for use within the PodHomeScreenActivity, displays a listView of node
 * items.
 *
 */
public class PodHomeScreenNodeListFragment extends PodHomeScreenFragment
        implements NodeListItemView.NodeListItemViewController,
        DeleteConfirmationDialogSupportFragment.DeleteConfirmationDialogFragmentListener,
        ChooseNodeTypeDialogFragment.NodeTypePickerListener,
        ChooseMediaDialogListener {


    /**
     * Initialization parameters for the fragment arguments
     */
    private static final String HAS_BANNER_EXTRA = "has_banner";
    private static final String SCID_EXTRA = "SCID_EXTRA";

    /**
     * private members
     */
    //related to data
    private String scid;//this is the scid of the folder
    private Node node;
    private List<Node> childrenNodes = new ArrayList<>();
    private NodeListAdapter adapter = new NodeListAdapter();
    boolean hasBanner;

    //ui components
    private SwipeRefreshLayout swiper = null;
    private ListView list;
    private ContainerBannerView header = null;
    private ViewGroup addFooter;
    private View addFooterContent;
    private ViewGroup viewIsEmptyFooter;
    private View viewIsEmptyFooterContent;

    //helpers for adding to node list
    private NodeStoreListener listener = null;
    private MediaGetter mediaGetter = null;
    private boolean isPod = false;

    /**
     * Create a PodHomeScreenNodeListFragment to display the container with the given scid
     * @param containerScid the scid of the container to display
     * @param hasBanner whether a banner header is shown above the list
     * @return an instance of PodHomeScreenNodeListFragment
     */
    public static PodHomeScreenNodeListFragment newInstance(String containerScid, boolean hasBanner) {
        PodHomeScreenNodeListFragment f = new PodHomeScreenNodeListFragment();
        Bundle args = new Bundle();
        args.putString(SCID_EXTRA, containerScid);
        args.putBoolean(HAS_BANNER_EXTRA, hasBanner);
        f.setArguments(args);
        return f;
    }

    /**
     * Called when the fragment is first created, grabs data from the bundle given to the fragment
     * Arguments: SCID_EXTRA, HAS_BANNER_EXTRA.
     *
     * @param savedInstanceState Bundle with the saved state of the data, this is not used
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required; newInstance always sets both keys.
        scid = getArguments().getString(SCID_EXTRA);
        hasBanner = getArguments().getBoolean(HAS_BANNER_EXTRA);

    }

    /**
     * Called when the fragment is first creating its view, inflate the nll layout and populates
     * the footers and header view.
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.node_list_layout, container, false);

        swiper = (SwipeRefreshLayout)view.findViewById(R.id.nll_swiper);
        list = (ListView)swiper.findViewById(R.id.nll_list);
        if(hasBanner){
            header = new ContainerBannerView(getActivity());
            // The header is added before setAdapter below, and passing false makes it not
            // selectable.
            list.addHeaderView(header, null, false);
        }
        addFooter = (ViewGroup)addItemFooter(R.layout.footer_add_item);
        addFooterContent = addFooter.getChildAt(0);
        // Only the footer's inner content is hidden; the footer wrapper stays in the list so
        // displayData can toggle its visibility without adding or removing footers.
        addFooterContent.setVisibility(View.GONE);
        list.addFooterView(addFooter);
        //similar for viewIsEmpty footer, but it shows only where adding is not allowed: a tap on it
        //opens nothing
        viewIsEmptyFooter = (ViewGroup)addItemFooter(R.layout.footer_empty);
        viewIsEmptyFooter.setOnClickListener(null);
        viewIsEmptyFooterContent = viewIsEmptyFooter.getChildAt(0);
        viewIsEmptyFooterContent.setVisibility(View.GONE);
        list.addFooterView(viewIsEmptyFooter);

        setupListView(list);

        swiper.setColorSchemeResources(R.color.light_gray);
        swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swiper.setRefreshing(true);
                listener = new NodeStoreListener();
                NodeStore.getInstance().refresh(scid, NodeStore.getGetter(scid, 1), listener);
                // The hosting activity is told about the pull-to-refresh only if it implements
                // RefreshListener.
                if (getActivity() instanceof RefreshListener) {
                    ((RefreshListener)getActivity()).fragmentRefreshed(PodHomeScreenNodeListFragment.this);
                }
            }
        });
        //set up the list's adapter
        list.setAdapter(adapter);
        list.setClipToPadding(false);
        // A transparent overscroll footer so nothing is drawn below the last row.
        list.setOverscrollFooter(getResources().getDrawable(R.color.transparent));
        list.setFooterDividersEnabled(false);
        list.setHeaderDividersEnabled(false);
        list.setDivider(null);
        list.setDividerHeight(0);
        return view;
    }

    //Load in nodes from NodeStore if needed
    @Override
    public void onStart(){
        super.onStart();
        // The field keeps a reference to the listener of the latest request; each listener clears
        // it when its request finishes, and onStop clears it too.
        listener = new NodeStoreListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
        VolleyBall.getInstance().getBus().register(this);

        //register receiver
        IntentFilter bmActions = new IntentFilter();
        bmActions.addAction("upload-complete-event");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, bmActions);

    }

    //clean up all listeners, etc.
    @Override
    public void onStop(){
        // Bus and receiver are unregistered here to balance the registration made in every
        // onStart.
        super.onStop();
        VolleyBall.getInstance().getBus().unregister(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        if (listener != null){
            listener = null;
        }
    }


    /**
     * Callback for when a Node is deleted, the UI is refreshed to no longer show the
     * given scid.
     * @param event the deletion event with the removed scids
     */
    @Subscribe
    public void oelNodeDeleted(Node.oeNodeDeleted event) {
        boolean relevant = false;
        for (String orphan : event.scids) {
            // If the folder shown here is among the deleted scids, the method returns without
            // touching the list or the adapter.
            if (orphan.equals(scid)) {//if the folder this is viewing has been removed stop
                return;
            }
            for (Node node : childrenNodes) {
                if (node.getScid().equals(orphan)) {
                    // Removing from childrenNodes while iterating it is only allowed because the
                    // loop breaks straight after, before the iterator advances again; at most one
                    // child is removed per deleted scid.
                    childrenNodes.remove(node);
                    relevant = true;
                    break;
                }
            }
        }
        if (relevant) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * When a pending node (within the childrenNodes) has finished being created, it
     * is replaced by the node carried in the oeNodePendingFinished event
     * @param event the finished event
     */
    @Subscribe
    public void oelNodePendingFinished(Node.oeNodePendingFinished event) {
        String pendingScid = event.getScid();
        int childIndex = -1;
        for (Node node : childrenNodes) {
            if (node.getScid().equals(pendingScid)) {
                childIndex = childrenNodes.indexOf(node);
                break;
            }
        }
        // A pending child is replaced in place, at the same index, so the row keeps its position;
        // one of this container not shown yet is added at the end. On failure the row is dropped
        // and a toast is shown.
        if (childIndex >= 0) {
            childrenNodes.remove(childIndex);
        }
        if (event.isSuccess()) {
            if (childIndex >= 0 || scid.equals(event.getReplacementNode().getParentScid()))
                childrenNodes.add(childIndex >= 0 ? childIndex : childrenNodes.size(), event.getReplacementNode());
        } else {
            Toast.makeText(getActivity(),
                    "There was an error making node, please try again later.",
                    Toast.LENGTH_SHORT)
                    .show();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when the media getter produced at least one nugget and the upload was
     * started; false otherwise, including after an unsupported type.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        // Any result other than RESULT_OK returns false without touching mediaGetter.
        if (resultCode != Activity.RESULT_OK) {
            return result;
        }
        if (mediaGetter != null) {
            try {
                List<MediaNugget> nuggets = mediaGetter.handleResults(requestCode, resultCode, data);
                // An empty nugget list falls through to return false, with no upload and no
                // reload.
                if (!nuggets.isEmpty()) {
                    UploadService.sendNuggets(nuggets, getActivity(), scid);
                    listener = new NodeStoreListener();
                    // The container is requested again after the upload starts so new children can
                    // show.
                    NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
                    if (getActivity() instanceof PodHomeScreenActivity) {
                        ((PodHomeScreenActivity) getActivity()).rOnUploadStarted();
                    }
                    return true;
                }
            } catch (MediaGetter.IncompatibleTypeException e) {
                AlertDialogFragment frag = AlertDialogFragment.newInstance(
                        R.string.unsupported_image_type, -1
                );
                frag.show(getActivity().getFragmentManager(), "error");
            }

        }
        return result;
    }

    /**
     * Update the layout based on current values in node
     */
    private void displayData() {
        adapter.notifyDataSetChanged();
        if (header != null) {
            header.setNode(node);
        }
        /*
        * If the node allows adding, display the add item option
        * otherwise if it is empty, present a message for the folder/pod
        * */
        if (node.isCanAdd()) {
            ((TextView)addFooterContent.findViewById(R.id.add_text)).setText(R.string.add_item);
            addFooterContent.setVisibility(View.VISIBLE);
            viewIsEmptyFooterContent.setVisibility(View.GONE);
        } else {
            addFooterContent.setVisibility(View.GONE);//ensure we have no add option
            // The empty message shows only when adding is not allowed and there are no
            // children.
            if(adapter.isEmpty()){
                if(isPod)
                    ((TextView)viewIsEmptyFooterContent.findViewById(R.id.empty_text_sting)).setText(R.string.empty_pod_alert_text);
                else
                    ((TextView)viewIsEmptyFooterContent.findViewById(R.id.empty_text_sting)).setText(R.string.empty_folder_alert_text);
                viewIsEmptyFooterContent.setVisibility(View.VISIBLE);
            } else {
                viewIsEmptyFooterContent.setVisibility(View.GONE);
            }


        }

        // The hosting activity is told about every display of the container, if it implements
        // FolderRefreshListener.
        if (getActivity() instanceof FolderRefreshListener) {
            ((FolderRefreshListener)getActivity()).rOnFolderRefresh(node);
        }

    }

    /**
     * Inflate a footer layout whose click opens the node type chooser
     * @param resId the layout to inflate
     * @return A footer to be added to the list
     */
    private View addItemFooter(int resId) {
        LayoutInflater inflater = (LayoutInflater) BaseApplication.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because addFooterView attaches it to the list.
        View addModuleView = inflater.inflate(resId, null, false);
        addModuleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PassportServer.isNetworkAvailable()) {
                    Toast.makeText(
                            getActivity(),
                            "No network connection, please try again later.",
                            Toast.LENGTH_SHORT
                    ).show();

                } else {
                    MyMixPanel.newEvent("Add Node Clicked")
                            .setLocation("Node list item")
                            .addNodeToProps(node)
                            .queue(view.getContext());
                    ChooseNodeTypeDialogSupportFragment frag = ChooseNodeTypeDialogSupportFragment.newInstance(
                            PodHomeScreenNodeListFragment.this);
                    frag.show(getActivity().getSupportFragmentManager(), "choose type");
                    // show() only commits a transaction, so it is run now to make getDialog()
                    // return the created dialog on the next line.
                    getActivity().getSupportFragmentManager().executePendingTransactions();
                    Dialog d = frag.getDialog();
                    // Clearing these flags lets the dialog's window take focus and show the soft
                    // keyboard.
                    d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                }
            }
        });
        return addModuleView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Launch a MediaGetter from the image type dialog within the chooseNodeTypeDialogFragment
     * @param which the specific image type selected
     */
    @Override
    public void onClick(int which) {
        // mediaGetter is assigned in rOnMediaGetterCreated before the image type dialog can call
        // back here.
        mediaGetter.handleImageTypeDialog(getActivity(), which);
    }

    /**
     * Callback for when deletion of a node is confirmed
     * @param dialog The DialogFragment that provided the UI interaction
     */
    @Override
    public void DeleteConfirmed(DialogFragment dialog) {
        // The dialog's tag is passed to Node.delete as the identifier of the node to remove.
        Node.delete(dialog.getTag());

    }

    /**
     * Callback for when deletion of a node is cancelled
     * @param dialog The DialogFragment that provided the UI interaction
     */
    @Override
    public void DeleteCanceled(DialogFragment dialog) {
        //does nothing
    }

    /**
     * Method for NodeListItemController, launches the NodeLauncherActivity over all children
     * @param inNode the clicked node, used as the starting index
     */
    @Override
    public void rOnItemClick(Node inNode) {
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        // Every child scid goes to the launcher in list order so the launched activity can move
        // between siblings.
        ArrayList<String> children = node.getChildren();

        // Stays 0 when the clicked node is not among the container's children, so the launcher
        // starts at the first child.
        int index = 0;
        for (int i = 0; i < children.size(); i ++) {
            String scid = children.get(i);
            launcher.addScid(scid);

            if (scid.equals(inNode.getScid()))
                index = i;
        }
        launcher.setStartingIndex(index);

        launcher.launch(getActivity());
    }

    /**
     * Callback from ChooseNodeTypeDialogFragment that handles creation of a node,
     * then requests the container again from NodeStore
     * @param map the properties of the new node
     */
    @Override
    public void rOnCreateNode(Map<String, String> map) {
        // The node is created with a null third argument; the container is then requested again so
        // the new child can show.
        Node.create(scid, map, null);
        listener = new NodeStoreListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
    }

    /**
     * Method for ChooseNodeTypeDialogFragment.NodeTypePickerListener
     * Called when a MediaGetter has been created for the user's choice; it is executed
     * with this fragment.
     *
     * @param mediaGetter the created MediaGetter
     */
    @Override
    public void rOnMediaGetterCreated(MediaGetter mediaGetter) {
        Log.d("MediaGetter", "Created");
        this.mediaGetter = mediaGetter;
        this.mediaGetter.execute(this);
    }


    /**
     * Class that responds to the success or failure of loading the
     * children nodes from the NodeStore
     */
    class ManyNodeListener implements NodeStore.StoreManyNodeListener{
        @Override
        public void requestSuccess(Node[] items) {
            // The list is rebuilt from the container's children as they are now, all in the store
            // once the batch arrived: a child made meanwhile has replaced its placeholder.
            childrenNodes.clear();
            for (String child : PodHomeScreenNodeListFragment.this.node.getChildren()) {
                Node node = NodeStore.getInstance().getWithToken(child);
                if (node == null) {
                    continue;
                }
                childrenNodes.add(node);
                // Incomplete children that are not pending get a low-priority refresh with a null
                // listener, so its result does not come back to this list.
                if (!node.isComplete() && !node.getIsPending()) {
                    NodeStore.getInstance().refresh_lowPriority(node.getScid(), NodeStore.getGetter(node.getScid(), 1), null);
                }
            }
            displayData();
            listener = null;
        }
        @Override
        public void requestFailed(){
            listener = null;
            AlertDialogFragment frag = AlertDialogFragment.newInstance(
                    "Could not load item",
                    R.string.error);
            // The error dialog is set to dismiss its caller as well.
            frag.setDismissesCaller(true);
            frag.show(getActivity().getFragmentManager(), "error");
        }
    }

    /**
     * Class that responds to the success or failure of loading the root node
     * from the NodeStore, then loads its children
     */
    class NodeStoreListener implements Store.StoreListener<Node> {
        @Override
        public void requestSuccess(Node item) {
            node = item;
            // isPod only changes which empty-list message displayData shows.
            isPod = node.getType() == Node.POD_TYPE;
            // With no children the list is cleared and displayed at once, since no second request
            // is made.
            if (node.getChildren().isEmpty()) {
                childrenNodes.clear();
                displayData();
            } else {
                // Children are loaded in a second request; ManyNodeListener fills childrenNodes
                // and calls displayData.
                NodeStore.getInstance().requestManyNoCheck_hack(node.getChildren(), new ManyNodeListener());
            }

            // The refresh spinner stops once the container node arrives, even while its children
            // are still loading.
            swiper.setRefreshing(false);
            listener = null;
        }
        @Override
        public void requestFailed(int resultCode) {
            listener = null;
            AlertDialogFragment frag = AlertDialogFragment.newInstance(
                    "Could not load item",
                    R.string.error);
            frag.setDismissesCaller(true);
            frag.show(getActivity().getFragmentManager(), "error");
            swiper.setRefreshing(false);
        }
    }

    /**
     * The adapter that handles children nodes, creating NodeListItemView objects.
     */
    private class NodeListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return childrenNodes.size();
        }

        @Override
        public Object getItem(int position) {
            return childrenNodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so item ids do not tell children apart.
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return childrenNodes.isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NodeListItemView rowView;
            if (convertView == null) {
                rowView = new NodeListItemView(getActivity());
                rowView.setController(PodHomeScreenNodeListFragment.this);
            } else {
                rowView = (NodeListItemView) convertView;
                // A recycled row is reset before being bound to its new node.
                rowView.recycle();
            }
            rowView.setNode(childrenNodes.get(position));
            return rowView;
        }
    }

    /**
     * A BroadcastReceiver that reloads the children nodes when an upload completes
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();
            if ("upload-complete-event".equals(action)) {
                String message = intent.getStringExtra("message");
                if (message != null)
                    if (message.equals("upload complete") && node != null) {
                    // Uses the current container node; before it has loaded there is nothing to
                    // reload, as its load brings the children.
                    NodeStore.getInstance().requestMany(node.getChildren(), new ManyNodeListener());
                }
            }
        }
    };

    /**
     * Implemented by an activity that wants the container node each time the list is displayed.
     */
    public interface FolderRefreshListener {
        public void rOnFolderRefresh(Node node);
    }


}
