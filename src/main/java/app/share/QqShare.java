/*
 * Shares content to QQ or Qzone through the Tencent SDK, driven by a JSON parameter string. One
 * lazily created instance holds the SDK handle and a single listener that maps complete, error and
 * cancel to results 1, 0 and 2. share() checks that QQ is installed and then starts ShareTask.
 * That task prepares a local image in the background: a clipped copy, the cached file, or the
 * launcher icon. On the UI thread it then builds a Bundle from "type" and "scene" and calls the
 * SDK. The host activity must forward onActivityResult so the SDK can report back to the listener.
 */
package app.share;

import ald.skb.ui.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import app.common.BitmapClipper;
import app.common.ImageFiles;
import app.common.ImageUtils;
import app.common.StorageConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class QqShare {
    private static QqShare instance;
    /**
     * Guards init so that only the first call creates the instance and the SDK handle; later calls
     * return at once.
     */
    private static boolean initialized;
    private Tencent tencent;
    private IUiListener listener;

    private QqShare() {
    }

    private void onResult(int result) {

    }

    /**
     * Static so any activity can forward results; before init has run there is no instance or
     * handle, and the result is dropped.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        QqShare share = instance;
        if (share != null && share.tencent != null) {
            Tencent.onActivityResultData(requestCode,resultCode,data,share.listener);
        }
    }
    /**
     * Synchronized so that two threads passing getInstance's unlocked null check still build only
     * one instance, because the second sees the initialized flag.
     */
    private static synchronized void init(Context context, String qqAppId) {
        if (initialized) return;
        instance = new QqShare();
        // The authority is the package name plus ".fileprovider" and is handed to the SDK for
        // building file URIs, so it has to match the provider the app declares.
        String authority = TycApplication.packageName + ".fileprovider";
        instance.tencent = Tencent.createInstance(qqAppId, context, authority);
        instance.listener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                if (instance != null) instance.onResult(1);
            }

            @Override
            public void onError(UiError uiError) {
                if (instance != null) instance.onResult(0);
            }

            @Override
            public void onCancel() {
                if (instance != null) instance.onResult(2);
            }

            @Override
            public void onWarning(int i) {

            }
        };
        initialized = true;
    }
    public static final QqShare getInstance() {
        if (instance == null) {
            // The first call builds the instance from the application context.
            init(TycApplication.getInstance(),"");
        }
        return instance;
    }
    /**
     * 返回值, 0-未安装QQ, 1-已启动QQ, 2-启动QQ失败
     */
    public int share(BaseActivity activity, String state, String parameters) {

        // Returning 1 below only means the task was started; image preparation and the SDK call
        // happen later, and their outcome reaches the listener, not this return value.
        if (!tencent.isQQInstalled(activity)) {
            return 0;
        }

        try {
            JSONObject params = new JSONObject(parameters);
            // The task holds the activity only through a SoftReference, so onPreExecute and
            // onPostExecute must both allow for it being null.
            new ShareTask(new SoftReference<BaseActivity>(activity),params).execute();
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
        return 1;
    }
    class ShareTask extends AsyncTask<Void,Void,String> {
        private JSONObject params;
        private String resultPath;
        private SoftReference<BaseActivity> activityRef;
        public ShareTask(SoftReference<BaseActivity> activityRef,JSONObject params) {
            this.activityRef = activityRef;
            this.params = params;
        }
        @Override
        protected String doInBackground(Void... voids) {
            // The image source is chosen in order: a non-empty "img" is resolved to a local file,
            // optionally clipped by "modelParam"; only when "img" is empty does "useIcon" select
            // the launcher icon.
            String imgurl = params.optString("img","");
            JSONArray modelParam = params.optJSONArray("modelParam");
            boolean useIcon = params.optBoolean("useIcon");
            // If "img" is set but has no local path, resultPath stays null even when useIcon is
            // true, so the share goes ahead without an image.
            if (!TextUtils.isEmpty(imgurl)) {
              String localPath = ImageFiles.getLocalPath(imgurl);
              if (!TextUtils.isEmpty(localPath)) {
                if (modelParam != null) {
                  Bitmap bmp = BitmapFactory.decodeFile(localPath);
                  Bitmap clipped = BitmapClipper.clip(bmp,modelParam);
                  // When the clipper returns a new bitmap, the source is freed and the clip is
                  // saved as a quality-100 JPEG named "share_pic", then freed too. When it returns
                  // the same bitmap, nothing was clipped and the original file path is used.
                  if (clipped != bmp) {
                    bmp.recycle();
                    if (clipped != null) {
                      resultPath = ImageUtils.saveJpegNamed(clipped,100, StorageConfig.IMAGE_DIR, "share_pic");
                      clipped.recycle();
                    }
                  } else if (bmp != null) {
                    bmp.recycle();
                    resultPath = localPath;
                  }
                } else {
                  resultPath = localPath;
                }
              }
            } else if (useIcon) {
              // The launcher icon is re-encoded as a quality-100 JPEG named "ic_launcher" in the
              // image directory, so the SDK gets a file path rather than a resource.
              Bitmap icon = BitmapFactory.decodeResource(TycApplication.getInstance().getResources(), R.drawable.ic_launcher);
              if (icon != null) {
                resultPath = ImageUtils.saveJpegNamed(icon, 100, StorageConfig.IMAGE_DIR, "ic_launcher");
                icon.recycle();
              }
            }

            return resultPath;
        }
        @Override
        protected void onPreExecute() {
            BaseActivity activity = activityRef.get();
            if (activity != null)
            activity.showProgressBar(params.optString("loading"),true);


        }
        @Override
        protected void onPostExecute(String imagePath) {
            BaseActivity activity = activityRef.get();
            if (activity != null)
                activity.closeProgressBar();

            // "type" defaults to 0, which matches no case, so the bundle stays null and nothing is
            // shared; "scene" defaults to 1, which takes every non-2 branch.
            int type = params.optInt("type");
            int scene = params.optInt("scene",1);
            String title = params.optString("title","");
            String description = params.optString("description","");
            String url = params.optString("url","");

            params.optString("userName","");
            params.optString("path","");

            boolean isQZoneShare = false;
            Bundle bundle = null;
            // Type 1 carries a title, summary and target URL with an optional image; type 2
            // carries only an image and needs a prepared path.
            switch (type) {
                case 1:
                  isQZoneShare = true;
                  bundle = new Bundle();
                  bundle.putInt("req_type", 1);
                  bundle.putString("title", title);
                  boolean hasPath = !TextUtils.isEmpty(imagePath);
                  // Scene 2 puts the image under "imageUrl" as a one-element list; other scenes
                  // put a single string there and add the app label and cflag 2.
                  if (scene == 2) {
                    if (hasPath) {
                      ArrayList<String> arr = new ArrayList<>();
                      arr.add(imagePath);
                      bundle.putStringArrayList("imageUrl",arr);
                    }
                    bundle.putString("summary",description);
                    bundle.putString("targetUrl",url);
                  } else {
                    if (hasPath) {
                      bundle.putString("imageUrl", imagePath);
                    }
                    bundle.putString("summary",description);
                    bundle.putString("targetUrl",url);
                    bundle.putString("appName", TycApplication.appLabel);
                    bundle.putInt("cflag", 2);
                  }

                  break;
                case 2:
                  // With no prepared image there is nothing to send, so the bundle stays null, no
                  // SDK call is made and the listener is never called.
                  if (TextUtils.isEmpty(imagePath)) break;
                  bundle = new Bundle();
                  if (scene == 2) {
                    bundle.putInt("req_type", 3);
                    ArrayList<String> arr = new ArrayList<>();
                    arr.add(imagePath);
                    bundle.putStringArrayList("imageUrl",arr);
                  } else {
                    isQZoneShare = true;
                    bundle.putInt("req_type", 5);
                    bundle.putString("imageLocalUrl", imagePath);
                    bundle.putString("appName", TycApplication.appLabel);
                    bundle.putInt("cflag", 2);
                  }
                  break;
            }
            // The SDK call depends on scene and the flag: scene 2 with type 1 goes to
            // shareToQzone, scene 2 with type 2 goes to publishToQzone, and any other scene goes
            // to shareToQQ whatever the flag holds. For example, type 2 and scene 2 build req_type
            // 3 with an image list and call publishToQzone.
            if (bundle != null && tencent != null) {
                // Exceptions thrown by the SDK calls are caught and dropped here, so the caller
                // gets no signal beyond what the listener reports.
                try {
                    if (scene == 2) {
                      if (isQZoneShare) {
                        tencent.shareToQzone(activity,bundle,listener);
                      } else {
                        tencent.publishToQzone(activity,bundle,listener);
                      }
                    } else {
                      tencent.shareToQQ(activity,bundle,listener);
                    }
                } catch (Exception e) {

                }
            }
        }
    }
}
