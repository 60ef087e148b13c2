/*
 * Shows one bitmap scaled to fit the view and draws a draggable four-corner quadrilateral over it.
 * fitImageToView works out the scale and the on-screen image rectangle. setPoints then maps
 * image-space corners into view pixels, touch events drag one corner at a time, and getPoints maps
 * the corners back to image space. Until setPoints runs, the view draws nothing, ignores touches
 * and getPoints returns an empty map. Each new image clears that state, so the points must be set
 * again after the image changes.
 */
package com.zalterex.scannerapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

public class CropImageView extends ImageView {

    private enum Corner {
        OUT_OF_BOUNDS,
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM
    }

    /**
     * Corner positions in view pixels, not image coordinates.
     */
    class Quadrilateral {
        PointF topLeft = new PointF();
        PointF topRight = new PointF();
        PointF bottomRight = new PointF();
        PointF bottomLeft = new PointF();
    }

    private final String TAG = "CropImageView";

    /**
     * True only between a setPoints call and the next image change. It gates drawing, touch
     * handling and getPoints.
     */
    private boolean initialized;
    /**
     * Content size without padding, set in onMeasure. It stays 0 before the first measure, which
     * makes fitImageToView return early.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    private float imageWidth = 0;
    private float imageHeight = 0;

    /**
     * View pixels per image pixel, from fitImageToView. setPoints and getPoints both depend on it.
     */
    private float scale = 1f;

    private Paint linePaint;
    private Paint bitmapPaint;
    /**
     * Radius of the corner handles.
     */
    private int cornerRadius;

    // touch
    private int touchPadding = 0;

    private Matrix imageMatrix;
    private Quadrilateral quadrilateral = new Quadrilateral();
    private Corner activeCorner = Corner.OUT_OF_BOUNDS;
    /**
     * On-screen rectangle of the scaled image. Its left and top are the offset used to convert
     * corners between image and view space.
     */
    private RectF imageBounds = new RectF();
    private PointF center = new PointF();

    /**
     * Position of the previous touch event, so each move applies only the distance travelled since
     * then.
     */
    private float lastTouchX;
    private float lastTouchY;

    private float strokeWidth = 2f;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        float density = getDensity();
        // Corner handles are 14dp, truncated to whole pixels: 28 px at density 2.
        cornerRadius = (int) (14 * density);
        strokeWidth = density * 2;

        linePaint = new Paint();

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        imageMatrix = new Matrix();
        scale = 1f;
    }


    private float square(float value) {
        return value * value;
    }

    /**
     * Rebuilds the same matrix that fitImageToView computes, from the current center and scale, so
     * each draw matches the latest fit.
     */
    private void updateImageMatrix() {
        imageMatrix.reset();
        imageMatrix.setTranslate(center.x - imageWidth * 0.5f, center.y - imageHeight * 0.5f);
        imageMatrix.postScale(scale, scale, center.x, center.y);
    }

    /**
     * Checks the corners in a fixed order, so when handles overlap the top-left wins, then
     * top-right, then bottom-left.
     */
    private void selectCorner(float touchX, float touchY) {
        if (hitsLeftTop(touchX, touchY)) {
            activeCorner = Corner.LEFT_TOP;
        } else if (hitsRightTop(touchX, touchY)) {
            activeCorner = Corner.RIGHT_TOP;
        } else if (hitsLeftBottom(touchX, touchY)) {
            activeCorner = Corner.LEFT_BOTTOM;
        } else if (hitsRightBottom(touchX, touchY)) {
            activeCorner = Corner.RIGHT_BOTTOM;
        } else {
            activeCorner = Corner.OUT_OF_BOUNDS;
        }
    }

    /**
     * Fit-centre: e.g. a 1000x2000 image in a 500x500 content area has aspect 0.5 against 1, so
     * scale = 500/2000 = 0.25. The image renders at 250x500 and, with no padding, imageBounds
     * becomes (125, 0, 375, 500).
     */
    private void fitImageToView(int actualWidth, int actualHeight) {
        if (actualWidth == 0 || actualHeight == 0) {
            return;
        }

        // The centre is offset by the left and top padding because the sizes passed in exclude
        // padding.
        center = new PointF(getPaddingLeft() + 0.5f * actualWidth, getPaddingTop() + 0.5f * actualHeight);

        imageWidth = getDrawable().getIntrinsicWidth();
        imageHeight = getDrawable().getIntrinsicHeight();

        // A drawable with no intrinsic size is treated as exactly the content size, giving a scale
        // of 1.
        if (imageWidth <= 0.0f)
            imageWidth = actualWidth;
        if (imageHeight <= 0.0f)
            imageHeight = actualHeight;

        // Algorithm for "fitCenter", to upscale the image such that it fits completely on screen,
        // yet maintaining the same aspect ratio

        float imageAspect = imageWidth / imageHeight;
        float viewAspect = (float) actualWidth / actualHeight;

        if (imageAspect >= viewAspect) {
            // image is wider: scale to fit horizontally. This leaves black bars on top and bottom
            scale = actualWidth / imageWidth;
        } else if (imageAspect < viewAspect) {
            // image is more narrow: scale to fit vertically. This leaves black bars on left and right
            scale = actualHeight / imageHeight;
        }

        imageMatrix.reset();
        imageMatrix.setTranslate(center.x - imageWidth * 0.5f, center.y - imageHeight * 0.5f);
        imageMatrix.postScale(scale, scale, center.x, center.y);

        // Where the scaled image will appear on screen
        RectF imageRectOriginal = new RectF(0, 0, imageWidth, imageHeight);
        RectF imageRect = new RectF();
        // Maps the unscaled image rectangle through the matrix to find where it lands on screen.
        imageMatrix.mapRect(imageRect, imageRectOriginal);
        imageBounds = imageRect;
    }

    private void drawOverlay(Canvas canvas) {
        drawBorder(canvas);
        drawCorners(canvas);
    }

    private void dragCorner(MotionEvent event) {
        float deltaX = event.getX() - lastTouchX;
        float deltaY = event.getY() - lastTouchY;

        // With no active corner nothing moves, but the view still redraws and the last touch
        // position is still updated.
        switch (activeCorner) {
            case LEFT_TOP:


                moveLeftTop(deltaX, deltaY);
                break;
            case RIGHT_TOP:
                moveRightTop(deltaX, deltaY);
                break;
            case LEFT_BOTTOM:
                moveLeftBottom(deltaX, deltaY);
                break;
            case RIGHT_BOTTOM:
                moveRightBottom(deltaX, deltaY);
                break;
        }
        invalidate();

        // Updated after moving so the next move event applies only its own increment.
        lastTouchX = event.getX();
        lastTouchY = event.getY();
    }

    private void resetCorner() {
        activeCorner = Corner.OUT_OF_BOUNDS;
        invalidate();
    }

    /**
     * Edges go top-left, top-right, bottom-right, bottom-left, so the lines trace the outline
     * rather than crossing the diagonals.
     */
    private void drawBorder(Canvas canvas) {
        linePaint.setAntiAlias(true);
        linePaint.setFilterBitmap(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0xFF2AACB6);
        linePaint.setStrokeWidth(strokeWidth);
        canvas.drawLine(quadrilateral.topLeft.x, quadrilateral.topLeft.y, quadrilateral.topRight.x, quadrilateral.topRight.y, linePaint);
        canvas.drawLine(quadrilateral.topRight.x, quadrilateral.topRight.y, quadrilateral.bottomRight.x, quadrilateral.bottomRight.y, linePaint);
        canvas.drawLine(quadrilateral.bottomRight.x, quadrilateral.bottomRight.y, quadrilateral.bottomLeft.x, quadrilateral.bottomLeft.y, linePaint);
        canvas.drawLine(quadrilateral.bottomLeft.x, quadrilateral.bottomLeft.y, quadrilateral.topLeft.x, quadrilateral.topLeft.y, linePaint);
    }

    private void releaseCorner(MotionEvent event) {
        activeCorner = Corner.OUT_OF_BOUNDS;
        invalidate();
    }

    /**
     * Hit if the touch lies within the handle radius plus padding. Comparing squared distances
     * avoids a square root: at radius 28 px, anything up to 784 squared pixels counts.
     */
    private boolean hitsLeftTop(float x, float y) {
        float deltaX = x - quadrilateral.topLeft.x;
        float deltaY = y - quadrilateral.topLeft.y;
        float distanceSquared = deltaX * deltaX + deltaY * deltaY;
        float radiusWithPadding = (cornerRadius + touchPadding);
        return square(radiusWithPadding) >= distanceSquared;
    }

    private void updateLayout() {

        Log.d(TAG, "updateLayout quadrilateral=" + quadrilateral);

        if (getDrawable() == null)
            return;

        fitImageToView(viewWidth, viewHeight);
    }

    private void drawCorners(Canvas canvas) {
        // linePaint is shared with drawBorder, which resets it to STROKE on every draw before this
        // switches it to FILL.
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(0x66FFFFFF);
        canvas.drawCircle(quadrilateral.topLeft.x, quadrilateral.topLeft.y, cornerRadius, linePaint);
        canvas.drawCircle(quadrilateral.topRight.x, quadrilateral.topRight.y, cornerRadius, linePaint);
        canvas.drawCircle(quadrilateral.bottomRight.x, quadrilateral.bottomRight.y, cornerRadius, linePaint);
        canvas.drawCircle(quadrilateral.bottomLeft.x, quadrilateral.bottomLeft.y, cornerRadius, linePaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        Log.d(TAG, "onDraw isInitialized=" + initialized);
        Log.d(TAG, "onDraw quadrilateral=" + quadrilateral);

        if (!initialized)
            return;

        try {
            updateImageMatrix();


            Bitmap bitmap = getBitmap();


            // Only a BitmapDrawable is drawn. For any other drawable getBitmap returns null and
            // neither the image nor the overlay appears.
            if (bitmap != null) {

                canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);



                if (quadrilateral == null)
                    return;

                drawOverlay(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(TAG, "onLayout quadrilateral=" + quadrilateral);
        if (getDrawable() == null)
            return;

        // Refits on every layout pass, using the padded-off size stored in the preceding
        // onMeasure.
        fitImageToView(viewWidth, viewHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size the parent offers, whatever the spec mode, rather than sizing to the
        // image.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        viewWidth = width - getPaddingLeft() - getPaddingRight();
        viewHeight = height - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!initialized || !isEnabled())
            return false;

        switch (event.getAction()) {
            // Returning true here is what makes the move and up events for this gesture reach the
            // view.
            case MotionEvent.ACTION_DOWN: // start gesture
                invalidate();

                lastTouchX = event.getX();
                lastTouchY = event.getY();

                selectCorner(event.getX(), event.getY());
                return true;

            case MotionEvent.ACTION_MOVE:
                dragCorner(event);
                // While a corner is held, stops a scrolling parent from taking over the gesture.
                if (activeCorner != Corner.OUT_OF_BOUNDS) {
                    // Disallow a containing View to intercept touch events.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;

            case MotionEvent.ACTION_UP:
                // Allow a containing View to intercept touch events.
                getParent().requestDisallowInterceptTouchEvent(false);
                releaseCorner(event);
                return true;

            case MotionEvent.ACTION_CANCEL:
                // Allow a containing View to intercept touch events.
                getParent().requestDisallowInterceptTouchEvent(false);
                resetCorner();
                return true;
        }

        // Any action other than the four handled ones is left unconsumed.
        return false;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Log.d(TAG, "setImageDrawable quadrilateral=" + quadrilateral);

        // Cleared before the image changes, so old corners aren't drawn over the new image until
        // setPoints runs again.
        initialized = false;
        super.setImageDrawable(drawable);
        updateLayout();
    }

    @Override
    public void setImageURI(Uri uri) {
        initialized = false;
        super.setImageURI(uri);
        updateLayout();
    }

    /**
     * @param rect corner points by index, in image coordinates.
     */
    public void setPoints(Map<Integer, PointF> rect) {
        Log.d(TAG, "setPoints" + rect);

        float boundsLeft = imageBounds.left;
        float boundsTop = imageBounds.top;

        // scale rect --> quadrilateral
        quadrilateral.topLeft.x = rect.get(0).x * scale + boundsLeft;
        quadrilateral.topLeft.y = rect.get(0).y * scale + boundsTop;

        quadrilateral.topRight.x = rect.get(1).x * scale + boundsLeft;
        quadrilateral.topRight.y = rect.get(1).y * scale + boundsTop;

        quadrilateral.bottomLeft.x = rect.get(2).x * scale + boundsLeft;
        quadrilateral.bottomLeft.y = rect.get(2).y * scale + boundsTop;

        quadrilateral.bottomRight.x = rect.get(3).x * scale + boundsLeft;
        quadrilateral.bottomRight.y = rect.get(3).y * scale + boundsTop;

        initialized = true;

        invalidate();
    }

    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    /**
     * @return density of the screen
     */
    private float getDensity() {
        // Density comes from the default display's metrics via WindowManager.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.density;
    }

    private void moveLeftTop(float deltaX, float deltaY) {
        quadrilateral.topLeft.x += deltaX;
        quadrilateral.topLeft.y += deltaY;
    }

    private void moveRightTop(float deltaX, float deltaY) {
        quadrilateral.topRight.x += deltaX;
        quadrilateral.topRight.y += deltaY;
    }


    private void moveLeftBottom(float deltaX, float deltaY) {
        quadrilateral.bottomLeft.x += deltaX;
        quadrilateral.bottomLeft.y += deltaY;
    }

    private void moveRightBottom(float deltaX, float deltaY) {

        quadrilateral.bottomRight.x += deltaX;
        quadrilateral.bottomRight.y += deltaY;
    }

    private boolean hitsRightBottom(float x, float y) {
        float deltaX = x - quadrilateral.bottomRight.x;
        float deltaY = y - quadrilateral.bottomRight.y;
        float distanceSquared = deltaX * deltaX + deltaY * deltaY;
        float radiusWithPadding = (cornerRadius + touchPadding);
        return square(radiusWithPadding) >= distanceSquared;
    }

    private boolean hitsLeftBottom(float x, float y) {
        float deltaX = x - quadrilateral.bottomLeft.x;
        float deltaY = y - quadrilateral.bottomLeft.y;
        float distanceSquared = deltaX * deltaX + deltaY * deltaY;
        float radiusWithPadding = (cornerRadius + touchPadding);
        return square(radiusWithPadding) >= distanceSquared;
    }

    private boolean hitsRightTop(float x, float y) {
        float deltaX = x - quadrilateral.topRight.x;
        float deltaY = y - quadrilateral.topRight.y;
        float distanceSquared = deltaX * deltaX + deltaY * deltaY;
        float radiusWithPadding = (cornerRadius + touchPadding);
        return square(radiusWithPadding) >= distanceSquared;
    }


    /**
     * Corner points in image coordinates.
     */
    public Map<Integer, PointF> getPoints() {

        Map<Integer, PointF> pointFMap = new HashMap<>();
        // No points until setPoints has succeeded, so that the scan button reports the error.
        if (!initialized)
            return pointFMap;
        // This branch returns the full image rectangle in the same key order.
        if (imageBounds == null || quadrilateral == null) {
            pointFMap.put(0, new PointF(0, 0));

            pointFMap.put(1, new PointF(imageWidth, 0));

            pointFMap.put(2, new PointF(0, imageHeight));

            pointFMap.put(3, new PointF(imageWidth, imageHeight));
        } else {
            // Reverses setPoints: dividing the view offset by scale puts it in image pixels. E.g.
            // (225, 200) gives 900 − 500 = 400 and 800 − 0 = 800.
            float offsetX = imageBounds.left / scale;
            float offsetY = imageBounds.top / scale;

            pointFMap.put(0, new PointF(quadrilateral.topLeft.x / scale - offsetX, quadrilateral.topLeft.y / scale - offsetY));
            pointFMap.put(1, new PointF(quadrilateral.topRight.x / scale - offsetX, quadrilateral.topRight.y / scale - offsetY));
            pointFMap.put(2, new PointF(quadrilateral.bottomLeft.x / scale - offsetX, quadrilateral.bottomLeft.y / scale - offsetY));
            pointFMap.put(3, new PointF(quadrilateral.bottomRight.x / scale - offsetX, quadrilateral.bottomRight.y / scale - offsetY));
        }
        return pointFMap;
    }
}
