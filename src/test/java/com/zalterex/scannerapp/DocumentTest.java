/*
 * Tests the document detail screen reached by tapping a document in the browser. It covers page
 * numbering, reordering by drag, and selecting, renaming and deleting pages. It also covers
 * copying and moving pages between documents, refusing a pending document copy inside a document,
 * and opening a page in the swipe viewer. Every test starts from document A with three pages and B
 * with one, with A open. Each checks the page list FileUtils reads back from disk as well as the
 * grid on screen.
 */
package com.zalterex.scannerapp;

import android.content.ClipData;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zalterex.scanner.R;

import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DocumentTest extends AppTestCase {

    /**
     * Set by openDocuments to the two document folders, so page lists can be compared against
     * their files.
     */
    File a;
    File b;

    void openDocuments() throws Exception {
        a = makeDocument(appData(), "A", BrowserTest.page(), BrowserTest.page(), BrowserTest.page());
        b = makeDocument(appData(), "B", BrowserTest.page());
        startMain();
        open("A");
    }

    void open(String name) {
        GridView docs = (GridView) current().getView().findViewById(R.id.gridDocs);
        // Outside selection mode, tapping a document in the browser opens it in
        // DocumentDetailFragment.
        tap(docs, position(docs, name));
    }

    void back() {
        main.onBackPressed();
        idle();
    }

    GridView pages() {
        // Valid only while the detail fragment is current; the page viewer's view has no
        // gridDetail.
        return (GridView) current().getView().findViewById(R.id.gridDetail);
    }

    static File page(File doc, int number) {
        // The file makeDocument gives the page at this number, counting from 1.
        return new File(doc, "Page_" + number);
    }

    @Test
    public void pagesAreNumberedAndADraggedOrderIsKept() throws Exception {
        openDocuments();
        assertEquals(3, pages().getCount());
        // Child 1 is the second page and shows 2, so numbering starts at 1.
        assertEquals("2", ((TextView) pages().getChildAt(1).findViewById(R.id.pageNum)).getText().toString());

        // The long press starts the drag that the grid then receives events for.
        longPress(pages(), 1);
        View first = pages().getChildAt(0);
        pages().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        // The drop lands 5 pixels inside the first cell, and the clip text carries the dragged
        // position 1, so the second page should move to the front.
        pages().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(first.getLeft() + 5).setY(first.getTop() + 5)
                .setClipData(ClipData.newPlainText("holder string", "1")).build());
        idle();
        clickMenu(R.id.action_select);
        // Leaving and reopening A rebuilds the grid from the saved page list, so the order 2, 1, 3
        // must have been written to disk.
        back();
        open("A");
        assertEquals(Arrays.asList(page(a, 2), page(a, 1), page(a, 3)), FileUtils.readPageList(a));
        assertEquals(page(a, 2), pages().getItemAtPosition(0));
    }

    @Test
    public void selectedPagesAreRenamedAndDeleted() throws Exception {
        openDocuments();
        clickMenu(R.id.action_select);
        tap(pages(), 0);
        assertEquals("1 selected", title());
        // The panel's selectAll and deSelectAll buttons give the same counts as the menu items
        // checked below.
        click(R.id.selectAll);
        assertEquals("3 selected", title());
        click(R.id.deSelectAll);
        assertEquals("0 selected", title());
        clickMenu(R.id.action_selectall);
        assertEquals("3 selected", title());
        clickMenu(R.id.action_deselectall);
        assertEquals("0 selected", title());

        tap(pages(), 1);
        click(R.id.rename);
        // Page_3 belongs to another page, so the rename is refused.
        answerDialog("Page_3", DialogInterface.BUTTON_POSITIVE);
        assertEquals("That name is already taken", ShadowToast.getTextOfLatestToast());
        // a name the file cannot take leaves the page as it was
        click(R.id.rename);
        answerDialog("x/Cover", DialogInterface.BUTTON_POSITIVE);
        assertEquals("The name could not be changed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(page(a, 1), page(a, 2), page(a, 3)), FileUtils.readPageList(a));
        click(R.id.rename);
        answerDialog("Cover", DialogInterface.BUTTON_POSITIVE);
        // Only the second page's entry changes, and it keeps its position in the list.
        assertEquals(Arrays.asList(page(a, 1), new File(a, "Cover"), page(a, 3)), FileUtils.readPageList(a));
        assertTrue(new File(a, "Cover").exists());

        clickMenu(R.id.action_select);
        clickMenu(R.id.action_select);
        tap(pages(), 0);
        tap(pages(), 2);
        click(R.id.delete);
        // Pages 1 and 3 leave both the list and the disk, leaving only Cover.
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(new File(a, "Cover")), FileUtils.readPageList(a));
        assertFalse(page(a, 1).exists());
        assertEquals(1, pages().getCount());
    }

    @Test
    public void pagesAreCopiedAndMovedIntoAnotherDocument() throws Exception {
        openDocuments();
        clickMenu(R.id.action_select);
        tap(pages(), 0);
        click(R.id.copy);
        assertEquals("Copy Pages(1)", title());
        // Back returns to the browser with the copy still pending, where pasting with no document
        // open only shows a toast.
        back();
        click(R.id.fileOperation);
        assertEquals("Please select Document", ShadowToast.getTextOfLatestToast());
        open("B");
        click(R.id.fileOperation);
        // B has its own Page_1, so the copy takes the first free name
        assertEquals(Arrays.asList(page(b, 1), new File(b, "Page_1_1")), FileUtils.readPageList(b));
        // Copying leaves all three of A's pages in place.
        assertEquals(3, FileUtils.readPageList(a).size());
        assertEquals("B", title());

        back();
        open("A");
        clickMenu(R.id.action_select);
        tap(pages(), 0);
        click(R.id.move);
        back();
        open("B");
        // The moved page clashes with Page_1 and Page_1_1, so it becomes Page_1_2.
        click(R.id.fileOperation);
        assertEquals(Arrays.asList(page(b, 1), new File(b, "Page_1_1"), new File(b, "Page_1_2")), FileUtils.readPageList(b));
        assertEquals(3, pages().getCount());
        assertEquals(Arrays.asList(page(a, 2), page(a, 3)), FileUtils.readPageList(a));
        // A move removes the page from A's list and from disk.
        assertFalse(page(a, 1).exists());
    }

    @Test
    public void pagesPastedIntoTheirOwnDocumentAreListedOnce() throws Exception {
        openDocuments();
        clickMenu(R.id.action_select);
        tap(pages(), 0);
        click(R.id.copy);
        click(R.id.fileOperation);
        // A copy pasted into its own document is added once, at the end, under a new name.
        assertEquals(Arrays.asList(page(a, 1), page(a, 2), page(a, 3), new File(a, "Page_1_1")), FileUtils.readPageList(a));
        assertTrue(new File(a, "Page_1_1").exists());

        clickMenu(R.id.action_select);
        tap(pages(), 1);
        click(R.id.move);
        // Moving a page into the document it came from leaves the list and the grid unchanged at
        // four pages.
        click(R.id.fileOperation);
        assertEquals(Arrays.asList(page(a, 1), page(a, 2), page(a, 3), new File(a, "Page_1_1")), FileUtils.readPageList(a));
        assertEquals(4, pages().getCount());
    }

    @Test
    public void documentsPendingForAFolderAreNotPastedIntoADocument() throws Exception {
        openDocuments();
        back();
        // Long-pressing the first browser item and pressing copy queues a document copy, not a
        // page copy.
        longPress((GridView) current().getView().findViewById(R.id.gridDocs), 0);
        click(R.id.copy);
        open("B");
        click(R.id.fileOperation);
        // A pending document copy needs a folder, so pasting inside B is refused with this toast.
        assertEquals("Please select Folder", ShadowToast.getTextOfLatestToast());
        click(R.id.cancel);
        assertEquals("BROWSE", ScanSession.getMode());
        assertEquals("B", title());
        assertEquals(View.GONE, current().getView().findViewById(R.id.llFileOperationPanel).getVisibility());
    }

    @Test
    public void tappedPageOpensInTheViewerThere() throws Exception {
        openDocuments();
        tap(pages(), 1);
        // Tapping a page outside selection mode swaps the detail for a ViewPager over all of the
        // document's pages, starting at the tapped one.
        ViewPager pager = (ViewPager) current().getView();
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        pager.beginFakeDrag();
        // A fake drag to the left by 70% of the width goes far enough that the pager settles on
        // the next page, index 2.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        idle();
        assertEquals(2, pager.getCurrentItem());
    }
}
