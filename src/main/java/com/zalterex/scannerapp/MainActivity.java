/*
 * Hosts the app's main screen: a toolbar with a navigation drawer, a banner ad, and a content area
 * that starts on a DocBrowserFragment showing the app's data folder. Static helpers build and
 * create the storage folders under external storage and request storage or camera permission when
 * it is missing; the permission answer arrives in onRequestPermissionsResult, which reloads the
 * folder fragment. A static instance and a static interstitial ad let other screens call
 * setBackNavigation and showInterstitialAd, so both need onCreate to have run first. Launch counts
 * stored in shared preferences decide when the back button shows share, rate or like prompts
 * instead of leaving.
 */
package com.zalterex.scannerapp;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zalterex.scanner.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

import java.io.File;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    public static String facebookUrl = "https://www.facebook.com/examplepage/";
    public static String facebookPageId = "YOUR_FACEBOOK_PAGE_ID";

    /**
     * Launch number read from preferences in onCreate; each prompt dialog shown also increments it
     * in memory only, so one launch will not show the same prompt twice in a row.
     */
    private static int launchCount = 0;
    /**
     * Call counter for showInterstitialAd; onCreate resets it to adInterval, so the first call
     * after a launch is already a multiple of the interval.
     */
    private static int adCounter = 4;
    private static int adInterval = 6;

    /**
     * Set by the OpenCV callback and cleared in onDestroy, so onResume starts loading the library
     * only once per creation.
     */
    private static boolean openCvLoaded;

    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    AdView adView;
    /**
     * Static so that showInterstitialAd can reach it from other screens; it is assigned in
     * onCreate.
     */
    static InterstitialAd interstitialAd;

    DocBrowserFragment folderFragment;

    private ActionBar actionBar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private boolean homeAsUpEnabled = false;

    /**
     * Assigned at the end of onCreate; setBackNavigation works through it and needs it to be set.
     */
    static MainActivity instance;

    /**
     * Returns the folder named after the app at the external storage root. It is created only when
     * storage permission is already granted; otherwise the File is returned without existing and a
     * permission request is started.
     */
    public static File getAppFolder(Activity activity) {
        File appFolder = new File(Environment.getExternalStorageDirectory() + File.separator + activity.getString(R.string.app_name));
        if (!appFolder.exists()) {
            if (checkStoragePermission(activity)) {
                appFolder.mkdir();
            }
        }
        return appFolder;
    }

    /**
     * Switches the toolbar between the drawer icon and a back arrow whose click runs
     * onBackPressed. The homeAsUpEnabled flag keeps the click listener from being set again on
     * repeated calls with true; false clears the listener and the flag.
     */
    public static void setBackNavigation(boolean show) {
        if (show) {
            instance.drawerToggle.setDrawerIndicatorEnabled(false);
            instance.actionBar.setDisplayHomeAsUpEnabled(true);
            if (!instance.homeAsUpEnabled) {
                instance.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        instance.onBackPressed();
                    }
                });
                instance.homeAsUpEnabled = true;
            }
        } else {
            instance.actionBar.setDisplayHomeAsUpEnabled(false);
            instance.drawerToggle.setDrawerIndicatorEnabled(true);
            instance.drawerToggle.setToolbarNavigationClickListener(null);

            instance.homeAsUpEnabled = false;
        }
    }

    /**
     * Returns a folder with the app name inside the app folder, creating it as needed, or null
     * when storage permission is missing, so callers must handle null.
     */
    public static File getAppDataFolder(Activity activity) {
        File appDataFolder = null;
        if (checkStoragePermission(activity)) {
            appDataFolder = new File(getAppFolder(activity), activity.getString(R.string.app_name));
            if (!appDataFolder.exists()) {
                appDataFolder.mkdir();
            }
        }
        return appDataFolder;
    }

    /**
     * Folder for temporary files; the leading dot hides it from most file listings by convention.
     */
    public static File getTempFolder(Activity activity) {
        File tempFolder = new File(getAppFolder(activity), ".temp");
        if (!tempFolder.exists()) {
            if (checkStoragePermission(activity)) {
                tempFolder.mkdir();
            }
        }
        return tempFolder;
    }

    public static File getPdfFolder(Activity activity) {
        File pdfFolder = new File(getAppFolder(activity), "PDFs");
        if (!pdfFolder.exists()) {
            if (checkStoragePermission(activity)) {
                pdfFolder.mkdir();
            }
        }
        return pdfFolder;
    }

    public static File getImagesFolder(Activity activity) {
        File imagesFolder = new File(getAppFolder(activity), "Images");
        if (!imagesFolder.exists()) {
            if (checkStoragePermission(activity)) {
                imagesFolder.mkdir();
            }
        }
        return imagesFolder;
    }

    /**
     * Returns true below Android 6.0, where the permission comes with installation. Otherwise a
     * missing permission starts a request with code 1 and returns false at once; the user's answer
     * arrives later in onRequestPermissionsResult.
     */
    public static boolean checkStoragePermission(Activity activity) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                android.support.v4.app.ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    /**
     * Same pattern as checkStoragePermission, using request code 2 for the camera.
     */
    public static boolean checkCameraPermission(Activity activity) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                android.support.v4.app.ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        2);
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    /**
     * Shows the interstitial only when the counter is a multiple of adInterval and an ad has
     * finished loading. Example: the counter starts at 6, so calls see 6, 7, ... and the ad can
     * appear on the 1st, 7th and 13th call.
     */
    public static void showInterstitialAd() {
        if (adCounter % adInterval == 0) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
        adCounter++;
    }

    /**
     * Opens the address from getFacebookUrl, which is an app link when that app is installed and
     * the web page otherwise.
     */
    private void openFacebookPage() {
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        String facebookUrl = getFacebookUrl(this);
        facebookIntent.setData(Uri.parse(facebookUrl));
        startActivity(facebookIntent);
    }

    /**
     * Shares a text with the store page of this package through the system chooser.
     */
    private void shareApp() {
        final String appPackageName = getPackageName();
        Intent i = new Intent(Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
        String body = getResources().getString(R.string.share_app_text) + " \nhttps://play.google.com/store/apps/details?id="
                + appPackageName;
        i.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(i, "Share App!");
        startActivity(chooser);
    }

    /**
     * Opens the store listing through the market scheme; when no app handles that scheme,
     * startActivity throws ActivityNotFoundException and the web page is opened instead.
     */
    private void openPlayStore() {
        final String appPackageName = getPackageName(); // getPackageName()
        // from Context or
        // Activity object
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }
    }

    /**
     * Starts loading the next interstitial; it is called at launch and again after each ad is
     * closed, so one is ready for later calls.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }


    /**
     * Picks the link form by the installed app's version code: at or above the threshold the page
     * URL goes through a web modal link, below it the page id is used, and when the app is not
     * installed the plain web URL is returned.
     */
    public String getFacebookUrl(Context context) {
        String url;
//Check if facebook is installed or not
        try {
            int versionCode =
                    context.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                url = "fb://facewebmodal/f?href=" + facebookUrl;
            } else { //older versions of fb app
                url = "fb://page/" + facebookPageId;
            }
        } catch (PackageManager.NameNotFoundException e) {
            url = this.facebookUrl; //normal web url
        }

        return url;
    }

    /**
     * Replaces the content area with the given fragment and, when asked, records the change on the
     * back stack under the fragment's class name so onBackPressed can pop it. The back arrow is
     * shown in both cases.
     */
    public void showFragment(Fragment fragment, boolean addToStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment);
        if (addToStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.commit();
        setBackNavigation(true);
    }

    /**
     * Receives the result of the asynchronous OpenCV load started in onResume; success marks the
     * library as loaded.
     */
    private BaseLoaderCallback openCvCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    Log.i("MainActivity", "OpenCV loaded successfully");
                    openCvLoaded = true;

                }
                break;
                default: {
                    // Other statuses are left to the base loader callback, and openCvLoaded stays
                    // false so the next onResume tries again.
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_send) {
            openPlayStore();
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(MainActivity.this, AboutUsFragment.class));
        } else if (id == R.id.nav_help) {
            startActivity(new Intent(MainActivity.this, HelpFragment.class));
        } else if (id == R.id.nav_fb_like) {
            openFacebookPage();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }


    /**
     * Tries the share prompt first and the rate or like prompt only if that did not show, so at
     * most one dialog appears per back press; true tells onBackPressed not to leave.
     */
    boolean showPromptDialog() {
        boolean isShowing;

        isShowing = showShareDialog();

        if (!isShowing)
            isShowing = showRateOrLikeDialog();

        return isShowing;
    }

    boolean showShareDialog() {
        boolean shareDialogShowing = false;
        // Example: with launchCount 3 or 18 the dialog shows and the count moves to 4 or 19, so a
        // second back press in the same launch falls through to the other prompts or exits.
        if (launchCount == 3 || launchCount % 9 == 0) {
            android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).create();

            dialog.setTitle(getResources().getString(R.string.shareTitle));
            dialog.setMessage(getResources().getString(R.string.shareMsg));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.share_now),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();
                            shareApp();
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.later),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();
                        }
                    });

            dialog.show();
            launchCount++;

            shareDialogShowing = true;
        }
        return shareDialogShowing;
    }

    /**
     * Rate prompt first, then the like prompt, each only when its own conditions hold.
     */
    boolean showRateOrLikeDialog() {
        boolean isShowing;
        isShowing = showRateDialog();
        if (!isShowing) {
            isShowing = showFacebookLikeDialog();
        }
        return isShowing;
    }

    boolean showRateDialog() {
        boolean rateDialogShowing = false;
        // Once the user chooses to rate, this flag stays true in preferences and the prompt never
        // returns.
        if (!preferences.getBoolean("rateApp", false)) { //If not rate the app
            // Every sixth launch count; after showing, the increment makes the like prompt fail
            // the same check in this launch, e.g. 12 becomes 13.
            if (launchCount % 6 == 0) {
                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).create();

                dialog.setTitle(getResources().getString(R.string.rateTitle));
                dialog.setMessage(getResources().getString(R.string.rateMsg));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.rate_now),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int which) {
                                di.dismiss();
                                // Stored before leaving for the store so the choice is kept even
                                // if the app is closed there.
                                preferencesEditor.putBoolean("rateApp", true).commit();
                                openPlayStore();
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.later),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int which) {
                                di.dismiss();
                            }
                        });

                dialog.show();

                launchCount++;
                rateDialogShowing = true;
            }
        }

        return rateDialogShowing;
    }

    boolean showFacebookLikeDialog() {
        boolean likeDialogShowing = false;
        // Same rules as the rate prompt, with its own preference flag, set only when the user taps
        // the like button.
        if (!preferences.getBoolean("facebookLikeDialog", false)) { //If not like Facebook page
            if (launchCount % 6 == 0) {
                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).create();

                dialog.setTitle(getResources().getString(R.string.facebookLikeTitle));
                dialog.setMessage(getResources().getString(R.string.facebookLikeMsg));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Like Now",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int which) {
                                di.dismiss();
                                preferencesEditor.putBoolean("facebookLikeDialog", true).commit();
                                openFacebookPage();
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.later),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int which) {
                                di.dismiss();
                            }
                        });

                dialog.show();

                launchCount++;

                likeDialogShowing = true;
            }
        }

        return likeDialogShowing;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Back handling in order: close an open drawer, else pop one fragment, else show a prompt
     * dialog, else leave through the default behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {

            FragmentManager fragmentManager = getSupportFragmentManager();

            int backStackCount = fragmentManager.getBackStackEntryCount();
            if (backStackCount >= 1) {
                fragmentManager.popBackStack();
                // The count was read before popping, so 1 means the stack is now empty and the
                // drawer icon comes back.
                if (backStackCount == 1) {
                    setBackNavigation(false);
                }
            } else {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    // Leaves the activity only when no prompt dialog was shown; otherwise the user
                    // stays and a later back press can exit.
                    if (!showPromptDialog()) super.onBackPressed();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Sets up toolbar, drawer, preferences, ads and the starting folder fragment; instance is
     * assigned last, so the static helpers that use it need this method to have finished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // The stored count starts at 1 when missing, and the next launch's value is written back
        // at once. Example: first launch reads 1 and stores 2.
        launchCount = preferences.getInt("noOfLaunch", 1);
        preferencesEditor.putInt("noOfLaunch", launchCount + 1).commit();

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitialAdUnitId));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });

        // No interstitial is loaded on the first three launches, so showInterstitialAd finds
        // nothing loaded and shows nothing.
        if (launchCount > 3) {
            loadInterstitialAd();
        }

        // Resets the ad counter to the interval, so the first showInterstitialAd call of this
        // launch can show an ad.
        adCounter = adInterval;

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Bundle bundle = new Bundle();
        bundle.putString("action", "FolderOpening");
        folderFragment = new DocBrowserFragment();
        folderFragment.canCreateFolder = true;
        // Can be null when storage permission is not granted yet; onRequestPermissionsResult sets
        // the folder again once permission arrives.
        folderFragment.currentDir = getAppDataFolder(MainActivity.this);
        folderFragment.setArguments(bundle);
        transaction.replace(R.id.content, folderFragment).commit();
        instance = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Resets the OpenCV flag so a new creation of the activity loads the library again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            openCvLoaded = false;
            File tempFolder = getTempFolder(MainActivity.this);
            if (tempFolder.exists()) {
            }

            // Glide's disk cache must be cleared away from the main thread, hence the new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    com.bumptech.glide.Glide.get(MainActivity.this).clearDiskCache();
                }
            }).start();
        } catch (Exception e) {

        }
    }

    /**
     * The toolbar home arrow is sent through onBackPressed, so it pops fragments the same way the
     * back button does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // Handle action
        // bar action
        // clicks
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }else if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 1 is storage and 2 is camera, matching the check methods above; an empty grant
     * array means the request was interrupted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Now that the folders can be created, the browser gets its real directory and
                // re-reads its files.
                folderFragment.currentDir = getAppDataFolder(MainActivity.this);
                folderFragment.reloadFiles();
            } else {
                Toast.makeText(this, "Storage access permission is required", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Camera access permission is required", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads OpenCV each time the screen returns until it has succeeded.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!openCvLoaded) {
            // initDebug tries the native libraries packaged with the app; when that fails the
            // OpenCV manager loads them asynchronously and reports to the callback.
            if (!OpenCVLoader.initDebug()) {
                OpenCVLoader.initAsync("3.0.0", this, openCvCallback);
            } else {
                openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
            }
        }

    }
}
