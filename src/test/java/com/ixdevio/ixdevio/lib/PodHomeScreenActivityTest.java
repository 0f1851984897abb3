/*
 * Drives a pod's home screen: a ViewPager of content, activity feed and followers beneath a banner
 * that moves with the current list. The tests check the view count recorded on opening, the
 * banner's top margin tracking the list scroll, and paging of the followers' list. They also check
 * the Info and Edit links, the photo upload from the add-type dialog through UploadService to the
 * server, and the empty-pod and private-pod notices. page and bannerTop read the screen's
 * fragments and layout, so they depend on its view ids and fragment classes.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.testing.AppHarness;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * A pod's home: its content, activity feed and followers under a banner.
 */
public class PodHomeScreenActivityTest extends AppHarness {

    @Test
    public void countsTheViewSwipesThroughContentFeedAndPagedFollowersAndMovesTheBanner() throws Exception {
        logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        final String bikes = server.addPod(bob, "Bikes", true);
        // Twelve links and twelve followers, each follower a newly added user.
        for (int i = 0; i < 12; i++) {
            server.addNode(bikes, bob, "LINK", "Link " + i, "http://example.com/" + i);
            server.followPod(server.addUser("fan" + i, "secret", "fan" + i + "@example.com", "Fan " + i), bikes, true);
        }
        // as on a device the user touches: a list's data change does not scroll it to a selection
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        PodHomeScreenActivity pod = open(bikes);
        waitForText(pod, "Link 0");
        // Opening the pod once counts one view on the server.
        assertEquals(1, new JSONObject(server.getNodeJson(bikes, bob)).getInt("view_count"));

        ((ListView) page(pod, PodHomeScreenNodeListFragment.class).getView().findViewById(R.id.nll_list)).scrollListBy(100);
        assertEquals(-100, bannerTop(pod));
        ViewPager pager = (ViewPager) pod.findViewById(R.id.phs_pager);
        // Page 2 holds the followers, whose list has not been scrolled.
        pager.setCurrentItem(2);
        // the followers' list is at its top: the banner comes back
        assertEquals(0, bannerTop(pod));
        final ListView followers = (ListView) page(pod, PodHomeScreenFollowersListFragment.class).getView().findViewById(R.id.nll_list);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Each poll scrolls further so the list asks for its next page, until all twelve
                // followers are in. The wrapped adapter's count leaves out header rows.
                followers.scrollListBy(300);
                return ((HeaderViewListAdapter) followers.getAdapter()).getWrappedAdapter().getCount() == 12;
            }
        });

        pager.setCurrentItem(1);
        // Page 1 is the activity feed, where the last follower's follow shows up.
        waitForText(pod, "Fan 11 started following Bikes");
        clickText(pod, "Info");
        // Info opens the info screen with the pod's scid.
        assertEquals(bikes, nextStarted(NodeInfoActivity.class).getStringExtra("scid_extra"));
    }

    @Test
    public void ownerEditsInThePodEditorAndAPickedPhotoReachesTheContent() throws Exception {
        String ada = logIn("ada");
        String garden = server.addPod(ada, "Garden", true);
        PodHomeScreenActivity pod = open(garden);
        waitForText(pod, "Garden");

        // Edit opens the pod editor for a result, passing the scid.
        clickText(pod, "Edit");
        ShadowActivity.IntentForResult edit = shadowOf(pod).getNextStartedActivityForResult();
        assertEquals(EditPodActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(garden, edit.intent.getStringExtra("scid_extra"));
        // A comment added while the editor is open must show once the result comes back, so an OK
        // result reloads the pod.
        server.addComment(garden, ada, "Nice");
        shadowOf(pod).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return "1".equals(((TextView) pod.findViewById(R.id.comment_count_text)).getText().toString());
            }
        });

        clickText(pod, "Add");
        ListView types = viewsOf(((DialogFragment) pod.getSupportFragmentManager().findFragmentByTag("choose type"))
                .getDialog().getWindow().getDecorView(), ListView.class).get(0);
        // DEVICE_TYPE picks content from the device, so the screen starts a picker for a result.
        types.performItemClick(types.getChildAt(ChooseNodeTypeDialogFragment.DEVICE_TYPE), ChooseNodeTypeDialogFragment.DEVICE_TYPE, 0);
        ShadowActivity.IntentForResult pick = shadowOf(pod).getNextStartedActivityForResult();
        File photo = new File(pod.getCacheDir(), "rose.jpg");
        // A real 4 by 4 JPEG in the cache dir gives the picker result a readable file URI.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(pod).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The uploading indicator shows as soon as the picked photo is handed over.
        assertTrue(pod.findViewById(R.id.phs_uploading).isShown());
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        // Robolectric only records the started service, so the test creates the service and runs
        // its start command itself, with flags 0 and start id 1.
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // The indicator hides once the upload ends, after which the pod holds a photo
                // node.
                return !pod.findViewById(R.id.phs_uploading).isShown();
            }
        });
        assertTrue(server.getNodeJson(garden, ada).contains("PHOTO"));
    }

    @Test
    public void tellsAVisitorOfAnEmptyPodAndAMemberOfAPrivateOne() throws Exception {
        String ada = logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        // A visitor opening someone else's pod that has no content gets the empty-pod fragment.
        PodHomeScreenActivity empty = open(server.addPod(bob, "Empty", true));
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // The notices are looked up in the platform fragment manager, not the support one
                // that holds the pages.
                return empty.getFragmentManager().findFragmentByTag("empty pod") != null;
            }
        });
        String secret = server.addPod(bob, "Secret", false);
        server.addNode(secret, bob, "LINK", "Map", "http://example.com/map");
        // Membership lets the visiting user see the private pod's content.
        server.setMember(secret, ada, 100);
        PodHomeScreenActivity hidden = open(secret);
        waitForText(hidden, "Map");
        // A private pod with content shows the private notice but not the empty one.
        assertNotNull(hidden.getFragmentManager().findFragmentByTag("private pod"));
        assertEquals(null, hidden.getFragmentManager().findFragmentByTag("empty pod"));
    }

    private static PodHomeScreenActivity open(String scid) {
        return show(PodHomeScreenActivity.class, PodHomeScreenActivity.getLauncher(scid).setTitle("").getIntent());
    }

    private static Fragment page(PodHomeScreenActivity pod, Class<? extends Fragment> cls) {
        // The pager's pages are looked up in the support fragment manager; the first of the given
        // class is returned.
        for (Fragment fragment : pod.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return fragment;
            }
        }
        // Fails the test when no page of that class exists.
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    private static int bannerTop(PodHomeScreenActivity pod) {
        // The banner moves through its top margin: 0 when fully shown, negative when a list has
        // pushed it up.
        return ((FrameLayout.LayoutParams) pod.findViewById(R.id.phs_banner_layout).getLayoutParams()).topMargin;
    }
}
