/*
 * Loads image files into ImageViews off the main thread and keeps decoded bitmaps in a byte-sized
 * LRU cache on one shared instance. displayImage tags the view with the path, then either posts a
 * cached bitmap to uiHandler or queues a LoadTask. addTask wakes a looper thread whose handler
 * pops one task (FIFO or LIFO), submits it to a fixed pool and then takes a taskSemaphore permit,
 * blocking while the pool is saturated. Each task decodes a subsampled, EXIF-rotated bitmap,
 * caches it and posts it back, where it is shown only if the view's tag still matches.
 * stopThreadPool drops the pool until getInstance rebuilds it.
 */
package ali.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.evvidor.box5.TycApplication;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class ImageLoader {
    /**
     * Number of pool threads and semaphore permits; initLoader replaces the requested value with 5
     * when the heap limit is at least 128 MiB.
     */
    private int threadCount = 1;
    /**
     * Pending tasks, guarded by the instance lock that popTask, addTask and clearTasks share; the
     * polling handler also clears it under that lock.
     */
    private LinkedList<LoadTask> taskQueue;
    private ExecutorService threadPool;
    private Type loadType = Type.LIFO;
    private Thread pollingThread;
    private Handler pollingHandler;
    /**
     * Starts with no permit. The polling thread releases one once pollingHandler exists, and
     * addTask waits on it while that handler is still null.
     */
    private volatile Semaphore pollingHandlerSemaphore = new Semaphore(0);
    /**
     * One permit per pool thread: the polling handler takes one after each dispatch and each
     * LoadTask returns one when it ends. With 2 permits and no task finished, the first two
     * messages each dispatch and take a permit; the third dispatches its task into the pool's own
     * queue and then blocks until a task releases. Later tasks stay in taskQueue, where popTask's
     * order still applies.
     */
    private volatile Semaphore taskSemaphore;
    private LruCache<String, Bitmap> memoryCache;
    private static ImageLoader instance;
    /**
     * Created on the first displayImage with the calling thread's Looper, so that thread, normally
     * the main thread, receives every LoadResult.
     */
    private Handler uiHandler;

    /**
     * Shared square decode size: 0 means computeTargetSize measures the view, and a positive value
     * is reused for every later task until getInstance resets it.
     */
    private static int sampleBound = 0;

    public enum Type {
        FIFO, LIFO
    }

    private ImageLoader(int threadCount, Type type) {
        this.threadCount = threadCount;
        initLoader(threadCount, type);
    }

    /**
     * Starts the polling thread before building the cache, pool, queue and semaphore; its handler
     * only runs on messages from addTask, which is reachable only after the constructor returns.
     */
    private void initLoader(int threadCount, Type type) {
        pollingThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // Handler() with no argument binds to the Looper prepared just above on this
                // thread; each message dispatches at most one task.
                pollingHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        LoadTask task = null;
                        // A null pool means stopThreadPool has run, so pending tasks are discarded
                        // instead of dispatched.
                        if (threadPool != null) {
                            task = popTask();// 从任务队列中取出一个任务
                            if (task != null)
                                threadPool.execute(task);
                        } else
                            synchronized (ImageLoader.this) {
                                taskQueue.clear();
                            }
                        if (task != null) {
                            try {
                                taskSemaphore.acquire();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                };
                // Signals addTask that pollingHandler is now set, then hands this thread to the
                // message loop.
                pollingHandlerSemaphore.release();
                Looper.loop();
            }
        };
        pollingThread.start();

        // 获取应用程序可用内存
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        // The cache budget is one eighth of the heap not yet in use, capped at 25 MiB. With a 256
        // MiB limit and 56 MiB used, (256 − 56) / 8 = 25 MiB; with 64 MiB and 24 MiB used it is 5
        // MiB.
        long availableSize = (maxMemory - (runtime.totalMemory() - runtime
                .freeMemory())) / 8;
        long limit = 1024 * 1024 * 25;
        if (availableSize > limit)
            availableSize = limit;
        memoryCache = new LruCache<String, Bitmap>(
                (int) availableSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are sized in bytes, matching the byte budget above.
                return value.getRowBytes() * value.getHeight();
            };
        };
        // A heap limit of 128 MiB or more gives 5 threads whatever the argument was.
        threadCount = maxMemory >= 1024 * 1024 * 128 ? 5 : threadCount;
        this.threadCount = threadCount;
        threadPool = Executors.newFixedThreadPool(threadCount);
        taskSemaphore = new Semaphore(threadCount);
        taskQueue = new LinkedList<LoadTask>();
        // A null type falls back to LIFO, so popTask always matches one of its two branches.
        loadType = type == null ? Type.LIFO : type;
    }

    /**
     * Returns null on an empty queue; FIFO takes the oldest task and LIFO the newest, which
     * favours the views requested last.
     */
    private synchronized LoadTask popTask() {
        if (taskQueue.size() > 0) {
            if (loadType == Type.FIFO)
                return taskQueue.removeFirst();
            if (loadType == Type.LIFO)
                return taskQueue.removeLast();
        }
        return null;
    }

    /**
     * 获取一个ImageLoader单例
     *
     * @param threadCount
     *            线程池线程数
     * @param type
     *            异步加载时控制加载模式
     */
    public static ImageLoader getInstance(int threadCount, Type type) {
        // Clearing sampleBound on each call makes the next task measure its view again.
        sampleBound = 0;
        // Double-checked creation; threadCount and type only matter on the first call.
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null)
                    instance = new ImageLoader(threadCount, type);
            }
        }
        // Rebuilds the pool after stopThreadPool with the thread count chosen at construction;
        // taskSemaphore and the queue are kept as they are.
        if (instance.threadPool == null)
            instance.threadPool = Executors.newFixedThreadPool(
                    instance.threadCount);
        return instance;
    }

    /**
     * 赋值给ImageView控件,以及设置其Tag,并异步读取磁盘缩略图
     *
     * @param position
     *            保留参数
     * @param path
     *            以路径作为key,作为会被复用的ImageView控件的Tag
     * @param target
     *            目标控件
     */
    public void displayImage(int position, String path, ImageView target) {
        // The tag must be set before the cache lookup or queuing, because both delivery paths
        // compare against it later.
        target.setTag(path);
        if (uiHandler == null) {
            uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    LoadResult result = (LoadResult) msg.obj;
                    ImageView view = result.target;
                    Bitmap bitmap = result.bitmap;
                    if (bitmap != null) {
                        String path = result.key;
                        // Drops results for views that were rebound to another path while the load
                        // ran.
                        if (view.getTag().toString().equals(path))
                            view.setImageBitmap(bitmap);
                    }
                }
            };
        }

        // Even a cache hit goes through uiHandler, so the bitmap is set on a later message rather
        // than inside this call.
        Bitmap bmp = getBitmapFromCache(path);
        if (bmp != null) {
            LoadResult result = new LoadResult();
            result.bitmap = bmp;
            result.target = target;
            result.key = path;
            Message message = Message.obtain();
            message.obj = result;
            uiHandler.sendMessage(message);
        } else
            addTask(new LoadTask(position, path, target));
    }

    private int calculateSampleSize(Options options, int reqWidth,
                                    int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sample = 1;
        // Scaling happens only when both sides exceed the request, and the factor is the larger
        // rounded ratio. A 4000×3000 image for 200×200 gives 20 and 15, so 20; a 4000×150 image
        // returns 1 because its height is under 200.
        if (width > reqWidth && height > reqHeight) {
            int widthSample = Math.round((float) width / (float) reqWidth);
            int heightSample = Math.round((float) height / (float) reqHeight);
            sample = Math.max(widthSample, heightSample);
        }
        return sample;
    }

    /**
     * Runs on a pool thread and reads the view's size there before decoding.
     */
    private class LoadTask implements Runnable {
        private ImageView imageView;
        private String path;
        public LoadTask(int position, String path, ImageView imageView) {
            this.path = path;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            try {
                TargetSize size = computeTargetSize(imageView);
                int sizeX = size.width;
                int sizeY = size.height;
                Bitmap bmp = decodeSampledBitmap(path, sizeX, sizeY);
                // Rotation follows the EXIF orientation; 0 degrees leaves the decoded bitmap
                // untouched.
                int degrees = readExifRotation(path);
                if (degrees > 0 && bmp != null)
                    bmp = rotateBitmap(bmp, degrees);
                if (bmp != null) {
                    // The put is skipped when the path is already cached, so the bitmap sent below
                    // is the cached one; if the entry was evicted already, the result carries null
                    // and the UI handler ignores it.
                    putBitmapToCache(path, bmp);
                    // 发送通知显示图片
                    LoadResult result = new LoadResult();
                    result.bitmap = getBitmapFromCache(path);
                    result.target = imageView;
                    result.key = path;
                    Message message = Message.obtain();
                    message.obj = result;
                    uiHandler.sendMessage(message);
                }
            } finally {
                // A permit is released whether or not a bitmap was produced, so the polling thread
                // does not stall on unreadable files or failed tasks.
                taskSemaphore.release(); //一个任务结束，释放一个Semaphore
            }
        }
    }

    /**
     * Message payload: the bitmap, the view it is for and the path it was loaded from.
     */
    private class LoadResult {
        Bitmap bitmap;
        ImageView target;
        String key;
    }

    private class TargetSize {
        int width, height;
    }

    /**
     * Maps the orientation tag to 90, 180 or 270 degrees; flipped orientations, an absent tag or
     * an IOException all give 0.
     */
    private int readExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private Bitmap decodeSampledBitmap(String path, int reqWidth,
                                       int reqHeight) {
        Bitmap bmp = null;
        try {
            Options options = new Options();
            // The first pass with inJustDecodeBounds fills only outWidth and outHeight for
            // calculateSampleSize; the second pass decodes pixels at that sample size. Any
            // Exception leaves bmp null, which LoadTask treats as nothing to show.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = calculateSampleSize(options, reqWidth, reqHeight);
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            bmp = BitmapFactory.decodeFile(path, options);
        } catch (Exception ex) {
            System.gc();
            ex.printStackTrace();
        }
        return bmp;
    }

    /**
     * Returns a square no larger than 200 pixels on a side, or sampleBound on both sides when one
     * is set.
     */
    private TargetSize computeTargetSize(ImageView target) {
        TargetSize result = new TargetSize();
        if (sampleBound > 0) {
            result.width = sampleBound;
            result.height = sampleBound;
        } else {
            DisplayMetrics metrics = target.getContext().getResources()
                    .getDisplayMetrics();
            // Width is taken from, in order: the measured width unless wrap_content, an explicit
            // layout width, ImageView's max-width field, then the screen width.
            LayoutParams params = target.getLayoutParams();
            // 第一种方式
            int width = params.width == LayoutParams.WRAP_CONTENT ? 0 : target
                    .getWidth();
            width = width > 0 ? width : (params.width > 0 ? params.width : 0);
            // 第二种方式
            width = width > 0 ? width : readViewIntField(target, "mMaxWidth");
            // 第三种方式
            width = width > 0 ? width : metrics.widthPixels;
            int height = params.height == LayoutParams.WRAP_CONTENT ? 0 : target
                    .getHeight();
            height = height > 0 ? height : (params.height > 0 ? params.height
                    : 0);
            height = height > 0 ? height : readViewIntField(target, "mMaxHeight");
            height = height > 0 ? height : metrics.heightPixels;
            // A view narrower than a third of TycApplication.screenWidth fixes sampleBound for
            // later tasks: a 150-pixel view on a 1080-pixel screen sets it to 150, while a
            // 500-pixel view leaves it at 0 and is decoded at 200.
            if(width < TycApplication.screenWidth / 3) {
                // 为计算方便，直接方形
                if(width <= 200 && width > 0) {
                    sampleBound =width;
                } else {
                    sampleBound = 200;
                }
            }
            // Any width over 200, or 0, becomes 200, and both sides of the result use this width.
            width = width <= 200 && width > 0 ? width : 200;
            // 为计算方便，直接方形
            result.width = width;
            result.height = width;
        }
        return result;
    }

    /**
     * Synchronized with popTask so the queue is never changed from two threads at once. If the
     * handler is not created yet, this waits for its permit and gives it straight back so later
     * callers pass too.
     */
    private synchronized void addTask(LoadTask task) {
        try {
            if (pollingHandler == null) {
                pollingHandlerSemaphore.acquire();
                pollingHandlerSemaphore.release();
            }
        } catch (InterruptedException e) {
        }
        taskQueue.add(task);
        // Each queued task gets one message, and each message pops at most one task.
        if (pollingHandler != null)
            pollingHandler.sendEmptyMessage(0x110);
    }

    /**
     * An existing entry for the path is never replaced.
     */
    private void putBitmapToCache(String path, Bitmap bmp) {
        if (getBitmapFromCache(path) == null) {
            if (bmp != null && memoryCache != null)
                memoryCache.put(path, bmp);
        }
    }

    private Bitmap getBitmapFromCache(String path) {
        if (memoryCache == null)
            return null;
        return memoryCache.get(path);
    }

    /**
     * Reads a private int field declared on ImageView by reflection; any failure, a non-positive
     * value or Integer.MAX_VALUE yields 0, which sends computeTargetSize on to the screen size.
     */
    private static int readViewIntField(Object object, String name) {
        int value = 0;
        try {
            Field field = ImageView.class.getDeclaredField(name);
            field.setAccessible(true);
            Object fieldValue = field.get(object);
            int intValue = ((Integer) fieldValue).intValue();
            if (intValue > 0 && intValue < Integer.MAX_VALUE)
                value = intValue;
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 按角度旋转图片，失败时返回原图
     */
    public Bitmap rotateBitmap(Bitmap origin, int degrees) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap newBM = null;
        try {
            newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
                    true);
        } catch (OutOfMemoryError oom) {
        }
        // On OutOfMemoryError or a null result the original is returned unrecycled; when a new
        // bitmap is made the original is recycled, so callers must use only the returned one.
        if (newBM == null)
            newBM = origin;
        if (origin != newBM)
            origin.recycle();
        return newBM;
    }

    public synchronized void stopThreadPool() {
        if (threadPool != null) {
            // Running tasks are interrupted. With the pool null, the polling thread clears the
            // queue until getInstance builds a new pool.
            // Tasks that never started give back the permits they were dispatched with.
            taskSemaphore.release(threadPool.shutdownNow().size());
            threadPool = null;
        }
    }

    /**
     * Empties the queue first, then stops the pool, both under the instance lock.
     */
    public synchronized void clearTasks() {
        taskQueue.clear();
        stopThreadPool();
        System.gc();
    }
}
