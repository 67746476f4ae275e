/*
 * Application class that loads a native library at startup, keeps the application context for
 * static access, holds the scan page being edited and lends out two lazily started background
 * threads. Settings and PdfExporter read getAppContext, so they work only after onCreate has
 * stored the context.
 */
package com.mirilor.instantscanner.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.multidex.MultiDexApplication;

public class InstantScannerApplication extends MultiDexApplication {

    private static Context appContext;
    private final int defaultQuality = 6;
    static ScanPage currentPage;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setCurrentPage(ScanPage page) {
        currentPage = page;
    }


    /**
     * Maps the stored quality setting to a preset: 0 to _180, 1 to _210, 2 to _250, 3 to _270, and
     * any other value to _210. Example: the default quality 1 gives 1737x2455.
     */
    public static BitmapUtils.ResolutionPreset getAutoResolution() {
        final int autoQuality = Settings.getQuality();
        Logger.log("Auto quality setting: " + autoQuality);

        switch (autoQuality) {
            case 0:
                return BitmapUtils.ResolutionPreset._180;
            case 1:
                return BitmapUtils.ResolutionPreset._210;
            case 2:
                return BitmapUtils.ResolutionPreset._250;
            case 3:
                return BitmapUtils.ResolutionPreset._270;
            default:
                return BitmapUtils.ResolutionPreset._210;
        }

    }


    static Handler backgroundHandler;
    static Handler saveHandler;

    public static Handler getBackgroundHandler() {
        // Each handler's thread is started on the first call and reused afterwards. Tasks posted
        // to one handler run in order on its own thread, apart from the other handler's thread.
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    public static Handler getSaveHandler() {
        if (saveHandler == null) {
            HandlerThread thread = new HandlerThread("savefile");
            thread.start();
            saveHandler = new Handler(thread.getLooper());
        }
        return saveHandler;
    }

    public static ScanPage getCurrentPage() {
        return currentPage;
    }

    @Override
    public void onCreate() {
        System.loadLibrary("easy4u-lib");
        super.onCreate();
        appContext = getApplicationContext();

    }
}
