/*
 * Stand-in for the AppRater library (not served by any registry): counts launches and remembers
 * the day of the first one, and once both thresholds have passed asks the user to rate the app.
 * "Now" opens the target URI, "later" starts counting again, "never" stops the prompts.
 */
package im.delight.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
    private static final String PREFS = "app_rater";
    private static final String LAUNCHES = "launches";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String NEVER = "never";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context;
    private final SharedPreferences prefs;
    private int daysBeforePrompt = 0;
    private int launchesBeforePrompt = 0;
    private String title = "Rate this app";
    private String explanation = "";
    private String now = "Now";
    private String later = "Later";
    private String never = "Never";
    /**
     * The target URI starts as null in this stub, and the "now" button passes it unchanged to
     * Uri.parse. The library instead defaults to the app's Google Play page and fills the package
     * name into a %1$s placeholder in the URI it is given.
     */
    private String targetUri = null;

    public AppRater(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setDaysBeforePrompt(int days) {
        daysBeforePrompt = days;
    }

    public void setLaunchesBeforePrompt(int launches) {
        launchesBeforePrompt = launches;
    }

    public void setPhrases(String title, String explanation, String now, String later, String never) {
        this.title = title;
        this.explanation = explanation;
        this.now = now;
        this.later = later;
        this.never = never;
    }

    public void setTargetUri(String uri) {
        targetUri = uri;
    }

    /**
     * Counts this launch and shows the prompt when it is due.
     */
    public void show() {
        if (prefs.getBoolean(NEVER, false)) {
            return;
        }
        long time = System.currentTimeMillis();
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = time;
        }
        int launches = prefs.getInt(LAUNCHES, 0) + 1;
        prefs.edit().putInt(LAUNCHES, launches).putLong(FIRST_LAUNCH, firstLaunch).commit();
        if (launches >= launchesBeforePrompt && time >= firstLaunch + daysBeforePrompt * DAY) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(explanation)
                    .setPositiveButton(now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean(NEVER, true).commit();
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUri)));
                        }
                    })
                    .setNeutralButton(later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().remove(LAUNCHES).remove(FIRST_LAUNCH).commit();
                        }
                    })
                    .setNegativeButton(never, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean(NEVER, true).commit();
                        }
                    })
                    .show();
        }
    }
}
