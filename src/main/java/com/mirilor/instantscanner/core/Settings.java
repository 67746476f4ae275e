/*
 * Reads and writes the app's stored options through Prefs, each under its own key with a fixed
 * default. Every call goes through InstantScannerApplication.getAppContext, so these methods need
 * the application's onCreate to have run.
 */
package com.mirilor.instantscanner.core;

import android.os.Environment;

import java.io.File;

public class Settings {
    /**
     * Built once when the class loads, from the external storage root plus an InstantScanner
     * folder; getOutputPath returns it while no path is stored.
     */
    public static final String OUTPUT_PATH_DEFAULT = Environment
            .getExternalStorageDirectory() + File.separator + "InstantScanner";
    public static void setPageNum(int pageNum) {
        Prefs.putInt(InstantScannerApplication.getAppContext(), "PAGE_NUM", pageNum);
    }

    public static void setDocFormat(boolean isDocFormat) {
        Prefs.putBoolean(InstantScannerApplication.getAppContext(), "DOC_FORMAT", isDocFormat);
    }

    public static boolean isDocFormat() {
        // This flag and the two "shown" flags default to true when they have never been stored.
        return Prefs.getBoolean(InstantScannerApplication.getAppContext(), "DOC_FORMAT", true);
    }


    public static void setQuality(int quality) {
        Prefs.putInt(InstantScannerApplication.getAppContext(), "QUALITY", quality);
    }

    public static void setDocFormatDialogShown(boolean isShown) {
        Prefs.putBoolean(InstantScannerApplication.getAppContext(), "IS_DOC_FORMAT_DIALOG_SHOW", isShown);
    }

    public static boolean isDocFormatDialogShown() {
        return Prefs.getBoolean(InstantScannerApplication.getAppContext(), "IS_DOC_FORMAT_DIALOG_SHOW", true);
    }

    public static void setFilter(int filter) {
        Prefs.putInt(InstantScannerApplication.getAppContext(), "FILTER", filter);
    }


    public static void setSwipeGuideShown(boolean isShown) {
        Prefs.putBoolean(InstantScannerApplication.getAppContext(), "IS_SWIPE_GUIDE_DIALOG_SHOW", isShown);
    }

    public static boolean isSwipeGuideShown() {
        return Prefs.getBoolean(InstantScannerApplication.getAppContext(), "IS_SWIPE_GUIDE_DIALOG_SHOW", true);
    }

    public static int getDocSize() {
        // Defaults to 2, which PdfExporter turns into an A4 page.
        return Prefs.getInt(InstantScannerApplication.getAppContext(), "DOC_SIZE", 2);
    }

    public static int getPageNum() {
        return Prefs.getInt(InstantScannerApplication.getAppContext(), "PAGE_NUM", 1);
    }

    public static void incrementPageNum() {
        // Reads the number and then stores the next one. Example: with nothing stored, the default
        // 1 becomes 2.
        setPageNum(getPageNum() + 1);
    }


    public static String getOutputPath() {
        return Prefs.getString(InstantScannerApplication.getAppContext(), "OUTPUT_PATH",
                OUTPUT_PATH_DEFAULT);
    }

    public static int getQuality() {
        // Defaults to 1, which getAutoResolution maps to the _210 preset.
        return Prefs.getInt(InstantScannerApplication.getAppContext(), "QUALITY", 1);
    }

    public static int getFilter() {
        // Defaults to 0 when no filter has been stored.
        return Prefs.getInt(InstantScannerApplication.getAppContext(), "FILTER", 0);
    }


}
