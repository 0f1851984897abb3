/*
 * Tests the "Add" flow of a pod's home screen and of a folder screen. The Add button opens the
 * type chooser, and each row leads to the device file picker, the camera, a URL dialog for a link
 * or feed, or a new folder. A picked file gets a pending placeholder child and an upload indicator
 * until UploadService finishes, and a camera photo is read from the output file the screen named.
 * When the camera's folders cannot be made, the screen shows a toast and starts no activity.
 * addFrom and pickRow are package-level helpers.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.testing.AppHarness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding content to a pod or a folder: a picked file, a camera photo (or a camera with no room for
 * its file), a link, a feed, a folder.
 */
public class ChooseNodeTypeDialogSupportFragmentTest extends AppHarness {
    /**
     * Set by podHome, so tests that read children() must call podHome first.
     */
    private String ada;
    private String pod;

    /** The screen's Add button, then the row of the type chooser. */
    static void addFrom(Activity screen, int row) {
        clickText(screen, "Add");
        pickRow(row);
    }

    /** The row of the type chooser shown last. */
    static void pickRow(int row) {
        // Finds the chooser's ListView inside the latest dialog and clicks the row's own adapter
        // view. It then runs the main looper so the work the click posts is done before returning.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = listIn(dialog.getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search through the view tree, returning the first ListView found or null.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private PodHomeScreenActivity podHome() throws Exception {
        ada = logIn("ada");
        pod = server.addPod(ada, "Travel", true);
        // Opens the pod's home through its launcher intent and waits for the Add button to be
        // drawn.
        final PodHomeScreenActivity home = show(PodHomeScreenActivity.class, PodHomeScreenActivity.getLauncher(pod).getIntent());
        waitForText(home, "Add");
        return home;
    }

    private JSONArray children(String scid) throws Exception {
        return new JSONObject(server.getNodeJson(scid, ada)).getJSONArray("children");
    }

    @Test
    public void uploadsAFileFromTheDeviceIntoAPod() throws Exception {
        final PodHomeScreenActivity home = podHome();
        addFrom(home, ChooseNodeTypeDialogFragment.DEVICE_TYPE);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picked = Uri.parse("content://com.example.files/notes.txt");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("hello".getBytes("UTF-8")));
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // the placeholder at once, and the upload indicator
        assertTrue(NodeStore.getInstance().getWithToken(pod).getChildren().get(0).startsWith("_pending_"));
        // The upload indicator shows while the upload is pending and is gone once the file's title
        // appears.
        assertEquals(View.VISIBLE, home.findViewById(R.id.phs_uploading).getVisibility());
        runStartedService(UploadService.class);
        waitForText(home, "notes.txt");
        assertEquals(View.GONE, home.findViewById(R.id.phs_uploading).getVisibility());
        JSONObject file = children(pod).getJSONObject(0);
        assertEquals("FILE", file.getString("type"));
        // "hello" is 5 bytes in UTF-8.
        assertEquals(5, file.getInt("filesize"));
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Upload complete", shadowOf(notices.getActiveNotifications()[0].getNotification()).getContentText());
    }

    /** Stand-in for the device's media scanner, which Android asks about a camera's file:// output. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        /**
         * The rest of the provider does nothing: no rows, no type, no writes.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void uploadsACameraPhotoIntoAFolder() throws Exception {
        // Registered under the MediaStore authority, so calls Android makes for the camera's file
        // reach this provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        podHome();
        String folder = server.addNode(pod, ada, "FOLDER", "Trips", null);
        final FolderNodeActivity screen = show(FolderNodeActivity.class, FolderNodeActivity.getLauncher(folder).getIntent());
        waitForText(screen, "Add");
        addFrom(screen, ChooseNodeTypeDialogFragment.TAKE_PHOTO_TYPE);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The output file the screen asked the camera for; a 40 × 30 JPEG is written there in the
        // camera's place.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // An empty result, so the screen must upload from the file it named and not from the
        // returned data.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        runStartedService(UploadService.class);
        waitForText(screen, photo.getName());
        JSONObject uploaded = children(folder).getJSONObject(0);
        assertEquals("PHOTO", uploaded.getString("type"));
        // An uploaded photo is typed PHOTO and gets an image_url.
        assertTrue(uploaded.has("image_url"));
    }

    @Test
    public void aCameraWithNoRoomForItsFileSaysSoAndStartsNothing() throws Exception {
        // the app's folders for photos and videos can't be made: a link to nowhere holds their place
        for (String type : new String[] {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES}) {
            // A dangling symbolic link takes each folder's name, so the folder cannot be created
            // there.
            Files.createSymbolicLink(new File(Environment.getExternalStoragePublicDirectory(type), "Ixdevio").toPath(),
                    new File(app.getCacheDir(), "missing/Ixdevio").toPath());
        }
        PodHomeScreenActivity home = podHome();
        for (int row : new int[] {ChooseNodeTypeDialogFragment.TAKE_PHOTO_TYPE, ChooseNodeTypeDialogFragment.TAKE_VIDEO_TYPE}) {
            // Cleared for each row, so the assert sees the toast of that row and not of the one
            // before.
            ShadowToast.reset();
            addFrom(home, row);
            assertEquals("The camera's file could not be made. Please check the device's storage.", ShadowToast.getTextOfLatestToast());
            // No camera is started when its file could not be made.
            assertNull(shadowOf(home).getNextStartedActivityForResult());
        }
    }

    @Test
    public void addsALinkAndAFeedAndRefusesAnEmptyAddress() throws Exception {
        PodHomeScreenActivity home = podHome();
        addFrom(home, ChooseNodeTypeDialogFragment.LINK_TYPE);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.enter_url)).setText("example.com/page");
        pressDialogOk();
        waitForText(home, "http://example.com/page");

        addFrom(home, ChooseNodeTypeDialogFragment.FEED_TYPE);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.enter_url)).setText(server.getBaseUrl() + "/feeds/sample.xml");
        pressDialogOk();
        waitForText(home, server.getBaseUrl() + "/feeds/sample.xml");
        assertEquals("LINK", children(pod).getJSONObject(0).getString("type"));
        assertEquals("FEED", children(pod).getJSONObject(1).getString("type"));

        // OK with an empty address: the error toast appears and the pod still has only its 2
        // children.
        addFrom(home, ChooseNodeTypeDialogFragment.LINK_TYPE);
        pressDialogOk();
        waitFor(new Condition() {
            public boolean holds() {
                return "There was an error making node, please try again later.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(2, children(pod).length());
    }

    @Test
    public void addsAFolderThatOpens() throws Exception {
        PodHomeScreenActivity home = podHome();
        addFrom(home, ChooseNodeTypeDialogFragment.FOLDER_TYPE);
        // The new folder is titled "New folder"; clicking it opens FolderNodeActivity, which also
        // shows that title.
        waitForText(home, "New folder");
        clickText(home, "New folder");
        FolderNodeActivity folder = next(FolderNodeActivity.class);
        assertEquals("FOLDER", children(pod).getJSONObject(0).getString("type"));
        waitForText(folder, "New folder");
    }
}
