/*
 * Tests the splash hand-over and the document browser. The browser cases cover the storage
 * permission request, how grid cells show documents and folders, and creating folders and
 * documents from the menu. They also cover selecting, renaming and deleting documents, the folder
 * popup, and copying and moving documents through ScanSession's pending mode. The rest cover
 * merging documents and tapping a document repeatedly. Tests that open the browser build their
 * files under appData before startMain. They then drive the screen only through AppTestCase
 * helpers and the toolbar. Each checks both what is shown, the title and grid, and what is left on
 * disk.
 */
package com.zalterex.scannerapp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalterex.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowserTest extends AppTestCase {

    /**
     * A 120 by 160 picture with a light rectangle inset 10 pixels on every side; the merge test
     * recognises these pages by their width of 120.
     */
    static Bitmap page() {
        return quadPicture(120, 160, 10, 10, 110, 10, 110, 150, 10, 150);
    }

    /**
     * The marker file is the one a folder created from the menu also holds, as
     * newFolderAndDocumentOpenAndBackLeavesThem checks, so this builds a folder the way the app
     * does.
     */
    static File makeFolder(String name) {
        File folder = new File(appData(), name);
        folder.mkdirs();
        try {
            new File(folder, ".__FolderPropFileName.prop").createNewFile();
        } catch (Exception e) {
            // Wrapped unchecked so the test methods calling this need not declare IOException.
            throw new RuntimeException(e);
        }
        return folder;
    }

    GridView grid() {
        return (GridView) current().getView().findViewById(R.id.gridDocs);
    }

    View item(int position) {
        // Indexes visible children, so it matches the adapter position only while the grid is not
        // scrolled; these tests create only a few items.
        return grid().getChildAt(position);
    }

    /** The word laid over the button. */
    View word(int button) {
        // Relies on each button being the first child of a parent whose second child is its label.
        return ((ViewGroup) current().getView().findViewById(button).getParent()).getChildAt(1);
    }

    String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    int position(String name) {
        return position(grid(), name);
    }

    @Test
    public void splashOpensTheBrowserAfterItsSecond() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(nextStarted(splash));
        Thread.sleep(1500);
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerHandled() throws Exception {
        // Only the write permission is withdrawn; read and camera stay granted from the base
        // setup.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startMain();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The answer is fed straight to the activity, with the permissions it asked for, as the
        // system would after its dialog.
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage access permission is required", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The document is made only after the denial, so a count of 1 shows that the grant itself
        // triggers a fresh listing, not just the start.
        makeDocument(appData(), "Letter", page());
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(1, grid().getCount());
    }

    @Test
    public void gridShowsDocumentsWithThumbnailAndFoldersWithTheirCount() throws Exception {
        // Letter has two pages and Work holds one document, so their cells should read 2 and 1.
        File letter = makeDocument(appData(), "Letter", page(), page());
        makeDocument(makeFolder("Work"), "Invoice", page());
        startMain();
        assertEquals("Scanner", title());
        assertEquals(2, grid().getCount());

        View doc = item(position("Letter"));
        assertEquals(View.VISIBLE, doc.findViewById(R.id.llDoc).getVisibility());
        assertEquals("Letter", text(doc, R.id.docName));
        assertEquals("2", text(doc, R.id.docNoOfPages));
        // The date shown is the document folder's last-modified time in MM-dd-yy HH:mm, formatted
        // in the default locale and zone.
        assertEquals(new SimpleDateFormat("MM-dd-yy HH:mm").format(letter.lastModified()), text(doc, R.id.docDate));
        ImageView thumbnail = (ImageView) doc.findViewById(R.id.docImage);
        // The thumbnail may be set after the cell is drawn, so this polls up to 50 times at 100 ms
        // intervals before asserting that it arrived.
        for (int i = 0; i < 50 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertNotNull(thumbnail.getDrawable());

        View folder = item(position("Work"));
        assertEquals(View.VISIBLE, folder.findViewById(R.id.llFolder).getVisibility());
        assertEquals("Work", text(folder, R.id.folderName));
        assertEquals("1", text(folder, R.id.docNoOfDocs));
        // one height for both kinds, so no row covers the text of the one above
        assertEquals(doc.getHeight(), folder.getHeight());
    }

    @Test
    public void newFolderAndDocumentOpenAndBackLeavesThem() {
        startMain();
        clickMenu(R.id.action_new_folder);
        // The typed name becomes a folder directly under appData, and the browser moves into it.
        answerDialog("Work", DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(appData(), "Work/.__FolderPropFileName.prop").exists());
        assertEquals("Work", ((DocBrowserFragment) current()).currentDir.getName());
        assertEquals("Work", title());
        // the toolbar's arrow
        viewsOf(main.findViewById(R.id.toolbar), ImageButton.class).get(0).performClick();
        idle();
        assertEquals("Scanner", title());

        clickMenu(R.id.action_new_folder);
        // An empty name creates nothing and a duplicate only shows a toast, so appData still holds
        // only Work afterwards.
        answerDialog("", DialogInterface.BUTTON_POSITIVE);
        clickMenu(R.id.action_new_folder);
        answerDialog("Work", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Folder already exists!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, appData().list().length);

        clickMenu(R.id.action_new_folder_operation);
        // A new document opens straight into its detail screen, with its name as the title.
        answerDialog("Notes", DialogInterface.BUTTON_POSITIVE);
        assertTrue(current() instanceof DocumentDetailFragment);
        assertEquals("Notes", title());
        // Back is sent as a down and up key pair through dispatchKeyEvent, the way a hardware key
        // arrives, rather than by calling onBackPressed.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(current() instanceof DocBrowserFragment);
        assertEquals(2, grid().getCount());
        // Notes is listed as a second item but has no folder marker, so it was made as a document.
        assertFalse(new File(appData(), "Notes/.__FolderPropFileName.prop").exists());
    }

    @Test
    public void selectedDocumentsAreRenamedAndDeleted() throws Exception {
        makeDocument(appData(), "A", page());
        makeDocument(appData(), "B", page());
        makeFolder("F");
        startMain();
        // The add button's label is laid out in browse mode; below, it is checked to collapse once
        // selection begins.
        assertTrue(word(R.id.fab).getHeight() > 0);
        longPress(grid(), position("A"));
        assertEquals("1 selected", title());
        // a second long press keeps it selected once: one tap leaves it
        longPress(grid(), position("A"));
        assertEquals("1 selected", title());
        // In selection mode a tap toggles the item, so the single selection becomes none.
        tap(grid(), position("A"));
        assertEquals("0 selected", title());
        tap(grid(), position("A"));
        // each button shows its word, which is hidden with it
        assertEquals("Rename", ((TextView) word(R.id.rename)).getText().toString());
        assertTrue(word(R.id.rename).getHeight() > 0);
        assertEquals(0, word(R.id.fab).getHeight());
        assertEquals(View.VISIBLE, item(position("A")).findViewById(R.id.select).getVisibility());
        // Select all is pressed twice; the counts checked are 0 and then 2, the two documents,
        // with the folder not counted.
        clickMenu(R.id.action_selectall);
        assertEquals("0 selected", title());
        clickMenu(R.id.action_selectall);
        assertEquals("2 selected", title());
        clickMenu(R.id.action_deselectall);
        assertEquals("0 selected", title());
        click(R.id.rename);
        // Rename with nothing selected only shows a toast.
        assertEquals("Please select document", ShadowToast.getTextOfLatestToast());

        tap(grid(), position("B"));
        // Folders are not counted: tapping B and then F leaves 1 selected.
        tap(grid(), position("F"));
        assertEquals("1 selected", title());
        click(R.id.rename);
        // Renaming B to a taken name, then to an empty one, both leave B in place; only the name C
        // is applied, and its pages move with the folder.
        answerDialog("A", DialogInterface.BUTTON_POSITIVE);
        assertEquals("That name is already taken", ShadowToast.getTextOfLatestToast());
        click(R.id.rename);
        answerDialog("", DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(appData(), "B").exists());
        click(R.id.rename);
        answerDialog("C", DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(appData(), "C/Page_1").exists());
        // After a rename the browser leaves selection mode and shows the root title again.
        assertEquals("Scanner", title());

        longPress(grid(), position("A"));
        click(R.id.delete);
        // The negative button keeps A on disk.
        answerDialog(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(appData(), "A").exists());
        longPress(grid(), position("A"));
        click(R.id.delete);
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(appData(), "A").exists());
        // Only C and F are left.
        assertEquals(2, grid().getCount());
    }

    PopupWindow folderPopup(String name) {
        // Each folder cell has its own more-options button, which opens a PopupWindow; the latest
        // one Robolectric recorded is returned.
        item(position(name)).findViewById(R.id.moreOption).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void choose(PopupWindow popup, int row) {
        ListView rows = (ListView) popup.getContentView();
        // The row view is built from the popup list's adapter and clicked; in
        // folderPopupRenamesAndDeletes, row 0 leads to rename and row 1 to delete.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, 0);
        idle();
    }

    @Test
    public void folderPopupRenamesAndDeletes() {
        makeFolder("F");
        startMain();
        choose(folderPopup("F"), 0);
        answerDialog("G", DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(appData(), "G/.__FolderPropFileName.prop").exists());
        choose(folderPopup("G"), 1);
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        // Deleting the only folder empties appData, marker file included.
        assertEquals(0, appData().list().length);
    }

    @Test
    public void documentsAreCopiedAndMovedIntoAFolder() throws Exception {
        makeDocument(appData(), "A", page());
        makeDocument(appData(), "B", page());
        makeFolder("F");
        startMain();
        longPress(grid(), position("A"));
        // Copy puts the browser into the pending Copy Docs mode, and the title shows how many
        // files are queued.
        click(R.id.copy);
        assertEquals("Copy Docs(1)", title());
        // Tapping a folder while a copy is pending opens it and keeps the copy pending.
        tap(grid(), position("F"));
        assertEquals("Copy Docs(1)", title());
        // fileOperation pastes into the open folder; the copy gets its own page list pointing at
        // its own Page_1, and the source A stays.
        click(R.id.fileOperation);
        assertEquals(FileUtils.readPageList(new File(appData(), "F/A")).get(0), new File(appData(), "F/A/Page_1"));
        assertTrue(new File(appData(), "A/Page_1").exists());
        assertEquals("F", title());

        // After the paste, the gallery button is shown again inside F.
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.gallery).getVisibility());

        // F holds an A already, so the moved one takes the first free name
        main.onBackPressed();
        idle();
        longPress(grid(), position("A"));
        click(R.id.move);
        tap(grid(), position("F"));
        click(R.id.fileOperation);
        // The move leaves the earlier F/A untouched and removes A from the root.
        assertEquals(FileUtils.readPageList(new File(appData(), "F/A_1")).get(0), new File(appData(), "F/A_1/Page_1"));
        assertTrue(new File(appData(), "F/A/Page_1").exists());
        assertFalse(new File(appData(), "A").exists());

        main.onBackPressed();
        idle();
        longPress(grid(), position("B"));
        click(R.id.move);
        // Cancel drops the pending move: the mode goes back to BROWSE, the panel is hidden, the
        // gallery is shown and B stays where it was.
        click(R.id.cancel);
        assertEquals("BROWSE", ScanSession.getMode());
        assertEquals("Scanner", title());
        assertEquals(View.GONE, current().getView().findViewById(R.id.llFileOperationPanel).getVisibility());
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.gallery).getVisibility());
    }

    @Test
    public void mergeJoinsTheSelectedDocumentsIntoTheFirst() throws Exception {
        makeDocument(appData(), "Notes", page());
        // Trip is 200 wide and Report's pages are 100 and 140, so the order after the merge can be
        // read back from each page's width.
        makeDocument(appData(), "Trip", quadPicture(200, 100, 10, 10, 190, 10, 190, 90, 10, 90));
        makeDocument(appData(), "Report", quadPicture(100, 140, 10, 10, 90, 10, 90, 130, 10, 130),
                quadPicture(140, 100, 10, 10, 130, 10, 130, 90, 10, 90));
        startMain();
        // Merge before any selection only shows a toast.
        clickMenu(R.id.action_select);
        click(R.id.merge);
        assertEquals("No item selected!", ShadowToast.getTextOfLatestToast());
        tap(grid(), position("Notes"));
        tap(grid(), position("Trip"));
        // Selected in the order Notes, Trip, Report; the first one selected is the document that
        // receives the others' pages.
        tap(grid(), position("Report"));
        click(R.id.merge);
        // each page keeps its picture, in the order the documents were selected
        int[] widths = {120, 200, 100, 140};
        List<File> pages = FileUtils.readPageList(new File(appData(), "Notes"));
        assertEquals(4, pages.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(widths[i], BitmapFactory.decodeFile(pages.get(i).getPath()).getWidth());
        }
        // The other two documents are gone, leaving Notes with four pages, and the add button is
        // shown again.
        assertEquals(1, grid().getCount());
        assertEquals("4", text(item(0), R.id.docNoOfPages));
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void documentTapsAskTheAdStandInWhichShowsNothing() throws Exception {
        makeDocument(appData(), "A", page());
        // Seeds the noOfLaunch value in the Scanner preferences with 4 before the browser starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("Scanner", 0).edit().putInt("noOfLaunch", 4).commit();
        startMain();
        // Six taps in a row must each open the detail screen and start no other activity.
        for (int tap = 0; tap < 6; tap++) {
            tap(grid(), 0);
            assertTrue(current() instanceof DocumentDetailFragment);
            assertNull(nextStarted(main));
            main.onBackPressed();
            idle();
        }
    }
}
