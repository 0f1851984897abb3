/*
 * Opens feed nodes whose address points at sample feeds on the stub server. It checks that the
 * feed screen lists the parsed articles, opens the article pager at the tapped position and keeps
 * that pager's page across a return. The Atom sample and a missing feed cover the other parser and
 * the invalid-feed text.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.ixdevio.testing.AppHarness;

import java.util.List;

import org.junit.Test;

/**
 * Reading a feed item: its articles, newest first, then an article's page.
 */
public class RssFeedNodeActivityTest extends AppHarness {

    @Test
    public void listsTheArticlesAndOpensOne() throws Exception {
        String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        final RssFeedNodeActivity feed = open(server.addNode(pod, me, "FEED", "News", "/feeds/sample.xml"));
        waitFor(() -> visibleTexts(feed).contains("Companion plants"));
        List<String> texts = visibleTexts(feed);
        int first = texts.indexOf("Planting tomatoes in spring");
        // indexOf returns -1 for a missing title, so this fails if either title is absent or the
        // spring article comes after the watering one.
        assertTrue(texts.toString(), first >= 0 && first < texts.indexOf("Watering without waste"));
        assertTrue(texts.contains("Start seeds indoors six weeks before the last frost, then move them out."));
        assertEquals("News", feed.getHeaderBar().getTitle());

        ListView list = (ListView) feed.findViewById(android.R.id.list);
        // Tapping row 1 must open the pager at page 1, the second article, whose web view must
        // load its link.
        list.performItemClick(list.getChildAt(1), 1, 1);
        FullScreenRssViewPagerActivity pages = next(FullScreenRssViewPagerActivity.class);
        assertEquals(1, pages.myPager.getCurrentItem());
        // Any of the pager's web views may hold the page, so each one's last loaded address is
        // checked.
        waitFor(() -> {
            for (WebView page : viewsOf(pages, WebView.class)) {
                if ("http://example.com/garden/watering".equals(shadowOf(page).getLastLoadedUrl())) return true;
            }
            return false;
        });
        // a swipe to the next article is where the screen comes back to
        pages.myPager.setCurrentItem(2);
        returnTo(pages);
        assertEquals(2, pages.myPager.getCurrentItem());
    }

    @Test
    public void readsAtomAndSaysWhenTheFeedIsMissing() throws Exception {
        String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        final RssFeedNodeActivity atom = open(server.addNode(pod, me, "FEED", "Kitchen", "/feeds/sample.atom"));
        waitFor(() -> visibleTexts(atom).containsAll(java.util.Arrays.asList("Bread in one hour", "Soup from leftovers")));

        final RssFeedNodeActivity missing = open(server.addNode(pod, me, "FEED", "Gone", "/feeds/nosuch.xml"));
        waitFor(() -> visibleTexts(missing).contains(missing.getString(R.string.invalid_rss)));
    }

    /**
     * Every node opened here gets the title "News" from the launcher, not from the feed, and the
     * header check above relies on that.
     */
    private static RssFeedNodeActivity open(String scid) {
        return show(RssFeedNodeActivity.class, RssFeedNodeActivity.getLauncher(scid).setTitle("News").getIntent());
    }
}
