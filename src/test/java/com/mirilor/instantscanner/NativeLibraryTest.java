/*
 * Exercises the native corner detector and FilterManager's filters, rotation and paper typing on
 * pages drawn by TestPages, with no activity involved. Each filter call gets its own clone of the
 * page, so no filter sees another's output even if it writes into its input. Corner checks allow 8
 * pixels; pixel checks compare colour channels against fixed bounds.
 */
package com.mirilor.instantscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.mirilor.instantscanner.sdk.docscanner.NativeMethods;
import com.mirilor.instantscanner.sdk.filter.FilterManager;
import com.mirilor.instantscanner.sdk.filter.FilterManager.FilterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {

    /**
     * Runs one filter at one level through the shared FilterManager instance and returns the
     * resulting bitmap.
     */
    private static Bitmap filter(Mat page, FilterType type, int level) {
        return FilterManager.getInstance().applyFilterTimed(page, type, level);
    }

    @Test
    public void detectsThePageCorners() {
        Mat tableEdge = TestPages.whitePage();
        // the table's front edge below the page, a grey floor under it
        Imgproc.rectangle(tableEdge, new Point(0, 950), new Point(800, 1000), new Scalar(150, 150, 150, 255), -1);
        // The plain page and the page with the grey band below it must both give the same corners
        // to within 8 pixels.
        for (Mat photo : new Mat[]{TestPages.whitePage(), tableEdge}) {
            List<Point> corners = NativeMethods.detectCorners(TestPages.bitmap(photo));
            // bottom-left, bottom-right, top-right, top-left
            Point[] expected = {TestPages.CORNERS[3], TestPages.CORNERS[2], TestPages.CORNERS[1], TestPages.CORNERS[0]};
            for (int i = 0; i < 4; i++) {
                assertEquals("x of corner " + i, expected[i].x, corners.get(i).x, 8);
                assertEquals("y of corner " + i, expected[i].y, corners.get(i).y, 8);
            }
        }
    }

    @Test
    public void aBlankPictureGivesItsOwnCorners() {
        Mat blank = new Mat(300, 400, CvType.CV_8UC4, new Scalar(128, 128, 128, 255));
        List<Point> corners = NativeMethods.detectCorners(TestPages.bitmap(blank));
        // With nothing to find, the picture's own corners come back in the same bottom-left-first
        // order: a 400 x 300 picture gives (0, 300), (400, 300), (400, 0) and (0, 0).
        assertEquals(Arrays.asList(new Point(0, 300), new Point(400, 300), new Point(400, 0), new Point(0, 0)), corners);
    }

    @Test
    public void everyFilterGivesItsResult() {
        Mat page = TestPages.whitePage();
        int[] original = TestPages.pixels(TestPages.bitmap(page));
        // ORIGINAL at level 50 leaves every pixel unchanged.
        assertTrue(Arrays.equals(original, TestPages.pixels(filter(page.clone(), FilterType.ORIGINAL, 50))));

        // white colour: the page's background white on its dark side too, the text dark
        Bitmap white = filter(page.clone(), FilterType.WHITE_COLOR, 50);
        assertTrue(Color.red(white.getPixel(600, 500)) > 235);
        assertTrue(Color.red(white.getPixel(400, 563)) < 120);
        // The level changes the white-colour result: levels 50 and 80 give different colours at
        // the same text pixel.
        assertNotEquals(white.getPixel(400, 563), filter(page.clone(), FilterType.WHITE_COLOR, 80).getPixel(400, 563));

        for (FilterType type : new FilterType[]{FilterType.BW, FilterType.BW2}) {
            // BW and BW2 both output only pure black or pure white.
            for (int pixel : TestPages.pixels(filter(page.clone(), type, 50))) {
                assertTrue(type + " gives black or white", pixel == Color.BLACK || pixel == Color.WHITE);
            }
        }
        // BW's output depends on the level: 20 and 80 give different pixels.
        assertFalse(Arrays.equals(TestPages.pixels(filter(page.clone(), FilterType.BW, 20)),
                TestPages.pixels(filter(page.clone(), FilterType.BW, 80))));
        for (FilterType type : new FilterType[]{FilterType.GRAY, FilterType.PHOTOCOPY}) {
            for (int pixel : TestPages.pixels(filter(page.clone(), type, 50))) {
                // GRAY and PHOTOCOPY give equal red, green and blue in every pixel.
                assertTrue(type + " is gray", Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
            }
        }
        Bitmap magic = filter(page.clone(), FilterType.MAGIC_COLOR, 50);
        assertTrue(Color.red(magic.getPixel(600, 500)) > 235);
        Bitmap lighten = filter(page.clone(), FilterType.LIGHTEN, 50);
        // The pixel array is row by row with a width of 800, so index 10 * 800 + 10 is pixel (10,
        // 10), which LIGHTEN must make redder.
        assertTrue(Color.red(lighten.getPixel(10, 10)) > Color.red(original[10 * 800 + 10]));
        // text: the page sharpened, its size kept
        Bitmap text = filter(page.clone(), FilterType.TEXT, 50);
        assertEquals(800, text.getWidth());
        assertFalse(Arrays.equals(original, TestPages.pixels(text)));
    }

    @Test
    public void rotateTurnsTheImageAsTheCornersTurn() {
        // A 200 x 100 black image with one white pixel at row 30, column 150; the corner (150.5,
        // 30.5) is that pixel's centre.
        Mat image = new Mat(100, 200, CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
        image.put(30, 150, 255, 255, 255, 255);
        Mat turned = FilterManager.getInstance().rotateMat(image, 90);
        ArrayList<Point> corner = new ArrayList<>(Arrays.asList(new Point(150.5, 30.5), new Point(), new Point(), new Point()));
        // rotateCorners turns the point for a 200 x 100 image; it is read from index 1 of the
        // result and, cut to whole pixels, must land on the white pixel of the 100 x 200 turned
        // image.
        Point expected = FilterManager.rotateCorners(corner, new Size(200, 100)).get(1);
        assertEquals(new Size(100, 200), turned.size());
        assertEquals(255, turned.get((int) expected.y, (int) expected.x)[0], 0);
    }

    @Test
    public void whiteAndColouredPaperGetDifferentPaperTypes() {
        FilterManager manager = FilterManager.getInstance();
        manager.clearBuffers();
        manager.prepareFilters(TestPages.whitePage(), FilterType.AUTO);
        // Each prepareFilters call follows clearBuffers; the white page must give paper type 0 and
        // the coloured page any other type.
        assertEquals(0, manager.getPaperType());
        manager.clearBuffers();
        manager.prepareFilters(TestPages.photo(new Scalar(250, 200, 80, 255)), FilterType.AUTO);
        assertNotEquals(0, manager.getPaperType());
    }
}
