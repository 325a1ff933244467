/*
 * Drives the app's script calls for WeChat login, WeChat share and QQ share from two activities
 * held by the PaymentTest helper, p.main (the home tab) and p.page. It checks the requests handed
 * to the other app and the javascript each activity is sent. Each test opens the app, checks the
 * toast shown while the other app is missing, and installs its package. It then runs the calls and
 * feeds WeChat's answers back through WXEntryActivity. The answers must reach only the activity
 * that asked.
 */
package com.evvidor.box5;

import static com.evvidor.box5.AppDriver.call;
import static com.evvidor.box5.AppDriver.toast;
import static com.evvidor.box5.AppDriver.until;
import static com.evvidor.box5.PaymentTest.ctx;
import static com.evvidor.box5.PaymentTest.install;
import static com.evvidor.box5.PaymentTest.js;
import static com.evvidor.box5.PaymentTest.started;
import static com.evvidor.box5.PaymentTest.wxAnswer;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.evvidor.box5.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import app.common.ImageFiles;

/** WeChat login and share, QQ share, run from the home tab and an LdH5Activity (helpers: PaymentTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentTest.Js.class)
public class ShareTest {
    /**
     * Shared helper state: open() fills main, page and app, and the js, install and started
     * helpers act on them.
     */
    final PaymentTest p = new PaymentTest();

    @After
    public void close() {
        TycApplication.appStarted = false; // the next test (of any class) starts the app anew
    }

    /** Lets a share task load its picture and send: the requests handed to the other app. */
    List<Intent> sent() throws Exception {
        // Polls at most 100 times 20 ms (about 2 s) and stops as soon as an activity start is
        // queued. weChatShare expects an empty list once the time runs out with nothing started.
        for (int i = 0; i < 100 && shadowOf(p.app.top().getApplication()).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            // Runs the main-thread tasks posted meanwhile, which is where the share goes out once
            // its picture is ready.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started();
    }

    /** WeChat answers; each page is told what reached it. */
    void answer(BaseResp resp, Activity asker, String told) {
        // Both logs are emptied so that only calls caused by this answer are counted.
        js(p.main).clear();
        js(p.page).clear();
        wxAnswer(p.app, WXEntryActivity.class, resp);
        // The activity that asked gets exactly one call and the other gets none, so answers are
        // routed per asker rather than sent to every page.
        assertEquals(singletonList(told), js(asker));
        assertEquals(emptyList(), js(asker == p.page ? p.main : p.page));
    }

    @Test
    public void weChatLogin() throws Exception {
        p.open();
        // Without WeChat installed, main is still answered at once with errCode 0, and a toast is
        // shown.
        call(p.main, "wxLdLogin", "wxa");
        assertEquals(singletonList("javascript:syncPageContent('wxLoginResult','{\"errCode\":0}')"), js(p.main));
        assertEquals("请检查是否安装微信", toast());
        install("com.tencent.mm");
        // Cleared so the assertNull below sees only toasts from the next call.
        ShadowToast.reset();
        // An empty appid is refused with errCode 2 and appid "" and no toast.
        call(p.page, "wxLdLogin", "");
        assertEquals(singletonList("javascript:syncPageContent('wxLoginResult','{\"errCode\":2,\"appid\":\"\"}')"), js(p.page));
        assertNull(toast());
        // The result is dropped; the login request is read from the following started() call.
        started();
        call(p.page, "wxLdLogin", "wxa");
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(started().get(0).getExtras());
        // The state carries the asking activity's toString, which is how the answer finds its way
        // back to p.page.
        assertEquals(asList("snsapi_userinfo", p.page.toString()), asList(req.scope, req.state));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c1";
        // A success (errCode 0 in the Resp) reaches the page as errCode 1 with the code and appid.
        // The object here is passed unquoted, unlike the refusals above.
        answer(resp, p.page, "javascript:syncPageContent('wxLoginResult',{\"errCode\":1,\"code\":\"c1\",\"appid\":\"wxa\"})");
        call(p.main, "wxLdLogin", "wxa");
        // A cancel is reported as errCode 2, and the null code becomes "".
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.code = null;
        answer(resp, p.main, "javascript:syncPageContent('wxLoginResult',{\"errCode\":2,\"code\":\"\",\"appid\":\"wxa\"})");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real PNG thumbnails (LEGACY writes raw pixels, over WeChat's 64 KB)
    public void weChatShare() throws Exception {
        p.open();
        // Left open so each call appends its own type, and scene where needed.
        String json = "{\"appid\":\"wxs\",\"useIcon\":true,\"title\":\"T\",\"description\":\"D\",\"url\":\"http://u/\",\"userName\":\"gh_s\",\"path\":\"p\",";
        // Same check from the page, with slightly different toast wording than login's.
        call(p.page, "wxLdShare", json + "\"type\":1}");
        assertEquals("请检查是否已安装微信", toast());
        install("com.tencent.mm");
        // Registration is seen as the last broadcast, carrying the registerapp URI with the appid.
        call(p.main, "wxLdInit", "wxs");
        List<Intent> broadcasts = shadowOf(p.app.top().getApplication()).getBroadcastIntents();
        assertEquals("weixin://registerapp?appid=wxs", broadcasts.get(broadcasts.size() - 1).getStringExtra("_mmessage_content"));
        // Indexed by type - 1: type 1 carries no thumbnail, types 2 to 5 get 150 px, and type 6
        // gets 48 px.
        int[] thumbWidths = {0, 150, 150, 150, 150, 48};
        for (int type = 1; type <= 6; type++) {
            // The scene sent is type % 3 + 1 and the request's scene is expected one lower. For
            // example, type 4 sends scene 2 and the request holds 1.
            call(p.page, "wxLdShare", json + "\"type\":" + type + ",\"scene\":" + (type % 3 + 1) + "}");
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.fromBundle(sent().get(0).getExtras());
            byte[] thumb = req.message.thumbData;
            // The message type matches the type given, except 6, which becomes 36.
            assertEquals(asList(type == 6 ? 36 : type, type % 3, thumbWidths[type - 1]), asList(req.message.getType(), req.scene,
                    thumb == null ? 0 : BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth()));
        }
        // The replace renames useIcon to "x" and adds an img on port 1 of localhost, so the
        // picture can't load.
        call(p.page, "wxLdShare", json.replace("useIcon", "img\":\"http://127.0.0.1:1/none.png\",\"x") + "\"type\":2}");
        assertEquals(emptyList(), sent()); // no picture: nothing sent
        // The page's result is named shareResult and adds appid and type, while main's below is
        // wxShareResult with errCode and code only. In both, a default Resp is reported as errCode
        // 1.
        answer(new SendMessageToWX.Resp(), p.page, "javascript:syncPageContent('shareResult','{\"errCode\":1,\"code\":\"\",\"appid\":\"wxs\",\"type\":1}')");
        call(p.main, "wxLdShare", json + "\"type\":1}");
        // Waits for main's share to go out before WeChat answers.
        sent();
        answer(new SendMessageToWX.Resp(), p.main, "javascript:syncPageContent('wxShareResult','{\"errCode\":1,\"code\":\"\"}')");
    }

    @Test
    public void qqShare() throws Exception {
        p.open();
        call(p.main, "qqLdShare", "{\"type\":1}");
        assertEquals("请检查是否已安装QQ", toast());
        install("com.tencent.mobileqq");
        // A picture on the server at base_url; its local copy is expected in the requests.
        String pic = ctx().getString(R.string.base_url) + "img/qq.png";
        call(p.page, "showLdSharePic", "{\"url\":\"" + pic + "\"}"); // the page shows the picture: now a local one
        until(() -> !ImageFiles.getLocalPath(pic).isEmpty());
        String local = ImageFiles.getLocalPath(pic);
        // Each entry completes "type": in the JSON. The first uses the app icon, and the last
        // points at a picture that doesn't exist.
        String[] shares = {"1,\"scene\":1,\"useIcon\":true", "1,\"scene\":2,\"img\":\"" + pic + "\"", "2,\"scene\":2,\"img\":\"" + pic + "\"",
                "2,\"scene\":1,\"img\":\"" + pic + "\"", "2,\"scene\":1,\"modelParam\":[0,0],\"img\":\"" + pic + "\"",
                "2,\"scene\":1,\"img\":\"" + pic + "x\""};
        // a clip that leaves the picture as it is shares the picture itself
        String[] handed = {"qq 1 ic_launcher.jpg", "qzone 1 [" + local + "]", "publish 3 [" + local + "]", "qq 5 " + local, "qq 5 " + local, null};
        for (int i = 0; i < shares.length; i++) {
            // Only the first share is made from the home tab.
            call(i == 0 ? p.main : p.page, "qqLdShare", "{\"title\":\"T\",\"url\":\"http://u/\",\"type\":" + shares[i] + "}");
            List<Intent> sent = sent();
            // The missing picture (last entry) gives no request at all.
            if (handed[i] == null) {
                assertEquals(emptyList(), sent);
                continue;
            }
            Intent qq = sent.get(0);
            // The two qq type-2 shares carry a local path under imageLocalUrl; the others carry
            // imageUrl, a list for the qzone and publish ones.
            Object img = qq.getExtras().get(i == 3 || i == 4 ? "imageLocalUrl" : "imageUrl");
            if (i == 0) img = new File((String) img).getName(); // the launcher icon, saved as a picture
            // Action, package and "share_to req_type image" are compared at once. A list prints in
            // brackets, as the expected strings show.
            assertEquals(asList(Intent.ACTION_SEND, "com.tencent.mobileqq", handed[i]),
                    asList(qq.getAction(), qq.getPackage(), qq.getStringExtra("share_to") + " " + qq.getIntExtra("req_type", 0) + " " + img));
        }
    }
}
