/*
 * Checks the gallery path under Robolectric: the camera's gallery button with the permission first
 * denied and then granted, the grid built from MediaStore rows served by MediaProvider, the empty
 * layout, the broken-image sign for a file that cannot load, and a tapped image reaching the
 * preview as the current page's Uri and being processed there. mediaStore() must run before the
 * gallery activity is built, since the activity reads the rows when it starts.
 */
package com.mirilor.instantscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.mirilor.instantscanner.core.InstantScannerApplication;
import com.mirilor.instantscanner.view.camera.LiveCameraActivity;
import com.mirilor.instantscanner.view.gallery.GalleryMultiSelectActivity;
import com.mirilor.instantscanner.view.preview.PagePreviewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The device's media store, holding the images it is given. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so each test sets it through mediaStore before the provider is queried.
         */
        static String[] paths = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's columns; each row fills only the DATA column with a
            // path and leaves the others null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                Object[] row = new Object[projection.length];
                // The projection must include DATA: indexOf returns -1 otherwise and the row store
                // fails.
                row[Arrays.asList(projection).indexOf(MediaStore.Images.Media.DATA)] = path;
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The images the MediaStore query returns, newest first. */
    private static void mediaStore(String... paths) {
        // The paths' order is the cursor's row order and so the grid's item order.
        MediaProvider.paths = paths;
        // Registering under MediaStore.AUTHORITY sends media-store queries made through the
        // content resolver to this provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void theGalleryButtonAsksForStorageThenOpensTheGallery() {
        LiveCameraActivity camera = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
        View gallery = camera.findViewById(R.id.lnGallery);
        gallery.performClick();
        // A denial shows the camera_permission_denied text and starts nothing; the second click,
        // granted, starts the gallery.
        Screens.answerPermission(camera, false);
        assertEquals(camera.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast());
        gallery.performClick();
        Screens.answerPermission(camera, true);
        assertEquals(GalleryMultiSelectActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGridListsTheImagesAndATapOpensThePreview() throws Exception {
        String page = TestPages.jpeg(folder.getRoot()).getPath();
        String missing = new File(folder.getRoot(), "missing.jpg").getPath();
        mediaStore(page, missing);
        GalleryMultiSelectActivity gallery = Robolectric.buildActivity(GalleryMultiSelectActivity.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        // Three columns, and one item per path, the missing file included.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.noImageLayout).getVisibility());

        // the image that fails to load is padded around the broken-image sign
        ImageView failed = grid.getChildAt(1).findViewById(R.id.imageView);
        // The failed load pads the image view some time later, so the test waits for the padding
        // before checking the broken-image drawable.
        Screens.waitFor(() -> failed.getPaddingLeft() > 0);
        assertEquals(R.drawable.ic_broken_image, shadowOf(failed.getDrawable()).getCreatedFromResId());

        // Tapping the first, readable image starts the preview flagged FROM_GALLERY with that
        // file's Uri on the current page.
        grid.getChildAt(0).performClick();
        Intent preview = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("FROM_GALLERY", false));
        assertEquals(Uri.fromFile(new File(page)), InstantScannerApplication.getCurrentPage().imageUri);
    }

    @Test
    public void noImagesShowTheEmptyLayout() {
        // An empty store shows the empty layout and hides the grid.
        mediaStore();
        GalleryMultiSelectActivity gallery = Robolectric.buildActivity(GalleryMultiSelectActivity.class).setup().get();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.noImageLayout).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void aGalleryImageIsProcessedInThePreview() throws Exception {
        mediaStore(TestPages.jpeg(folder.getRoot()).getPath());
        GalleryMultiSelectActivity gallery = Robolectric.buildActivity(GalleryMultiSelectActivity.class).setup().get();
        ((RecyclerView) gallery.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        // The preview built from the gallery's intent decodes the page from its Uri; the transform
        // height checked next is the same 400 as on the camera path.
        Robolectric.buildActivity(PagePreviewActivity.class, intent).setup();
        Screens.waitFor(() -> InstantScannerApplication.getCurrentPage().getPreviewBitmap() != null);
        assertEquals(400, InstantScannerApplication.getCurrentPage().getTransform().height, 0);
        // Runs the main-thread work still pending before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
