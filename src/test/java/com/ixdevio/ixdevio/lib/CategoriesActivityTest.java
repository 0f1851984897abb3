/*
 * Tests CategoriesActivity, which shows one row per category (empty ones say so), fetches again on
 * refresh, and opens the full pod list from a row's "see all".
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixdevio.testing.AppHarness;
import com.ixdevio.views.IxdevioCollectionsView;

import java.util.Arrays;

import org.junit.Test;

/**
 * A row of pods per category from GET /pod_categories.
 */
public class CategoriesActivityTest extends AppHarness {

    @Test
    public void showsARowPerCategoryRefetchesOnPullAndSeesAll() throws Exception {
        logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        server.addPod(bob, "Bikes", true);
        CategoriesActivity categories = show(CategoriesActivity.class, new Intent());
        waitForText(categories, "Bikes");
        // Arts has no pods, so it shows its empty text. Bob's pod was made without a category and
        // shows under Other with its owner's name.
        assertTrue(visibleTexts(categories).containsAll(Arrays.asList("Arts", "No pods in Arts yet", "Other", "Bikes", "Bob")));

        server.addPod(bob, "Boats", true);
        ((IxdevioCollectionsView) categories.findViewById(R.id.cv_root)).onRefresh();
        waitForText(categories, "Boats");

        CollectionsActivityTest.seeAll(categories, "Other");
        // "See all" for Other opens PodListActivityCollections, which must also list the new pod.
        waitForText(next(PodListActivityCollections.class), "Boats");
    }
}
