/*
 * Exercises the scanning flow. The main screen starts ScannerActivity for a result with a
 * ScannerStartType extra, and the test answers the scanner's own gallery or camera request with a
 * picture. It then adjusts corners on the crop view, confirms, and hands the scanner's result back
 * to the main screen by hand. The start types checked are 2 for the gallery button, 1 for the add
 * button inside an open document, 3 for a given file edited in place, and 0 in the action bar
 * test. quadPicture receives its corners as top left, top right, bottom right, bottom left, while
 * CropImageView.getPoints numbers them top left 0, top right 1, bottom left 2, bottom right 3.
 * Other tests call ImageUtils filters and corner detection directly after loading OpenCV.
 */
package com.zalterex.scannerapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.GridView;

import com.zalterex.scanner.R;

import com.zalterex.scannerapp.pdf.Preferences;

import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Point;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScannerTest extends AppTestCase {

    /** Runs ScannerActivity for the request that the document started, up to its corner screen. */
    ScannerActivity startScanner(Intent request) {
        // setup runs create, start and resume, and idle then runs the work those steps posted,
        // such as the scanner's request for a picture.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, request).setup().get();
        idle();
        return scanner;
    }

    static void drag(CropImageView view, float fromX, float fromY, float toX, float toY) {
        // All three events share one down time, with the move and the up 10 and 20 ms later. The
        // move is a single step, so the handle jumps straight to the target.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void galleryPictureBecomesTheFirstPageOfANewDocument() throws Exception {
        startMain();
        click(R.id.gallery);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, request.intent.getIntExtra("ScannerStartType", 0));

        ScannerActivity scanner = startScanner(request.intent);
        // The scanner's own request is answered with a file URI as the picked result.
        Intent gallery = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picture = writeJpeg(new File(scanner.getCacheDir(), "picked.jpg"),
                quadPicture(400, 600, 60, 80, 340, 100, 320, 520, 80, 500));
        shadowOf(scanner).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();

        CropImageView crop = (CropImageView) scanner.findViewById(R.id.sourceImageView);
        Map<Integer, PointF> corners = crop.getPoints();
        // Detected corners must lie within 4 pixels of the drawn quad; index 2 is bottom left and
        // index 3 bottom right.
        assertNear(60, 80, corners.get(0));
        assertNear(340, 100, corners.get(1));
        assertNear(80, 500, corners.get(2));
        assertNear(320, 520, corners.get(3));

        // the view shows the picture fit into it; drag the top left handle 10 picture pixels down
        float scale = Math.min((crop.getWidth() - 32) / 400f, (crop.getHeight() - 32) / 600f);
        // Subtracting 32 leaves 16 pixels on each side. A picture point maps to left + x * scale,
        // top + y * scale, so moving from y 80 to y 90 is a 10-pixel move in picture coordinates.
        float left = (crop.getWidth() - 400 * scale) / 2;
        float top = (crop.getHeight() - 600 * scale) / 2;
        drag(crop, left + 60 * scale, top + 80 * scale, left + 60 * scale, top + 90 * scale);
        assertNear(60, 90, crop.getPoints().get(0));

        scanner.findViewById(R.id.scanButton).performClick();
        idle();
        scanner.findViewById(R.id.grayMode).performClick();
        scanner.findViewById(R.id.doneButton).performClick();
        assertTrue(scanner.isFinishing());
        // The scanner's result is not delivered to the main screen automatically, so its code and
        // intent are passed over explicitly.
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();

        // The first document created is Doc1, and its first page is written as Page_1.
        File page = new File(appData(), "Doc1/Page_1");
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the header, which gives the type and size without decoding pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(page.getAbsolutePath(), size);
        assertEquals("image/jpeg", size.outMimeType);
        // These sizes match taking the longer edge of each opposite pair after the drag. Top
        // (60,90)-(340,100) is about 280 and bottom (80,500)-(320,520) about 241, giving 280. Left
        // is about 410 and right about 420, giving 420.
        assertEquals(280, size.outWidth, 3);
        assertEquals(420, size.outHeight, 3);
        // Samples the page centre, since 140 by 210 is half of 280 by 420; after gray mode, red
        // and blue must be within 3 of each other.
        int middle = BitmapFactory.decodeFile(page.getAbsolutePath()).getPixel(140, 210);
        assertEquals(Color.red(middle), Color.blue(middle), 3);
        assertTrue(Color.green(middle) > 200);
        GridView pages = (GridView) main.findViewById(R.id.gridDetail);
        assertEquals(1, pages.getCount());
    }

    @Test
    public void pageTurned35DegreesShowsTheScanErrorAndStays() throws Exception {
        startMain();
        click(R.id.gallery);
        ScannerActivity scanner = startScanner(shadowOf(main).getNextStartedActivityForResult().intent);
        Intent gallery = shadowOf(scanner).getNextStartedActivityForResult().intent;
        // a 300x450 page turned 35 degrees about the middle has two corners in each of two quadrants
        File picture = writeJpeg(new File(scanner.getCacheDir(), "turned.jpg"),
                quadPicture(800, 800, 406, 130, 652, 302, 394, 670, 148, 498));
        shadowOf(scanner).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();

        scanner.findViewById(R.id.scanButton).performClick();
        idle();
        // The scan is refused with a toast. The scan button stays shown and the activity is not
        // finishing, so the corner screen remains for another try.
        assertEquals("Unable to scan! Please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.findViewById(R.id.scanButton).isShown());
        assertFalse(scanner.isFinishing());
    }

    static void assertNear(float x, float y, PointF point) {
        // Each coordinate may be off by up to 4 pixels.
        assertEquals(x, point.x, 4);
        assertEquals(y, point.y, 4);
    }

    /** The camera writes its picture where the scanner asked it to and says OK. */
    static void takePicture(ScannerActivity scanner, Bitmap picture) throws Exception {
        Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The scanner chooses where the camera writes, and the picture is written to that URI
        // through the content resolver.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = scanner.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, since the picture already sits at the output URI.
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void cameraPictureIsAddedAsTheNextPage() throws Exception {
        makeDocument(appData(), "Letter", quadPicture(300, 400, 20, 20, 280, 20, 280, 380, 20, 380));
        startMain();
        tap((GridView) main.findViewById(R.id.gridDocs), 0);
        click(R.id.fab);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The add button inside an open document requests start type 1.
        assertEquals(1, request.intent.getIntExtra("ScannerStartType", 0));

        ScannerActivity scanner = startScanner(request.intent);
        takePicture(scanner, quadPicture(400, 600, 50, 50, 350, 50, 350, 550, 50, 550));
        scanner.findViewById(R.id.scanButton).performClick();
        idle();
        scanner.findViewById(R.id.doneButton).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();

        // The new page is appended after the existing one in the document's page list.
        assertEquals(Arrays.asList(new File(appData(), "Letter/Page_1"), new File(appData(), "Letter/Page_2")),
                FileUtils.readPageList(new File(appData(), "Letter")));
        assertEquals(2, ((GridView) main.findViewById(R.id.gridDetail)).getCount());
    }

    @Test
    public void recreatedScannerKeepsItsCameraPictureAndAsksNoOther() throws Exception {
        OpenCVLoader.initDebug();
        Intent request = new Intent().putExtra("ScannerStartType", 1)
                .putExtra("KEY_IMGBKP_DIR", new File(appData(), "images").getAbsolutePath());
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class, request).setup();
        idle();
        // recreate destroys and rebuilds the activity, as on a configuration change, while the
        // camera request from the first instance is still outstanding.
        ScannerActivity scanner = controller.recreate().get();
        idle();
        takePicture(scanner, quadPicture(400, 600, 50, 50, 350, 50, 350, 550, 50, 550));
        // After this picture arrives, the rebuilt scanner must not ask for another one, and it
        // must hold a single fragment.
        assertNull(shadowOf(scanner).getNextStartedActivityForResult());
        assertEquals(1, scanner.getSupportFragmentManager().getFragments().size());
        // Corner 3, the bottom right one, at (350, 550) shows that the picture reached the crop
        // view.
        assertNear(350, 550, ((CropImageView) scanner.findViewById(R.id.sourceImageView)).getPoints().get(3));
    }

    @Test
    public void tapShowsTheHiddenActionBarAgain() {
        ScannerActivity scanner = startScanner(new Intent().putExtra("ScannerStartType", 0));
        assertFalse(scanner.getSupportActionBar().isShowing());
        scanner.findViewById(R.id.activitycontent).performClick();
        // Advances the main looper by 300 ms so the delayed show has run; the second tap hides the
        // bar at once, with no wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(scanner.getSupportActionBar().isShowing());
        scanner.findViewById(R.id.activitycontent).performClick();
        assertFalse(scanner.getSupportActionBar().isShowing());
    }

    @Test
    public void cancelledCaptureRemovesTheNewDocument() {
        startMain();
        click(R.id.fab);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The add button creates Doc1 before the scanner is even started.
        assertTrue(new File(appData(), "Doc1").isDirectory());
        ScannerActivity scanner = startScanner(request.intent);
        // Cancelling the capture finishes the scanner straight away.
        shadowOf(scanner).receiveResult(shadowOf(scanner).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(scanner.isFinishing());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();

        assertFalse(new File(appData(), "Doc1").exists());
        // The default passed is 1, so reading 0 shows a stored value of 0 rather than a missing
        // key.
        assertEquals(0, Preferences.getIntPref("PREFKEY_AUTOINCR_DOCNUM", 1, main));
        assertTrue(current() instanceof DocBrowserFragment);
    }

    @Test
    public void startType3ScansTheGivenFileInPlace() throws Exception {
        OpenCVLoader.initDebug();
        // The 500 by 500 picture holds a 300 by 200 quad, and the file itself is rewritten with
        // the cropped page.
        File file = writeJpeg(new File(appData(), "given.jpg"), quadPicture(500, 500, 100, 100, 400, 100, 400, 300, 100, 300));
        Intent request = new Intent().putExtra("ScannerStartType", 3).putExtra("IMG_FILEPATH", file.getAbsolutePath());
        ScannerActivity scanner = startScanner(request);
        scanner.findViewById(R.id.scanButton).performClick();
        idle();
        scanner.findViewById(R.id.doneButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The result intent echoes start type 3 back to the caller.
        assertEquals(3, shadowOf(scanner).getResultIntent().getIntExtra("ScannerStartType", 0));
        Bitmap saved = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(300, saved.getWidth(), 3);
        assertEquals(200, saved.getHeight(), 3);
    }

    @Test
    public void pictureWithoutAPageKeepsItsWholeArea() {
        OpenCVLoader.initDebug();
        // too small for a page of 5000 square pixels
        Bitmap plain = quadPicture(60, 50, 10, 10, 50, 10, 50, 40, 10, 40);
        // The quad is 40 by 30, or 1200 square pixels. The corners returned are the picture's own,
        // from (0, 0) to width and height minus one, (59, 49), in getPoints order.
        assertEquals(Arrays.asList(new Point(0, 0), new Point(59, 0), new Point(0, 49), new Point(59, 49)),
                ImageUtils.findCorners(plain));
    }

    @Test
    public void filtersChangeTheShownPage() {
        OpenCVLoader.initDebug();
        Bitmap page = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                // Red rises with x, blue falls with y and green is fixed, so the channels differ
                // across the page.
                page.setPixel(x, y, Color.rgb(x * 4, 100, 255 - y * 4));
            }
        }
        Bitmap gray = ImageUtils.toGrayscale(page);
        int pixel = gray.getPixel(10, 20);
        // Grayscale output must have equal channels.
        assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
        Bitmap blackWhite = ImageUtils.binarize(page);
        for (int x = 0; x < 64; x += 7) {
            // Every seventh pixel on the diagonal is sampled, and each red value must be pure
            // black or white.
            int value = Color.red(blackWhite.getPixel(x, x));
            assertTrue(value == 0 || value == 255);
        }
        // 1.7 times brighter plus 10, capped at 255
        int adaptive = ImageUtils.adaptiveThreshold(page).getPixel(10, 0);
        // At (10, 0) the input is rgb(40, 100, 255). That gives 40 x 1.7 + 10 = 78 and 100 x 1.7 +
        // 10 = 180, while 255 x 1.7 + 10 is capped at 255.
        assertEquals(78, Color.red(adaptive), 1);
        assertEquals(180, Color.green(adaptive), 1);
        assertEquals(255, Color.blue(adaptive));
    }

    @Test
    public void openCvIsLoadedWhenTheBrowserResumes() {
        startMain();
        // The main activity must log this message under its own tag once OpenCV loads.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("OpenCV loaded successfully")));
    }

    @Test
    public void deniedCameraIsExplained() {
        // Camera permission is denied before start, so pressing the add button must request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        startMain();
        click(R.id.fab);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera access permission is required", ShadowToast.getTextOfLatestToast());
        // After the denial, the toast explains it and no document folder is created.
        assertFalse(new File(appData(), "Doc1").exists());
    }
}
