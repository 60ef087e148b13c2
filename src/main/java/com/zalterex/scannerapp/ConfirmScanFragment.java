package com.zalterex.scannerapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalterex.scanner.R;

import java.io.IOException;

/**
 * Shows the warped page with the filters ImageUtils offers; done saves the shown page as the JPEG
 * that the scan was asked for and returns it to the caller.
 */
public class ConfirmScanFragment extends Fragment {

    private Bitmap originalBitmap;
    private Bitmap shownBitmap;
    private ImageView scannedImage;

    /**
     * Called before the fragment is attached; each filter starts again from this page.
     */
    public void setOriginalBitmap(Bitmap bitmap) {
        // The shown page starts as the original, so done without a filter saves the page
        // unchanged.
        originalBitmap = bitmap;
        shownBitmap = bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.confirm_scan_layout, container, false);
        scannedImage = (ImageView) rootView.findViewById(R.id.scannedImage);
        // setOriginalBitmap must come before the view is created, or the view shows no page.
        scannedImage.setImageBitmap(shownBitmap);

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.grayMode:
                        // Each filter starts from the original, not from the shown page, so
                        // filters do not stack.
                        showBitmap(ImageUtils.toGrayscale(originalBitmap));
                        break;
                    case R.id.bwMode:
                        showBitmap(ImageUtils.binarize(originalBitmap));
                        break;
                    case R.id.adaptiveMode:
                        showBitmap(ImageUtils.adaptiveThreshold(originalBitmap));
                        break;
                    case R.id.doneButton:
                        savePage();
                        break;
                }
            }
        };
        rootView.findViewById(R.id.grayMode).setOnClickListener(buttonListener);
        rootView.findViewById(R.id.bwMode).setOnClickListener(buttonListener);
        rootView.findViewById(R.id.adaptiveMode).setOnClickListener(buttonListener);
        rootView.findViewById(R.id.doneButton).setOnClickListener(buttonListener);
        return rootView;
    }

    private void showBitmap(Bitmap bitmap) {
        shownBitmap = bitmap;
        scannedImage.setImageBitmap(bitmap);
    }

    /**
     * Start type 3 writes the page back to the file it came from (IMG_FILEPATH); the others write
     * it to DEST_IMG_FILEPATH. The result carries the request's extras.
     */
    private void savePage() {
        Activity activity = getActivity();
        Intent request = activity.getIntent();
        // A missing start type reads as 0, which writes to DEST_IMG_FILEPATH.
        String path = request.getIntExtra("ScannerStartType", 0) == 3
                ? request.getStringExtra("IMG_FILEPATH") : request.getStringExtra("DEST_IMG_FILEPATH");
        try {
            // This writes the filtered page that is on screen, at JPEG quality 90.
            ImageUtils.saveJpeg(path, shownBitmap, 90);
        } catch (IOException e) {
            // When the save fails, no result is set and the screen stays open.
            e.printStackTrace();
            return;
        }
        Intent result = new Intent();
        // The caller gets back the same extras that it sent.
        result.putExtras(request.getExtras());
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
