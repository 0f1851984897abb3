/*
 * Tests an item's info screen against items held by the stub server. It checks the rows shown for
 * a file and for a pod, and the links to profile, report and pod lists. It also checks sharing the
 * item's link, and downloading a file to the app cache to open or send it through a chooser. The
 * open helper builds the screen's launch intent from a scid. shared waits for the chooser the app
 * starts and unwraps the intent inside it. Loading is asynchronous, so each test waits for a known
 * text before clicking.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.ixdevio.testing.AppHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * An item's info screen, and the file it offers to open or send.
 */
public class NodeInfoActivityTest extends AppHarness {
    /**
     * Fixed content lets the downloaded copy be compared byte for byte.
     */
    private static final byte[] PDF = "%PDF-1.4 a small manual".getBytes();

    @Test
    public void showsAFilesInfoAndLeadsToItsPeople() throws Exception {
        String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        // A 2048-byte body is shown as 2.0 KB, that is 2048 / 1024 with one decimal.
        String pdf = server.addFileNode(pod, me, "PDF", "Manual.pdf", "application/pdf", new byte[2048]);
        final NodeInfoActivity info = open(pdf);
        waitFor(() -> visibleTexts(info).contains("2.0 KB"));
        List<String> texts = visibleTexts(info);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("PDF Info", "Manual.pdf", "Name of ada", "Share File", "Open In", "Report")));
        // A file's info has neither a Follow nor a Source row.
        assertTrue(texts.toString(), !texts.contains("Follow") && !texts.contains("Source"));

        clickText(info, "Name of ada");
        assertEquals(me, nextStarted(UserProfileActivity.class).getStringExtra("uuid"));
        clickText(info, "Report");
        nextStarted(ReportActivity.class);
        clickText(info, "Share Link");
        // Share Link offers the item's web address: the base URL, then /n/, then the scid.
        assertEquals(server.getBaseUrl() + "/n/" + pdf, shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensAndSendsTheDownloadedFile() throws Exception {
        String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        String pdf = server.addFileNode(pod, me, "PDF", "Manual.pdf", "application/pdf", PDF);
        final NodeInfoActivity info = open(pdf);
        waitFor(() -> visibleTexts(info).contains("Manual.pdf"));

        clickText(info, "Open In");
        // The spinner is taken right after the click, while the download is still running.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertEquals("Downloading…", shadowOf((ProgressDialog) spinner).getMessage().toString());
        // Waiting for the chooser also waits for the download to end.
        Intent view = shared();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is offered from cache/shared under its own name through the app's content
        // provider, and its bytes match what the server holds.
        assertEquals("content://com.ixdevio.ixdevio.files/cache/shared/Manual.pdf", view.getData().toString());
        assertArrayEquals(PDF, Files.readAllBytes(new File(app.getCacheDir(), "shared/Manual.pdf").toPath()));
        // By the time the chooser has started, the spinner is gone.
        assertTrue(!spinner.isShowing());

        clickText(info, "Share File");
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share File sends the same content URI, pointing at the same cached file.
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void opensAFileTheServerSendsWithoutAType() throws Exception {
        String me = logIn("ada");
        // The server gives this file a null type, yet it still opens, saved under its own name.
        String notes = server.addFileNode(server.addPod(me, "Garden", true), me, "FILE", "Notes.txt", null, "some notes".getBytes());
        final NodeInfoActivity info = open(notes);
        waitFor(() -> visibleTexts(info).contains("Notes.txt"));
        clickText(info, "Open In");
        assertEquals("content://com.ixdevio.ixdevio.files/cache/shared/Notes.txt", shared().getData().toString());
    }

    @Test
    public void aPodsCategoryLeadsToItsPodsAndFollowFollows() throws Exception {
        String me = logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        final String pod = server.addPod(bob, "Garden", true);
        final NodeInfoActivity info = open(pod);
        // Waits for the pod's category row, here Other, before clicking it.
        waitFor(() -> visibleTexts(info).contains("Other"));
        clickText(info, "Other");
        nextStarted(PodListActivityCollections.class);

        clickText(info, "Follow");
        // The button shows Following at once, before the server has recorded the follow, which the
        // next wait checks.
        assertTrue(visibleTexts(info).contains("Following"));
        waitFor(() -> server.getNodeJson(pod, me).contains("\"is_following\":true"));
    }

    private static NodeInfoActivity open(String scid) {
        // setPodScid puts the scid into the launcher's intent.
        return show(NodeInfoActivity.class, NodeInfoActivity.getLauncher().setPodScid(scid).getIntent());
    }

    /**
     * The intent inside the chooser the app opened last, after waiting for it.
     */
    static Intent shared() throws Exception {
        final Intent[] chooser = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so successive calls see
        // successive choosers.
        waitFor(() -> (chooser[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
