// Stand-in for the rapid.decoder.BitmapDecoder library (not served by any registry here):
// decodes a drawable resource with BitmapFactory, scales it to the size asked and keeps the
// results in an optional memory cache; the disk cache is only recorded, nothing is written.
package rapid.decoder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

public class BitmapDecoder {
    private static LruCache<String, Bitmap> memoryCache;
    private static File diskCacheDir;
    private static int diskCacheSize;

    private final Resources resources;
    private final int resId;
    private int width;
    private int height;

    private BitmapDecoder(Resources resources, int resId) {
        this.resources = resources;
        this.resId = resId;
    }

    public static BitmapDecoder from(Resources res, int resId) {
        return new BitmapDecoder(res, resId);
    }

    public static synchronized void initDiskCache(Context context, int sizeBytes) {
        diskCacheDir = new File(context.getCacheDir(), "bitmap_decoder");
        diskCacheSize = sizeBytes;
    }

    /** Sets up the memory cache; a later call with the same size keeps the cache as it is. */
    public static synchronized void initMemoryCache(int sizeBytes) {
        if (memoryCache != null && memoryCache.maxSize() == sizeBytes) {
            return;
        }
        memoryCache = new LruCache<String, Bitmap>(sizeBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public BitmapDecoder scale(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** The decoded (and scaled) bitmap, or null when the resource does not decode. */
    public Bitmap decode() {
        if (resId == 0 || resources == null) {
            return null;
        }
        LruCache<String, Bitmap> cache;
        synchronized (BitmapDecoder.class) {
            cache = memoryCache;
        }
        String key = resId + ":" + width + "x" + height;
        if (cache != null) {
            Bitmap cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeResource(resources, resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        if (width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        if (cache != null) {
            cache.put(key, bitmap);
        }
        return bitmap;
    }
}
