/*
 * Drives PagePreviewActivity's bottom bar (save, share and print) on a processed test page, then
 * checks the files, toasts, intents and settings that result. Before each test, @Before grants
 * storage permission and empties the recorded print adapters. savedPath waits for the success
 * toast and recovers the written path from it, without its extension. The saved output is read
 * back with PdfReader or BitmapFactory to check its pages or its size.
 */
package com.mirilor.instantscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.mirilor.instantscanner.core.InstantScannerApplication;
import com.mirilor.instantscanner.core.PdfPrinter;
import com.mirilor.instantscanner.core.Prefs;
import com.mirilor.instantscanner.core.ScanPage;
import com.mirilor.instantscanner.core.Settings;
import com.mirilor.instantscanner.view.customview.BottomBarMenu;
import com.mirilor.instantscanner.view.filter.dialog.DocFormatDialog;
import com.mirilor.instantscanner.view.preview.PagePreviewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SaveShareTest {
    /**
     * These are the bottom-bar item indexes that press clicks.
     */
    private static final int SAVE = 1, SHARE = 2, PRINT = 3;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void grantStorage() {
        // Storage permission is granted up front so that saving skips the runtime request. The
        // denial test revokes it itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Print adapters from earlier tests are removed so that get(0) is this test's own.
        PrintShadows.Manager.adapters.clear();
    }

    private static void press(PagePreviewActivity preview, int item) {
        ((BottomBarMenu) preview.findViewById(R.id.filter_bottom_menu)).getItem(item).getView().performClick();
    }

    /** The saved file's path without its extension, from the message the save shows. */
    private static String savedPath() throws Exception {
        // For example, a toast reading "Save successfully on path /out/scan" gives "/out/scan".
        // The wait fails after Screens.waitFor's timeout if no such toast appears.
        String prefix = "Save successfully on path ";
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(prefix));
        return ShadowToast.getTextOfLatestToast().substring(prefix.length());
    }

    @Test
    public void saveAsPdfGivesAnA4PageHoldingTheImage() throws Exception {
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        press(preview, SAVE);
        Dialog format = ShadowDialog.getLatestDialog();
        // The checkbox row is toggled before PDF is chosen. Afterwards the test expects
        // isDocFormatDialogShown to be false.
        format.findViewById(R.id.checkboxLayout).performClick();
        format.findViewById(R.id.pdf).performClick();
        PdfReader pdf = new PdfReader(savedPath() + ".pdf");
        assertEquals(1, pdf.getNumberOfPages());
        // The tolerance of 0.5 points allows for rounding in the stored page box.
        assertEquals(PageSize.A4.getWidth(), pdf.getPageSize(1).getWidth(), 0.5);
        assertEquals(PageSize.A4.getHeight(), pdf.getPageSize(1).getHeight(), 0.5);
        // Exactly one XObject in the page resources means the page holds a single image.
        assertEquals(1, pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size());
        assertFalse(Settings.isDocFormatDialogShown());
        // A successful save moves the page number from 1 to 2. The failing-save test expects it to
        // stay at 1.
        assertEquals(2, Settings.getPageNum());
    }

    @Test
    public void saveAsImageWithTheQuestionOffGivesAJpegOfTheRenderedSize() throws Exception {
        Settings.setDocFormatDialogShown(false);
        // With the format question off and doc format false, the save writes a JPEG, which is why
        // the test reads ".jpg".
        Settings.setDocFormat(false);
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        ScanPage page = InstantScannerApplication.getCurrentPage();
        press(preview, SAVE);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the JPEG's dimensions into bounds without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(savedPath() + ".jpg", bounds);
        assertEquals(page.getProcessedBitmap().getWidth(), bounds.outWidth);
        assertEquals(page.getProcessedBitmap().getHeight(), bounds.outHeight);
    }

    @Test
    public void aPhotoLargerThanGlidesMemoryCacheKeepsItsOriginalAndSaves() throws Exception {
        Settings.setDocFormatDialogShown(false);
        Settings.setDocFormat(false);
        // The photo is 900 x 1200, much larger than the default 320 x 400 test picture.
        PagePreviewActivity preview = Screens.previewOf(TestPages.jpeg(folder.getRoot(), 900, 1200));
        press(preview, SAVE);
        assertTrue(new File(savedPath() + ".jpg").isFile());
        assertFalse(InstantScannerApplication.getCurrentPage().getOriginalBitmap().isRecycled());
    }

    @Test
    public void aSaveThatCannotWriteSaysSoAndKeepsThePageNumber() throws Exception {
        Settings.setDocFormatDialogShown(false);
        // A plain file named "taken" sits where a folder is needed, so no output folder can be
        // made under it and the save has to fail.
        File notAFolder = folder.newFile("taken");
        Prefs.putString(RuntimeEnvironment.getApplication(), "OUTPUT_PATH", new File(notAFolder, "InstantScanner").getPath());
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        press(preview, SAVE);
        Screens.waitFor(() -> "Save error".equals(ShadowToast.getTextOfLatestToast()));
        // time for a success report that must not follow the error
        Thread.sleep(200);
        // The test waits for the loading view to go, so any late toast would already be counted.
        Screens.waitFor(() -> preview.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        // Only one toast was shown, the error, and no success message followed it.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, Settings.getPageNum());
    }

    @Test
    public void shareOffersTheWrittenFile() throws Exception {
        Settings.setDocFormatDialogShown(false);
        // the default output folder, under this test's external storage
        Prefs.putString(RuntimeEnvironment.getApplication(), "OUTPUT_PATH",
                new File(Environment.getExternalStorageDirectory(), "InstantScanner").getPath());
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        press(preview, SHARE);
        // The chooser is started after the file is written in the background, so the test polls
        // for it.
        Screens.waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual share intent is wrapped inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        // a content Uri that the receiving app may read, since a file Uri fails from Android 7 on
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith(".pdf"));
        // Without this flag, the receiving app could not open the content Uri.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the Uri through the content resolver shows that the provider serves the written
        // PDF.
        try (InputStream in = preview.getContentResolver().openInputStream(stream)) {
            assertEquals(1, new PdfReader(in).getNumberOfPages());
        }
    }

    @Test
    public void printHandsTheWrittenPageToThePrintManager() throws Exception {
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        press(preview, PRINT);
        Screens.waitFor(() -> !PrintShadows.Manager.adapters.isEmpty());
        assertTrue(PrintShadows.Manager.adapters.get(0) instanceof PdfPrinter.PdfPrintAdapter);
        // The expected name uses the page number as it stands after printing, with today's date in
        // dd_MM_yyyy format.
        String name = "PAGE_" + Settings.getPageNum() + "_" + new SimpleDateFormat("dd_MM_yyyy").format(new Date());
        // Printing also leaves a JPEG of the page in the output folder.
        assertTrue(new File(Settings.getOutputPath(), name + ".jpg").isFile());
    }

    @Test
    public void withoutPermissionSaveAsksAndADenialIsShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        press(preview, SAVE);
        // Pressing save without the permission requests it, and nothing is saved yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(preview).getLastRequestedPermission().requestedPermissions[0]);
        Screens.answerPermission(preview, false);
        // A denial shows the camera_permission_denied text as a toast.
        assertEquals(preview.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast());

        // asked again and granted, the save goes on
        press(preview, SAVE);
        // Once granted, the save continues to its format dialog.
        Screens.answerPermission(preview, true);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DocFormatDialog);
    }
}
