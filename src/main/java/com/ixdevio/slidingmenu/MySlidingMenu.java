/*
 * Builds a menu from labelled screen intents that subclasses add in order, and shows it as a
 * single-choice dialog pinned to the left edge at full height. toggle opens the dialog, or closes
 * it when it is showing. Picking an entry dismisses the dialog and saves its position in the
 * default shared preferences so the next show marks it. Unless that screen is the one already
 * open, it then starts it and lets the current screen leave.
 */
package com.ixdevio.slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Gravity;

import com.ixdevio.activity.bases.IxdevioActivity;
import com.ixdevio.applications.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu that slides in from the left with the app's main screens. Choosing a screen opens it
 * and leaves the current one; the last choice stays marked.
 */
public abstract class MySlidingMenu {
    private final IxdevioActivity screen;
    /**
     * Labels and intents are parallel lists: index i of one belongs to index i of the other, and
     * the dialog's click position indexes both.
     */
    private final List<CharSequence> labels = new ArrayList<CharSequence>();
    private final List<Intent> intents = new ArrayList<Intent>();
    private AlertDialog dialog = null;

    protected MySlidingMenu(IxdevioActivity screen) {
        this.screen = screen;
    }

    protected void addEntry(int labelRes, Intent intent) {
        labels.add(screen.getActivity().getText(labelRes));
        intents.add(intent);
    }

    public void toggle() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else {
            show();
        }
    }

    private void show() {
        final Activity activity = screen.getActivity();
        // Gives -1 when no choice has been saved yet, so no entry is marked.
        int checked = PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(BaseApplication.PREF_LAST_PULLOUT_POSITION, -1);
        dialog = new AlertDialog.Builder(activity)
                .setSingleChoiceItems(labels.toArray(new CharSequence[labels.size()]), checked,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                        .putInt(BaseApplication.PREF_LAST_PULLOUT_POSITION, which).commit();
                                Intent intent = intents.get(which);
                                // The screen already showing stays as it is.
                                if (!activity.getComponentName().equals(intent.getComponent())) {
                                    activity.startActivity(intent);
                                    screen.handleUserExit();
                                }
                            }
                        })
                .create();
        // Places the dialog's window against the left edge and stretches it to full height, which
        // gives the sliding-menu look.
        dialog.getWindow().setGravity(Gravity.LEFT | Gravity.FILL_VERTICAL);
        dialog.show();
    }
}
