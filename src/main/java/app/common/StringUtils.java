package app.common;

import android.webkit.URLUtil;

import java.net.URLEncoder;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    // 0 when s is not a number.
    public static int toInt(String s) {
        try {
            // Trimmed first, so " 42 " gives 42. null, "4.2" and values out of int range give 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The prv_sign query value: the stored signature ("uid,token"), URL-encoded.
     */
    public static String sign(String signature) {
        try {
            // The comma is encoded too, for example "7,abc" becomes "7%2Cabc". A null signature
            // gives "".
            return URLEncoder.encode(signature, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True for a URL the WebView handles itself (http(s), file, asset, content, about,
     * javascript...); other schemes go to an outside app.
     */
    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }
}
