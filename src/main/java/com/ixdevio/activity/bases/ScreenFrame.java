/*
 * Each screen owns one frame, and the activity forwards its title, lifecycle, menu and result
 * calls to it. frame() inflates a new base layout on every call and replaces the header bar,
 * divider, message and sliding menu it keeps. So those getters return null until the first call,
 * and after that they follow the latest layout. Two static fields, shared by every frame, count
 * the started screens across the whole app. The menu handler is built on the first menu call.
 */
package com.ixdevio.activity.bases;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.slidingmenu.MySlidingMenu;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.LogIner;
import com.ixdevio.util.MenuHandler;
import com.ixdevio.views.HeaderBarView;

/**
 * The work both activity bases share: the frame around a screen's layout (header bar, divider,
 * message), the login check, the options menu, the sliding menu, and telling the app's services
 * when the whole app goes to the background and comes back.
 */
class ScreenFrame {
    /**
     * Local broadcast actions. The first is sent when the last started screen stops, and the
     * second when a screen starts again after that.
     */
    static final String APP_IN_BACKGROUND = "appinbackground";
    static final String APP_BACK_FROM_BACKGROUND = "appbackfrombackground";
    /**
     * The request code LogIner starts the login screen with.
     */
    private static final int LOGIN_REQUEST = 1;

    /**
     * These are shared by every frame in the process: the number of screens between onStart and
     * onStop, and whether the app was last reported as in the background. Only onStart and onStop
     * change them.
     */
    private static int startedScreens = 0;
    private static boolean inBackground = false;

    private final IxdevioActivity screen;
    private final Activity activity;
    /**
     * Both are read by frame(). Changing them afterwards does not alter a frame that is already
     * built; it takes effect only with the next setContentView.
     */
    boolean shouldHavePullout = true;
    boolean fullScreen = false;
    /**
     * Set only when checkLogin starts a login, so onActivityResult ignores LOGIN_REQUEST results
     * that this frame did not ask for.
     */
    private boolean loginShown = false;
    private HeaderBarView headerBar = null;
    private View divider = null;
    private TextView message = null;
    private MySlidingMenu slidingMenu = null;
    private MenuHandler menuHandler = null;

    ScreenFrame(IxdevioActivity screen) {
        this.screen = screen;
        // Read once here, so the screen must already return its Activity when the frame is
        // constructed.
        this.activity = screen.getActivity();
    }

    /**
     * A screen that needs a user and has none sends the user to log in.
     */
    void checkLogin(boolean checkLoggedIn) {
        // The server is asked only when the screen wants the check, so screens that clear
        // checkLoggedIn never reach PassportServer.
        if (checkLoggedIn && !new PassportServer(activity).isLoggedIn()) {
            loginShown = true;
            new LogIner(activity, null).logIn(false);
        }
    }

    /**
     * A login this frame asked for and the user cancelled closes the screen.
     */
    void onActivityResult(int requestCode, int resultCode) {
        // The flag is cleared first, so a later result with the same request code is not taken for
        // this login. Any result other than RESULT_CANCELED keeps the screen open.
        if (loginShown && requestCode == LOGIN_REQUEST) {
            loginShown = false;
            if (resultCode == Activity.RESULT_CANCELED) {
                activity.finish();
            }
        }
    }

    /**
     * The screen's layout inside a fresh frame; 0 for a frame with no layout of its own.
     */
    View frame(int layoutResID, HeaderBarView.HeaderBarTypes type) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The base layout is inflated with no parent, so the activity's setContentView attaches
        // it. The screen's own layout is inflated against the content group to get its layout
        // params, but is added by hand at index 0, ahead of any view the base layout already puts
        // there.
        View frame = inflater.inflate(R.layout.activity_base, null);
        ViewGroup content = (ViewGroup) frame.findViewById(R.id.base_content);
        if (layoutResID != 0) {
            content.addView(inflater.inflate(layoutResID, content, false), 0);
        }
        headerBar = (HeaderBarView) frame.findViewById(R.id.headerBar);
        // A null type falls back to STANDARD. The title is copied here because onTitleChanged
        // reaches only a header bar that already exists.
        headerBar.setType(type == null ? HeaderBarView.HeaderBarTypes.STANDARD : type);
        headerBar.setTitle(activity.getTitle());
        divider = frame.findViewById(R.id.base_divider);
        message = (TextView) frame.findViewById(R.id.base_message);
        // Full screen hides the header bar and divider but keeps them in the layout, so
        // getHeaderBar still returns a view.
        if (fullScreen) {
            headerBar.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        // A new sliding menu is made on each call, so swapping layouts replaces it. Full screen
        // always gives null, even when a pullout is wanted.
        slidingMenu = shouldHavePullout && !fullScreen ? BaseApplication.getContext().makeSlidingMenu(screen) : null;
        return frame;
    }

    /**
     * True once frame() has run; setEmptyView uses it to build a bare frame first.
     */
    boolean hasFrame() {
        return headerBar != null;
    }

    HeaderBarView getHeaderBar() {
        return headerBar;
    }

    MySlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    void onTitleChanged(CharSequence title) {
        if (headerBar != null) {
            headerBar.setTitle(title);
        }
    }

    void hideDivider() {
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * message is null until frame() runs, so this needs a frame. The text is replaced only when it
     * differs as a string from what is shown.
     */
    void showMessage(int stringRes) {
        if (stringRes == 0) {
            message.setVisibility(View.GONE);
            return;
        }
        CharSequence text = activity.getText(stringRes);
        if (!text.toString().equals(message.getText().toString())) {
            message.setText(text);
        }
        message.setVisibility(View.VISIBLE);
    }

    void onStart() {
        // The post-increment makes the check see the count from before this start. Example: a
        // count of 0 with inBackground true becomes 1 and sends the return broadcast; a second
        // screen starting at a count of 1 sends nothing.
        if (startedScreens++ == 0 && inBackground) {
            inBackground = false;
            broadcast(APP_BACK_FROM_BACKGROUND);
        }
    }

    void onStop() {
        // The pre-decrement sends the broadcast when the last started screen stops. A stop caused
        // by a configuration change such as rotation is skipped, so inBackground stays false and
        // the recreated screen's start sends nothing.
        if (--startedScreens == 0 && !activity.isChangingConfigurations()) {
            inBackground = true;
            broadcast(APP_IN_BACKGROUND);
        }
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action));
    }

    private MenuHandler getMenuHandler() {
        // Built on the first menu callback and reused for the life of the frame.
        if (menuHandler == null) {
            menuHandler = BaseApplication.getContext().getAMenuHandler(activity, false);
        }
        return menuHandler;
    }

    boolean onCreateOptionsMenu(Menu menu) {
        return getMenuHandler().createMenu(menu);
    }

    void onPrepareOptionsMenu(Menu menu) {
        getMenuHandler().onPrepareOptionsMenu(menu);
    }

    boolean onOptionsItemSelected(MenuItem item) {
        return getMenuHandler().handleMenu(item);
    }
}
