/*
 * Robolectric tests of the pod editor: opening it from a pod's home screen, editing and saving,
 * changing the icon, deleting the pod, and keeping a picked icon when the screen is recreated.
 * openEditor sets the shared fields (user, pod, home screen and the edit request), and later steps
 * reuse them. The edit request's intent opens the editor again, and it also carries the editor's
 * result back to the home screen. serverPod reads the saved pod straight from the test server, so
 * each check is made against what the server really holds.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.testing.AppHarness;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A pod edited from its home screen's edit button.
 */
public class EditPodActivityTest extends AppHarness {
    /**
     * Token of the logged-in user, returned by logIn and passed to the server when adding or
     * reading the pod.
     */
    private String ada;
    private String pod;
    private PodHomeScreenActivity home;
    /**
     * The intent the home screen started for a result when Edit was tapped, kept so the editor can
     * be reopened and its result handed back.
     */
    private ShadowActivity.IntentForResult editRequest;

    /** The pod's home, its Edit button tapped: the pod editor once it shows the pod. */
    private EditPodActivity openEditor() throws Exception {
        // Logs in, adds a public pod, opens its home screen and taps Edit. The editor is then
        // shown with the intent captured from that tap. The method waits until the spinner is
        // enabled and the name field holds "Travel", so callers start from a fully loaded editor.
        ada = logIn("ada");
        pod = server.addPod(ada, "Travel", true);
        home = show(PodHomeScreenActivity.class, PodHomeScreenActivity.getLauncher(pod).getIntent());
        waitForText(home, "Edit");
        clickText(home, "Edit");
        editRequest = shadowOf(home).getNextStartedActivityForResult();
        final EditPodActivity editor = show(EditPodActivity.class, editRequest.intent);
        waitFor(new Condition() {
            public boolean holds() {
                return editor.findViewById(R.id.spinner).isEnabled()
                        && "Travel".equals(((EditText) editor.findViewById(R.id.podName)).getText().toString());
            }
        });
        return editor;
    }

    /**
     * Returns null when the server has no JSON for the pod, which is how the delete test sees that
     * the pod is gone.
     */
    private JSONObject serverPod() throws Exception {
        String json = server.getNodeJson(pod, ada);
        return json == null ? null : new JSONObject(json);
    }

    /**
     * The first idle lets a pending dialog appear before its button is looked up. The second runs
     * the click's handlers before the caller checks anything.
     */
    private static void press(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsThePodMakesItPrivateAndTheHomeShowsIt() throws Exception {
        final EditPodActivity editor = openEditor();
        editor.findViewById(R.id.public_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // The public button is clicked and confirmed. The wait ends only once the server
                // holds is_public false and the button is enabled again, so the next edits start
                // after that change is done.
                return !serverPod().getBoolean("is_public") && editor.findViewById(R.id.public_btn).isEnabled();
            }
        });

        ((EditText) editor.findViewById(R.id.podName)).setText("Trips");
        ((EditText) editor.findViewById(R.id.podDescription)).setText("Holidays");
        Spinner spinner = (Spinner) editor.findViewById(R.id.spinner);
        // the first category shown
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("Arts"));
        // a new icon from the gallery
        pickGalleryIcon(editor);

        clickText(editor, "Done");
        waitForFinish(editor);
        JSONObject saved = serverPod();
        assertEquals("Trips", saved.getString("title"));
        assertEquals("Holidays", saved.getString("summary"));
        // The spinner was set to "Arts", and the server is expected to store it as category 1.
        assertEquals(1, saved.getInt("category_id"));
        assertTrue(saved.has("image_url"));

        // Hands the editor's own result code and intent to the home screen, answering the request
        // captured in openEditor, and the home header should then show the new title.
        shadowOf(home).receiveResult(editRequest.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor(new Condition() {
            public boolean holds() {
                return "Trips".equals(home.getHeaderBar().getTitle().toString());
            }
        });
    }

    /** Taps Done, leaving the app's answers to come later. */
    private static void tapDone(Activity editor) {
        // Clicks every TextView reading "Done" and then returns without waiting, so the test can
        // change the server address between the app's requests.
        for (TextView view : viewsOf(editor, TextView.class)) {
            if ("Done".equals(view.getText().toString())) {
                view.performClick();
            }
        }
    }

    @Test
    public void aSaveAfterRemovingTheIconThatFailsSaysSoAndCanBeDoneAgain() throws Exception {
        final EditPodActivity editor = openEditor();
        // Option 2 of the icon dialog is the removal, as in
        // aRemovedIconStaysRemovedWhenTheNextPickIsCancelled.
        pickIcon(editor, 2);
        ((EditText) editor.findViewById(R.id.podName)).setText("Trips");

        // no network for the icon's removal
        PassportServer.setServerString("http://127.0.0.1:1");
        clickText(editor, "Done");
        waitForDialog("The pod could not be saved.");
        // After the failure the progress fragment must be gone, or it would cover the screen for
        // the next try.
        assertNull(editor.getFragmentManager().findFragmentByTag("create pod progress"));
        pressDialogOk();

        // the icon goes, and the network with it before the pod's own save
        PassportServer.setServerString(server.getBaseUrl());
        // The removal request goes out against the working server. The address is then broken
        // before the pod's own save is sent, so only the second step fails.
        tapDone(editor);
        PassportServer.setServerString("http://127.0.0.1:1");
        waitForDialog("The pod could not be saved.");
        assertFalse(editor.isFinishing());
        // A failed save leaves the editor open with no OK result, so the home screen is not told
        // of a change.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        pressDialogOk();

        PassportServer.setServerString(server.getBaseUrl());
        clickText(editor, "Done");
        waitForFinish(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Trips", serverPod().getString("title"));
    }

    @Test
    public void aNewPodKeepsItsPickedIconWhenTheScreenTurns() throws Exception {
        ada = logIn("ada");
        // The editor is launched with no pod, so it creates a new one. setup() takes the activity
        // through to resumed.
        ActivityController<EditPodActivity> controller = Robolectric.buildActivity(EditPodActivity.class, EditPodActivity.getLauncher().getIntent()).setup();
        EditPodActivity editor = controller.get();
        pickGalleryIcon(editor);

        // recreate() destroys the editor and builds a new one, as a screen rotation does, so the
        // picked icon has to survive in saved state.
        controller.recreate();
        final EditPodActivity again = controller.get();
        ((EditText) again.findViewById(R.id.podName)).setText("Birds");
        waitFor(new Condition() {
            public boolean holds() {
                return again.findViewById(R.id.spinner).isEnabled();
            }
        });
        clickText(again, "Done");
        waitForFinish(again);
        // A new pod's id arrives only in the result intent's "pod_uuid" extra, so serverPod reads
        // that pod.
        pod = shadowOf(again).getResultIntent().getStringExtra("pod_uuid");
        assertTrue(serverPod().has("image_url"));
    }

    @Test
    public void aRemovedIconStaysRemovedWhenTheNextPickIsCancelled() throws Exception {
        EditPodActivity editor = openEditor();
        pickGalleryIcon(editor);
        clickText(editor, "Done");
        waitForFinish(editor);
        assertTrue(serverPod().has("image_url"));

        // Reopens the editor for the same pod with the request intent from openEditor.
        final EditPodActivity again = show(EditPodActivity.class, editRequest.intent);
        waitFor(new Condition() {
            public boolean holds() {
                return again.findViewById(R.id.spinner).isEnabled();
            }
        });
        // removed, then the gallery opened again and left with nothing picked
        pickIcon(again, 2);
        // Option 1 opens the gallery. Cancelling it must not bring back the icon that option 2
        // removed.
        pickIcon(again, 1);
        ShadowActivity.IntentForResult request = shadowOf(again).getNextStartedActivityForResult();
        shadowOf(again).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        clickText(again, "Done");
        waitForFinish(again);
        assertFalse(serverPod().has("image_url"));
    }

    /** Taps the icon and picks the option of the dialog it shows. */
    private static void pickIcon(EditPodActivity editor, int option) {
        // Tapping the photo area shows the icon dialog. Idling the main looper lets the dialog be
        // built before its item at index option is clicked.
        editor.findViewById(R.id.photoDisplayArea).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /** A new icon from the gallery. */
    private void pickGalleryIcon(EditPodActivity editor) {
        pickIcon(editor, 1);
        // Registers three bytes for the URI, so the editor reads that content when it loads the
        // picked image.
        Uri picked = Uri.parse("content://com.example.files/icon.png");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        // Takes the gallery request started by pickIcon and answers it with RESULT_OK and the
        // picked URI as data.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void deletesThePodOnlyWhenConfirmedAndTheHomeCloses() throws Exception {
        EditPodActivity editor = openEditor();
        clickText(editor, "Delete Pod");
        // Cancelling the confirmation leaves the editor open.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        clickText(editor, "Delete Pod");
        press(AlertDialog.BUTTON_POSITIVE);
        // Both screens are finishing right after the confirmation, before the server has deleted
        // the pod, so the test then waits for the deletion.
        assertTrue(editor.isFinishing());
        assertTrue(home.isFinishing());
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return serverPod() == null;
            }
        });
        assertNull(serverPod());
    }
}
