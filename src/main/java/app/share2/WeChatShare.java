/*
 * Sends WeChat requests through IWXAPI objects cached per app id in a lazily created singleton:
 * message sharing, auth login, mini program launch and payment. Each public request first checks
 * that the WeChat package is installed, registers the app id if it is new, and then fetches the
 * API, and that fetch also records the app id through StorageConfig. The state passed with a
 * request is kept in pendingState, where getPendingState can read it later. Sharing decodes the
 * image off the main thread in ShareTask and builds and sends the message in onPostExecute.
 */
package app.share2;

import ald.skb.ui.BaseActivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.common.AppUpdater;
import app.common.BitmapClipper;
import app.common.ImageFiles;
import app.common.StorageConfig;

import com.pay.paytypelibrary.OrderInfo;
import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatShare {
    private static WeChatShare instance;
    private static boolean initialized;
    /**
     * Holds one registered IWXAPI per app id. registerApi adds entries and getApi only reads them,
     * so an id must be registered before it can be fetched.
     */
    private HashMap<String, IWXAPI> apiCache = new HashMap<>();
    /**
     * Holds only the most recent state, because each later request overwrites it.
     */
    private String pendingState;

    private WeChatShare() {
    }

    /**
     * Creates the singleton only on the first call. Later calls just register the given app id,
     * and a null or empty id registers nothing.
     */
    public static synchronized void init(String appId) {
        if (!initialized) {
            instance = new WeChatShare();
            initialized = true;
        }
        if (!TextUtils.isEmpty(appId)) {
            instance.registerApi(appId);
        }
    }

    /**
     * Lazy creation goes through the synchronized init with no app id, so the first call here
     * registers no API.
     */
    public static final WeChatShare getInstance() {
        if (instance == null) {
            init(null);
        }
        return instance;
    }

    /**
     * Registers each app id with WeChat only once. Empty ids and ids already cached are skipped,
     * so the first IWXAPI created for an id is the one reused.
     */
    private void registerApi(String appId) {
        if (!TextUtils.isEmpty(appId) && !this.apiCache.containsKey(appId)) {
            IWXAPI api = WXAPIFactory.createWXAPI(TycApplication.getInstance(), appId);
            api.registerApp(appId);
            this.apiCache.put(appId, api);
        }
    }

    /**
     * Returns null for an empty or unregistered id. A successful lookup passes the app id to
     * StorageConfig.rememberAppId before returning, so each one records the id last used.
     */
    private IWXAPI getApi(String appId) {
        if (TextUtils.isEmpty(appId) || !this.apiCache.containsKey(appId)) {
            return null;
        }
        StorageConfig.rememberAppId(TycApplication.getInstance(), appId);
        return this.apiCache.get(appId);
    }

    /**
     * Produces the type prefix followed by the current time in milliseconds; for example, "img" at
     * 123 ms gives "img123".
     */
    private String newTransactionId(String type) {
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return type + System.currentTimeMillis();
    }

    /**
     * Compresses as JPEG at quality 70. The bitmap is recycled only after compress has written the
     * bytes, so callers that pass shouldRecycle true must not use the bitmap afterwards.
     */
    private byte[] compressJpeg(Bitmap bitmap, boolean shouldRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        if (shouldRecycle) {
            bitmap.recycle();
        }
        byte[] result = out.toByteArray();
        try {
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect on the output.
     */
    private byte[] compressPng(Bitmap bitmap, boolean shouldRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (shouldRecycle) {
            bitmap.recycle();
        }
        byte[] result = out.toByteArray();
        try {
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Scales to exactly 150x150 without keeping the aspect ratio. shouldRecycle is applied to the
     * bitmap returned by createScaledBitmap, not to the source passed in.
     */
    private byte[] toThumbnail(Bitmap source, boolean jpeg, boolean shouldRecycle) {
        Bitmap bitmap = Bitmap.createScaledBitmap(source, 150, 150, true);
        if (bitmap == null) {
            return null;
        }
        if (jpeg) {
            return compressJpeg(bitmap, shouldRecycle);
        }
        return compressPng(bitmap, shouldRecycle);
    }

    /**
     * Returns 0 when WeChat is not installed, 1 when the share task was started, and 2 when the
     * "appid" key is missing or empty or the JSON cannot be parsed. A result of 1 only means the
     * task was queued. The message is sent later from onPostExecute, and an unknown type or a
     * missing image sends nothing without reporting it.
     */
    public int shareFromJson(BaseActivity activity, String state, String rawParams) {
        if (!AppUpdater.isPackageInstalled("com.tencent.mm")) {
            return 0;
        }
        // Set before the JSON is parsed, so the state is kept even when this call returns 2.
        this.pendingState = state;
        try {
            JSONObject json = new JSONObject(rawParams);
            String appId = json.optString("appid");
            registerApi(appId);
            IWXAPI api = getApi(appId);
            if (api == null) {
                return 2;
            }
            new ShareTask(new SoftReference<>(activity), json, api).execute();
            return 1;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 2;
        }
    }

    /**
     * Uses the same 0/1/2 codes as shareFromJson, with 1 only when sendReq accepts the request.
     * The state goes both into pendingState and into the request itself.
     */
    public int authLogin(String appId, String state) {
        if (!AppUpdater.isPackageInstalled("com.tencent.mm")) {
            return 0;
        }
        registerApi(appId);
        IWXAPI api = getApi(appId);
        if (api == null) {
            return 2;
        }
        this.pendingState = state;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        return api.sendReq(req) ? 1 : 2;
    }

    public String getPendingState() {
        return this.pendingState;
    }

    /**
     * Returns false when WeChat is missing or the order's app id cannot be registered.
     */
    public boolean launchMiniProgram(OrderInfo order, String state) {
        if (!AppUpdater.isPackageInstalled("com.tencent.mm")) {
            return false;
        }
        String appId = order.getWxAppId();
        registerApi(appId);
        IWXAPI api = getApi(appId);
        if (api == null) {
            return false;
        }
        this.pendingState = state;
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = order.getGhOriId();
        // Concatenates the path URL, "token_id=" and the token with no separator added, so any "?"
        // or "&" must already end the path URL.
        req.path = order.getPathUrl() + "token_id=" + order.getTokenId();
        // Integer.parseInt throws NumberFormatException for a non-numeric mini program type, and
        // this method does not catch it.
        req.miniprogramType = Integer.parseInt(order.getMiniProgramType());
        return api.sendReq(req);
    }

    /**
     * Returns false when WeChat is missing, when info is null or has no partner id, or when its
     * app id cannot be registered. Otherwise it copies info's fields into a PayReq and returns
     * what sendReq reports.
     */
    public boolean payWithInfo(PayInfo info, String state) {
        if (!AppUpdater.isPackageInstalled("com.tencent.mm")) {
            return false;
        }
        if (info == null || TextUtils.isEmpty(info.getPartnerId())) {
            return false;
        }
        String appId = info.getAppId();
        registerApi(appId);
        IWXAPI api = getApi(appId);
        if (api == null) {
            return false;
        }
        this.pendingState = state;
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = info.getPartnerId();
        req.prepayId = info.getPrepayId();
        req.packageValue = info.getPackageValue();
        req.nonceStr = info.getNonceStr();
        req.timeStamp = info.getTimeStamp();
        req.sign = info.getSign();
        return api.sendReq(req);
    }

    public boolean payWithJson(JSONObject json, String state) {
        return payWithInfo(PayInfo.fromJson(json), state);
    }

    /**
     * Empty input and unparseable JSON both return false before any WeChat check.
     */
    public boolean payWithJsonString(String rawJson, String state) {
        if (TextUtils.isEmpty(rawJson)) {
            return false;
        }
        try {
            return payWithJson(new JSONObject(rawJson), state);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the share image on a background thread, then builds and sends the message on the main
     * thread. The activity is held through a SoftReference, so the progress bar is shown and
     * closed only while the activity is still reachable, and sending does not depend on it.
     */
    class ShareTask extends AsyncTask<Void, Void, Bitmap> {
        private SoftReference<BaseActivity> activityRef;
        private IWXAPI api;
        private JSONObject params;

        public ShareTask(SoftReference<BaseActivity> activityRef, JSONObject params, IWXAPI api) {
            this.activityRef = activityRef;
            this.params = params;
            this.api = api;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap source;
            String url = this.params.optString("img", "");
            boolean useIcon = this.params.optBoolean("useIcon");
            JSONArray modelParams = this.params.optJSONArray("modelParam");
            if (!TextUtils.isEmpty(url)) {
                String path = ImageFiles.getLocalPath(url);
                if (TextUtils.isEmpty(path)) {
                    return null;
                }
                source = BitmapFactory.decodeFile(path);
                if (modelParams != null) {
                    Bitmap cropped = BitmapClipper.clip(source, modelParams);
                    if (cropped != source) {
                        source.recycle();
                    }
                    source = cropped;
                }
            } else if (useIcon) {
                source = BitmapFactory.decodeResource(TycApplication.getInstance().getResources(), R.drawable.ic_launcher);
            } else {
                source = null;
            }
            return source;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            BaseActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.closeProgressBar();
            }
            // Each value is read with a default, so a missing key gives 0 or an empty string, and
            // a type of 0 matches no case.
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            WXMediaMessage msg = new WXMediaMessage();
            int type = this.params.optInt("type");
            int scene = this.params.optInt("scene");
            String title = this.params.optString("title", "");
            String description = this.params.optString("description", "");
            String url = this.params.optString("url", "");
            String userName = this.params.optString("userName", "");
            String path = this.params.optString("path", "");
            String transactionType = "";
            // Map the requested scene (1, 2, 3) to the WeChat scene value (0, 1, 2); anything else becomes 0.
            if (scene == 1) {
                scene = SendMessageToWX.Req.WXSceneSession;
            } else if (scene == 2) {
                scene = SendMessageToWX.Req.WXSceneTimeline;
            } else if (scene != 3) {
                scene = SendMessageToWX.Req.WXSceneSession;
            } else {
                scene = SendMessageToWX.Req.WXSceneFavorite;
            }
            // Type 2 uses a JPEG 150x150 thumbnail, types 3 to 5 use PNG 150x150 thumbnails, and
            // type 6 uses the full-size image as JPEG. An unknown type leaves transactionType empty, so
            // nothing is sent.
            switch (type) {
                case 1:
                    WXTextObject textObject = new WXTextObject();
                    textObject.text = description;
                    msg.mediaObject = textObject;
                    msg.description = description;
                    transactionType = "text";
                    break;
                case 2:
                    // Without an image, type 2 returns before the send, so nothing is shared.
                    if (bitmap != null) {
                        msg.mediaObject = new WXImageObject(bitmap);
                        // The WXImageObject is built from the full bitmap before the recycle at
                        // the end of this method. The thumbnail comes from a scaled copy that
                        // toThumbnail recycles itself.
                        msg.thumbData = WeChatShare.this.toThumbnail(bitmap, true, true);
                        transactionType = "img";
                        break;
                    } else {
                        return;
                    }
                case 3:
                    WXMusicObject music = new WXMusicObject();
                    music.musicUrl = url;
                    msg.mediaObject = music;
                    msg.title = title;
                    msg.description = description;
                    if (bitmap != null) {
                        msg.thumbData = WeChatShare.this.toThumbnail(bitmap, false, true);
                    }
                    transactionType = "music";
                    break;
                case 4:
                    WXVideoObject video = new WXVideoObject();
                    video.videoUrl = url;
                    msg.mediaObject = video;
                    msg.title = title;
                    msg.description = description;
                    if (bitmap != null) {
                        msg.thumbData = WeChatShare.this.toThumbnail(bitmap, false, true);
                    }
                    transactionType = "video";
                    break;
                case 5:
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = url;
                    msg.mediaObject = webpage;
                    msg.title = title;
                    msg.description = description;
                    if (bitmap != null) {
                        msg.thumbData = WeChatShare.this.toThumbnail(bitmap, false, true);
                    }
                    transactionType = "webpage";
                    break;
                case 6:
                    WXMiniProgramObject mini = new WXMiniProgramObject();
                    mini.webpageUrl = url;
                    mini.userName = userName;
                    mini.path = path;
                    msg.mediaObject = mini;
                    msg.title = title;
                    msg.description = description;
                    if (bitmap != null) {
                        // Here compressJpeg recycles the full bitmap itself, and a later recycle
                        // call on an already recycled bitmap has no effect.
                        msg.thumbData = WeChatShare.this.compressJpeg(bitmap, true);
                    }
                    transactionType = "webpage";
                    break;
            }
            // Releases the source image after each case that reaches this point. The thumbnails
            // for types 3 to 5 were made from separate scaled copies.
            if (bitmap != null) {
                bitmap.recycle();
            }
            // The transaction id is the type string plus the current time, so type 6 is tagged
            // "webpage" just like type 5.
            if (!TextUtils.isEmpty(transactionType)) {
                req.transaction = WeChatShare.this.newTransactionId(transactionType);
                req.message = msg;
                req.scene = scene;
                this.api.sendReq(req);
            }
        }

        @Override
        protected void onPreExecute() {
            BaseActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.showProgressBar(this.params.optString("loading"), true);
            }
        }
    }
}
