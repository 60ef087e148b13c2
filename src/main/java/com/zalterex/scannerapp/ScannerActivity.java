/*
 * Hosts the scanning screen: it places a ScannerFragment, then gets a picture according to the
 * "ScannerStartType" extra, from the camera, from a content picker or by decoding a file path, and
 * hands it to the fragment. Camera pictures are written to a timestamped file in the directory
 * given by the "KEY_IMGBKP_DIR" extra, and that file's URI is kept in a field and saved across
 * recreation because the result arrives later in onActivityResult. The action bar starts hidden,
 * and tapping the content toggles it through delayed handler posts. showCropFragment places a
 * ConfirmScanFragment above the scanner on the back stack.
 */
package com.zalterex.scannerapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import com.zalterex.scanner.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScannerActivity extends AppCompatActivity {

	private ScannerFragment scannerFragment;

	private boolean controlsVisible;

	private final Handler handler = new Handler();
	/**
	 * Posted when controls are hidden and removed when they are shown; run does nothing.
	 */
	private final Runnable emptyRunnable = new Runnable() {
		@SuppressLint("InlinedApi")
		@Override
		public void run() {
		}
	};

	private final Runnable showActionBarRunnable = new Runnable() {
		@Override
		public void run() {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
		}
	};
	private final Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			hideControls();
		}
	};

	/**
	 * Each touch restarts a three-second countdown to hiding the controls; returning false leaves
	 * the touch to the view.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			scheduleHideControls(3000);
			return false;
		}
	};

	/**
	 * Removing the pending post first keeps at most one hide scheduled, so the delay counts from
	 * the latest call.
	 */
	private void scheduleHideControls(int delay) {
		handler.removeCallbacks(hideControlsRunnable);
		handler.postDelayed(hideControlsRunnable, delay);
	}

	private void showScannerFragment() {
		scannerFragment = new ScannerFragment();
		Bundle args = new Bundle();
		scannerFragment.setArguments(args);
		// kept, with its picture, when the activity is recreated
		scannerFragment.setRetainInstance(true);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.activitycontent, scannerFragment, ScannerFragment.class.toString());
		transaction.commit();
	}

	private Uri imageUri;

	/**
	 * The name is "IMG_" plus the current date and time to the second, so two pictures in the same
	 * second share one name. The directory comes from the starting intent's extras.
	 */
	private File createImageFile() {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp + ".jpg";
		String imgBkpDir = getIntent().getExtras().getString("KEY_IMGBKP_DIR");
		File image = new File(imgBkpDir, imageFileName);
		return image;
	}

	private void toggleControls() {
		if (controlsVisible) {
			hideControls();
		} else {
			showControls();
		}
	}

	/**
	 * Hides the action bar at once and cancels a pending show, so a show followed quickly by a
	 * hide does not bring the bar back.
	 */
	private void hideControls() {
		// Hide UI first

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		controlsVisible = false;

		handler.removeCallbacks(showActionBarRunnable);

		handler.postDelayed(emptyRunnable, 300);
	}

	/**
	 * Showing is delayed by 300 ms through the handler, and hideControls can still cancel it
	 * within that time.
	 */
	@SuppressLint("InlinedApi")
	private void showControls() {
		controlsVisible = true;

		handler.removeCallbacks(emptyRunnable);

		handler.postDelayed(showActionBarRunnable, 300);
	}

	private View activityContent;

	/**
	 * Both setters forward to the scanner fragment, so they need showScannerFragment or the
	 * recreation lookup in onCreate to have set it.
	 */
	protected void setBitmapToScanner(Bitmap bitmap) {
		scannerFragment.setBitmap(bitmap);
	}

	protected void setUriToScanner(Uri uri) {
		scannerFragment.setBitmapUri(uri);
	}

	/**
	 * The bitmap and retain flag are set after commit; commit runs later, so the fragment gets its
	 * bitmap before it is attached. The back stack entry lets back return to the scanner.
	 */
	public void showCropFragment(Bitmap originalBitmap) {
		ConfirmScanFragment cropFragment = new ConfirmScanFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.activitycontent, cropFragment);
		transaction.addToBackStack(ConfirmScanFragment.class.toString());
		transaction.commit();
		cropFragment.setOriginalBitmap(originalBitmap);
		cropFragment.setRetainInstance(true);
	}

	/**
	 * Type 1 is the camera, 2 the content picker, 3 a file path from "IMG_FILEPATH" decoded
	 * directly; any other value does nothing.
	 */
	public void handleStartType() {
		int startType = getIntent().getExtras().getInt("ScannerStartType");
		if (startType == 1) {
			openCamera();
		} else if (startType == 2) {
			openGallery();
		} else if (startType == 3) {
			setBitmapToScanner(BitmapFactory.decodeFile(getIntent().getExtras().getString("IMG_FILEPATH")));
		}
	}

	public void openGallery() {
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
		galleryIntent.setType("*/*");
		// Request code 1 routes the picked item to the gallery branch of onActivityResult.
		startActivityForResult(galleryIntent, 1);
	}

	public void openCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File photoFile = createImageFile();
		photoFile.getParentFile().mkdirs();

		// From API 22 up the file is shared through this package's FileProvider; older versions
		// pass a plain file URI.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) { //use this if Lollipop_Mr1 (API 22) or above
			imageUri = FileProvider.getUriForFile(getApplicationContext(),
					getPackageName() + ".fileprovider", photoFile);
		} else {
			imageUri = Uri.fromFile(photoFile); //use this if Lollipop (API 21) or below
		}

		// Continue only if the File was successfully created
		if (photoFile != null) {
			cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					imageUri);
			// The camera writes to imageUri; request code 2 makes onActivityResult use that field
			// instead of the returned intent.
			startActivityForResult(cameraIntent, 2);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = null;
		if (resultCode == Activity.RESULT_OK)
			switch (requestCode) {
				case 1://open gallery
					try {
						uri = (data.getData());
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2: //open camera
					try {
						uri = (imageUri);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		else if (resultCode == Activity.RESULT_CANCELED) {
			finish();
		}
		// set to fragment
		if (uri != null) {
			setUriToScanner(uri);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scanner);

		controlsVisible = true;

		activityContent = findViewById(R.id.activitycontent);
		activityContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleControls();
			}
		});

		// Recreated, on rotation say: the fragments come back by themselves and the start type was
		// handled already; a picture the camera is taking arrives at the saved imageUri.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
			scannerFragment = (ScannerFragment) getSupportFragmentManager().findFragmentByTag(ScannerFragment.class.toString());
			return;
		}
		showScannerFragment();

		// Posted so the start type is handled after onCreate has returned, on a later turn of the
		// main thread.
		activityContent.post(new Runnable() {
			@Override
			public void run() {
				handleStartType();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera target URI across recreation so a picture taken while the activity was
		// rebuilt can still be found.
		outState.putParcelable("imageUri", imageUri);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Hides the action bar once the activity is set up, so the scanner starts full screen.
		hideControls();
	}
}
