/*
 * Builds and handles an Activity's options menu. The base menu is inflated from
 * main_activity_menu, and when requested a passport item is added at runtime, with its id
 * remembered so handleMenu can recognize it. onPrepareOptionsMenu clears and rebuilds the whole
 * menu on every call. handleMenu returns false only for items it doesn't know, leaving them to the
 * caller.
 */
package com.ixdevio.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixdevio.ixdevio.lib.R;

public class MenuHandler {
    protected final Activity activity;
    /**
     * Holds the id of the last added passport item, which handleMenu compares against.
     */
    private int passportID;
    protected final boolean showsPassportMenu;



    public MenuHandler(Activity _activity, boolean _showsPassportMenu) {
        activity = _activity;
        showsPassportMenu = _showsPassportMenu;
    }

    /**
     * @return true if it should be shown
     */
    public  boolean createMenu(Menu menu) {
        loadBaseMenu(menu);
        return true;
    }

    protected void loadBaseMenu(Menu menu) {
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.main_activity_menu, menu);
        // With the flag off, nothing is added and passportID keeps its previous value.
        if (showsPassportMenu) {
            MenuItem passportItem = menu.add(R.string.passport_menu_string);
            passportID = passportItem.getItemId();
            passportItem.setIcon(R.drawable.passport_icon);
            passportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    public  void onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops the inflated items and the passport item from piling up on each
        // prepare call.
        menu.clear();
        loadBaseMenu(menu);
    }

    public  boolean handleMenu(MenuItem menuItem) {
        boolean handled = true;
        // Handle item selection
        int itemId = menuItem.getItemId();
        // The home item relaunches the app's launcher intent with CLEAR_TASK and NEW_TASK, which
        // drops the back stack, then finishes this activity.
        if (itemId == R.id.HomeScreen_id) {
            // Reloads into the main activity. This just goes to the main activity.
            // clear the back stack
            PackageManager manager = activity.getPackageManager();
            String thisPackageName = activity.getApplicationContext().getPackageName();
            Intent intent = manager.getLaunchIntentForPackage(thisPackageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
        } else if (itemId == passportID) {
            // counted as handled without any action
        } else if (itemId == android.R.id.home) {
            // When a parent is declared, CLEAR_TOP and SINGLE_TOP return to an existing parent
            // instance instead of stacking a new one. Without a parent, the activity just
            // finishes.
            Intent upIntent = NavUtils.getParentActivityIntent(activity);
            if (upIntent != null) {
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // This is called when the Home (Up) button is pressed
                // in the action bar.
                activity.startActivity(upIntent);
            } else {
                activity.finish();
            }

        } else {
            // Unknown items go back to the caller as unhandled.
            handled = false;
        }
        return handled;
    }


}
