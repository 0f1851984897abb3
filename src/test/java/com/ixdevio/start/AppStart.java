package com.ixdevio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.IxdevioApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.testing.AppHarness;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The app's start (README): the replacement server on this machine (port: -Dserver.port, a free
 * one by default), then the manifest's launcher activity under Robolectric, through the
 * manifest's Application, with the app's server setting pointing at that server. Follows the app
 * from screen to screen until it settles, prints the texts of the screen it shows and saves a
 * picture of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("server.port", 0));
        try {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(IxdevioApplication.SERVER_URL_PREF, server.getBaseUrl()).commit();
            // as the app does at its start: the server address from its setting
            PassportServer.setServerString(((BaseApplication) app).getServerString());
            System.out.println("Server: " + server.getBaseUrl());
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = launch(intent);
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() - quietSince < 2000) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(app).getNextStartedActivity();
                if (started != null) {
                    screen = launch(started);
                    quietSince = System.currentTimeMillis();
                }
                Thread.sleep(50);
            }
            System.out.println("Screen: " + screen.getClass().getName());
            for (String text : AppHarness.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
            View view = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File png = new File("target", "start-screen.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
