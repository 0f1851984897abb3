/*
 * Fills the sliding menu with five screens in order: the logged-in user's activity feed, the pods
 * list, the user's own profile, search and settings. MySlidingMenu saves an entry's position as
 * the last choice, so reordering these entries changes which one is marked the next time the menu
 * opens.
 */
package com.ixdevio.slidingmenu;

import android.content.Intent;

import com.ixdevio.activity.bases.IxdevioActivity;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.ixdevio.lib.ActivitiesActivity;
import com.ixdevio.ixdevio.lib.CollectionsActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.SearchResultsActivity_new;
import com.ixdevio.ixdevio.lib.SettingsActivity;
import com.ixdevio.ixdevio.lib.UserProfileActivity;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;

/**
 * The sliding menu of the app: feed, pods, own profile, search and settings.
 */
public class IxdevioSlidingMenu extends MySlidingMenu {

    public IxdevioSlidingMenu(IxdevioActivity screen) {
        super(screen);
        // The feed's uuid is read once, when the menu is built; a menu built while nobody is
        // logged in carries a null uuid.
        addEntry(R.string.menu_feed, new Intent(screen.getActivity(), ActivitiesActivity.class)
                .putExtra("parse_type", ActivityAdapter.ParsingFor.Logged)
                .putExtra("uuid", PassportUser.getLoggedInUserUuid()));
        addEntry(R.string.menu_pods, CollectionsActivity.getLauncher().getIntent());
        addEntry(R.string.menu_profile, new Intent(screen.getActivity(), UserProfileActivity.class)
                .putExtra("display_pullout", true));
        addEntry(R.string.menu_search, new Intent(screen.getActivity(), SearchResultsActivity_new.class));
        addEntry(R.string.settings_title, new Intent(screen.getActivity(), SettingsActivity.class));
    }
}
