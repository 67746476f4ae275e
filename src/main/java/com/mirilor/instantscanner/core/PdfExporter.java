package com.mirilor.instantscanner.core;

import android.graphics.Bitmap;

import com.b.b.ah;
import com.b.b.aj;
import com.b.b.ak;
import com.b.b.e_2;
import com.b.b.f.cz;
import com.b.b.f.dw;
import com.b.b.k;
import com.b.b.l;
import com.b.b.m;
import com.b.b.p;
import com.b.b.s;
import com.mirilor.instantscanner.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfExporter {


    /**
     * Maps the stored document size (Settings default 2) to a page size. Both 1 and any unmatched
     * value return null.
     */
    private static ak selectPageSize() {

        final int docSize = Settings.getDocSize();

        switch (docSize) {

            case 1:
                return null;
            case 2:
                return ah.k;
            case 3:
                return ah.a;
            case 4:
                return ah.c;
            case 5:
                return ah.j;
            case 6:
                return ah.l;

        }
        return null;
    }

    public static void savePdf(Bitmap bm, String output, boolean isWatermark)
            throws l, IOException {

        ak pageSize = selectPageSize();
        k document;
        // The document needs a size even when none is selected. For that case, a size built from
        // the image's own values is passed to the document later.
        if (pageSize == null) {
            document = new k(ah.k, 0f, 0f, 0f, 0f);
        } else {
            document = new k(pageSize, 0f, 0f, 0f, 0f);
        }
        // pageWidth and pageHeight come from the initial size, so they are only used in the branch
        // where pageSize is not null.
        final float pageWidth = document.m().ad()
                - document.g() - document.h();
        final float pageHeight = document.m().ag()
                - document.i() - document.j();


        dw writer = dw.a(document, new FileOutputStream(output));
        document.a();

        if(isWatermark) {

            /** draw the watermark text on each page */
            writer.a(new cz() {
                float textSize = 10;
                p font = new p(p.a_2.HELVETICA, textSize, 0, e_2.c);
                aj watermark = new aj(InstantScannerApplication.getAppContext().getString(R.string.scanned_by_easy_scanner), font);

                @Override
                public void a(dw writer, k document) {
                    float width = document.m().ad();
                    float height = document.m().ag();
                    // The font size follows the page's shorter side relative to ah.k. Example: a
                    // page twice as wide as ah.k.ad() (and narrower than it is tall) gives
                    // Math.round(2 * 10) = 20.
                    float fontSize = width < height ? Math.round(width * textSize / ah.k.ad()) : Math.round(height * textSize / ah.k.ag());
                    font.b(fontSize);
                    com.b.b.f.l.a(writer.g(), 2, watermark, document.m().ac() - 10, 10, 0f);
                }
            });
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The quality value 100 has no effect here, because PNG is lossless.
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.toByteArray();


        s image = s.a(stream.toByteArray());
        image.c(270);
        if (pageSize == null) {

            document.a(new ak(image.ad(), image.ag()));
            image.a(document.g(), document.i());
        } else {

            image.d(pageWidth, pageHeight);
            image.a((pageWidth - image.u()) / 2,
                    (pageHeight - image.v()) / 2);
        }


        document.c();
        document.a((m) image);
        document.b();



    }
}
