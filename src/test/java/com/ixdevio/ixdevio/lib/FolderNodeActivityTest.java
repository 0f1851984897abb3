package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdevio.testing.AppHarness;

import org.junit.Test;

/**
 * Browsing a folder: its children as a list or a grid, the header, and coming back to it.
 */
public class FolderNodeActivityTest extends AppHarness {

    @Test
    public void listsTheChildrenAndOpensOneThenComesBack() throws Exception {
        String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        String folder = server.addNode(pod, me, "FOLDER", "Tools", null);
        server.addNode(folder, me, "PHOTO", "Rose", "/images/user_group.png");
        final FolderNodeActivity screen = show(FolderNodeActivity.class,
                FolderNodeActivity.getLauncher(folder).setTitle("Tools").getIntent());
        waitFor(() -> visibleTexts(screen).contains("Rose"));
        assertEquals("Tools", screen.getHeaderBar().getTitle());
        assertTrue(visibleTexts(screen).containsAll(java.util.Arrays.asList(screen.getString(R.string.edit), screen.getString(R.string.add))));

        clickText(screen, "Rose");
        next(FullScreenNodeViewPagerActivity.class);
        returnTo(screen);
        waitFor(() -> visibleTexts(screen).contains("Rose"));
    }

    @Test
    public void theGridComesBackToo() throws Exception {
        String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        String folder = server.addNode(pod, me, "FOLDER", "Tools", null);
        server.addNode(folder, me, "LINK", "Seeds", "http://example.com/seeds");
        final FolderNodeActivity screen = show(FolderNodeActivity.class,
                FolderNodeActivity.getLauncher(folder).setViewType(1).getIntent());
        waitFor(() -> visibleTexts(screen).contains("Seeds"));
        returnTo(screen);
        returnTo(screen);
        waitFor(() -> visibleTexts(screen).contains("Seeds"));
    }
}
