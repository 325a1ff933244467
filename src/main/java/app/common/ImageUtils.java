/*
 * Image file helpers. compressImage shrinks and straightens a photo and stores it through
 * saveJpegNamed, which writes JPEGs under the external cache, and saveBitmapToGallery inserts a
 * bitmap into MediaStore. All of it runs on the calling thread.
 */
package app.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.evvidor.box5.TycApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageUtils {
    private static final int MAX_SIDE = 1280;

    /**
     * A JPEG of the image at path, sampled down to at most about 1280 px a side and turned
     * upright as its EXIF orientation says. The original path when it can't be read.
     */
    public static String compressImage(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // The sample doubles until the longer side fits. For 4000x3000 the longer side goes
            // 4000, 2000, 1000, stopping at sample 4 and giving about 1000x750.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            // If the file can't be decoded, bmp is null, a later call throws, and the catch
            // returns the original path.
            Bitmap bmp = BitmapFactory.decodeFile(path, options);
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degree = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degree != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                // With filter set to true the rotated pixels are smoothed, and the unrotated
                // bitmap is recycled at once to free its memory.
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                bmp.recycle();
                bmp = rotated;
            }
            // The name comes from the source path's hash, so compressing the same path again
            // overwrites the earlier result.
            String savedPath = saveJpegNamed(bmp, 80, StorageConfig.CACHE_DIR,
                    "c" + Integer.toHexString(path.hashCode()));
            bmp.recycle();
            return savedPath.length() > 0 ? savedPath : path;
        } catch (Exception e) {
            e.printStackTrace();
            return path;
        }
    }

    /**
     * Writes name + ".jpg" into the folder dir under StoragePaths.externalCachePath: the path,
     * "" on failure.
     */
    public static String saveJpegNamed(Bitmap bitmap, int quality, String dir, String name) {
        try {
            File folder = new File(StoragePaths.externalCachePath(dir));
            folder.mkdirs();
            File file = new File(folder, name + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Adds the bitmap to the gallery (MediaStore): its Uri, null on failure.
    public static Uri saveBitmapToGallery(Bitmap bitmap, String displayName, String mime,
            Bitmap.CompressFormat format) {
        ContentResolver resolver = TycApplication.getInstance().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        Uri uri = null;
        try {
            // insert can return null; openOutputStream then throws and no entry is deleted.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = resolver.openOutputStream(uri);
            // Quality is 100, and lossless formats such as PNG ignore it.
            boolean ok = bitmap.compress(format, 100, out);
            out.close();
            if (ok) {
                return uri;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drop a half-written entry.
        if (uri != null) {
            resolver.delete(uri, null, null);
        }
        return null;
    }
}
