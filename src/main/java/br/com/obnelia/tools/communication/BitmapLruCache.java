/*
 * Volley image cache on an LruCache where both the budget (one eighth of the heap limit) and each
 * entry's size are counted in kilobytes. getBitmap and putBitmap map straight onto get and put.
 */
package br.com.obnelia.tools.communication;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

final class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

  private static final int BYTES_PER_KB = 1024;
  private static final int CACHE_SIZE_DIVISOR = 8;

  @Override
  protected final int sizeOf(final String key, final Bitmap value) {
    // A bitmap with 400 row bytes and 100 rows counts as 40000 / 1024 = 39 KB after integer
    // division.
    return value.getRowBytes() * value.getHeight() / BYTES_PER_KB;
  }

  public BitmapLruCache() {
    super(defaultCacheSize());
  }

  private static int defaultCacheSize() {
    return (int) (Runtime.getRuntime().maxMemory() / BYTES_PER_KB) / CACHE_SIZE_DIVISOR;
  }

  @Override
  public final Bitmap getBitmap(final String key) {
    return get(key);
  }

  @Override
  public final void putBitmap(final String key, final Bitmap bitmap) {
    put(key, bitmap);
  }

  private static int bitmapSizeInKb(final Bitmap bitmap) {
    return bitmap.getRowBytes() * bitmap.getHeight() / BYTES_PER_KB;
  }
}
