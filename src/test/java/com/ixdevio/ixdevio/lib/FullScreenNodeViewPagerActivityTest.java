/*
 * Robolectric tests of the full-screen pager over a pod's items. They check how each item type is
 * shown, view counting, the header's like, comment, share and info buttons, audio playback, and
 * deleting. They also cover items dropped before the pager has loaded. open builds the pager from
 * a starting index and a list of item ids. page finds the fragment whose "scid" argument matches
 * an id and returns its view. message, action and click read or use the text views on that page.
 * Other tests can call these helpers because they are public and static.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.audio.MusicPlayerService;
import com.ixdevio.model.node.Node;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.testing.AppHarness;

import org.junit.Test;

/**
 * The full-screen pager over a pod's items.
 */
public class FullScreenNodeViewPagerActivityTest extends AppHarness {

    @Test
    public void showsEachItemByTypeAndCountsItsView() throws Exception {
        String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        String photo = server.addNode(pod, me, "PHOTO", "Rose", "/images/user_group.png");
        String link = server.addNode(pod, me, "LINK", "Seeds", "http://example.com/seeds");
        String quiz = server.addNode(pod, me, "QUIZ", "Quiz", null);
        String folder = server.addNode(pod, me, "FOLDER", "Tools", null);
        // Opens at index 0 over a photo, a link, a quiz and a folder, which are pages 0 to 3.
        final FullScreenNodeViewPagerActivity pager = open(0, photo, link, quiz, folder);

        waitFor(() -> page(pager, photo) != null && ((ImageView) page(pager, photo).findViewById(R.id.viewer_image)).getDrawable() != null);
        // Showing a page counts one view on the server, so view_count goes from 0 to 1.
        waitFor(() -> server.getNodeJson(photo, me).contains("\"view_count\":1"));
        assertEquals("Rose", pager.getHeaderBar().getTitle());

        pager.myPager.setCurrentItem(1);
        waitFor(() -> server.getNodeJson(link, me).contains("\"view_count\":1"));
        // Clicking a link's action opens its URL with ACTION_VIEW.
        click(pager, link);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/seeds", view.getDataString());

        pager.myPager.setCurrentItem(2);
        waitFor(() -> message(pager, quiz).equals(pager.getString(R.string.coming_soon)));

        pager.myPager.setCurrentItem(3);
        waitFor(() -> message(pager, folder).equals("This folder opens on its own screen."));
        click(pager, folder);
        // straight to the folder when the store holds it with its children, else through the launcher
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().matches(".*\\.(FolderNode|model\\.node\\.NodeLauncher)Activity"));

        // leaving frees the images in Picasso's memory
        pager.onBackPressed();
        assertTrue(pager.isFinishing());
        // After back is pressed, Picasso's memory cache must be empty.
        assertEquals(0, VolleyBall.getInstance().getAPicasso().getSnapshot().size);
    }

    @Test
    public void headerOffersInfoCommentsAndShare() throws Exception {
        logIn("ada");
        // The photo is bob's and carries one comment from bob, while ada is the one viewing.
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        String pod = server.addPod(bob, "Garden", true);
        String photo = server.addNode(pod, bob, "PHOTO", "Rose", "/images/user_group.png");
        server.addComment(photo, bob, "Lovely");
        final FullScreenNodeViewPagerActivity pager = open(0, photo);
        // The header buttons are null until the header is built, so the test waits for the comment
        // button.
        waitFor(() -> pager.commentButton != null);

        assertEquals("1", ((TextView) pager.commentButton.findViewById(R.id.comment_count_text)).getText().toString());
        pager.shareButton.performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The shared text is the server's base URL plus "/n/" plus the item's id, read from the
        // chooser's wrapped intent.
        assertEquals(server.getBaseUrl() + "/n/" + photo,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        pager.commentButton.performClick();
        assertEquals(CommentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        clickText(pager, pager.getString(R.string.info));
        next(NodeInfoActivity.class);
    }

    @Test
    public void likeTogglesTheHeartAndLongPressListsTheLikers() throws Exception {
        final String me = logIn("ada");
        final String pod = server.addPod(me, "Garden", true);
        final String photo = server.addNode(pod, me, "PHOTO", "Rose", "/images/user_group.png");
        final FullScreenNodeViewPagerActivity pager = open(0, photo);
        waitFor(() -> pager.likeButton != null);
        final TextView count = (TextView) pager.likeButton.findViewById(R.id.like_count_text);
        assertEquals("0", count.getText().toString());

        pager.likeButton.performClick();
        // The count changes to 1 at once on click, before the server records the like.
        assertEquals("1", count.getText().toString());
        waitFor(() -> server.getNodeJson(photo, me).contains("\"like_count\":1"));

        pager.likeButton.performLongClick();
        // A long press opens the list of users who liked the item, which should name ada.
        final UserListActivity likers = next(UserListActivity.class);
        waitFor(() -> visibleTexts(likers).contains("Name of ada"));

        pager.likeButton.performClick();
        assertEquals("0", count.getText().toString());
        waitFor(() -> server.getNodeJson(photo, me).contains("\"like_count\":0"));
    }

    @Test
    public void anAudioItemPlaysAndPausesFromItsPage() throws Exception {
        // Gets the player service before the pager opens, so the test can watch the playback the
        // page starts on its own.
        final MusicPlayerService player = AudioPlayerActivityTest.playerService();
        String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        // An audio file node with 64 zero bytes as its content.
        final String song = server.addFileNode(pod, me, "AUDIO", "Song.mp3", "audio/mpeg", new byte[64]);
        final FullScreenNodeViewPagerActivity pager = open(0, song);
        waitFor(() -> player.isPlaying() && action(pager, song).equals("Pause"));
        assertEquals("Song.mp3", player.getCurrentTrack().getTitle());

        click(pager, song);
        // A click pauses at once, and the action label switches to "Play".
        assertTrue(!player.isPlaying());
        assertEquals("Play", action(pager, song));
        click(pager, song);
        waitFor(() -> player.isPlaying() && action(pager, song).equals("Pause"));
        // Playing again leaves one track in the player, not two.
        assertEquals(1, player.size());
    }

    @Test
    public void theOwnerDeletesAnItemFromItsPage() throws Exception {
        final String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        final String rose = server.addNode(pod, me, "PHOTO", "Rose", "/images/user_group.png");
        final FullScreenNodeViewPagerActivity pager = open(0, rose, server.addNode(pod, me, "LINK", "Seeds", "http://example.com/seeds"));
        // The delete button is shown because ada owns the item.
        waitFor(() -> page(pager, rose) != null && page(pager, rose).findViewById(R.id.viewer_delete).isShown());
        page(pager, rose).findViewById(R.id.viewer_delete).performClick();
        waitForDialog(pager.getString(R.string.delete_item_prompt));
        pressDialogOk();
        // Once deleted, the item is gone from the server and the pager has one page left.
        waitFor(() -> server.getNodeJson(rose, me) == null && pager.myPager.getAdapter().getCount() == 1);
        waitFor(() -> "Seeds".equals(pager.getHeaderBar().getTitle().toString()));
    }

    @Test
    public void anItemDeletedWhileThePagerLoadsIsLeftOut() throws Exception {
        final String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        String rose = server.addNode(pod, me, "PHOTO", "Rose", "/images/user_group.png");
        final FullScreenNodeViewPagerActivity pager;
        // the server holds the items' loads until the app has heard of the deletion
        synchronized (server) {
            pager = open(0, rose, server.addNode(pod, me, "LINK", "Seeds", "http://example.com/seeds"));
            // The deletion event is posted on the app's event bus while the loads are held. When
            // they resolve, the pager holds only Seeds.
            VolleyBall.getInstance().getBus().post(new Node.oeNodeDeleted(java.util.Arrays.asList(rose)));
        }
        waitFor(() -> pager.myPager != null && "Seeds".equals(String.valueOf(pager.getHeaderBar().getTitle())));
        assertEquals(1, pager.myPager.getAdapter().getCount());
    }

    @Test
    public void startsAtTheTappedItemWhenPendingOnesAreLeftOut() throws Exception {
        String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        String rose = server.addNode(pod, me, "PHOTO", "Rose", "/images/user_group.png");
        // The tapped item, rose, is at index 2. The pending placeholder at index 0 is dropped, so
        // rose shows at index 1.
        final FullScreenNodeViewPagerActivity pager = open(2, "_pending_1", server.addNode(pod, me, "LINK", "Seeds", "http://example.com/seeds"), rose);
        waitFor(() -> pager.getHeaderBar() != null && "Rose".equals(pager.getHeaderBar().getTitle().toString()));
        assertEquals(1, pager.myPager.getCurrentItem());
    }

    /**
     * Reads the page's action label, such as "Play" or "Pause".
     */
    private static String action(FullScreenNodeViewPagerActivity pager, String scid) {
        return ((TextView) page(pager, scid).findViewById(R.id.viewer_action)).getText().toString();
    }

    public static FullScreenNodeViewPagerActivity open(int index, String... scids) {
        // Ids are added in order, so page i shows the i-th id given, except for items the pager
        // leaves out.
        FullScreenNodeViewPagerActivity.ActivityLauncher launcher = FullScreenNodeViewPagerActivity.getLauncher();
        for (String scid : scids) {
            launcher.addScid(scid);
        }
        return show(FullScreenNodeViewPagerActivity.class, launcher.setStartingIndex(index).getIntent());
    }

    /**
     * The view of the page showing scid; null until the page is made.
     */
    public static View page(FullScreenNodeViewPagerActivity pager, String scid) {
        // getFragments() may give null here, and that is treated as an empty list. Null fragments
        // and fragments with no view yet are skipped.
        for (Fragment f : pager.getSupportFragmentManager().getFragments() == null ? new java.util.ArrayList<Fragment>()
                : pager.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getView() != null && scid.equals(f.getArguments().getString("scid"))) {
                return f.getView();
            }
        }
        return null;
    }

    public static String message(FullScreenNodeViewPagerActivity pager, String scid) {
        View page = page(pager, scid);
        // Returns an empty string until the page is made, so waitFor conditions can compare it
        // before the page exists.
        return page == null ? "" : ((TextView) page.findViewById(R.id.viewer_message)).getText().toString();
    }

    public static void click(FullScreenNodeViewPagerActivity pager, String scid) {
        // Clicks the page's action view, which plays or pauses audio, opens a link or opens a
        // folder.
        page(pager, scid).findViewById(R.id.viewer_action).performClick();
    }
}
