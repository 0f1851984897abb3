package com.ixdevio.activity.bases;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixdevio.slidingmenu.MySlidingMenu;
import com.ixdevio.views.HeaderBarView;


/**
 * Base of the screens built on the support FragmentActivity, so they can hold support fragments;
 * otherwise as ActivityBasedIxdevioActivity: setContentView puts the layout into a frame
 * with the header bar, so a subclass finds its views in onContentChanged or after setContentView,
 * and may call setContentView again to swap layouts.
 */
public abstract class FragmentBasedIxdevioActivity extends FragmentActivity implements IxdevioActivity {
    /**
     * Screens that log in themselves clear this before super.onCreate.
     */
    protected boolean checkLoggedIn = true;
    /**
     * Set before setContentView to style the header bar.
     */
    protected HeaderBarView.HeaderBarTypes headerBarType = HeaderBarView.HeaderBarTypes.STANDARD;
    private ScreenFrame frame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        frame = new ScreenFrame(this);
        super.onCreate(savedInstanceState);
        frame.checkLogin(checkLoggedIn);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(frame.frame(layoutResID, headerBarType));
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        frame.onTitleChanged(title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        frame.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        frame.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        frame.onActivityResult(requestCode, resultCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return frame.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        frame.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return frame.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        handleUserExit();
    }

    @Override
    public void handleUserExit() {
        finish();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public HeaderBarView getHeaderBar() {
        return frame.getHeaderBar();
    }

    @Override
    public MySlidingMenu getSlidingMenu() {
        return frame.getSlidingMenu();
    }

    @Override
    public void setEmptyView(int stringRes) {
        if (!frame.hasFrame()) {
            setContentView(0);
        }
        frame.showMessage(stringRes);
    }

    /**
     * Whether the next setContentView gives the screen a sliding menu.
     */
    public void setShouldHavePullout(boolean shouldHavePullout) {
        frame.shouldHavePullout = shouldHavePullout;
    }

    public void hideDivider() {
        frame.hideDivider();
    }

    /**
     * The next setContentView shows the layout alone: no header bar, divider or sliding menu.
     */
    public void SetFullScreen() {
        frame.fullScreen = true;
    }
}
