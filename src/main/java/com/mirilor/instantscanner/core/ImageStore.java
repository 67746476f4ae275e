package com.mirilor.instantscanner.core;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageStore {

    /**
     * Bitmaps shared across the app by key; the pipeline's threads and the UI read and write it.
     */
    public static class ImageCache {
        private static final Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

        public static Bitmap get(String key) {
            return bitmaps.get(key);
        }

        public static void put(String key, Bitmap bitmap) {
            bitmaps.put(key, bitmap);
        }
    }
}
