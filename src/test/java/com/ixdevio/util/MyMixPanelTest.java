/*
 * Checks that the app's events reach the Mixpanel library by reading the library's local SQLite
 * queue. After login and a home screen, the people identity turns into ada's e-mail address, and a
 * second home screen leaves LAUNCHED_APP queued.
 */
package com.ixdevio.util;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixdevio.ixdevio.lib.HomeScreenActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.testing.AppHarness;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;

import org.junit.Test;

public class MyMixPanelTest extends AppHarness {

    /**
     * Mixpanel's own queue of events waiting to be sent.
     */
    private boolean mixpanelQueued(String event) {
        File db = app.getDatabasePath("mixpanel");
        // Until Mixpanel creates the database, the file doesn't exist and opening it read-only
        // would throw, so this case counts as nothing queued.
        if (!db.exists()) {
            return false;
        }
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor rows = database.rawQuery("SELECT data FROM events", null);
            while (rows.moveToNext()) {
                // Each row's data is JSON text, so the name is matched with its quotes; this keeps
                // a longer event name that contains it from counting.
                if (rows.getString(0).contains("\"" + event + "\"")) {
                    return true;
                }
            }
            return false;
        } finally {
            database.close();
        }
    }

    /**
     * Once the user is known, the launch event reaches Mixpanel, whose server can't be reached
     * from here.
     */
    @Test
    public void theAppsEventsGoToMixpanel() throws Exception {
        logIn("ada");
        show(HomeScreenActivity.class, new Intent());
        final MixpanelAPI mixpanel = MixpanelAPI.getInstance(app, app.getString(R.string.mixpanel_token));
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return "ada@example.com".equals(mixpanel.getPeople().getDistinctId());
            }
        });

        show(HomeScreenActivity.class, new Intent());
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return mixpanelQueued(MyMixPanel.LAUNCHED_APP);
            }
        });
    }
}
