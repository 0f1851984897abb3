package com.ixdevio.activity.bases;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixdevio.slidingmenu.MySlidingMenu;
import com.ixdevio.util.TempFileCreator;
import com.ixdevio.views.HeaderBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the screens built on android.app.Activity. setContentView puts the layout into a frame
 * with the header bar, so a subclass finds its views in onContentChanged or after setContentView,
 * and may call setContentView again to swap layouts.
 */
public abstract class ActivityBasedIxdevioActivity extends Activity implements IxdevioActivity {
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

    /**
     * The bitmap as a JPEG file in the app's cache.
     */
    public static File getThumbJPGFile(Bitmap bitmap) throws IOException {
        File file = new TempFileCreator().setSuffix(".jpg").createOutputMediaFile();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }
}
