/*
 * Reads a share config from a JSON string and loads the picture named by its url on a background
 * thread. Back on the UI thread it shows SharePicDialog with the picture and config, or a warning
 * when no picture was decoded.
 */
package lib.share;

import ald.skb.ui.BaseActivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.ImageFiles;
import ui.h5popup.SharePicDialog;

/**
 * 分享图片: 下载 json 中 url 指定的图片, 再弹出 SharePicDialog
 */
public class SharePicUtils {

    public static void showSharePic(final BaseActivity activity, final String json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject config = null;
                Bitmap bitmap = null;
                // A malformed JSON string leaves both config and bitmap null, which ends in the
                // warning. When the url key is missing, optString hands ImageFiles.download an
                // empty string.
                try {
                    config = new JSONObject(json);
                    bitmap = BitmapFactory.decodeFile(ImageFiles.download(config.optString("url")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Final copies let the UI-thread runnable read what the background thread
                // produced.
                final JSONObject shareConfig = config;
                final Bitmap picture = bitmap;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (picture == null) {
                            activity.showWarningInfo("图片加载失败", 0);
                        } else {
                            new SharePicDialog(activity).show(picture, shareConfig);
                        }
                    }
                });
            }
        }).start();
    }
}
