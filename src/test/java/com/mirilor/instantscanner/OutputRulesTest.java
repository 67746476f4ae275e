/*
 * Checks how scanned pages become PDF pages and print output. pdfPage stores a page-size
 * preference, exports one 320 x 400 bitmap through PdfExporter, reads the file back with PdfReader
 * and returns the page size and content stream as one string to search. layout drives the print
 * adapter's onLayout with A4 attributes and catches the result or the failure message in
 * one-element arrays, which the anonymous callbacks can write to. The print test then asks for a
 * page range and waits for the write callback from another thread. PrintShadows.Document records
 * the pages drawn, so their canvas descriptions can be compared.
 */
package com.mirilor.instantscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfReader;
import com.mirilor.instantscanner.core.PdfExporter;
import com.mirilor.instantscanner.core.PdfPrinter;
import com.mirilor.instantscanner.core.Prefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OutputRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A4 media at 300 dpi with no margins, so the layout may draw over the whole page.
     */
    private final PrintAttributes a4 = new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(new PrintAttributes.Resolution("300", "300", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

    /**
     * The DOC_SIZE value chooses the page size: the test below gets A4 from 2 and A3 from 3. The
     * Mat has 400 rows and 320 columns, so the bitmap is 320 wide and 400 tall.
     */
    private String pdfPage(int docSize) throws Exception {
        Prefs.putInt(RuntimeEnvironment.getApplication(), "DOC_SIZE", docSize);
        File pdf = folder.newFile();
        PdfExporter.savePdf(TestPages.bitmap(new Mat(400, 320, CvType.CV_8UC4, new Scalar(200, 0, 0, 255))), pdf.getPath(), false);
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(1, reader.getNumberOfPages());
        // The raw content stream is turned into text and trimmed, so that the image's placement
        // matrix ("a b c d e f cm") can be found with contains.
        return reader.getPageSize(1).getWidth() + "x" + reader.getPageSize(1).getHeight() + " "
                + new String(reader.getPageContent(1)).trim();
    }

    @Test
    public void pdfPagesHaveTheChosenSizeWithTheImageFittedAndCentred() throws Exception {
        // 320 x 400 fits an A4 page's width: 595 x 743.75, 49.13 from the bottom
        String a4Page = pdfPage(2);
        assertTrue(a4Page, a4Page.startsWith(PageSize.A4.getWidth() + "x" + PageSize.A4.getHeight()));
        // Derivation: 595 / 320 = 1.859375, and 400 × 1.859375 = 743.75. PageSize.A4 is 842 points
        // tall, so the free space is split as (842 − 743.75) / 2 = 49.125, which is written as
        // 49.13.
        assertTrue(a4Page, a4Page.contains("595 0 0 743.75 0 49.13 cm"));
        // For A3, only the page size is checked.
        String a3Page = pdfPage(3);
        assertTrue(a3Page, a3Page.startsWith(PageSize.A3.getWidth() + "x" + PageSize.A3.getHeight()));
    }

    /**
     * The size goes into the file name so that several images can sit in one folder, since
     * TemporaryFolder.newFile throws on a name already taken.
     */
    private String jpeg(int width, int height) throws Exception {
        File file = folder.newFile(width + "x" + height + ".jpg");
        Imgcodecs.imwrite(file.getPath(), new Mat(height, width, CvType.CV_8UC3, new Scalar(90, 90, 90)));
        return file.getPath();
    }

    /**
     * The callbacks are read right after onLayout returns, so a result is seen only if the adapter
     * calls back synchronously. Otherwise the returned element stays null. Passing null as the old
     * attributes makes this a first layout.
     */
    private PrintDocumentInfo[] layout(PrintDocumentAdapter adapter, String[] failure) {
        final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo result, boolean changed) {
                info[0] = result;
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                failure[0] = String.valueOf(error);
            }
        }, new Bundle());
        return info;
    }

    @Test
    public void printWritesTheRequestedPagesEachImageFittedOnItsPage() throws Exception {
        // The recorded pages list is static and outlives each test, so it is emptied before this
        // test draws anything.
        PrintShadows.Document.pages.clear();
        // Three images are used: a wide one (400 x 200), a tall one (200 x 400) and a wide one one
        // pixel wider (401 x 200).
        PdfPrinter.PdfPrintAdapter adapter = new PdfPrinter.PdfPrintAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(jpeg(400, 200), jpeg(200, 400), jpeg(401, 200))), "scan");
        // The adapter gives one page for each image path.
        assertEquals(3, layout(adapter, new String[1])[0].getPageCount());

        File out = folder.newFile("print.pdf");
        // PageRange indices are zero-based, so this asks for the second and third images only.
        // That is why just two pages are started and written.
        PageRange[] ranges = {new PageRange(1, 2)};
        // One-element arrays let the callback, which runs on another thread, hand its thread and
        // result back to the test.
        final PageRange[][] written = new PageRange[1][];
        final Thread[] writer = new Thread[1];
        adapter.onWrite(ranges, ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        writer[0] = Thread.currentThread();
                        written[0] = pages;
                    }
                });
        // the framework calls onWrite on the main thread: the pages are drawn on another
        Screens.waitFor(() -> written[0] != null);
        // This proves the pages were not drawn on the test's own thread.
        assertNotSame(Thread.currentThread(), writer[0]);
        assertArrayEquals(ranges, written[0]);
        // The shadow writes one "page\n" line for each finished page, so this shows exactly two
        // pages were finished.
        assertEquals("page\npage\n", new String(Files.readAllBytes(out.toPath())));
        // an A4 page is 595 x 841 points: the tall image fills its height, the wide one its width
        assertEquals("Bitmap at (87,0) with height=841 and width=420",
                shadowOf(PrintShadows.Document.pages.get(0).getCanvas()).getDescription());
        // The 401-wide image gives 595 / 401 ≈ 1.4838, so its height is 200 × 1.4838 ≈ 296.76,
        // shown as 296. Its top edge is (841 − 296) / 2 = 272.5, shown as 272.
        assertEquals("Bitmap at (0,272) with height=296 and width=595",
                shadowOf(PrintShadows.Document.pages.get(1).getCanvas()).getDescription());
    }

    @Test
    public void printLayoutFailsWithNoPage() {
        String[] failure = new String[1];
        // With an empty path list, the layout reports failure instead of a zero-page document, so
        // info stays null.
        PrintDocumentInfo info = layout(new PdfPrinter.PdfPrintAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<String>(), ""), failure)[0];
        assertEquals(null, info);
        assertEquals("Page count calculation failed.", failure[0]);
    }
}
