/*
 * Writes one bitmap as a single-page PDF with iText and can stamp a gray text line at the bottom
 * right of each page. The page size comes from the stored document size setting. One value makes
 * the page follow the image; the others pick a standard sheet, and the image is scaled into it and
 * centered. The bitmap reaches iText as PNG bytes.
 */
package com.mirilor.instantscanner.core;

import android.graphics.Bitmap;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.mirilor.instantscanner.R;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfExporter {


    /**
     * Setting 1 and any unlisted value give null, which means the page follows the image; values 2
     * to 6 give A4, A3, A5, Letter and Legal.
     */
    private static Rectangle selectPageSize() {

        final int docSize = Settings.getDocSize();

        switch (docSize) {

            case 1:
                return null;
            case 2:
                return PageSize.A4;
            case 3:
                return PageSize.A3;
            case 4:
                return PageSize.A5;
            case 5:
                return PageSize.LETTER;
            case 6:
                return PageSize.LEGAL;

        }
        return null;
    }

    public static void savePdf(Bitmap bm, String output, boolean isWatermark)
            throws DocumentException, IOException {

        Rectangle pageSize = selectPageSize();
        Document document;
        if (pageSize == null) {
            document = new Document(PageSize.A4, 0f, 0f, 0f, 0f);
        } else {
            document = new Document(pageSize, 0f, 0f, 0f, 0f);
        }
        final float pageWidth = document.getPageSize().getWidth()
                - document.leftMargin() - document.rightMargin();
        final float pageHeight = document.getPageSize().getHeight()
                - document.topMargin() - document.bottomMargin();


        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(output));
        document.open();

        // The event is registered before the image page is added, so onEndPage runs when that page
        // ends at close().
        if(isWatermark) {

            /** draw the watermark text on each page */
            writer.setPageEvent(new PdfPageEventHelper() {
                float textSize = 10;
                Font font = new Font(Font.HELVETICA, textSize, Font.NORMAL, Color.GRAY);
                Phrase watermark = new Phrase(InstantScannerApplication.getAppContext().getString(R.string.scanned_by_easy_scanner), font);

                @Override
                public void onEndPage(PdfWriter writer, Document document) {
                    float width = document.getPageSize().getWidth();
                    float height = document.getPageSize().getHeight();
                    // The font size follows the page's shorter side relative to A4. Example: a
                    // page twice as wide as A4 (and narrower than it is tall) gives
                    // Math.round(2 * 10) = 20.
                    float fontSize = width < height ? Math.round(width * textSize / PageSize.A4.getWidth()) : Math.round(height * textSize / PageSize.A4.getHeight());
                    font.setSize(fontSize);
                    // The text is right-aligned, ending 10 points left of the page's right edge,
                    // with its baseline 10 points above the bottom. The phrase was built with this
                    // font object, which is resized just before drawing.
                    ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT, watermark, document.getPageSize().getRight() - 10, 10, 0f);
                }
            });
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 does not change the bytes.
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);


        Image image = Image.getInstance(stream.toByteArray());
        image.scalePercent(270);
        if (pageSize == null) {

            // The page takes the image's width and height, and the image is placed at the zero
            // margins in the bottom left corner.
            document.setPageSize(new Rectangle(image.getWidth(), image.getHeight()));
            image.setAbsolutePosition(document.leftMargin(), document.topMargin());
        } else {

            // scaleToFit replaces the 270 percent scale and keeps the aspect ratio. Example: a
            // 1000x2000 image on A4 (595x842) fits at 421x842 and is placed at x = (595 - 421) / 2
            // = 87, y = 0.
            image.scaleToFit(pageWidth, pageHeight);
            image.setAbsolutePosition((pageWidth - image.getScaledWidth()) / 2,
                    (pageHeight - image.getScaledHeight()) / 2);
        }


        // The new page picks up the page size chosen above before the image is added to it.
        document.newPage();
        document.add(image);
        document.close();



    }
}
