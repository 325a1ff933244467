package app.common;

import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

public class UrlBuilder {
    // The server base, e.g. "http://127.0.0.1:18765/", from the base_url string resource.
    public static String getBaseUrl() {
        return TycApplication.getInstance().getString(R.string.base_url);
    }

    // A page path such as "sp5Home/index.htm" against the base.
    public static String buildUrl(String path) {
        // The base ends with "/", so path is given without a leading one.
        return getBaseUrl() + path;
    }
}
