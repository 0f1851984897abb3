/*
 * Exercises UserProfileActivity against the stub server. It covers another user's profile with its
 * counts, buttons and report menu; following and unfollowing, including a follow state that must
 * be read beyond the first part of the followed list; the counts the server reports; and editing
 * one's own profile through EditProfile. Tests seed the server, then log in through
 * AppHarness.logIn or by running the sign-in steps by hand. They show the profile for a "uuid"
 * extra, or for none when it is one's own, and wait on the main looper for each reply.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixdevio.model.node.NodeStore;
import com.ixdevio.sign_in_up.SignInResultHandler;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.testing.AppHarness;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Profiles: someone else's, following them, and one's own with its editing.
 */
public class UserProfileActivityTest extends AppHarness {

    /**
     * Joins the texts of the first two children of a count button with a space, e.g. "1" and "pod"
     * give "1 pod". The button must be a ViewGroup whose first two children are TextViews.
     */
    private static String count(UserProfileActivity profile, int buttonId) {
        ViewGroup button = (ViewGroup) profile.findViewById(buttonId);
        return ((TextView) button.getChildAt(0)).getText() + " " + ((TextView) button.getChildAt(1)).getText();
    }

    /**
     * Takes the next recorded activity start off the record and returns its class name, so
     * successive calls check successive starts.
     */
    private static String nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void someonesProfileShowsThemTheirFeedAndWhereTheButtonsLead() throws Exception {
        logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        server.addPod(bob, "Bob's pod", true);
        final UserProfileActivity profile = show(UserProfileActivity.class, new Intent().putExtra("uuid", bob));
        waitFor(() -> visibleTexts(profile).contains("Bob created the pod Bob's pod"));
        assertTrue(visibleTexts(profile).contains("@bob"));
        assertEquals("1 pod", count(profile, R.id.podsBTN));
        assertEquals("0 followers", count(profile, R.id.followersBTN));
        // Another user's profile hides the edit button; the own profile instead hides the follow
        // toggle.
        assertEquals(View.GONE, profile.findViewById(R.id.editProfileBTN).getVisibility());

        profile.findViewById(R.id.podsBTN).performClick();
        assertEquals(PodListView_node.class.getName(), nextStarted());
        profile.findViewById(R.id.followersBTN).performClick();
        assertEquals(UserListActivity.class.getName(), nextStarted());
        // The first item of the "More" menu starts ReportActivity, and the extra carries bob's
        // user name, not his uuid.
        clickText(profile, "More");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("bob", report.getStringExtra("username_extra"));
    }

    @Test
    public void followStateComesFromAllPagesOfTheFollowedAndUnfollowingAsksFirst() throws Exception {
        final String ada = server.addUser("ada", "secret", "ada@example.com", "Ada");
        // Ada follows eleven people before bob, so bob comes late in her followed list; the toggle
        // can only show checked if the profile reads past those eleven.
        for (int i = 1; i <= 11; i++) {
            server.followUser(ada, server.addUser("p" + i, "secret", "p" + i + "@example.com", "P" + i), true);
        }
        final String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        server.followUser(ada, bob, true);
        // Ada already exists on the server, and logIn would add the user again, so the sign-in
        // steps are run here by hand.
        PassportServer.ServerLoginer loginer = new PassportServer(app).getServerLoginer("ada", "secret");
        loginer.login();
        new SignInResultHandler(loginer).handleResult(null);
        final UserProfileActivity profile = show(UserProfileActivity.class, new Intent().putExtra("uuid", bob));
        // the profile's views come with the user, after its loading layout
        waitFor(() -> profile.findViewById(R.id.followBTN) != null && ((ToggleButton) profile.findViewById(R.id.followBTN)).isChecked()
                && "1 follower".equals(count(profile, R.id.followersBTN)));
        final ToggleButton follow = (ToggleButton) profile.findViewById(R.id.followBTN);

        follow.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // While the confirmation is open nothing has changed yet: the count still reads one.
        assertEquals("1 follower", count(profile, R.id.followersBTN));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "0 followers".equals(count(profile, R.id.followersBTN)));
        // Both the shown count and the server's follower count for bob must drop to zero after
        // confirming.
        waitFor(() -> server.getUserJson(bob, ada).contains("\"follower_count\":0"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, profile.getRequestedOrientation());

        // Following again asks nothing: the count goes back to one right after the click, before
        // the server has answered.
        follow.performClick();
        assertEquals("1 follower", count(profile, R.id.followersBTN));
        waitFor(() -> server.getUserJson(bob, ada).contains("\"follower_count\":1"));
    }

    @Test
    public void theFollowToggleAsksAboutThePersonAfterAPodRowWasUnfollowed() throws Exception {
        final String ada = server.addUser("ada", "secret", "ada@example.com", "Ada");
        final String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        String bikes = server.addPod(bob, "Bikes", true);
        server.followUser(ada, bob, true);
        // Ada follows both bob and his pod Bikes, so the profile's feed shows the pod with its
        // follow state.
        server.followPod(ada, bikes, true);
        PassportServer.ServerLoginer loginer = new PassportServer(app).getServerLoginer("ada", "secret");
        loginer.login();
        new SignInResultHandler(loginer).handleResult(null);
        final UserProfileActivity profile = show(UserProfileActivity.class, new Intent().putExtra("uuid", bob));
        waitFor(() -> visibleTexts(profile).contains("Bob created the pod Bikes")
                && ((ToggleButton) profile.findViewById(R.id.followBTN)).isChecked());
        // Calls the profile's pod-follow callback with false as a pod row would, which asks with
        // the unfollow dialog; OK confirms it.
        profile.rOnPodNodeFollow(NodeStore.getInstance().getWithToken(bikes), false);
        waitForDialog(profile.getString(R.string.unfollow_title));
        pressDialogOk();

        profile.findViewById(R.id.followBTN).performClick();
        waitForDialog(profile.getString(R.string.unfollow_title));
        // Bikes was unfollowed already, so the person's unfollow dialog must not name it; the
        // assert message prints the dialog texts.
        assertFalse(dialogTexts().toString(), dialogTexts().toString().contains("Bikes"));
        pressDialogOk();
        waitFor(() -> server.getUserJson(bob, ada).contains("\"follower_count\":0"));
    }

    @Test
    public void aProfileShowsTheServersCounts() throws Exception {
        String ada = logIn("ada");
        server.addPod(ada, "One", true);
        server.addPod(ada, "Two", true);
        // No "uuid" extra opens the logged-in user's own profile; two pods must read "2 pods",
        // with the plural.
        final UserProfileActivity profile = show(UserProfileActivity.class, new Intent());
        waitFor(() -> profile.findViewById(R.id.podsBTN) != null && "2 pods".equals(count(profile, R.id.podsBTN)));
    }

    @Test
    public void ownProfileIsEditedAndShowsTheChange() throws Exception {
        String ada = logIn("ada");
        server.addUser("taken", "secret", "taken@example.com", "Taken");
        final UserProfileActivity profile = show(UserProfileActivity.class, new Intent().putExtra("display_pullout", true));
        waitFor(() -> visibleTexts(profile).contains("@ada"));
        // The own profile has no follow toggle.
        assertEquals(View.GONE, profile.findViewById(R.id.followBTN).getVisibility());

        profile.findViewById(R.id.editProfileBTN).performClick();
        final EditProfile edit = next(EditProfile.class);
        final TextView userName = (TextView) edit.findViewById(R.id.userName);
        // The edit screen fills the user name from the server; edits made before that would be
        // overwritten.
        waitFor(() -> "ada".equals(userName.getText().toString()));
        // a photo from the gallery
        edit.findViewById(R.id.photoDisplayArea).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The gallery start is taken off the record so its result can be delivered: a 40 by 30
        // JPEG written to the cache folder and passed back as a file Uri.
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        File photo = new File(edit.getCacheDir(), "me.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // "taken" was added to the server at the start of this test, so Done must show the in-use
        // error and leave the screen open.
        userName.setText("taken");
        clickText(edit, "Done");
        waitFor(() -> "Username already in use.".equals(((TextView) edit.findViewById(R.id.userName_error)).getText().toString()));

        userName.setText("ada2");
        ((TextView) edit.findViewById(R.id.fullName)).setText("Ada L");
        ((TextView) edit.findViewById(R.id.bio)).setText("one\ntwo\nthree\nfour\nfive");
        clickText(edit, "Done");
        waitFor(edit::isFinishing);
        // The server stored the picture: its URL points under /files/.
        assertTrue(server.getUserJson(ada, ada).contains("\"profile_pic_url\":\"/files/"));
        // returnTo runs the profile through pause, stop, restart, start and resume as if
        // EditProfile had closed over it; the waits after it expect the new user name and full
        // name.
        returnTo(profile);
        waitFor(() -> visibleTexts(profile).contains("@ada2") && visibleTexts(profile).contains("Ada L"));
        waitFor(() -> visibleTexts(profile).contains("more"));
        clickText(profile, "more");
        // The five-line bio first shows "more"; tapping it sets the bio's maximum lines to 5000
        // and offers "less".
        assertEquals(5000, ((TextView) profile.findViewById(R.id.bioTV)).getMaxLines());
        assertTrue(visibleTexts(profile).contains("less"));
    }
}
