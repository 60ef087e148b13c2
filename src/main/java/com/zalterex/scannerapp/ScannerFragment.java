/*
 * Shows a picked image with adjustable corner points and turns the chosen quadrilateral into a
 * flattened page. An image arrives either as a bitmap set before the view exists, whose detection
 * waits for the layout to be posted, or as a Uri decoded inside a posted Runnable on the UI
 * thread. Both paths call detectCorners, which runs ImageUtils corner detection and hands the
 * corners, keyed by position through sortCorners, to the CropImageView. Tapping the scan button
 * reads the points back and, if there are four, warps the shared bitmap field in a background
 * AsyncTask and passes the result to the hosting ScannerActivity.
 */
package com.zalterex.scannerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalterex.scanner.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Point;

/**
 * Scanner fragment that loads the source image and draws corner points that are able to be manipulated
 */
public class ScannerFragment extends Fragment {

    private Bitmap bitmap;
    /**
     * Guards detectCorners against re-entry; it is set and cleared only inside that synchronized
     * method.
     */
    private volatile boolean processing;
    private CropImageView cropImageView;
    private ImageView scanButton;
    private View rootView;
    private ScannerActivity scannerActivity;

    public LinearLayout scannerLayout;

    private void showScanError() {
        Toast.makeText(getContext(), "Unable to scan! Please try again", Toast.LENGTH_SHORT).show();
    }


    /**
     * Expects keys 0 to 3 for top-left, top-right, bottom-left and bottom-right, the layout
     * sortCorners produces; a missing key leaves point.get returning null.
     */
    private Bitmap warpBitmap(Bitmap bitmap, Map<Integer, PointF> point) {
        float tlX = point.get(0).x;
        float trX = point.get(1).x;
        float blX = point.get(2).x;
        float brX = point.get(3).x;
        float tlY = point.get(0).y;
        float trY = point.get(1).y;
        float blY = point.get(2).y;
        float brY = point.get(3).y;

        Point tl = new Point(tlX, tlY);
        Point tr = new Point(trX, trY);
        Point bl = new Point(blX, blY);
        Point br = new Point(brX, brY);
        return ImageUtils.cropAndWarp(bitmap, tl, tr, bl, br);
    }

    private void initViews() {
        cropImageView = (CropImageView) rootView.findViewById(R.id.sourceImageView);
        scanButton = (ImageView) rootView.findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new ScanClickListener());
        scannerLayout = (LinearLayout)rootView.findViewById(R.id.scanner);
        // View.post runs the Runnable once the view is attached, so a bitmap given through
        // setBitmap before the view existed is processed then.
        scannerLayout.post(new Runnable() {

            @Override
            public void run() {
                if (bitmap != null) {
                    Log.d("ScannerFragment", "init original=" + bitmap);
                    detectCorners(bitmap);
                }
            }
        });
    }

    /**
     * Checks only the number of entries, not which keys are present.
     */
    private boolean hasFourCorners(Map<Integer, PointF> points) {
        return points.size() == 4;
    }

    /**
     * Shows the bitmap first, so if detection throws, the image stays visible with whatever points
     * the crop view already had and processing is still cleared.
     */
    private synchronized void detectCorners(Bitmap bitmap) {
        Log.d("ScannerFragment", "setBitmapAndPoints bitmap=" + bitmap);
        if (!processing) {
            processing = true;
            cropImageView.setImageBitmap(bitmap);
            try {
                List<PointF> cornerPoints = ImageUtils.detectCornerPoints(bitmap);
                // request garbage collection after corner detection
                System.gc();
                cropImageView.setPoints(sortCorners(cornerPoints));
            } catch (Throwable t) {
                // any error during corner detection is only logged
                t.printStackTrace();
            }
            processing = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.scanner_frag_layout, null);
        initViews();
        return rootView;
    }

    /**
     * Keys each point by its side of the centroid: 0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right, with y growing downward. E.g. (0,0), (100,10), (5,200), (110,190) have
     * centroid (53.75, 100) and get keys 0, 1, 2, 3. Two points in one quadrant share a key and
     * the later replaces the earlier, and a point level with the centroid on either axis is stored
     * under -1.
     */
    public Map<Integer, PointF> sortCorners(List<PointF> pointFList) {

        PointF center = new PointF();
        int size = pointFList.size();

        for (PointF point : pointFList) {
            center.x += point.x / size;
            center.y += point.y / size;
        }

        Map<Integer, PointF> pointMap = new HashMap<>();

        for (PointF point : pointFList) {
            int index = -1;

            if (point.x < center.x && point.y < center.y) {
                index = 0;
            } else if (point.x > center.x && point.y < center.y) {
                index = 1;
            } else if (point.x < center.x && point.y > center.y) {
                index = 2;
            } else if (point.x > center.x && point.y > center.y) {
                index = 3;
            }

            pointMap.put(index, point);
        }


        return pointMap;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Scan results go to ScannerActivity.showCropFragment, so any other host activity is
        // rejected at attach time.
        if (! (activity instanceof ScannerActivity)) {
            throw new ClassCastException("Activity must ScannerActivity");
        }

        scannerActivity = (ScannerActivity) activity;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBitmapUri(final Uri uri) {
        // scannerLayout is assigned in onCreateView, so this must be called after the view has
        // been created.
        scannerLayout.post(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.d("ScannerFragment", "setBitmapUri");
                    // Skips the work if the fragment is no longer attached when the Runnable runs.
                    if (getActivity() != null) {
                        Bitmap b = ImageUtils.decodeSampled(getActivity(), uri, 842, 1191);
                        if (b == null) {
                            showScanError();
                            return;
                        }
                        // Stored before detection so a later scan warps this image.
                        bitmap = b;
                        detectCorners(b);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showScanError();
                }
            }

        });
    }

    /**
     * Warps on a background thread between a non-cancelable progress dialog shown in onPreExecute
     * and dismissed in onPostExecute; doInBackground reads the bitmap field, so the image loaded
     * when the task runs is the one warped.
     */
    private class ScanTask extends AsyncTask<Void, Void, Bitmap> {

        private Map<Integer, PointF> points;
        ProgressDialog progressDialog;

        public ScanTask(Map<Integer, PointF> points) {
            this.points = points;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return warpBitmap(bitmap, points);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            scannerActivity.showCropFragment(bitmap);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.scanning));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    private class ScanClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The crop view's current points are copied into the task at click time, so later
            // drags don't affect a running scan.
            Map<Integer, PointF> points = cropImageView.getPoints();
            if (hasFourCorners(points)) {
                new ScanTask(points).execute();
            } else {
                showScanError();
            }
        }
    }

}
