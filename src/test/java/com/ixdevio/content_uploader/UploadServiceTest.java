/*
 * Tests of the upload path from queued media to server, driven through the AppHarness app, stub
 * server and helpers. BatchUploadJob_node turns each media nugget into a batch item with a "json"
 * part, an api path and a file. CustomMultiPartEntity reports write progress through a listener.
 * UploadService.sendNuggets creates placeholder nodes and starts the service, and the test then
 * runs that service. The checks cover the node type named by the file extension, the progress byte
 * count and a total size above zero, a refused upload, an early failure in a longer batch, and
 * MultipartRequest.getBody called twice.
 */
package com.ixdevio.content_uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.ixdevio.getters.MultipartRequest;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.mediagetters.MediaNuggetUri;
import com.ixdevio.mediagetters.MediaNuggetUrl;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.testing.AppHarness;
import com.ixdevio.util.CustomMultiPartEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The rules uploads rest on: the "json" part per media type, the progress count, a failed
 * upload, and a multipart body sent again.
 */
public class UploadServiceTest extends AppHarness {

    /**
     * Writes a zero-filled file of the given size into the app's cache directory. A later call
     * with the same name overwrites it, so each test can reuse names such as "notes.txt".
     */
    private File file(String name, int size) throws Exception {
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    @Test
    public void sendsEachFileAsTheNodeTypeItsNameTells() throws Exception {
        BatchUploadJob_node job = new BatchUploadJob_node("pod1");
        // Pairs of file name and expected node type. "B.MP4" checks that the extension match
        // ignores case, and ".txt" and ".pdf" check the fallbacks to FILE and PDF.
        String[][] cases = {{"a.jpg", "PHOTO"}, {"B.MP4", "VIDEO"}, {"c.mp3", "AUDIO"}, {"d.pdf", "PDF"}, {"e.txt", "FILE"}};
        for (String[] each : cases) {
            // The placeholder token is "_pending_" plus the file name, so each of the five items
            // gets a distinct token.
            job.addNugget(new MediaNuggetUri(Uri.fromFile(file(each[0], 10)), null), "", "_pending_" + each[0]);
        }
        for (int i = 0; i < cases.length; i++) {
            BatchUploadItem item = job.getBatchItem(i);
            JSONObject json = new JSONObject(item.getJson());
            assertEquals(cases[i][1], json.getString("type"));
            // Every item points at its file as "cid:file1", the multipart part name the file is
            // sent under.
            assertEquals("cid:file1", json.getString("content_src_url"));
            // For pod "pod1" the item posts to "/n/pod1/_".
            assertEquals("/n/pod1/_", item.getApi());
            assertEquals(cases[i][0], item.getFile().getName());
        }
        // Five files of 10 bytes each: 5 × 10 = 50 bytes in total.
        assertEquals(50, job.getUploadSize());
    }

    @Test
    public void countsEveryByteSentOnceAndNeverDividesByNothing() throws Exception {
        // A one-element array, so the anonymous listener can add to a value the test reads
        // afterwards.
        final long[] reported = {0};
        CustomMultiPartEntity entity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
            public void transferred(long num) {
                // Each callback must report a positive count, never a zero-length write.
                assertTrue(num > 0);
                reported[0] += num;
            }
        });
        entity.addPart("file1", new FileBody(file("big.bin", 100000)));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        entity.writeTo(sent);
        // The reported counts must add up to exactly the bytes written, so no buffer is counted
        // twice or skipped.
        assertEquals(sent.size(), reported[0]);

        BatchUploadJob_node withoutFiles = new BatchUploadJob_node("pod1");
        withoutFiles.addNugget(new MediaNuggetUrl("http://example.com/clip"), "", "_pending_1");
        // A URL nugget has no file, yet the size is 1 and not 0, so a progress fraction computed
        // over it never divides by zero.
        assertEquals(1, withoutFiles.getUploadSize());
    }

    @Test
    public void aRefusedUploadDropsItsPlaceholderAndReportsTheError() throws Exception {
        logIn("ada");
        // Ada is logged in but the pod belongs to bob, and the test expects the server to refuse
        // ada's upload into it.
        String pod = server.addPod(server.addUser("bob", "secret", "bob@example.com", "Bob"), "Bob's", true);
        final int[] completed = {0};
        // Counts BM_UPLOAD_FINISHED broadcasts; a failed upload must send none.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                completed[0]++;
            }
        }, new IntentFilter(UploadService.BM_UPLOAD_FINISHED));
        List<MediaNugget> nuggets = new ArrayList<MediaNugget>(Collections.singletonList(
                new MediaNuggetUri(Uri.fromFile(file("notes.txt", 5)), null)));
        UploadService.sendNuggets(nuggets, Robolectric.setupActivity(Activity.class), pod);
        // The batch number travels as an extra on the service intent that sendNuggets started. 0
        // is only the default if the extra is missing.
        int batch = shadowOf(app).peekNextStartedService().getIntExtra(UploadService.BATCH_NUMBER, 0);
        // The placeholder exists before the service runs, and its type already follows the ".txt"
        // name.
        String placeholder = BatchUploadJobStore.getInstance().get(batch).pendingScids.get(0);
        assertEquals("FILE", NodeStore.getInstance().getWithToken(placeholder).getTypeName());

        runStartedService(UploadService.class);
        final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the only notification is the failure message, since the service works off
        // the test thread.
        waitFor(new Condition() {
            public boolean holds() {
                return notices.getActiveNotifications().length == 1 && "Upload failed".equals(
                        shadowOf(notices.getActiveNotifications()[0].getNotification()).getContentText());
            }
        });
        // After the failure the placeholder node is removed from NodeStore and is not left
        // pending.
        assertNull(NodeStore.getInstance().getWithToken(placeholder));
        assertEquals(0, completed[0]);
    }

    @Test
    public void aBatchReportsTheErrorOfAnEarlierItemAfterALaterOneIsSent() throws Exception {
        String ada = logIn("ada");
        String pod = server.addPod(ada, "Travel", true);
        List<MediaNugget> nuggets = new ArrayList<MediaNugget>();
        // "no address" is not a usable URL, so the first item fails while the text file after it
        // can still be sent.
        nuggets.add(new MediaNuggetUrl("no address"));
        nuggets.add(new MediaNuggetUri(Uri.fromFile(file("notes.txt", 5)), null));
        UploadService.sendNuggets(nuggets, Robolectric.setupActivity(Activity.class), pod);
        runStartedService(UploadService.class);
        final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Condition() {
            public boolean holds() {
                // The single notification leaves its "Uploading" text only when the whole batch
                // has ended.
                return notices.getActiveNotifications().length == 1 && !shadowOf(notices.getActiveNotifications()[0]
                        .getNotification()).getContentText().toString().startsWith("Uploading");
            }
        });
        // The failure of item one is still what shows, even though the later item succeeded. That
        // item is the pod's only child.
        assertEquals("Upload failed", shadowOf(notices.getActiveNotifications()[0].getNotification()).getContentText());
        assertEquals(1, new JSONObject(server.getNodeJson(pod, ada)).getJSONArray("children").length());
    }

    @Test
    public void aResentMultipartBodyHoldsEachPartOnce() throws Exception {
        MultipartRequest request = new MultipartRequest(Request.Method.POST, server.getBaseUrl() + "/n", null, null,
                file("banner.png", 10), "{}");
        // ISO-8859-1 maps each byte to one char, so the string length equals the body's byte
        // count.
        String first = new String(request.getBody(), "ISO-8859-1");
        // Splitting around the json part's header gives 2 pieces only if the header occurs exactly
        // once.
        assertEquals(2, first.split("name=\"json\"").length);
        // A second getBody call must give the same length, so the parts are not appended again.
        assertEquals(first.length(), new String(request.getBody(), "ISO-8859-1").length());
    }
}
