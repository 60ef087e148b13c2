/*
 * Drives the launch path once and prints what it finds instead of asserting anything. Permissions
 * are granted on the Robolectric application before any activity exists. SplashActivity is set up,
 * and the main looper is idled until the splash has started its next activity. That intent is then
 * used to build MainActivity. The browser's toolbar title and grid entries are printed, and the
 * decor view is drawn into a bitmap that is written out as a PNG under target.
 */
package com.zalterex.scannerapp;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;

import com.zalterex.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as the launcher does (not a test): SplashActivity, then the
 * document browser with storage and camera permission granted. Prints the toolbar title and the
 * documents listed, and saves the screen as target/start-screen.png.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the splash starts, so the browser already has storage access when it
        // opens; BrowserTest shows that a denied write permission makes the browser ask for it
        // instead of listing documents.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Polls up to 50 times, 100 ms apart, for about five seconds of real time in all, and
        // stops as soon as the splash has started an intent.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        // Built from the intent the splash started, so the browser receives whatever extras the
        // splash put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        System.out.println("Toolbar title: " + toolbar.getTitle());
        GridView grid = (GridView) main.findViewById(R.id.gridDocs);
        System.out.println("Documents listed: " + grid.getCount());
        for (int i = 0; i < grid.getCount(); i++) {
            // Each grid item is a File, and only its name is printed.
            System.out.println("  " + ((File) grid.getItemAtPosition(i)).getName());
        }

        View screen = main.getWindow().getDecorView();
        // Sized to the decor view, so the whole window is captured, toolbar included.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
