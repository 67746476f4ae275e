/*
 * Holds one preference key string in a public static field.
 */
package com.mirilor.instantscanner.core;

public class PrefKeys {

    public static String PREVIEW_SCALE_KEY = "KEY_PREVIEW_FILTER_SCALE";
}
