package app.common;

import android.util.LruCache;

// An LruCache bounded by maxSize, in the units the subclass's sizeOf counts.
public class SizeBoundedCache<K, V> extends LruCache<K, V> {
    public SizeBoundedCache(int maxSize) {
        super(maxSize);
    }
}
