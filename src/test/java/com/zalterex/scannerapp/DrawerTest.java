/*
 * Drives the main screen's navigation drawer, its About and Help screens and its back-button
 * prompts under Robolectric, and checks each outcome through the intent the activity starts.
 * installApp and filter register a fake activity with an intent filter in the shadow package
 * manager, so that intent resolution in the app finds a handler for a scheme or type; the tests
 * use this to move the app between its branches. chooseInDrawer opens the drawer, fires a menu
 * item and returns the next started intent. backOnLaunch seeds the launch counter in the "Scanner"
 * preferences before startMain. Those preferences persist between calls inside one test, so later
 * launches see answers given earlier.
 */
package com.zalterex.scannerapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalterex.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTestCase {

    static final String STORE_PAGE = "play.google.com/store/apps/details?id=com.zalterex.scanner";

    /**
     * Each fake app gets one activity, named after the package plus ".Main"; adding it only if
     * absent lets the same package be registered again without a duplicate.
     */
    static void installApp(String packageName, IntentFilter filter) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Scheme and MIME type are each optional, and a null leaves that part out of the filter, so
     * filter(ACTION_SEND, null, "message/rfc822") matches by type only.
     */
    static IntentFilter filter(String action, String scheme, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        // startActivity resolves implicit intents only to filters that list the default category,
        // so without it the fake app would never be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            filter.addDataType(type);
        }
        return filter;
    }

    Intent chooseInDrawer(int item) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        idle();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Runs the work posted by the menu action; the assertion then requires the drawer to have
        // closed itself after the choice.
        idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        return nextStarted(main);
    }

    @Test
    public void drawerSharesRatesAndLikes() throws Exception {
        startMain();
        Intent share = chooseInDrawer(R.id.nav_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE_PAGE));

        // Before any handler is registered, the rate item gives the market: URI.
        // checkActivities(true) then makes Robolectric refuse starts that nothing resolves, and
        // with only http and https browsers installed the test expects the web page over http
        // instead.
        assertEquals("market://details?id=com.zalterex.scanner", chooseInDrawer(R.id.nav_send).getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installApp("com.example.browser", filter(Intent.ACTION_VIEW, "http", null));
        installApp("com.example.browser2", filter(Intent.ACTION_VIEW, "https", null));
        assertEquals("http://" + STORE_PAGE, chooseInDrawer(R.id.nav_send).getDataString());

        // With no app of that package installed, the plain page URL is expected.
        assertEquals(MainActivity.facebookUrl, chooseInDrawer(R.id.nav_fb_like).getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // 3002850 here and 3002849 below sit on either side of the boundary the test pins: at the
        // higher version code the like link takes the facewebmodal form, one below it the page-id
        // form.
        facebook.versionCode = 3002850;
        shadowOf(main.getPackageManager()).installPackage(facebook);
        installApp("com.example.fb", filter(Intent.ACTION_VIEW, "fb", null));
        assertEquals("fb://facewebmodal/f?href=" + MainActivity.facebookUrl, chooseInDrawer(R.id.nav_fb_like).getDataString());
        facebook.versionCode = 3002849;
        // Reinstalling the same PackageInfo after changing versionCode replaces the earlier entry
        // for that package.
        shadowOf(main.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/" + MainActivity.facebookPageId, chooseInDrawer(R.id.nav_fb_like).getDataString());
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() {
        startMain();
        Intent about = chooseInDrawer(R.id.nav_about);
        // The About screen is built straight from the started intent, since Robolectric does not
        // launch it on its own.
        Activity screen = Robolectric.buildActivity(AboutUsFragment.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.appVer)).getText().toString());

        screen.findViewById(R.id.privacyPolicy).performClick();
        assertEquals("https://www.example.com/privacy-policy", loadedPage(nextStarted(screen)));
        screen.findViewById(R.id.thirdpartylicenses).performClick();
        assertEquals("file:///android_asset/licenses.html", loadedPage(nextStarted(screen)));
    }

    static String loadedPage(Intent intent) {
        // Feeds the intent to a fresh WebViewActivity and reads back the URL its first WebView
        // loaded, so the check covers the whole page-opening path.
        Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return shadowOf(viewsOf(page.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl();
    }

    /** Starts the browser on the given launch and presses back on its root screen. */
    AlertDialog backOnLaunch(int launch) {
        // commit() writes synchronously, so the count is stored before startMain reads it.
        preferences().edit().putInt("noOfLaunch", launch).commit();
        startMain();
        // Clears the dialogs recorded so far, so a dialog shown on an earlier call in the same
        // test is not taken for this press's result.
        ShadowDialog.reset();
        main.onBackPressed();
        idle();
        return (AlertDialog) latestDialog();
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Scanner", 0);
    }

    static String title(AlertDialog dialog) {
        // The dialog is the support-library AlertDialog, whose title view carries the appcompat
        // alertTitle id rather than the platform one.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void backOnTheRootScreenPromptsOnTheNamedLaunches() {
        // Launch 2 shows no prompt and back finishes the activity; on the prompting launches
        // below, the activity keeps running while the dialog is up.
        assertNull(backOnLaunch(2));
        assertTrue(main.isFinishing());

        assertEquals("Share the app", title(backOnLaunch(3)));
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(main).getAction());
        assertFalse(main.isFinishing());

        assertEquals("Share the app", title(backOnLaunch(18)));

        assertEquals("Rate the app", title(backOnLaunch(6)));
        answerDialog(null, DialogInterface.BUTTON_NEGATIVE);
        // Declining the rating leaves rateApp false, and launch 12 still asks; accepting stores
        // true and opens the store link.
        assertFalse(preferences().getBoolean("rateApp", false));
        assertEquals("Rate the app", title(backOnLaunch(12)));
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(preferences().getBoolean("rateApp", false));
        assertEquals("market://details?id=com.zalterex.scanner", nextStarted(main).getDataString());

        assertEquals("Like us", title(backOnLaunch(24)));
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(preferences().getBoolean("facebookLikeDialog", false));
        assertEquals(MainActivity.facebookUrl, nextStarted(main).getDataString());
        // After the like prompt was accepted at launch 24, launch 30 is expected to show nothing.
        assertNull(backOnLaunch(30));
    }

    @Test
    public void helpOpensTheTutorialAndTheFeedbackEmail() throws Exception {
        startMain();
        Activity help = Robolectric.buildActivity(HelpFragment.class, chooseInDrawer(R.id.nav_help)).setup().get();
        // Both the link text and its button are clicked, because each one must start the video
        // page.
        for (int id : new int[]{R.id.helpYouTubeUrl, R.id.btnHelpYouTubeUrl}) {
            help.findViewById(id).performClick();
            assertTrue(nextStarted(help).getDataString().startsWith("https://www.youtube.com/watch?v="));
        }
        help.findViewById(R.id.helpEmail).performClick();
        // With no app handling message/rfc822, the email click starts nothing. Once such an app is
        // registered, both the text and the button start the same email intent.
        assertNull(nextStarted(help));

        installApp("com.example.mail", filter(Intent.ACTION_SEND, null, "message/rfc822"));
        for (int id : new int[]{R.id.helpEmail, R.id.btnHelpEmail}) {
            help.findViewById(id).performClick();
            Intent email = nextStarted(help);
            assertArrayEquals(new String[]{"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Scanner:Question", email.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }
}
