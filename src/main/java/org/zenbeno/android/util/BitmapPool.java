/*
 * Holds bitmaps under caller-chosen keys in a HashMap so they can be looked up again and recycled
 * together by release.
 */
package org.zenbeno.android.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapPool<T> {
    Map<T, Bitmap> mBitmapPool;

    public BitmapPool() {
        mBitmapPool = new HashMap<>();
    }

    /**
     * A null key or bitmap is dropped silently. A second bitmap under the same key replaces the
     * first without recycling it.
     */
    public void set(T key, Bitmap bitmap) {
        if (bitmap != null && key != null) {
            mBitmapPool.put(key, bitmap);
        }
    }

    public Bitmap get(T key) {
        if (key == null) {
            return null;
        }
        return mBitmapPool.get(key);
    }

    public int size() {
        return mBitmapPool.size();
    }

    public void release() {
        Iterator<Map.Entry<T, Bitmap>> iterator = mBitmapPool.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<T, Bitmap> entry = iterator.next();
            Bitmap bitmap = entry.getValue();
            bitmap.recycle();
        }
        mBitmapPool.clear();
    }
}
