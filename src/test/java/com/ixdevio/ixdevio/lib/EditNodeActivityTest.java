/*
 * Tests for the node editor, run against the fake server. Most tests open EditNodeActivity on a
 * seeded node through the editor helper, which waits until the node's title has loaded. They
 * change fields, pick a banner through the image dialog and a faked gallery result, or start move,
 * invite and access screens. Then they poll serverNode until the server reflects the change.
 * Screens started for a result are driven by hand: the test takes the started intent from the
 * shadow activity and feeds a result back with receiveResult. Member rows sit at the end of the
 * editor's list, so scrolledTexts and waitForMembers scroll there before reading them.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.testing.AppHarness;
import com.ixdevio.views.AddPodView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The node editor: a new pod, edits, moves, deletes and the pod's members.
 */
public class EditNodeActivityTest extends AppHarness {

    @Test
    public void createsAPodFromTheAddPodTile() throws Exception {
        final String ada = logIn("ada");
        final CollectionsActivity pods = show(CollectionsActivity.class, new Intent());
        // The add-pod tile appears only once the home screen has loaded its rows, so the test
        // polls for it.
        waitFor(new Condition() {
            public boolean holds() {
                return !viewsOf(pods, AddPodView.class).isEmpty();
            }
        });
        viewsOf(pods, AddPodView.class).get(0).findViewById(R.id.body_text_view).performClick();
        final EditNodeActivity editor = next(EditNodeActivity.class);
        final Spinner category = (Spinner) editor.findViewById(R.id.category);
        // The category spinner stays disabled until its choices arrive, and selecting by name
        // before then would find nothing.
        waitFor(new Condition() {
            public boolean holds() {
                return category.isEnabled();
            }
        });
        ((EditText) editor.findViewById(R.id.node_title)).setText("Birds");
        category.setSelection(((android.widget.ArrayAdapter<String>) category.getAdapter()).getPosition("Music"));

        // the icon from the gallery
        editor.findViewById(R.id.banner_layout).performClick();
        waitFor(new Condition() {
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        // Item 1 of the image dialog is the gallery choice, which must start an ACTION_GET_CONTENT
        // request for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Uri picked = Uri.parse("content://com.example.files/icon.png");
        // The content resolver is given bytes for the picked URI before the result is delivered,
        // so the editor can read the file.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));

        clickText(editor, "Done");
        PodHomeScreenActivity home = next(PodHomeScreenActivity.class);
        // The new pod's id comes from the scid_extra of the pod screen opened after Done. Choosing
        // Music is expected to store category_id 4.
        JSONObject pod = new JSONObject(server.getNodeJson(home.getIntent().getStringExtra("scid_extra"), ada));
        assertEquals("Birds", pod.getString("title"));
        assertEquals(4, pod.getInt("category_id"));
        assertTrue(pod.has("image_url"));
        assertTrue(editor.isFinishing());
    }

    /** The editor of the node as its edit buttons open it, once it shows the node. */
    private EditNodeActivity editor(String scid) throws Exception {
        final EditNodeActivity editor = show(EditNodeActivity.class, EditNodeActivity.getLauncherForEdit(scid).getIntent());
        // A node with an empty title would never pass this wait, so the helper only suits nodes
        // seeded with one.
        waitFor(new Condition() {
            public boolean holds() {
                return ((EditText) editor.findViewById(R.id.node_title)).getText().length() > 0;
            }
        });
        return editor;
    }

    private void pickFromGallery(EditNodeActivity editor, int option, Uri picked) throws Exception {
        // The default content is three arbitrary bytes. A test that needs a real picture passes
        // its own bytes, as the icon test does with a PNG.
        pickFromGallery(editor, option, picked, new byte[] {1, 2, 3});
    }

    private void pickFromGallery(EditNodeActivity editor, int option, Uri picked, byte[] bytes) throws Exception {
        editor.findViewById(R.id.banner_layout).performClick();
        // The dialog must be showing, not just present, because the latest dialog may be an
        // earlier, dismissed one from a previous pick.
        waitFor(new Condition() {
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        // A null URI means no gallery result is delivered, as for option 2, which the folder test
        // uses to remove the banner.
        if (picked != null) {
            shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
            ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
            shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        }
    }

    /** The texts the editor shows once scrolled to its end, where the pod's members are listed. */
    private static List<String> scrolledTexts(EditNodeActivity editor) {
        ListView list = (ListView) editor.findViewById(android.R.id.list);
        // Selecting the last row and letting the main looper run for 100 ms lays out the member
        // rows before their texts are read.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return visibleTexts(editor);
    }

    /** Waits until the editor's member rows show (or no longer show) these texts; the editor reloads them when it comes back. */
    private static void waitForMembers(final EditNodeActivity editor, final boolean shown, final String... texts) throws Exception {
        // Every poll scrolls and reads again, and the wait passes only when each text's presence
        // equals shown. Passing shown as false therefore waits for all of the texts to be gone.
        waitFor(new Condition() {
            public boolean holds() {
                List<String> rows = scrolledTexts(editor);
                for (String text : texts) {
                    if (rows.contains(text) != shown) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Presses a button of the dialog on top. */
    private static void press(int button) {
        // Running the main looper after the click lets the dialog's handlers finish before the
        // test asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject serverNode(String scid, String viewer) throws Exception {
        String json = server.getNodeJson(scid, viewer);
        // A null result means the server has no node with this id for this viewer, which is what
        // the delete test waits for.
        return json == null ? null : new JSONObject(json);
    }

    @Test
    public void editsAFolderFromItsScreenAndSetsThenRemovesItsBanner() throws Exception {
        final String ada = logIn("ada");
        String pod = server.addPod(ada, "Travel", true);
        final String folder = server.addNode(pod, ada, "FOLDER", "Trips", null);
        FolderNodeActivity folderScreen = show(FolderNodeActivity.class, FolderNodeActivity.getLauncher(folder).getIntent());
        waitForText(folderScreen, "Edit");
        clickText(folderScreen, "Edit");
        final EditNodeActivity editor = next(EditNodeActivity.class);
        waitFor(new Condition() {
            public boolean holds() {
                return "Trips".equals(((EditText) editor.findViewById(R.id.node_title)).getText().toString());
            }
        });
        ((EditText) editor.findViewById(R.id.node_title)).setText("Summer trips");
        ((EditText) editor.findViewById(R.id.node_description)).setText("Sea and hills");
        ((android.widget.RadioGroup) editor.findViewById(R.id.folder_type_radiogroup)).check(R.id.radioBulletinBoard);
        ((android.widget.Switch) editor.findViewById(R.id.hidden)).setChecked(true);
        pickFromGallery(editor, 1, Uri.parse("content://com.example.files/cover.jpg"));
        clickText(editor, "Done");
        assertTrue(editor.isFinishing());
        // The local store already holds the new title right after Done, before the server has
        // answered.
        assertEquals("Summer trips", NodeStore.getInstance().getWithToken(folder).getTitle());
        // The banner upload finishes after the editor has closed, so the test polls for image_url
        // instead of asserting at once.
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return serverNode(folder, ada).has("image_url");
            }
        });
        JSONObject saved = serverNode(folder, ada);
        assertEquals("Summer trips", saved.getString("title"));
        assertEquals("Sea and hills", saved.getString("summary"));
        assertEquals("ADD", saved.getString("add_mode"));
        assertFalse(saved.getBoolean("is_enabled"));

        // the banner removed: DELETE .../image, then the PUT
        EditNodeActivity again = editor(folder);
        pickFromGallery(again, 2, null);
        ((EditText) again.findViewById(R.id.node_title)).setText("Trips");
        clickText(again, "Done");
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return serverNode(folder, ada).getString("title").equals("Trips");
            }
        });
        assertFalse(serverNode(folder, ada).has("image_url"));
    }

    @Test
    public void turningTheScreenBeforeTheItemLoadsKeepsItsValues() throws Exception {
        final String ada = logIn("ada");
        final String folder = server.addNode(server.addPod(ada, "Travel", true), ada, "FOLDER", "Trips", null);
        ActivityController<EditNodeActivity> controller;
        // the server answers only after the screen was made again
        synchronized (server) {
            controller = Robolectric.buildActivity(EditNodeActivity.class, EditNodeActivity.getLauncherForEdit(folder).getIntent()).setup();
            controller.recreate();
        }
        final EditNodeActivity editor = controller.get();
        waitFor(new Condition() {
            public boolean holds() {
                // A header title starting with Edit shows the recreated editor has handled the
                // loaded node.
                return editor.getHeaderBar().getTitle().toString().startsWith("Edit");
            }
        });
        assertEquals("Trips", ((EditText) editor.findViewById(R.id.node_title)).getText().toString());
    }

    @Test
    public void savesTheEditsWhenTheBannerCannotBeRemoved() throws Exception {
        final String ada = logIn("ada");
        final String folder = server.addNode(server.addPod(ada, "Travel", true), ada, "FOLDER", "Trips", null);
        EditNodeActivity editor = editor(folder);
        pickFromGallery(editor, 1, Uri.parse("content://com.example.files/cover.jpg"));
        clickText(editor, "Done");
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return serverNode(folder, ada).has("image_url");
            }
        });

        // the server fails the banner's removal: the new title is saved all the same
        EditNodeActivity again = editor(folder);
        pickFromGallery(again, 2, null);
        ((EditText) again.findViewById(R.id.node_title)).setText("Summer trips");
        // Only the next DELETE of the folder's image path fails. The following PUT still has to
        // carry the new title.
        server.failNext("DELETE", "/n/" + folder + "/_/image");
        clickText(again, "Done");
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return serverNode(folder, ada).getString("title").equals("Summer trips");
            }
        });
        assertTrue(serverNode(folder, ada).has("image_url"));
    }

    @Test
    public void editsAPodsKeywordsCategoryAndWhoSeesIt() throws Exception {
        final String ada = logIn("ada");
        final String pod = server.addPod(ada, "Travel", true);
        EditNodeActivity editor = editor(pod);
        final Spinner category = (Spinner) editor.findViewById(R.id.category);
        waitFor(new Condition() {
            public boolean holds() {
                return category.isEnabled();
            }
        });
        category.setSelection(((android.widget.ArrayAdapter<String>) category.getAdapter()).getPosition("Travel"));
        ((EditText) editor.findViewById(R.id.keywords)).setText("sea, hills");
        // The pod was created public, so one tap on the access row flips it to Private. The save
        // is then awaited through is_public turning false.
        editor.findViewById(R.id.access_bottom_layout).performClick();
        assertEquals("Private", ((android.widget.TextView) editor.findViewById(R.id.access_private_public)).getText().toString());
        clickText(editor, "Done");
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !serverNode(pod, ada).getBoolean("is_public");
            }
        });
        assertEquals("sea, hills", serverNode(pod, ada).getString("keywords"));
        // Choosing Travel is expected to store category_id 8.
        assertEquals(8, serverNode(pod, ada).getInt("category_id"));
    }

    @Test
    public void refusesABannerThatIsNoImage() throws Exception {
        String ada = logIn("ada");
        EditNodeActivity editor = editor(server.addNode(server.addPod(ada, "Travel", true), ada, "FOLDER", "Trips", null));
        pickFromGallery(editor, 1, Uri.parse("content://com.example.files/notes.txt"));
        // The dialog text must match exactly, including its list of accepted types.
        waitForDialog("This image type is not supported. Please choose a jpg, jpeg, gif, png, bmp, psd, icns, tiff, pct, or ico file.");
    }

    @Test
    public void movesAnItemToAnotherOfTheUsersPods() throws Exception {
        final String ada = logIn("ada");
        String first = server.addPod(ada, "First", true);
        final String second = server.addPod(ada, "Second", false);
        final String photo = server.addNode(first, ada, "PHOTO", "Sunset", "http://example.com/sunset.jpg");
        EditNodeActivity editor = editor(photo);
        clickText(editor, "Move");
        ShadowActivity.IntentForResult move = shadowOf(editor).getNextStartedActivityForResult();
        final DestinationSelectorActivity_Move selector = show(DestinationSelectorActivity_Move.class, move.intent);
        // The second pod is private, but it is still offered as a destination, because Ada owns
        // it.
        waitForText(selector, "Second");
        // the pod the item is in is not offered
        assertFalse(visibleTexts(selector).contains("First"));
        clickText(selector, "Second");
        assertTrue(selector.isFinishing());
        assertEquals("Second", shadowOf(selector).getResultIntent().getStringExtra("destination_name"));
        // The selector's result code and intent are passed back to the editor, which then reports
        // the move with a toast and moves the photo to the chosen pod.
        shadowOf(editor).receiveResult(move.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals("Moved to Second", ShadowToast.getTextOfLatestToast());
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return serverNode(photo, ada).getString("parent_scid").equals(second);
            }
        });
    }

    @Test
    public void aDestinationRowWithoutAnIconKeepsItWhenTheRowsEarlierIconArrives() throws Exception {
        final String ada = logIn("ada");
        final String birds = server.addPod(ada, "Birds", true);
        String kites = server.addPod(ada, "Kites", true);
        String photo = server.addNode(server.addPod(ada, "First", true), ada, "PHOTO", "Sunset", "http://example.com/sunset.jpg");
        EditNodeActivity editor = editor(photo);
        clickText(editor, "Move");
        Intent move = shadowOf(editor).getNextStartedActivityForResult().intent;
        waitForText(show(DestinationSelectorActivity_Move.class, move), "Kites");
        // Birds gets an icon after the list has loaded
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4×4 PNG is uploaded, so that Birds ends up with an image_url and a thumbnail to
        // load.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        EditNodeActivity podEditor = editor(birds);
        pickFromGallery(podEditor, 1, Uri.parse("content://com.example.files/birds.png"), png.toByteArray());
        clickText(podEditor, "Done");
        waitFor(() -> serverNode(birds, ada).has("image_url") && podEditor.isFinishing());

        // the list recycles Birds' row for Kites while Birds' icon is on its way (the server held)
        final ImageView thumb;
        Drawable placeholder;
        // Inside the lock the server cannot answer, so Birds' icon request stays pending while its
        // row is rebuilt for Kites.
        synchronized (server) {
            DestinationSelectorActivity_Move selector = show(DestinationSelectorActivity_Move.class, move);
            ListView list = ((PullToRefreshListView) selector.findViewById(R.id.pod_selector_list)).getRefreshableView();
            // The pull-to-refresh list wraps its adapter to add header rows, so the adapter
            // holding the pod ids is taken from the wrapper.
            BaseAdapter pods = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            List<Object> scids = new java.util.ArrayList<Object>();
            for (int i = 0; i < pods.getCount(); i++) {
                scids.add(pods.getItem(i));
            }
            // The row is built first for Birds and then reused as convertView for Kites, as a list
            // does when it recycles a row.
            View row = pods.getView(scids.indexOf(birds), null, list);
            final TextView title = (TextView) row.findViewById(R.id.pl_title);
            thumb = (ImageView) row.findViewById(R.id.pl_thumb);
            waitFor(() -> title.getText().toString().equals("Birds"));
            pods.getView(scids.indexOf(kites), row, list);
            waitFor(() -> title.getText().toString().equals("Kites"));
            placeholder = thumb.getDrawable();
        }
        // After the lock is released, the loop runs the looper for up to 50 rounds of 50 ms. It
        // stops early if the thumbnail changes, so a late Birds icon landing on the Kites row
        // fails the assertion below.
        for (int i = 0; i < 50 && thumb.getDrawable() == placeholder; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertSame(placeholder, thumb.getDrawable());
    }

    @Test
    public void deletesAnItemOnlyWhenConfirmed() throws Exception {
        final String ada = logIn("ada");
        final String photo = server.addNode(server.addPod(ada, "First", true), ada, "PHOTO", "Sunset", "http://example.com/sunset.jpg");
        EditNodeActivity editor = editor(photo);
        clickText(editor, "Delete");
        // A negative answer must leave the editor open and the node in place. Only the positive
        // answer finishes the editor and deletes the node on the server.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        clickText(editor, "Delete");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return serverNode(photo, ada) == null;
            }
        });
    }

    @Test
    public void invitesPeopleAndListsTheUnknownOnes() throws Exception {
        final String ada = logIn("ada");
        final String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        final String pod = server.addPod(ada, "Travel", false);
        EditNodeActivity editor = editor(pod);
        clickText(editor, "Invite");
        final InviteActivity invite = next(InviteActivity.class);
        ((EditText) invite.findViewById(R.id.invite_edit_text)).setText("bob, nobody");
        ((android.widget.RadioGroup) invite.findViewById(R.id.invite_radio_group)).check(R.id.radio_edit);
        clickText(invite, "Done");
        waitForDialog(" nobody: No user matching that username");
        assertFalse(invite.isFinishing());

        server.addUser("cy", "secret", "cy@example.com", "Cy");
        ((EditText) invite.findViewById(R.id.invite_edit_text)).setText("cy@example.com");
        clickText(invite, "Done");
        waitForFinish(invite);
        // The editor reloads its members when it comes back, so the new members and their access
        // are awaited there.
        returnTo(editor);
        waitForMembers(editor, true, "Bob", "Can edit", "Cy");
    }

    @Test
    public void anEditorWhoInvitesThemselvesToViewIsToldTheMembersCouldNotLoad() throws Exception {
        String ada = server.addUser("ada", "secret", "ada@example.com", "Ada");
        String pod = server.addPod(ada, "Travel", false);
        // Bob logs in and is made a member of Ada's private pod at level 300. He then invites
        // himself without choosing an access level.
        server.setMember(pod, logIn("bob"), 300);
        clickText(editor(pod), "Invite");
        InviteActivity invite = next(InviteActivity.class);
        ((EditText) invite.findViewById(R.id.invite_edit_text)).setText("bob");
        clickText(invite, "Done");
        // The failure is reported in a dialog, and the invite screen finishes only after OK.
        waitForDialog("Could not load item");
        pressDialogOk();
        waitForFinish(invite);
    }

    @Test
    public void changesAndRemovesAMembersAccess() throws Exception {
        final String ada = logIn("ada");
        final String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        final String pod = server.addPod(ada, "Travel", false);
        // Bob joins at level 100, which the editor is expected to list as Can view.
        server.setMember(pod, bob, 100);
        final EditNodeActivity editor = editor(pod);
        waitFor(new Condition() {
            public boolean holds() {
                return scrolledTexts(editor).contains("Can view");
            }
        });
        clickText(editor, "Bob");
        final EditPermissionsActivity access = next(EditPermissionsActivity.class);
        clickText(access, "Can edit");
        clickText(access, "Done");
        waitForFinish(access);
        // The server must show the new access right after the access screen finishes.
        assertTrue(serverNode(pod, bob).getBoolean("can_edit"));
        returnTo(editor);
        waitForMembers(editor, true, "Can edit");

        clickText(editor, "Bob");
        final EditPermissionsActivity again = next(EditPermissionsActivity.class);
        clickText(again, "Remove access");
        waitForFinish(again);
        // Removing access leaves Bob unable to load the pod, and his row must disappear from the
        // editor's member list.
        assertFalse(serverNode(pod, bob).getBoolean("can_load"));
        returnTo(editor);
        waitForMembers(editor, false, "Bob");
    }
}
