package com.zalterex.scannerapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import com.zalterex.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScannerTest extends AppTestCase {

    /** Runs ScannerActivity for the request that the document started, up to its corner screen. */
    ScannerActivity startScanner(Intent request) {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, request).setup().get();
        idle();
        return scanner;
    }

    static void drag(CropImageView view, float fromX, float fromY, float toX, float toY) {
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
        Intent gallery = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picture = writeJpeg(new File(scanner.getCacheDir(), "picked.jpg"),
                quadPicture(400, 600, 60, 80, 340, 100, 320, 520, 80, 500));
        shadowOf(scanner).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();

        CropImageView crop = (CropImageView) scanner.findViewById(R.id.sourceImageView);
        Map<Integer, PointF> corners = crop.getPoints();
        assertNear(60, 80, corners.get(0));
        assertNear(340, 100, corners.get(1));
        assertNear(80, 500, corners.get(2));
        assertNear(320, 520, corners.get(3));

        // the view shows the picture fit into it; drag the top left handle 10 picture pixels down
        float scale = Math.min((crop.getWidth() - 32) / 400f, (crop.getHeight() - 32) / 600f);
        float left = (crop.getWidth() - 400 * scale) / 2;
        float top = (crop.getHeight() - 600 * scale) / 2;
        drag(crop, left + 60 * scale, top + 80 * scale, left + 60 * scale, top + 90 * scale);
        assertNear(60, 90, crop.getPoints().get(0));

        scanner.findViewById(R.id.scanButton).performClick();
        idle();
        scanner.findViewById(R.id.grayMode).performClick();
        scanner.findViewById(R.id.doneButton).performClick();
        assertTrue(scanner.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();

        File page = new File(appData(), "Doc1/Page_1");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(page.getAbsolutePath(), size);
        assertEquals("image/jpeg", size.outMimeType);
        assertEquals(280, size.outWidth, 3);
        assertEquals(420, size.outHeight, 3);
        GridView pages = (GridView) main.findViewById(R.id.gridDetail);
        assertEquals(1, pages.getCount());
    }

    static void assertNear(float x, float y, PointF point) {
        assertEquals(x, point.x, 4);
        assertEquals(y, point.y, 4);
    }
}
