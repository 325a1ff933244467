package app.common;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

/**
 * Images downloaded into the cache folder, one file per URL (named from the URL's hash).
 * Blocking: call off the main thread.
 */
public class ImageFiles {
    private static File fileOf(String url) {
        // nameUUIDFromBytes is deterministic, so the same url always maps to the same file name.
        return new File(StoragePaths.cacheDirPath(StorageConfig.CACHE_DIR),
                UUID.nameUUIDFromBytes(url.getBytes()).toString());
    }

    // The downloaded file's path, "" when it was never downloaded.
    public static String getLocalPath(String url) {
        File file = fileOf(url);
        return file.exists() ? file.getPath() : "";
    }

    // Downloads url and returns the file's path; on failure the earlier download's path ("" when none).
    public static String download(String url) {
        File file = fileOf(url);
        // The temp file sits in the same folder as the target, so renameTo moves it within one
        // folder.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection connection = HttpUtils.open(url);
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                HttpUtils.copy(connection.getInputStream(), out);
            } finally {
                out.close();
                connection.disconnect();
            }
            // A file only counts as downloaded once complete.
            if (tmp.renameTo(file)) {
                return file.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on an exception or a failed rename. The temp file is removed and an older
        // complete download, if any, is kept.
        tmp.delete();
        return getLocalPath(url);
    }
}
