/*
 * Shared setup and helpers for the app's Robolectric tests. Before each test it grants storage and
 * camera, makes AsyncTask work run inline, and resets the static ScanSession and browser view mode
 * so no state carries over from an earlier test. Subclasses build their files first and then call
 * startMain. They drive the screen through helpers that click views or menu items, tap or
 * long-press grid cells, or answer the latest AlertDialog. Each of these helpers idles the main
 * looper afterwards, so posted results land before the next assertion. Static builders write JPEG
 * pages and document folders under the app's data folder in external storage.
 */
package com.zalterex.scannerapp;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.zalterex.scanner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does: storage and camera granted, the browser open, background tasks
 * run at once and their results delivered when the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public abstract class AppTestCase {
    MainActivity main;
    ActivityController<MainActivity> mainController;

    @Before
    public void grantAndReset() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Runnable::run makes the executor run each AsyncTask's background step synchronously,
        // inside the execute call itself.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // ScanSession and viewMode are static and outlive a single test in the same process;
        // resetting them puts every test back in BROWSE mode, with an empty queue and the grid
        // layout.
        ScanSession.reset();
        DocBrowserFragment.viewMode = "GridView";
        // the provider keeps its roots for the process; each test has its own storage folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    MainActivity startMain() {
        // setup drives create, start, post-create, resume and visible in that order, so the
        // fragment's views exist when it returns.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // Idled so that work the activity posted while starting, including AsyncTask results, is
        // delivered before the test reads the grid.
        idle();
        return main;
    }

    /** The browser closes as it does when the user leaves the app. */
    @After
    public void closeMain() {
        // Null when a test never called startMain; otherwise the activity is paused, stopped and
        // destroyed in that order.
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment current() {
        // The fragment currently held in R.id.content; it changes as folders, documents and the
        // page viewer are opened.
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    String title() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** Where the browser grid lists the file of that name. */
    static int position(GridView grid, String name) {
        // Walks every adapter item, not only the visible children, and throws an AssertionError
        // naming the missing file so the failure is readable.
        for (int i = 0; i < grid.getCount(); i++) {
            if (((File) grid.getItemAtPosition(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    void click(int id) {
        // The id is looked up inside the current fragment's view, not the activity's, so it must
        // belong to that fragment's layout.
        current().getView().findViewById(id).performClick();
        idle();
    }

    void clickMenu(int id) {
        // The menu item goes through the activity's options-item handling, the same path as
        // choosing it from the toolbar.
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    /** Taps the item of the shown grid at the position, as a user does. */
    void tap(GridView grid, int position) {
        // getChildAt counts from the first visible row, so the adapter position is shifted; with
        // position 6 shown first, position 8 is child 2.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
        idle();
    }

    void longPress(GridView grid, int position) {
        View item = grid.getChildAt(position - grid.getFirstVisiblePosition());
        // GridView has no public call that performs a long click on an item, so the grid's own
        // long-click listener is called with the arguments a real press would give.
        grid.getOnItemLongClickListener().onItemLongClick(grid, item, position, 0);
        idle();
    }

    /** Types the text into the latest dialog's field, if it has one, and presses the button. */
    static void answerDialog(String text, int button) {
        // Only the most recent dialog is reachable, so each dialog must be answered before another
        // opens; the cast requires a support AlertDialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = viewsOf(dialog.getWindow().getDecorView(), EditText.class);
        // Null leaves the dialog's fields untouched, for confirm dialogs that have none; otherwise
        // the text goes into the first EditText in layout order.
        if (text != null) {
            fields.get(0).setText(text);
        }
        // button is a DialogInterface constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
        dialog.getButton(button).performClick();
        idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Pre-order walk, checking a parent before its children, so index 0 is the first match in
     * layout order.
     */
    static <T extends View> List<T> viewsOf(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(viewsOf(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static File appData() {
        // The folder the browser's root lists: documents made here appear in the root grid, which
        // is titled Scanner.
        return new File(Environment.getExternalStorageDirectory(), "Scanner/Scanner");
    }

    /** A dark picture with a light quadrilateral whose corners are given as x, y pairs. */
    static Bitmap quadPicture(int width, int height, float... corners) {
        // corners holds x and y pairs and needs an even count of at least two values; an odd count
        // reads past the end of the array.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // Only the colours are fixed, so the width passed in is what tells these pictures apart
        // later, as the merge test does.
        canvas.drawColor(Color.rgb(30, 30, 40));
        Path quad = new Path();
        quad.moveTo(corners[0], corners[1]);
        for (int i = 2; i < corners.length; i += 2) {
            quad.lineTo(corners[i], corners[i + 1]);
        }
        // Closing joins the last corner back to the first, so four pairs give a closed
        // quadrilateral.
        quad.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 225));
        canvas.drawPath(quad, paint);
        return picture;
    }

    static File writeJpeg(File file, Bitmap picture) throws IOException {
        // Creates any missing parent folders; the result is ignored, so a failure only shows when
        // the stream cannot open.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; the page files carry no extension, so only their content marks
            // them as JPEG.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A document holding the given pictures as its pages, in order. */
    static File makeDocument(File parent, String name, Bitmap... pictures) throws IOException {
        File doc = new File(parent, name);
        doc.mkdirs();
        List<File> pages = new ArrayList<>();
        for (int i = 0; i < pictures.length; i++) {
            // Pages are named Page_1, Page_2 and onward in the order given, counting from 1.
            pages.add(writeJpeg(new File(doc, "Page_" + (i + 1)), pictures[i]));
        }
        // The page order is recorded separately from the files, and the tests read it back with
        // readPageList to check reordering, copies and moves.
        FileUtils.writePageList(doc, pages);
        return doc;
    }

    static Intent nextStarted(android.app.Activity activity) {
        idle();
        // Returns and consumes the next intent the activity started, or null; idling first lets
        // any start already posted run before the check.
        return shadowOf(activity).getNextStartedActivity();
    }
}
