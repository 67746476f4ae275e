/*
 * Stands in for PrintManager.print and PdfDocument's native calls so that printing code can run
 * under Robolectric. Manager keeps each adapter passed to print in a static list. Document returns
 * handle 1 for the native document and its pages, records each started page, and counts finished
 * pages. Writing the document emits one "page\n" line per finished page. The lists are static and
 * shared across tests, so tests clear them before use.
 */
package com.mirilor.instantscanner;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Test shadows for printing, which Robolectric has no service or PDF backend for. */
public class PrintShadows {

    /** The print service: keeps the adapters handed to it, for the test to drive. */
    @Implements(PrintManager.class)
    public static class Manager {
        /**
         * Nothing here ever empties this list; tests clear it before they print.
         */
        public static final List<PrintDocumentAdapter> adapters = new ArrayList<>();

        @Implementation
        public PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            adapters.add(adapter);
            // Callers get no PrintJob back, so they must not rely on one.
            return null;
        }
    }

    /**
     * PdfDocument's natives: keeps the pages started, so that tests can read what was drawn on
     * their canvas, and writes one line a finished page.
     */
    @Implements(PdfDocument.class)
    public static class Document {
        public static final List<PdfDocument.Page> pages = new ArrayList<>();
        /**
         * The count is kept per document, because each PdfDocument has its own shadow instance.
         */
        private int finished;

        @RealObject
        private PdfDocument real;

        @Implementation
        protected long nativeCreateDocument() {
            // A non-zero handle stands in for the native document. The other shadowed natives here
            // ignore it.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            return 1;
        }

        @Implementation
        public PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // @Direct runs the real startPage, so the framework still builds the Page and its
            // canvas. The shadow only keeps a reference so tests can inspect the drawing.
            PdfDocument.Page page = reflector(DocumentReflector.class, real).startPage(info);
            pages.add(page);
            return page;
        }

        @Implementation
        public void finishPage(PdfDocument.Page page) {
            // The real finishPage is skipped. Clearing mCurrentPage lets the document accept the
            // next startPage, which it refuses while a page is still open.
            reflector(DocumentReflector.class, real).setCurrentPage(null);
            finished++;
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // The chunk buffer is unused. For example, two finished pages give "page\npage\n".
            for (int i = 0; i < finished; i++) out.write("page\n".getBytes());
        }

        @Implementation
        protected void nativeClose(long document) {
        }
    }

    @ForType(PdfDocument.class)
    interface DocumentReflector {
        @Direct
        PdfDocument.Page startPage(PdfDocument.PageInfo info);

        @Accessor("mCurrentPage")
        void setCurrentPage(PdfDocument.Page page);
    }
}
