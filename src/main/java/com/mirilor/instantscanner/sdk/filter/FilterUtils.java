package com.mirilor.instantscanner.sdk.filter;

import android.graphics.Bitmap;

import com.mirilor.instantscanner.core.InstantScannerApplication;
import com.mirilor.instantscanner.core.PrefKeys;
import com.mirilor.instantscanner.core.Prefs;

public class FilterUtils {

    /**
     * The share of the screen size at which the preview page is decoded, 0.5 unless stored.
     */
    public static float getPreviewScale() {
        return Prefs.getFloat(InstantScannerApplication.getAppContext(), PrefKeys.PREVIEW_SCALE_KEY, 0.5f);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
