/*
 * Tests posting from CollectionsActivity, the Pods home. The header's post button opens the type
 * chooser, and the screen then starts DestinationSelectorActivity_Post for a pod, receiving the
 * pick under request code 5000. The media picked before the destination survive the screen being
 * destroyed and restored from a parcelled Bundle. A cancelled destination drops them, so a later
 * folder post starts no upload. Links are posted as LINK or as VIDEO depending on the address.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.testing.AppHarness;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Posting from the Pods home: the type chooser, then the pod to post to.
 */
public class ChooseNodeTypeDialogFragmentTest extends AppHarness {
    /**
     * The request code the destination selector must be started with; pickDestination asserts it
     * before answering.
     */
    private static final int DESTINATION_REQUEST = 5000;

    /** The header's post button, once the collections arrived, then the chooser's row. */
    private static void post(final CollectionsActivity pods, int row) throws Exception {
        // The post button appears only once the collections have loaded, so its absence is waited
        // out and not treated as a failure.
        waitFor(new Condition() {
            public boolean holds() {
                return postButton(pods) != null;
            }
        });
        postButton(pods).performClick();
        ChooseNodeTypeDialogSupportFragmentTest.pickRow(row);
    }

    private static View postButton(CollectionsActivity pods) {
        for (ImageView view : viewsOf(pods, ImageView.class)) {
            // The post button is the clickable ImageView whose parent's parent is the header bar.
            if (view.hasOnClickListeners() && view.getParent().getParent() == pods.getHeaderBar()) return view;
        }
        return null;
    }

    /** The pod picked in the destination selector the screen started: its result. */
    private static Intent pickDestination(Activity screen, final String podTitle) throws Exception {
        // Takes the selector start the screen made, runs it with that intent, and returns the
        // result intent the selector set after the title was clicked.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DESTINATION_REQUEST, request.requestCode);
        final DestinationSelectorActivity_Post selector = show(DestinationSelectorActivity_Post.class, request.intent);
        waitForText(selector, podTitle);
        clickText(selector, podTitle);
        return shadowOf(selector).getResultIntent();
    }

    @Test
    public void postsAPickedFileToTheChosenPodAcrossARestart() throws Exception {
        String ada = logIn("ada");
        String pod = server.addPod(ada, "Travel", true);
        // The controller is kept so the same screen can later save its state and go through its
        // lifecycle to destroy.
        ActivityController<CollectionsActivity> controller = Robolectric.buildActivity(CollectionsActivity.class).setup();
        CollectionsActivity pods = controller.get();
        post(pods, ChooseNodeTypeDialogFragment.DEVICE_TYPE);
        ShadowActivity.IntentForResult pick = shadowOf(pods).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://com.example.files/plan.pdf");
        // Gives the resolver content for the picked uri, so the upload can read it. The bytes
        // begin with "%PDF".
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("%PDF-1.4".getBytes("UTF-8")));
        shadowOf(pods).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // the screen goes away while the destination is chosen; its pending media are kept
        Intent destination = pickDestination(pods, "Travel");
        assertEquals(pod, destination.getStringExtra("destination_scid"));
        Bundle state = new Bundle();
        // The saved Bundle is written to a Parcel and read back, so only state that survives
        // parcelling reaches the new screen.
        controller.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        CollectionsActivity again = Robolectric.buildActivity(CollectionsActivity.class)
                .setup(parcel.readBundle(CollectionsActivity.class.getClassLoader())).get();
        // The destination result is delivered to the new instance, which must still hold the
        // pending PDF to upload it.
        shadowOf(again).callOnActivityResult(DESTINATION_REQUEST, Activity.RESULT_OK, destination);
        assertEquals("Uploading…", ShadowToast.getTextOfLatestToast());
        runStartedService(UploadService.class);
        waitForChildren(pod, ada, 1);
        // The ".pdf" name is posted with type PDF.
        assertEquals("PDF", children(pod, ada).getJSONObject(0).getString("type"));

        // a folder goes the same way
        post(again, ChooseNodeTypeDialogFragment.FOLDER_TYPE);
        // A folder is made straight away without the upload service, hence "Folder added" in place
        // of "Uploading…".
        shadowOf(again).callOnActivityResult(DESTINATION_REQUEST, Activity.RESULT_OK, pickDestination(again, "Travel"));
        assertEquals("Folder added", ShadowToast.getTextOfLatestToast());
        waitForChildren(pod, ada, 2);
        assertEquals("FOLDER", children(pod, ada).getJSONObject(1).getString("type"));
    }

    @Test
    public void aFolderPostedAfterACancelledFilePostIsMade() throws Exception {
        String ada = logIn("ada");
        String pod = server.addPod(ada, "Travel", true);
        CollectionsActivity pods = Robolectric.buildActivity(CollectionsActivity.class).setup().get();
        post(pods, ChooseNodeTypeDialogFragment.DEVICE_TYPE);
        ShadowActivity.IntentForResult pick = shadowOf(pods).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://com.example.files/plan.pdf");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("%PDF-1.4".getBytes("UTF-8")));
        shadowOf(pods).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // the user backs out of the destination selector
        shadowOf(pods).receiveResult(shadowOf(pods).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        post(pods, ChooseNodeTypeDialogFragment.FOLDER_TYPE);
        shadowOf(pods).callOnActivityResult(DESTINATION_REQUEST, Activity.RESULT_OK, pickDestination(pods, "Travel"));
        assertEquals("Folder added", ShadowToast.getTextOfLatestToast());
        // No upload service is started, so the cancelled PDF is not sent along with the folder.
        assertNull(shadowOf(app).getNextStartedService());
        waitForChildren(pod, ada, 1);
        assertEquals("FOLDER", children(pod, ada).getJSONObject(0).getString("type"));
    }

    @Test
    public void aLinkWithAVInItsPathIsPostedAsALinkAndAYouTubeOneAsAVideo() throws Exception {
        String ada = logIn("ada");
        String pod = server.addPod(ada, "Travel", true);
        CollectionsActivity pods = Robolectric.buildActivity(CollectionsActivity.class).setup().get();
        // "tv" in the path must not be read as a video, while the YouTube watch address is.
        String[] links = {"example.com/tv/shows", "https://www.youtube.com/watch?v=abc123"};
        for (int i = 0; i < links.length; i++) {
            post(pods, ChooseNodeTypeDialogFragment.LINK_TYPE);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.enter_url)).setText(links[i]);
            pressDialogOk();
            shadowOf(pods).callOnActivityResult(DESTINATION_REQUEST, Activity.RESULT_OK, pickDestination(pods, "Travel"));
            waitForChildren(pod, ada, i + 1);
        }
        assertEquals("LINK", children(pod, ada).getJSONObject(0).getString("type"));
        assertEquals("VIDEO", children(pod, ada).getJSONObject(1).getString("type"));
    }

    private JSONArray children(String pod, String viewer) throws Exception {
        return new JSONObject(server.getNodeJson(pod, viewer)).getJSONArray("children");
    }

    /**
     * Polls the server until the pod has exactly count children, since nodes are made off the test
     * thread.
     */
    private void waitForChildren(final String pod, final String viewer, final int count) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return children(pod, viewer).length() == count;
            }
        });
    }
}
