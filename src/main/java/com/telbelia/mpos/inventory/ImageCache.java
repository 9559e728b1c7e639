package com.telbelia.mpos.inventory;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * Model for image cache
 */
public interface ImageCache
{

    /**
     * Gets the bitmap
     * @param key the key of bitmap
     */
    Bitmap getBitmap(String key);

    /**
     * Adds a bitmap to the cache, if there is not already such
     * @param key the key for bitmap
     * @param value bitmap to put
     */
    void putBitmap(String key, Bitmap value);

    class LruImageCache implements ImageCache {

        private final LruCache<String, Bitmap> bitmapCache;

        public LruImageCache() {
            // Sizes are in KiB, and the cache gets one eighth of the heap limit. For example, a
            // 256 MiB limit gives 262144 KiB / 8 = 32768 KiB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // sizeOf must use the same unit, KiB, as the maximum size. A bitmap smaller
                    // than 1 KiB counts as 0.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public Bitmap getBitmap(String key) {
            return bitmapCache.get(key);
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
            // An existing entry is kept and the new bitmap is dropped. The get call also marks
            // that key as most recently used.
            if (getBitmap(key) == null) {
                bitmapCache.put(key, bitmap);
            }
        }
    }
}
