/*
 * Checks PDF export end to end: documents are laid out on disk, the main screen is started, a menu
 * item or button triggers the export, and the file written at PDFs/Report.pdf is parsed back.
 * readPdf reads the file as ISO-8859-1, so each byte is one char and string offsets equal the byte
 * offsets that the cross-reference table stores. It then checks every table entry against the
 * object it points at. The share and view paths are checked through the started intent, which
 * carries the file as a content URI. Further tests call the PDF library's image reader, asset
 * loader and hex and matrix helpers directly.
 */
package com.zalterex.scannerapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.GridView;

import com.pelveno.core.model.Document;
import com.pelveno.image.bitmap.BitmapImage;
import com.pelveno.image.bitmap.BitmapImageReader;
import com.pelveno.util.HexUtil;
import com.pelveno.util.Matrix3x3;
import com.pelveno.util.ResourceLoader;
import com.zalterex.scanner.R;
import com.zalterex.scannerapp.pdf.PdfExporter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PdfTest extends AppTestCase {

    /**
     * Content URI expected for the exported file; its path ends in the same PDFs/Report.pdf that
     * pdf() reads from disk.
     */
    static final Uri PDF_URI = Uri.parse("content://com.zalterex.scanner.fileprovider/external/Scanner/PDFs/Report.pdf");

    File report;

    void openReport() throws Exception {
        // The first page is a 100 by 200 portrait picture and the second a 200 by 100 landscape
        // one, each with a quad inset by 10 pixels, so tests can tell the pages apart by image
        // size.
        report = makeDocument(appData(), "Report", quadPicture(100, 200, 10, 10, 90, 10, 90, 190, 10, 190),
                quadPicture(200, 100, 10, 10, 190, 10, 190, 90, 10, 90));
        startMain();
        // Tapping the first grid cell opens the document, so the menu actions then act on its
        // pages.
        tap((GridView) main.findViewById(R.id.gridDocs), 0);
    }

    static File pdf() {
        // The PDFs folder sits beside the app data folder, under the same parent.
        return new File(appData().getParentFile(), "PDFs/Report.pdf");
    }

    /** The file's text, after checking that its cross-reference table points at its objects. */
    static String readPdf(File file) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1.4\n"));
        // The anchored pattern requires the file to end with the startxref offset and %%EOF, each
        // followed by a newline.
        Matcher start = Pattern.compile("startxref\n(\\d+)\n%%EOF\n$").matcher(text);
        assertTrue(start.find());
        int xref = Integer.parseInt(start.group(1));
        // The offset must land exactly on the xref keyword, and the first subsection must start at
        // object 0.
        assertTrue(text.startsWith("xref\n0 ", xref));
        Matcher entry = Pattern.compile("(\\d{10}) 00000 n \n").matcher(text);
        int number = 1;
        // Entries are read in order up to the trailer, and the n-th in-use entry must point at "n
        // 0 obj". With three objects, number ends at 4, which matches /Size 4 because the table
        // also counts the free object 0.
        for (int at = xref; entry.find(at) && entry.start() < text.indexOf("trailer"); at = entry.end()) {
            assertTrue(text.startsWith(number++ + " 0 obj\n", Integer.parseInt(entry.group(1))));
        }
        assertTrue(text.contains("/Size " + number + " /Root 1 0 R"));
        return text;
    }

    static int count(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so occurrences equal pieces minus one: "abab"
        // split on "ab" gives three empty pieces, count 2. Pattern.quote stops "[" and "." in the
        // parts from acting as regex syntax.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** Under a locale with digits of its own, the file still holds the digits PDF reads. */
    @Test
    @Config(qualifiers = "+ar-rEG")
    public void createPdfWritesEachPageOnA4WithItsScanAndFooter() throws Exception {
        openReport();
        clickMenu(R.id.action_create_pdf);
        String text = readPdf(pdf());
        assertTrue(text.contains("/Type /Pages /Kids [3 0 R 6 0 R] /Count 2"));
        // 595.2756 by 841.8898 points is A4, 210 by 297 millimetres at 72 points per inch.
        assertEquals(2, count(text, "/MediaBox [0 0 595.2756 841.8898]"));
        assertEquals(2, count(text, "/Filter /DCTDecode /BitsPerComponent 8"));
        assertTrue(text.contains("/Width 100 /Height 200 /ColorSpace /DeviceRGB"));
        // portrait fit to the height, landscape to the width, both centred
        assertTrue(text.contains("q 400 0 0 801 97 20 cm /Im1 Do Q"));
        // The numbers fit a 20-point margin. Portrait: height 841.89 - 40 = 801, width 801 x
        // 100/200 = 400, x = (595.28 - 400) / 2 = 97. Landscape: width 595.28 - 40 = 555, height
        // 555 / 2 = 277, y = (841.89 - 277) / 2 = 282.
        assertTrue(text.contains("q 555 0 0 277 20 282 cm /Im1 Do Q"));
        // The footer is set in 8-point Helvetica, 2 points above the page bottom, with its text as
        // a hex string; it must appear once on each of the two pages.
        String footer = "BT\n0 0 0 rg\n/Helvetica 8 Tf\n0 2 Td\n<5363616E6E6564206279205363616E6E6572> Tj\nET\n";
        assertEquals(2, count(text, footer));
        assertTrue(text.contains("/Font <</Helvetica <</Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >>"));
    }

    @Test
    public void selectionModeExportsOnlyTheSelectedPages() throws Exception {
        openReport();
        clickMenu(R.id.action_select);
        clickMenu(R.id.action_create_pdf);
        // In selection mode with nothing selected, export only shows the toast and must not write
        // a file.
        assertEquals("No item selected!", ShadowToast.getTextOfLatestToast());
        assertFalse(pdf().exists());
        // Selects the second page, the 200 by 100 landscape one, so the single exported page can
        // be told by its size.
        tap((GridView) main.findViewById(R.id.gridDetail), 1);
        clickMenu(R.id.action_create_pdf);
        String text = readPdf(pdf());
        assertTrue(text.contains("/Count 1"));
        assertTrue(text.contains("/Width 200 /Height 100"));
    }

    @Test
    public void shareBuildsThePdfAndOffersItsContentUri() throws Exception {
        openReport();
        clickMenu(R.id.action_share);
        // Sharing wraps an ACTION_SEND intent inside a chooser; the PDF itself is still written to
        // disk.
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals(PDF_URI, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(readPdf(pdf()).contains("/Count 2"));
    }

    @Test
    public void browserSharesTheSelectedDocumentsInOnePdf() throws Exception {
        makeDocument(appData(), "Report", BrowserTest.page(), BrowserTest.page());
        makeDocument(appData(), "Notes", quadPicture(200, 100, 10, 10, 190, 10, 190, 90, 10, 90));
        startMain();
        clickMenu(R.id.action_select);
        click(R.id.sharePdf);
        assertEquals("No item selected!", ShadowToast.getTextOfLatestToast());
        GridView docs = (GridView) main.findViewById(R.id.gridDocs);
        // Cells are found by title, so the test does not rely on the grid's order.
        tap(docs, position(docs, "Report"));
        tap(docs, position(docs, "Notes"));
        click(R.id.sharePdf);
        Intent share = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(PDF_URI, share.getParcelableExtra(Intent.EXTRA_STREAM));
        String text = readPdf(pdf());
        assertTrue(text.contains("/Count 3"));
        // Report's two pages plus the one Notes page give /Count 3, and the Report images must be
        // written before the 200 by 100 Notes image.
        assertTrue(text.indexOf("/Width 120 /Height 160") < text.indexOf("/Width 200 /Height 100"));
    }

    @Test
    public void openPdfBuildsThePdfAndStartsAViewer() throws Exception {
        openReport();
        File output = new File(MainActivity.getPdfFolder(main), "Report.pdf");
        // Calls the exporter directly, with the document's page list and the target path, instead
        // of going through the menu.
        PdfExporter.instance.openPdf(FileUtils.readPageList(report), main, output.getAbsolutePath());
        Intent viewer = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(PDF_URI, viewer.getData());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(readPdf(pdf()).contains("/Count 2"));
    }

    static InputStream picture(Bitmap.CompressFormat format) {
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // Half-transparent red. JPEG has no alpha channel, so the JPEG copy loses the transparency
        // while the PNG copy keeps it.
        picture.eraseColor(0x80FF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(format, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void bitmapImageReaderTakesTheImageAsItIsAndRefusesAlpha() throws Exception {
        BitmapImage image = BitmapImageReader.createImage(new Document(), picture(Bitmap.CompressFormat.JPEG));
        ByteArrayOutputStream dictionary = new ByteArrayOutputStream();
        image.getDictionary().writeTo(dictionary);
        // The JPEG is embedded as it is, under the DCTDecode filter, with the 4 by 3 size taken
        // from the picture.
        assertEquals("<</Type /XObject /Subtype /Image /Filter /DCTDecode /BitsPerComponent 8 /Width 4 /Height 3 "
                + "/ColorSpace /DeviceRGB >>", dictionary.toString("ISO-8859-1"));
        try {
            // The PNG keeps its alpha, and the reader is expected to reject it with
            // UnsupportedOperationException; bytes that are no image must raise IOException
            // instead.
            BitmapImageReader.createImage(new Document(), picture(Bitmap.CompressFormat.PNG));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            BitmapImageReader.createImage(new Document(), new ByteArrayInputStream("no picture".getBytes()));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void resourceLoaderOpensTheAppsAssets() throws Exception {
        // init must run before openAsset, and isInitialized reports that it did.
        ResourceLoader.init(RuntimeEnvironment.getApplication());
        assertTrue(ResourceLoader.isInitialized());
        try (InputStream licences = ResourceLoader.openAsset("licenses.html")) {
            assertTrue(new String(licences.readAllBytes(), StandardCharsets.UTF_8).contains("OpenCV"));
        }
    }

    @Test
    public void hexAndMatrixHelpers() {
        assertEquals("0A", HexUtil.toHex((byte) 0x0A));
        // A byte of -1 prints as FF, so the value is treated as unsigned.
        assertEquals("FF", HexUtil.toHex((byte) -1));
        assertArrayEquals(new byte[]{'7', 'F'}, HexUtil.toHexBytes((byte) 127));
        // A new matrix prints as the six affine entries of the identity.
        assertEquals("[1.0,0.0,0.0,1.0,0.0,0.0]", new Matrix3x3().toString());
        // Passing through toAffine, the array constructor and copy keeps all six values in order.
        Matrix3x3 matrix = new Matrix3x3(new Matrix3x3(1, 2, 3, 4, 5, 6).toAffine());
        assertEquals("[1.0,2.0,3.0,4.0,5.0,6.0]", matrix.copy().toString());
    }
}
