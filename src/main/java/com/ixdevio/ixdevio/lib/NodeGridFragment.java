/*
 * Shows the children of one node, chosen by the scid argument, as a grid of tappable tiles with an
 * optional banner header, pull-to-refresh and an add-item tile. Loading runs in two stages: a
 * NodeStore request for the node itself, handled by NodeStoreListener, then a batch request for
 * its children, handled by ManyNodeListener, which fills childrenNodes and calls displayData.
 * Between onStart and onStop the fragment also listens on the Otto bus for deleted and finished
 * pending nodes, and for a local upload broadcast, and patches childrenNodes in place. Media
 * picked through a MediaGetter goes to UploadService and triggers a reload.
 */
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
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.ContainerBannerView;
import com.ixdevio.views.HeaderGridView;
import com.ixdevio.views.NodeGridItemView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NodeGridFragment extends PodHomeScreenFragment implements NodeGridItemView.NodeListItemViewController,
        DeleteConfirmationDialogSupportFragment.DeleteConfirmationDialogFragmentListener,
        ChooseNodeTypeDialogFragment.NodeTypePickerListener, ChooseMediaDialogListener
{
    /**
     * Argument keys read back in onCreate; the fragment must be built through newInstance so
     * getArguments is non-null there.
     */
    private static final String SCID_EXTRA = "SCID_EXTRA";
    private static final String HAS_BANNER_EXTRA = "has_banner";
    private static final int REQUEST_EDIT_POD = 1025;
    /**
     * The node whose children are shown; it stays null until the first NodeStoreListener success,
     * which is why the broadcast receiver checks it.
     */
    private Node node = null;
    /**
     * Backing list of the adapter; each change to it is followed by adapter.notifyDataSetChanged
     * so the grid stays in step.
     */
    private List<Node> childrenNodes = new ArrayList<Node>();
    private NodeListAdapter adapter = new NodeListAdapter();
    private ContainerBannerView header = null;
    /**
     * Holds the NodeStoreListener of the request in flight; the callbacks set it back to null when
     * they finish, and onStop clears it.
     */
    private NodeStoreListener listener = null;
    /**
     * Set in rOnMediaGetterCreated; onClick and handleOnActivityResult both depend on it.
     */
    private MediaGetter mediaGetter = null;
    private boolean isPod = false;
    private HeaderGridView grid;
    private String scid;
    /**
     * When true, the layout's margin container is shown and no ContainerBannerView header is added
     * to the grid.
     */
    boolean hasBanner;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private View footer;
    private View marginContainer;

    /**
     * Packs scid and the banner flag into the arguments bundle, so they are still there when the
     * system recreates the fragment.
     */
    public static NodeGridFragment newInstance(String scid, boolean hasBanner)
    {
        NodeGridFragment f = new NodeGridFragment();

        Bundle b = new Bundle();
        b.putString(SCID_EXTRA, scid);
        b.putBoolean(HAS_BANNER_EXTRA, hasBanner);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        scid = getArguments().getString(SCID_EXTRA);
        hasBanner = getArguments().getBoolean(HAS_BANNER_EXTRA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.node_grid_view, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
        grid = (HeaderGridView) view.findViewById(R.id.node_grid);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A fresh listener on each pull; the spinner stays on until a success or failure
                // callback in one of the listeners turns it off.
                listener = new NodeStoreListener();
                mSwipeRefreshLayout.setRefreshing(true);
                NodeStore.getInstance().refresh(scid, NodeStore.getGetter(scid, 1), listener);
            }
        });

        marginContainer = view.findViewById(R.id.margin_container);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Each start reloads the node, and the callback chain ends in displayData, so the grid is
        // rebuilt every time the fragment starts.
        this.listener = new NodeStoreListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
        // Paired with the unregister calls in onStop, so bus events and the upload broadcast are
        // handled only while the fragment is started.
        VolleyBall.getInstance().getBus().register(this);
        IntentFilter bmActions = new IntentFilter();
        bmActions.addAction("upload-complete-event");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, bmActions);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        VolleyBall.getInstance().getBus().unregister(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        this.listener = null;
    }

    @Subscribe
    public void oelNodeDeleted(Node.oeNodeDeleted event)
    {
        boolean relevant = false;
        for(String orphan : event.scids)
        {
            if(orphan.equals(scid))
            {
                return; // We have been deleted!!!!!!!
            }

            for(Node node : childrenNodes)
            {
                if(node.getScid().equals(orphan))
                {
                    childrenNodes.remove(node);
                    relevant = true;
                    break;
                }
            }
        }

        if(relevant)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void oelNodePendingFinished(Node.oeNodePendingFinished event)
    {
        String pendingScid = event.getScid();
        int childIndex = -1;

        for(Node node : childrenNodes)
        {
            if(node.getScid().equals(pendingScid))
            {
                childIndex = childrenNodes.indexOf(node);
                break;
            }
        }

        if(childIndex >= 0)
        {
            childrenNodes.remove(childIndex);
            if(event.isSuccess())
                childrenNodes.add(childIndex, event.getReplacementNode());
            else
                Toast.makeText(getActivity(), "There was an error making node, please try again later.", Toast.LENGTH_SHORT).show();
            adapter.notifyDataSetChanged();
        }
        else if(event.isSuccess() && scid.equals(event.getReplacementNode().getParentScid()))
        {
            // No pending child matched, so a replacement made in this node is appended at the end.
            childrenNodes.add(event.getReplacementNode());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * DISPLAY DATA
     ********************************************************************************************************************************************************/

    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns true only when the MediaGetter yields at least one nugget. A cancelled result, a
        // missing MediaGetter, an empty list and an IncompatibleTypeException (after its alert)
        // all end with false.
        if(resultCode == Activity.RESULT_OK)
        {
            if(mediaGetter != null)
            {
                try
                {
                    // Get the nuggets.
                    List<MediaNugget> nuggets = mediaGetter.handleResults(requestCode, resultCode, data);

                    if(!nuggets.isEmpty())
                    {
                        // Send uploader service to upload nuggets.
                        UploadService.sendNuggets(nuggets, getActivity(), scid);

                        // Init rapid refresh of this node.
                        listener = new NodeStoreListener();
                        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);

                        // Notify activity to show loader icon in nav bar.
                        if(getActivity() instanceof PodHomeScreenActivity)
                        {
                            ((PodHomeScreenActivity) getActivity()).rOnUploadStarted();
                        }
                        return true;
                    }
                    else
                    {
                        // There were no nuggets.
                        return false;
                    }
                }
                catch (MediaGetter.IncompatibleTypeException e)
                {
                    AlertDialogFragment af = AlertDialogFragment.newInstance(R.string.unsupported_image_type, -1);
                    af.show(getActivity().getFragmentManager(), "error");
                }
            }
        }

        return false;
    }

    /**
     * Called once the children are in childrenNodes. Without a banner, the header is created and
     * added to the grid only on the first call, and it gets the current node on every call; the
     * adapter is then attached again. A host activity implementing
     * PodHomeScreenNodeListFragment.FolderRefreshListener is told that the node was refreshed.
     */
    private void displayData()
    {
        adapter.notifyDataSetChanged();

        if(hasBanner)
        {
            marginContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            marginContainer.setVisibility(View.GONE);
            if(header == null)
            {
                header = new ContainerBannerView(getActivity());
                grid.addHeaderView(header, null, false);
            }
            if(header != null)
                header.setNode(node);
        }

        grid.setAdapter(adapter);

        if (getActivity() instanceof PodHomeScreenNodeListFragment.FolderRefreshListener)
        {
            ((PodHomeScreenNodeListFragment.FolderRefreshListener) getActivity()).rOnFolderRefresh(node);
        }
    }

    /**
     * Inflates the given layout with no parent and makes it open the node type chooser when
     * tapped; the dialog reports back to this fragment as its listener.
     */
    private View addItemFooter(int layout)
    {
        LayoutInflater vi = (LayoutInflater) BaseApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View addModuleView = vi.inflate(layout, null, false);
        addModuleView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping while offline only shows a toast; nothing is logged and no dialog opens.
                if(!PassportServer.isNetworkAvailable())
                {
                    Toast.makeText(getActivity(), "No network connection, please try again later.", Toast.LENGTH_SHORT).show();
                    return;
                }
                MyMixPanel.newEvent("Add Node Clicked").setLocation("Node list item")
                        .addNodeToProps(node).queue(v.getContext());
                ChooseNodeTypeDialogSupportFragment frag = ChooseNodeTypeDialogSupportFragment.newInstance(NodeGridFragment.this);
                frag.show(getActivity().getSupportFragmentManager(), "choose type");
                // show only schedules the transaction; running the pending transactions now makes
                // getDialog on the next line return the created dialog instead of null.
                getActivity().getSupportFragmentManager().executePendingTransactions();
                Dialog d = frag.getDialog();
                // Clearing these window flags lets the dialog take focus and bring up the soft
                // keyboard for any text input in it.
                d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        });
        return addModuleView;
    }

    /**
     * LISTENERS
     ********************************************************************************************************************************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(int which)
    {
        // Forwards the choice from the image type dialog to mediaGetter, which
        // rOnMediaGetterCreated must already have set.
        mediaGetter.handleImageTypeDialog(getActivity(), which);
    }


    /* DeleteConfirmationDialogSupportFragment.DeleteConfirmationDialogFragmentListener */
    @Override
    public void DeleteConfirmed(DialogFragment dialog)
    {
        // The dialog's tag is passed to Node.delete as the node identifier, so whatever shows the
        // confirmation dialog must tag it with that node's scid.
        Node.delete(dialog.getTag());
    }

    @Override
    public void DeleteCanceled(DialogFragment dialog)
    {
        // do nothing
    }


    @Override
    public void rOnItemClick(Node inNode)
    {
        // case: 1 = old full screen view
        // case: 2 = new full screen view for (lists/carousels)
        int method = 2;
        switch(method)
        {
            case 1:
                {
                    NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();

                    ArrayList<String> children = node.getChildren();
                    int index = 0;
                    for (int i = 0; i < children.size(); i++)
                    {
                        String scid = children.get(i);
                        launcher.addScid(scid);
                        if (scid.equals(inNode.getScid()))
                        {
                            index = i;
                        }
                    }

                    launcher.setStartingIndex(index);
                    launcher.launch(getActivity());
                    break;
                }
            case 2:
                {
                    // Type 1 opens a folder, type 7 an RSS feed.
                    switch (inNode.getType())
                    {
                        case Node.FOLDER_TYPE:
                            FolderNodeActivity.getLauncher(inNode.getScid()).setTitle(inNode.getTitle()).launch(getActivity());
                            break;

                        case Node.FEED_TYPE:
                            RssFeedNodeActivity.getLauncher(inNode.getScid()).setTitle(inNode.getTitle()).launch(getActivity());
                            break;

                        default:
                            // Every child scid of the current node goes into the pager, with the
                            // tapped child as the starting page: children [a, b, c] and a tap on b
                            // give index 1, and a scid that is not in the list leaves index 0.
                            FullScreenNodeViewPagerActivity.ActivityLauncher launcher = FullScreenNodeViewPagerActivity.getLauncher();

                            int index = 0;
                            for (int i = 0; i < node.getChildren().size(); i++)
                            {
                                String scid = node.getChildren().get(i);
                                launcher.addScid(scid);
                                if (scid.equals(inNode.getScid()))
                                {
                                    index = i;
                                }
                            }

                            launcher.setStartingIndex(index);
                            launcher.launch(getActivity());
                            break;
                    }
                }
        }
    }

    /* ChooseNodeTypeDialogFragment.NodeTypePickerListener */
    @Override
    public void rOnCreateNode(Map<String, String> map)
    {
        // Creates the new node under this scid, then reloads this node so the new child appears in
        // the grid once the reload completes.
        Node.create(scid, map, null);
        listener = new NodeStoreListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
    }

    @Override
    public void rOnMediaGetterCreated(MediaGetter mediaGetter)
    {
        Log.d("MediaGetter", "Created");
        // Stores the getter before running it, so later dialog choices in onClick and results in
        // handleOnActivityResult reach the same instance.
        this.mediaGetter = mediaGetter;
        this.mediaGetter.execute(this);
    }

    /**
     * Adapter over childrenNodes, with each position mapped to one NodeGridItemView.
     */
    private class NodeListAdapter  extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return childrenNodes.size();
        }

        @Override
        public Object getItem(int position)
        {
            return childrenNodes.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // All items report id 0.
            return 0;
        }

        @Override
        public boolean isEmpty()
        {
            return childrenNodes.isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            NodeGridItemView rowView;
            // Only a new view gets the controller; a recycled view keeps the controller it got
            // when it was created, and recycle resets it before it is given its new node.
            if(convertView == null)
            {
                rowView = new NodeGridItemView(getActivity());
                rowView.setController(NodeGridFragment.this);
            }
            else
            {
                rowView = (NodeGridItemView)convertView;
                rowView.recycle();
            }

            ViewTouchFader.fadeViewOnTouch(rowView, 0.5f);
            rowView.setNode(childrenNodes.get(position));
            return rowView;
        }
    }


    /**
     * NETWORKING
     ********************************************************************************************************************************************************/

    class NodeStoreListener implements Store.StoreListener<Node>
    {
        @Override
        public void requestSuccess(Node item)
        {
            node = item;
            // Type 0 is a pod.
            isPod = node.getType() == Node.POD_TYPE;
            if(node.getChildren().isEmpty())
            {
                childrenNodes.clear();
                displayData();
                mSwipeRefreshLayout.setRefreshing(false);
            }
            else
            {
                NodeStore.getInstance().requestManyNoCheck_hack(node.getChildren(), new ManyNodeListener());
            }

            listener = null;
        }

        @Override
        public void requestFailed(int errorCode)
        {
            listener = null;

            // Show an alert dialog.
            AlertDialogFragment af = AlertDialogFragment.newInstance(
                    "Could not load item", R.string.error);
            af.setDismissesCaller(true);
            af.show(getActivity().getFragmentManager(), "error");
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    class ManyNodeListener implements NodeStore.StoreManyNodeListener
    {
        @Override
        public void requestSuccess(Node[] items)
        {
            childrenNodes.clear();
            for(int i = 0; i < items.length; i++)
            {
                Node node = items[i];
                childrenNodes.add(node);

                if(!node.isComplete() && !node.getIsPending())
                {
                    // NOTE: This is where we deal with a single node that failed to load
                    //       but we loaded the list successfully. It isn't clear what we should do
                    //       if all but 1 node failed to load. That isn't taken into account.
                    NodeStore.getInstance().refresh_lowPriority(node.getScid(), NodeStore.getGetter(node.getScid(), 1), null);
                }
            }
            displayData();
            mSwipeRefreshLayout.setRefreshing(false);
            listener = null;
        }

        @Override
        public void requestFailed()
        {
            listener = null;

            // Show an alert dialog.
            AlertDialogFragment af = AlertDialogFragment.newInstance(
                    "Could not load item", R.string.error);
            af.setDismissesCaller(true);
            af.show(getActivity().getFragmentManager(), "error");
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * INNER CLASSES
     ********************************************************************************************************************************************************/

    public interface FolderRefreshListener
    {
        void rOnFolderRefresh(Node node);
    }

    /**
     * Acts only on the upload-complete-event broadcast whose message is "upload complete", and
     * reloads the current node's children so newly uploaded items show up; it is registered in
     * onStart and unregistered in onStop.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("upload-complete-event".equals(action))
            {
                String message = intent.getStringExtra("message");
                if(message != null && message.equals("upload complete") && node != null)
                {
                    // Before a successful load has set node there is nothing to reload; the load
                    // brings the children.
                    NodeStore.getInstance().requestMany(node.getChildren(), new ManyNodeListener());
                }
            }
        }
    };

}
