/*
 * Shows one node full screen, chosen by the scid argument, as one page of a pager. onCreateView
 * inflates the page and asks NodeStore for the node; the store listener then calls showNode, which
 * picks either a photo view or an info panel with an action button according to the node type.
 * Taps on the button go to act, which routes by the same type. Audio pages bind MusicPlayerService
 * and listen for its track broadcasts. The pager reports the visible page through
 * rOnResumeFragment and rOnPauseFragment, and a track starts only once the service is bound and
 * the page is on screen, whichever happens last.
 */
package node_fullscreen_viewers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.audio.MusicPlayerService;
import com.ixdevio.audio.PlayableAudioTrack;
import com.ixdevio.getters.FileLauncher;
import com.ixdevio.ixdevio.lib.DeleteConfirmationDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.ImageUrlBuilder;

import java.util.Locale;

/**
 * One page of FullScreenNodeViewPagerActivity, for a node of any type: a photo shows its image;
 * video, link, PDF and file offer to open it in another app; audio plays through
 * MusicPlayerService once its page is on screen; pods, folders and feeds offer their own screen;
 * other types say they are not supported yet. Delete asks first; the pager deletes.
 */
public class FullScreenNodeViewerFragment extends Fragment {
    /**
     * Argument key for the scid; makeFullScreenFragment sets it and requestNode reads it back.
     */
    private static final String SCID_ARG = "scid";

    private String scid;
    /**
     * Stays null until the store answers; act and the delete dialog read it.
     */
    private Node node = null;
    /**
     * Held here because the store keeps its listeners weakly.
     */
    private NodeStoreListener listener = null;

    private ImageView image;
    private View progress, info, delete;
    private TextView title, message;
    private Button action;

    /**
     * Created by the first showAudio; a non-null value also means the receiver is registered and
     * the service bound, which onDestroy relies on.
     */
    private PlayableAudioTrack track = null;
    private MusicPlayerService player = null;
    /**
     * True while the pager shows this page; only rOnResumeFragment and rOnPauseFragment set it.
     */
    private boolean onScreen = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            player = ((MusicPlayerService.LocalBinder) binder).getService();
            // This covers a page that became visible before the bind finished; rOnResumeFragment
            // covers the opposite order.
            if (onScreen) {
                startTrack();
            }
            showPlayState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            player = null;
        }
    };

    private final BroadcastReceiver playerStates = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the started, paused, done or queued broadcasts refreshes the Play/Pause
            // label.
            showPlayState();
        }
    };

    public static FullScreenNodeViewerFragment makeFullScreenFragment(String scid) {
        FullScreenNodeViewerFragment f = new FullScreenNodeViewerFragment();
        Bundle args = new Bundle();
        args.putString(SCID_ARG, scid);
        // The scid is kept in the arguments so it survives the fragment being recreated.
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_full_screen_node_viewer, container, false);
        image = (ImageView) view.findViewById(R.id.viewer_image);
        progress = view.findViewById(R.id.viewer_progress);
        info = view.findViewById(R.id.viewer_info);
        title = (TextView) view.findViewById(R.id.viewer_title);
        message = (TextView) view.findViewById(R.id.viewer_message);
        action = (Button) view.findViewById(R.id.viewer_action);
        delete = view.findViewById(R.id.viewer_delete);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the loaded node and is tagged with the scid.
                DeleteConfirmationDialogFragment.newInstance(node).show(getActivity().getFragmentManager(), scid);
            }
        });
        // The request starts after the views are found, so the listener can fill them in.
        requestNode();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only pages that set up audio registered the receiver and bound the service, so only they
        // undo both.
        if (track != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playerStates);
            getActivity().unbindService(connection);
        }
    }

    /**
     * Loads the node, from the store when it has it, and shows it.
     */
    public void requestNode() {
        // The scid is read from the arguments on each call, so calling this again reloads the same
        // node.
        scid = getArguments().getString(SCID_ARG);
        listener = new NodeStoreListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);
    }

    /**
     * A page has no history of its own, so back always leaves the pager.
     */
    public boolean canGoBack() {
        return false;
    }

    /**
     * Nothing needs undoing, since canGoBack always returns false.
     */
    public void goBack() {
    }

    /**
     * The page is no longer the one on screen.
     */
    public void rOnPauseFragment() {
        onScreen = false;
    }

    /**
     * The page is now the one on screen: an audio page plays its track.
     */
    public void rOnResumeFragment() {
        onScreen = true;
        // Without a bound player, the start waits for onServiceConnected.
        if (player != null) {
            startTrack();
        }
    }

    private void showNode() {
        progress.setVisibility(View.GONE);
        // Delete is offered only for nodes the user can edit.
        delete.setVisibility(node.isCanEdit() ? View.VISIBLE : View.GONE);
        if (node.getType() == Node.PHOTO_TYPE) {
            image.setVisibility(View.VISIBLE);
            DisplayMetrics screen = getResources().getDisplayMetrics();
            // A photo is loaded at full size and scaled down to fit within the screen's pixel
            // size, keeping its aspect ratio; photos skip the info panel.
            VolleyBall.getInstance().getAPicasso()
                    .load(ImageUrlBuilder.makeBuilder(node.getAbsoluteContentUrl()).setImageFull(true).build())
                    .resize(screen.widthPixels, screen.heightPixels).centerInside()
                    .into(image);
            return;
        }
        info.setVisibility(View.VISIBLE);
        title.setText(node.getTitle());
        message.setText(node.getSummary());
        // Open is the default label; audio replaces it with Play or Pause, and unsupported types
        // hide the button.
        action.setText(R.string.viewer_open);
        switch (node.getType()) {
            case Node.AUDIO_TYPE:
                showAudio();
                break;
            case Node.VIDEO_TYPE:
            case Node.LINK_TYPE:
            case Node.PDF_TYPE:
            case Node.FILE_TYPE:
                // These types keep the Open label, and act decides how to open each one.
                break;
            case Node.POD_TYPE:
            case Node.FOLDER_TYPE:
            case Node.FEED_TYPE:
                // The type's display name is lower-cased with English rules so it reads naturally
                // inside the sentence.
                message.setText(getString(R.string.viewer_own_screen,
                        getString(node.getDisplayText(true)).toLowerCase(Locale.ENGLISH)));
                break;
            default:
                // The action button is hidden here, so act is never reached for these types.
                message.setText(R.string.coming_soon);
                action.setVisibility(View.GONE);
        }
    }

    private void act() {
        switch (node.getType()) {
            case Node.AUDIO_TYPE:
                togglePlay();
                break;
            case Node.VIDEO_TYPE:
                // A video on a site opens as a link; an uploaded one as a file.
                if (node.getSubtype() == Node.NO_SUBTYPE) {
                    openFile();
                } else {
                    openLink();
                }
                break;
            case Node.LINK_TYPE:
                openLink();
                break;
            case Node.PDF_TYPE:
            case Node.FILE_TYPE:
                openFile();
                break;
            default:
                // Only pods, folders and feeds get here, because the other types either have their
                // own case above or have a hidden button.
                NodeLauncherActivity.getLauncher().addScid(scid).launch(getActivity());
        }
    }

    private void openLink() {
        // The system picks an app that can view the URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(node.getAbsoluteContentUrl())));
    }

    private void openFile() {
        new FileLauncher(getActivity(), node.getAbsoluteContentUrl(), false, node.getOriginalFilename(), node.getTitle()).execute();
    }

    /**
     * Binds the player once; its track starts when the page is on screen.
     */
    private void showAudio() {
        // The check keeps the receiver from being registered and the service from being bound
        // twice if showNode runs again.
        if (track == null) {
            track = new PlayableAudioTrack(node);
            IntentFilter states = new IntentFilter("track_started");
            states.addAction("track_paused");
            states.addAction("track_done");
            states.addAction("track_QUEUED");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playerStates, states);
            // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later
            // in the connection.
            getActivity().bindService(new Intent(getActivity(), MusicPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        }
        showPlayState();
    }

    private boolean isCurrentTrack() {
        // Needs both track and player to be non-null; every caller checks player first.
        return track.equals(player.getCurrentTrack());
    }

    /**
     * Makes this page's track the current one and plays it, queueing it first if the player
     * doesn't have it. A track already current is left as it is, playing or paused.
     */
    private void startTrack() {
        // A track that is already current is not restarted, so returning to its page keeps its
        // position and its paused state.
        if (track == null || isCurrentTrack()) {
            return;
        }
        int index = 0;
        // Linear search for this track in the player's queue; index ends at size when the track is
        // absent.
        while (index < player.size() && !track.equals(player.getTrack(index))) {
            index++;
        }
        if (index == player.size()) {
            // Appending places the track at index size, so the playTrack call below plays it; with
            // 3 queued tracks and no match, index is 3 and the new track becomes the fourth.
            player.addTrack(track);
        }
        player.playTrack(index);
    }

    private void togglePlay() {
        if (player == null) {
            return;
        }
        // A tap on a page whose track is not current switches the player to that track instead of
        // toggling another one.
        if (!isCurrentTrack()) {
            startTrack();
        } else if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
        showPlayState();
    }

    private void showPlayState() {
        // Either may be null: action before the view exists, and track on pages that are not
        // audio.
        if (action != null && track != null) {
            // Pause shows only when this page's track is the one playing; if a different track is
            // playing, the label reads Play.
            action.setText(player != null && isCurrentTrack() && player.isPlaying() ? R.string.audio_pause : R.string.audio_play);
        }
    }

    private class NodeStoreListener implements Store.StoreListener<Node> {
        @Override
        public void requestSuccess(Node item) {
            // The reference is dropped once the store has answered.
            listener = null;
            node = item;
            // The answer can arrive after the view is gone; the node is then kept but nothing is
            // drawn.
            if (getView() != null) {
                showNode();
            }
        }

        @Override
        public void requestFailed(int errorCode) {
            listener = null;
            // A failed load replaces the spinner with an error message and hides the action.
            if (getView() != null) {
                progress.setVisibility(View.GONE);
                info.setVisibility(View.VISIBLE);
                message.setText(R.string.viewer_load_failed);
                action.setVisibility(View.GONE);
            }
        }
    }
}
