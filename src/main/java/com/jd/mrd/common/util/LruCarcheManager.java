/*
 * Keeps a process-wide LRU cache of bitmaps, sized in kilobytes at one eighth of the maximum heap.
 * Bitmaps are recycled as they leave the cache. It also shrinks a bitmap until its JPEG form is at
 * most 20 KB. It scales to a given size when both dimensions are positive, and otherwise lowers
 * JPEG quality step by step. A bitmap handed to compressImage is recycled unless the same object
 * is returned.
 */
package com.jd.mrd.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 管理bitmap的缓存
 */
public class LruCarcheManager {
    private static final String TAG = "LruCarcheManager";
    private static int mMemorySize; // 缓存最大容量
    private static LruCache<String, Bitmap> bitmapLru = null;

    static {
        final long maxMemory = Runtime.getRuntime().maxMemory();
        // Example: a 256 MB heap gives 268435456 / 1024 / 8 = 32768 KB as the limit; sizeOf
        // reports in the same unit.
        mMemorySize = (int) (maxMemory / 1024 / 8);
        bitmapLru = new LruCache<String, Bitmap>(mMemorySize) {
            // 缓存条目被移除或替换时调用
            @Override
            protected void entryRemoved(boolean evicted, String key,
                    Bitmap oldValue, Bitmap newValue) {
                // A replacement that puts the same bitmap again leaves it alone, because oldValue
                // equals newValue.
                if (oldValue != null && oldValue != newValue) {
                    if (!oldValue.isRecycled()) {
                        // 如果需要回收
                        JDLog.v(TAG, "回收图片内存...");
                        // Runs on eviction, replacement, remove and evictAll, so a bitmap must not
                        // be used after it leaves the cache. Putting the cached bitmap again keeps it.
                        oldValue.recycle();
                        oldValue = null;
                    }
                }
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Bytes per pixel follow the config: 1 for ALPHA_8, 2 for ARGB_4444 and RGB_565, 4
                // for ARGB_8888. Any other config, or a null one, counts as 0.
                int bitmapSize = 0;
                if (Bitmap.Config.ALPHA_8 == value.getConfig()) {
                    bitmapSize = (value.getWidth() * value.getHeight());
                } else if (Bitmap.Config.ARGB_4444 == value.getConfig()
                        || Bitmap.Config.RGB_565 == value.getConfig()) {
                    bitmapSize = (value.getWidth() * value.getHeight()) * 2;
                } else if (Bitmap.Config.ARGB_8888 == value.getConfig()) {
                    bitmapSize = (value.getWidth() * value.getHeight()) * 4;
                }
                // Example: a 100 x 100 ARGB_8888 bitmap is 40000 bytes, so it counts as 39 KB;
                // bitmaps under 1 KB count as 0.
                return bitmapSize / 1024;
            }
        };
    }

    // 添加Bitmap缓存到集合(线程安全)
    public synchronized static boolean put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            Log.e(TAG, "put()-->key or bitmap is null!");
            return false;
        }
        bitmapLru.put(key, bitmap);
        return true;
    }

    // 清空bitmap缓存集合
    public static void clear() {
        // Evicts the least recently used entries until the total is at most half the limit, and
        // recycles each one.
        bitmapLru.trimToSize(mMemorySize / 2);
    }
    /**
     * 全部清空缓存
     */
    public static void gc() {
        // Removes every entry and recycles each bitmap, so no bitmap taken from the cache may be
        // drawn afterwards.
        bitmapLru.evictAll();
    }

    /**
     * 根据key从集合中获取Bitmap(线程安全)
     * 
     * @param key
     * @return
     */
    public synchronized static Bitmap get(String key) {
        return bitmapLru.get(key);
    }

    /**
     * 按照指定的宽度、高度压缩，或者质量压缩，若指定的不合法就按质量压缩
     * 
     * @param image
     *            要压缩的图片
     * @param scaleWidth
     *            指定的宽度
     * @param scaleHeight
     *            指定的高度
     * @return
     */
    public static Bitmap compressImage(Bitmap image, int scaleWidth,
            int scaleHeight) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Integer division means anything under 21504 bytes passes as 20 KB or less.
        if (baos.toByteArray().length / 1024 <= 20) {
            JDLog.i(TAG, "image Does not require compression");
            return image;// 图片不大于20K，无需压缩，直接返回原图
        }
        Bitmap bitmap = null;
        // 按指定的宽度、高度压缩
        if (scaleWidth > 0 && scaleHeight > 0) {
            // Scaling to the same width and height may return the input object itself, which the
            // check at the end does not recycle.
            bitmap = Bitmap.createScaledBitmap(image, scaleWidth, scaleHeight,
                    false);
        }
        // 未按尺寸压缩时按质量压缩
        if (bitmap == null) {
            // 质量从51开始逐步降低
            int options = 51;
            // 图片大于20K时继续降低质量压缩
            while (baos.toByteArray().length / 1024 > 20 && options > 1) {
                // The loop encodes at quality 51, 41, 31, 21 and 11, at most five passes, stopping
                // once the result is at most 20 KB.
                JDLog.i(TAG, "image Does require compression");
                baos.reset();// 重置baos即清空baos
                image.compress(Bitmap.CompressFormat.JPEG, options, baos);
                options -= 10;
            }
            ByteArrayInputStream isBm = new ByteArrayInputStream(
                    baos.toByteArray());
            bitmap = BitmapFactory.decodeStream(isBm, null, null);
        }
        // 缩放后可能返回同一个对象，此时不能回收
        if (bitmap != image && !image.isRecycled()) {
            // Past this point the caller must not use the input bitmap.
            image.recycle(); // 回收图片所占的内存
            image = null;
        }
        return bitmap;

    }
}
