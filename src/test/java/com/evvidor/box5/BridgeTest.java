/*
 * Robolectric tests that start the app through AppDriver, agree to the privacy dialog with
 * H5PageTest.home and open pages with openLdNewWin. They then call the page bridge as a script
 * would, on a separate thread through AppDriver.call. Results are read from shadow state: the
 * clipboard, the queue of started intents, the latest toast, the latest shown dialog and the last
 * URL or javascript: given to a WebView.
 */
package com.evvidor.box5;

import static com.evvidor.box5.AppDriver.*;
import static com.evvidor.box5.H5PageTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Iterator;
import java.util.List;

import app.common.ActivityStackManager;
import ui.h5popup.LoadingDialog;

/** The bridge's device, system and popup jobs from an LdH5Activity page, and what the tab fragments' bridge adds. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Closes every activity of the app after each test, since the app's static fields outlive a
     * single test in the same JVM.
     */
    @After
    public void exit() {
        ActivityStackManager.exit(0);
    }

    static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Parses the JSON string that getLdAppInfo returns from the given bridge object.
     */
    static JSONObject appInfo(Object api) throws Exception {
        return new JSONObject((String) call(api, "getLdAppInfo"));
    }

    @Test
    public void appInfoEffectIdAndClipboard() throws Exception {
        // Fixes the ANDROID_ID the bridge should report, and puts an effect id marker into the
        // clipboard before the app starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "aid7");
        clipboard().setPrimaryClip(ClipData.newPlainText("", "see box5effect:e42 here"));
        AppDriver app = home();
        Activity main = app.top();
        Object page = api(open(app, main, "{'url':'sp5Home/a.htm'}"));
        // Reads the app info from both the home tab's bridge and the opened page's bridge, so the
        // two can be compared key by key.
        JSONObject tab = appInfo(api(main)), info = appInfo(page);
        assertEquals("aid7", info.get("androidID"));
        assertEquals("440300", info.get("cityCode"));
        // Every key the tab reports must have the same value in the page's info. Keys that only
        // the page reports are not checked.
        for (Iterator<String> k = tab.keys(); k.hasNext(); ) {
            String key = k.next();
            assertEquals(key, tab.get(key), info.get(key));
        }
        // With no location stored, the page's info carries no province key.
        TycApplication.location = null;
        assertFalse(appInfo(page).has("province"));
        assertEquals("e42", call(page, "getLdEffectId"));
        call(page, "copyToLdClipboard", "copied");
        // Copying an empty string leaves the clipboard as it was, so the earlier copied text is
        // still there.
        call(page, "copyToLdClipboard", "");
        assertEquals("copied", clipboard().getPrimaryClip().getItemAt(0).getText());
        // a restart with no effect id in the clipboard brings back the stored one
        ActivityStackManager.exit(0);
        // The clipboard now holds copied and the static effect id is cleared. The e42 seen after
        // the restart can therefore only come from what the first run stored.
        TycApplication.effectId = "";
        // This restart does not go through home(), so appStarted and the other statics keep the
        // values the first run left, except effectId.
        app = new AppDriver().start(null).idle(5000);
        assertEquals("e42", call(api(open(app, app.top(), "{'url':'sp5Home/a.htm'}")), "getLdEffectId"));
    }

    @Test
    public void otherAppsSmsAndStatusBar() throws Exception {
        AppDriver app = home();
        Activity a = open(app, app.top(), "{'url':'sp5Home/a.htm'}");
        Object p = api(a);
        // Registers a launcher activity for the WeChat package in the shadow package manager, so a
        // launch intent for it can be resolved.
        ComponentName wx = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.addActivityIfNotPresent(wx);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(wx, launcher);
        // The pkg name weixin leads to that package: the started intent targets the registered
        // launcher activity.
        call(p, "openLdOtherApp", "{'pkg':'weixin','tips':'no WeChat'}");
        assertEquals(wx, started().getComponent());
        // started() takes intents off the queue, so the null below shows that none of these three
        // calls started anything. QQ is not registered, the second call has no pkg, and the third
        // is not JSON.
        call(p, "openLdOtherApp", "{'pkg':'qq','tips':'no QQ'}");
        call(p, "openLdOtherApp", "{'tips':'no package'}");
        call(p, "openLdOtherApp", "qq");
        assertNull(started());
        // The latest toast is still the QQ call's tips, so the two calls after it showed no toast
        // of their own.
        assertEquals("no QQ", toast());
        // An SMS opens as ACTION_SENDTO to smsto plus the number, with the content in the sms_body
        // extra.
        call(p, "sendLdSms", "{'tel':'10086','content':'hi'}");
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        View decor = a.getWindow().getDecorView();
        // true clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on the decor view, and false sets it.
        call(p, "changeLdBarStyle", true);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        call(p, "changeLdBarStyle", false);
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** The popup the page's call opened, after checking its enter animation and its layer. */
    static Object popup(Activity a, int animType, String method, Object... args) throws Exception {
        // The call must leave a dialog showing that contains a myPopH5View; otherwise the lookups
        // below fail with a NullPointerException.
        call(api(a), method, args);
        Dialog d = dialog();
        View h5 = d.findViewById(R.id.myPopH5View);
        List<Animation> played = shadowOf(h5).getAnimations();
        // animType 0 plays no animation on the page view, 2 plays a TranslateAnimation, and 1 and
        // 3 play an AnimationSet.
        assertEquals(animType == 2 ? TranslateAnimation.class : animType > 0 ? AnimationSet.class : null,
                played.isEmpty() ? null : played.get(0).getClass());
        // Only types 1 and 2 give the window the wm_dialog_animation style. Only type 3 leaves the
        // popup's background colour at 0.
        assertEquals(animType == 1 || animType == 2, d.getWindow().getAttributes().windowAnimations == R.style.wm_dialog_animation);
        assertEquals(animType == 3, ((ColorDrawable) d.findViewById(R.id.myPopView).getBackground()).getColor() == 0);
        // Returns the bridge of the popup's own WebView, which is separate from the opener's
        // bridge.
        return api(h5);
    }

    @Test
    public void popupsAndTheirBridge() throws Exception {
        AppDriver app = home();
        Activity a = open(app, app.top(), "{'url':'sp5Home/a.htm'}");
        // The page reports itself loaded before any popup is requested.
        call(api(a), "closeLdPageLoading", true);
        // Empty content opens no popup.
        call(api(a), "showLdCustomDialog", "");
        assertNull(dialog());
        Object pop = popup(a, 0, "showLdCustomDialog", "<b>c</b>");
        Dialog d = dialog();
        WebView pw = web(d.getWindow().getDecorView());
        assertEquals("<b>c</b>", shadowOf(pw).getLastLoadDataWithBaseURL().data);
        // A second popup request while one is showing leaves the same dialog as the latest one.
        call(api(a), "showLdDialog", "<b>other</b>");
        assertSame(d, dialog());
        // dialog() looks only at the latest dialog. The LoadingDialog covers the popup, and once
        // it closes dialog() is null even though the popup is still showing, as the back checks
        // below confirm.
        call(pop, "showLdProgressBar", "wait", false);
        assertTrue(dialog() instanceof LoadingDialog);
        call(pop, "closeLdProgressBar");
        assertNull(dialog());
        call(pop, "copyToLdClipboard", "pc");
        assertEquals("pc", clipboard().getPrimaryClip().getItemAt(0).getText());
        call(pop, "sendLdSms", "{'tel':'10010'}");
        assertEquals("smsto:10010", started().getDataString());
        call(pop, "openLdOtherApp", "{'pkg':'qq','tips':'no QQ'}");
        assertEquals("no QQ", toast());
        // With WeChat not installed, the share shows the install check warning instead of sharing.
        call(pop, "wxLdShare", "{'title':'t'}");
        assertEquals("请检查是否已安装微信", toast());
        // back runs the popup's keyback function once
        call(pop, "setLdKeybackFunc", "kb()");
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // A back key-up on the popup loads javascript:kb() in the popup's WebView and leaves the
        // popup open.
        d.dispatchKeyEvent(up);
        assertEquals("javascript:kb()", shadowOf(pw).getLastLoadedUrl());
        assertTrue(d.isShowing());
        // the page sets its function again: the next back runs it too
        call(pop, "setLdKeybackFunc", "kb2()");
        d.dispatchKeyEvent(up);
        assertEquals("javascript:kb2()", shadowOf(pw).getLastLoadedUrl());
        // dismissDialog closes this unanimated popup at once and notifies the opener page through
        // syncPageContent('dialog.dismiss').
        call(pop, "dismissDialog");
        assertFalse(d.isShowing());
        assertEquals("javascript:syncPageContent('dialog.dismiss')", js(a));
        // animated popups close when their exit animation ends and run the callback below
        pop = popup(a, 2, "showLdDialog", "<b>d</b>");
        call(pop, "callParentJsFunc", "fromDialog()");
        app.idle(1000);
        assertNull(dialog());
        assertEquals("javascript:fromDialog()", js(a));
        // A bottom popup of type 3 behaves the same way with its own callback.
        pop = popup(a, 3, "showLdBottomDialog", "<b>x</b>", 3);
        call(pop, "callParentJsFunc", "fromBottom()");
        app.idle(1000);
        assertEquals("javascript:fromBottom()", js(a));
        // A URL popup loads the base URL plus the path. Here back closes it even though a keyback
        // function is set, and the opener again receives dialog.dismiss.
        pop = popup(a, 1, "showLdUrlDialog", "sp5Home/pop.htm", 1);
        d = dialog();
        assertEquals(url("sp5Home/pop.htm"), js(d.getWindow().getDecorView()));
        call(pop, "setLdKeybackFunc", "kb()");
        d.dispatchKeyEvent(up);
        app.idle(1000);
        assertFalse(d.isShowing());
        assertEquals("javascript:syncPageContent('dialog.dismiss')", js(a));
    }

    @Test
    public void tabBridgeReachesMainActivity() throws Exception {
        AppDriver app = home();
        Activity main = app.top();
        Object home = api(main);
        // The tab's bridge shows a loading dialog whose text appears in screenTexts, which
        // includes the latest shown dialog.
        call(home, "showLdProgressBar", "wait", true);
        assertTrue(app.screenTexts().contains("wait"));
        call(home, "closeLdProgressBar");
        assertNull(dialog());
        // After switching to the second tab, web(main) and so api(main) find that tab's WebView,
        // because find returns the first shown one.
        main.findViewById(R.id.main_menu_second).performClick();
        app.idle(500);
        Object second = api(main);
        // tab 1 reporting loaded is not the home page's onShow; tab 0 is
        call(second, "closeLdPageLoading", true);
        app.idle(500);
        // The loading page sits in the WebView's grandparent. It is hidden once tab 1 reports
        // loaded, while the shown WebView's last load is still the plaza page rather than an
        // onShow script.
        assertEquals(View.GONE, ((View) web(main).getParent().getParent()).findViewById(R.id.myLoadingPage).getVisibility());
        assertEquals(url("sp5Plaza/index.htm"), js(main));
        // The home tab's report makes syncPageContent('onShow','') the last load that js(main)
        // reads.
        call(home, "closeLdPageLoading", true);
        assertEquals("javascript:syncPageContent('onShow','')", js(main));
        // openLdLocal from the second tab loads the base URL plus the path in the WebView that
        // web(main) finds.
        call(second, "openLdLocal", "{'url':'sp5Plaza/b.htm'}");
        assertEquals(url("sp5Plaza/b.htm"), js(main));
    }
}
