/*
 * Caches bitmaps by path through soft references in one static map shared by all callers, so the
 * collector may free a bitmap while its key stays.
 */
package org.zenbeno.android.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {
    private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

    public static Bitmap getImage(String path) {
        if (cache.containsKey(path)) {
            SoftReference<Bitmap> srb = cache.get(path);
            if (srb != null) {
                // This is null once the bitmap has been collected, although the key remains.
                return srb.get();
            }
        }
        return null;
    }

    public static void setImage(String path, Bitmap bmp) {
        SoftReference<Bitmap> srb = new SoftReference<Bitmap>(bmp);
        cache.put(path, srb);
    }

    /**
     * This checks only the key, so it can be true while getImage returns null.
     */
    public static boolean hasImage(String path) {
        return cache.containsKey(path);
    }

    public static void clear() {
        cache.clear();
    }
}
