/*
 * Drives the app through Robolectric from StartActivity, with StubServer answering on loopback,
 * and checks what the main screen shows and sends. launch and home start the app and then read
 * MainActivity from ActivityStackManager into main; view, text, back and openPage all need that
 * field set first. The tests act on pages the way their scripts would, by invoking bridge methods
 * through AppDriver.call. They then check the last script a WebView loaded (js), view state,
 * shared preferences and the server's recorded requests. reset runs before and after every test,
 * so one test's app can't leak into the next through static state.
 */
package com.evvidor.box5;

import static com.evvidor.box5.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ald.skb.ui.LdH5Activity;
import ald.skb.ui.MainActivity;
import ald.skb.ui.StartActivity;
import app.common.ActivityStackManager;
import app.common.ImageFiles;
import app.common.PrefsStore;
import app.stub.StubServer;

/** The main screen's jobs, each from StartActivity with the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * A new driver per test instance; it records every activity built, so tests can walk all of
     * them (for example to check that each is finishing).
     */
    private final AppDriver app = new AppDriver();
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Prefix of every page URL the tests expect, e.g. base + "sp5Home/index.htm" for the home tab.
     */
    private final String base = ctx.getString(R.string.base_url);
    /**
     * Set by launch; null until the first launch, so helpers that read views fail if called before
     * it.
     */
    private MainActivity main;

    // App statics outlive a test in this JVM: end any app a test left running.
    @Before
    @After
    public void reset() {
        // Running this both before and after each test leaves a server up for the next launch and
        // ends any activities through the stack manager.
        StubServer.start();
        ActivityStackManager.exit(0);
        // Cleared with the other statics so no test starts with a value another test set.
        TycApplication.pendingIntent = null;
    }

    /** Starts the app as the launcher does (or a push does); true when it asks for privacy consent. */
    private boolean launch(Intent intent) {
        // setup() runs StartActivity through create, start and resume; a null intent is a launcher
        // start, and an intent with extras is a push.
        app.activities.add(Robolectric.buildActivity(StartActivity.class, intent).setup().get());
        // After the driver follows StartActivity's hand-off and idles 500 ms, main is re-read, so
        // it always refers to the latest MainActivity rather than one from an earlier launch.
        app.follow();
        app.idle(500);
        main = ActivityStackManager.mainActivity;
        return main.isPrivacyDlgShow;
    }

    private void answer(int button) {
        // Finds the button by its label text in the dialog currently shown, so a dialog must be
        // open when this is called.
        find(dialog().getWindow().getDecorView(), Button.class, ctx.getString(button)).performClick();
    }

    /** Waits until the welcome screen gives way to the home. */
    private void shown() {
        // Polls at most 200 × 100 ms, about 20 s of idled time, and stops as soon as img_welcome
        // is gone; it does not fail if the welcome view outlasts that.
        for (int i = 0; i < 200 && view(R.id.img_welcome) != null; i++) app.idle(100);
    }

    private void home() {
        // Agrees only when the dialog appears, so home works on a first start and after consent
        // has been stored.
        if (launch(null)) answer(R.string.privacy_agree);
        shown();
    }

    private void back() {
        // Sends only ACTION_DOWN straight to onKeyDown; tests call back() twice in a row to leave
        // the app.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private LdH5Activity openPage(String json) throws Exception {
        // The home tab's page asks for a new window; after 300 ms the top activity must be that
        // page, or the cast fails.
        call(main.homeFragment, "openLdNewWin", json);
        app.idle(300);
        return (LdH5Activity) app.top();
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int resIdOf(int imageId) {
        // Identifies which drawable resource an ImageView was given, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) view(imageId)).getDrawable()).getCreatedFromResId();
    }

    private static String pathOf(Drawable d) {
        // For images decoded from files, this returns the file path; it throws ClassCastException
        // if the drawable is not a BitmapDrawable.
        return shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromPath();
    }

    private SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return ctx.getSharedPreferences(name, 0);
    }

    /** The server's requests of that path, oldest first (a copy: the server may still be adding). */
    private static List<String> requests(String path) {
        List<String> all = new ArrayList<>(StubServer.requests());
        // Keeps only entries that begin with the path followed by '?'. For example,
        // "iploc/checkMenus?channel=1000001" is kept for "iploc/checkMenus", while
        // "iploc/location?..." is dropped.
        all.removeIf(r -> !r.startsWith(path + "?"));
        return all;
    }

    private static String last(String path) {
        List<String> all = requests(path);
        // Throws IndexOutOfBoundsException when the server never got that path.
        return all.get(all.size() - 1);
    }

    @Test
    public void privacyAgreedOnceIsNotAskedAgain() {
        assertTrue(launch(null));
        answer(R.string.privacy_agree);
        shown();
        // Two presses leave the app; the second launch must then skip the dialog because consent
        // was stored.
        back();
        back();
        assertFalse(launch(null));
        shown();
        assertEquals(base + "sp5Home/index.htm", js(main.homeFragment));
    }

    @Test
    public void privacyRefusedEndsEveryActivity() {
        assertTrue(launch(null));
        // A refusal is not stored: after 4 s every activity is finishing, the home fragment was
        // never made, and the next launch asks again.
        answer(R.string.privacy_refuse);
        app.idle(4000);
        for (Activity a : app.activities) assertTrue(a.isFinishing());
        assertFalse(TycApplication.appStarted);
        assertNull(main.homeFragment);
        assertTrue(launch(null));
    }

    @Test
    public void footerShowsTheServersTabsAndDrawsThemPerFlag() {
        home();
        // Tab labels as the local server's menu answer names them, in footer order.
        String[] names = {"首页", "广场", "集市", "福袋", "我的"};
        int[] texts = {R.id.menu_text_home, R.id.menu_text_second, R.id.menu_text_third, R.id.menu_text_fourth, R.id.menu_text_fifth};
        for (int i = 0; i < 5; i++) assertEquals(names[i], text(texts[i]));
        // The home tab is selected and drawn with its first icon, while the unselected second tab
        // uses its other icon.
        assertEquals(R.drawable.menu_funbox1, resIdOf(R.id.menu_image_home));
        assertEquals(R.drawable.menu_plaza2, resIdOf(R.id.menu_image_second));
        String menus = last("iploc/checkMenus");
        // The menu request carries the channel and the location (province, city, cityCode); with
        // no one signed in, it has no prv_sign.
        assertTrue(menus, menus.contains("channel=1000001") && menus.contains("&province=广东省&city=深圳市&cityCode=440300"));
        assertFalse(menus.contains("prv_sign"));
    }

    @Test
    public void menusComeFromTheCacheWithinEndTimeElseTheDefaultTab() {
        // another build's channel, with a tab drawn from downloaded icons and no privacy dialog
        PrefsStore.savePopChannel(ctx, 1000002);
        ((TycApplication) ctx).onCreate();
        for (int run = 0; run < 2; run++) { // from the server, then from the cache with the server stopped
            assertFalse(launch(null));
            shown();
            assertEquals("商城", text(R.id.menu_text_second));
            assertEquals(View.GONE, view(R.id.main_menu_fourth).getVisibility());
            assertEquals(ImageFiles.getLocalPath(base + "img/menu_mall_unsel.png"), pathOf(((ImageView) view(R.id.menu_image_second)).getDrawable()));
            assertEquals(R.drawable.menu_my2, resIdOf(R.id.menu_image_third));
            back();
            back();
            // Stopping the server here makes the second run read its menus from the cache.
            StubServer.start().stop();
        }
        // menuEndTime is in seconds; one second before now marks the cache as ended. With the
        // server still stopped, the app falls back to the single default home tab.
        prefs("first_pref").edit().putLong("menuEndTime", System.currentTimeMillis() / 1000 - 1).commit();
        launch(null);
        shown();
        assertEquals("首页", text(R.id.menu_text_home));
        assertEquals(View.GONE, view(R.id.main_menu_second).getVisibility());
        assertEquals(base + "sp5Home/index.htm", js(main.homeFragment));
    }

    @Test
    public void welcomePictureShowsBeforeHome() {
        launch(null);
        answer(R.string.privacy_agree);
        ImageView welcome = (ImageView) view(R.id.img_welcome_new);
        // Waits up to 100 × 100 ms for the welcome image file to be decoded.
        for (int i = 0; i < 100 && welcome.getDrawable() == null; i++) app.idle(100);
        assertEquals(ImageFiles.getLocalPath(base + "img/welcome_1000001.png"), pathOf(welcome.getDrawable()));
        assertTrue(welcome.isShown());
        // After 4 s more, the welcome view has been removed and the home page is loaded.
        app.idle(4000);
        assertNull(view(R.id.img_welcome_new));
        assertEquals(base + "sp5Home/index.htm", js(main.homeFragment));
    }

    @Test
    public void footerTapShowsTheTabAndTellsItsPage() throws Exception {
        home();
        // The page first reports itself loaded, as a page would, before tab taps are checked.
        call(main.homeFragment, "closeLdPageLoading", true);
        view(R.id.main_menu_second).performClick();
        app.idle(300);
        assertEquals(base + "sp5Plaza/index.htm", js(main.secondFragment));
        assertTrue(main.homeFragment.isHidden());
        call(main.secondFragment, "closeLdPageLoading", true);
        view(R.id.main_menu_second).performClick();
        // Tapping a tab that is already shown tells its page onTabClick with true; a tap that
        // switches back to home sends false.
        assertEquals("javascript:syncPageContent('onTabClick',true,0)", js(main.secondFragment));
        view(R.id.main_menu_home).performClick();
        app.idle(300);
        assertEquals("javascript:syncPageContent('onTabClick',false,0)", js(main.homeFragment));
        assertTrue(main.secondFragment.isHidden() && !main.homeFragment.isHidden());
    }

    @Test
    public void headerButtonPerTabAndRedirectsSwitchTabs() throws Exception {
        home();
        call(main.homeFragment, "closeLdPageLoading", true);
        call(main.homeFragment, "updateLdHeaderBtn", "{\"name\":\"签到\",\"color\":\"#ff0000\"}");
        TextView right = view(R.id.main_header).findViewById(R.id.btn_right);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("签到", right.getText().toString());
        // The code "funbag" with type 1 switches to the fourth tab; the header button is hidden
        // there until that tab's page sets one.
        call(main.homeFragment, "redirectToLdHome", "{\"url\":\"funbag\",\"type\":1}");
        assertEquals(base + "sp5Funbag/index.htm", js(main.fourthFragment));
        assertTrue(main.homeFragment.isHidden());
        assertEquals(View.GONE, right.getVisibility());
        call(main.fourthFragment, "closeLdPageLoading", true);
        // An empty name hides the button.
        call(main.fourthFragment, "updateLdHeaderBtn", "{\"name\":\"\"}");
        assertEquals(View.GONE, right.getVisibility());
        call(main.fourthFragment, "updateLdHeaderBtn", "{\"name\":\"规则\",\"color\":\"#f00\"}");
        // The text keeps font_all_black.
        assertEquals(ctx.getColor(R.color.font_all_black), right.getCurrentTextColor()); // a colour the parser refuses
        right.performClick();
        assertEquals("javascript:syncPageContent('onRightBtnTap')", js(main.fourthFragment));
        // a page opened over the tabs sends the user to a tab through MainActivity.onNewIntent
        LdH5Activity page = openPage("{\"url\":\"sp5Funbag/rule.htm\"}");
        // Activity's own Instrumentation, used to deliver onNewIntent as the system would.
        Instrumentation system = ReflectionHelpers.getField(main, "mInstrumentation");
        for (String code : new String[]{"", "my"}) {
            call(page, "redirectToLdHome", code);
            Intent redirect = shadowOf(ctx).getNextStartedActivity();
            // The redirect intent carries exactly FLAG_ACTIVITY_CLEAR_TOP.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, redirect.getFlags());
            system.callActivityOnNewIntent(main, redirect);
            app.idle(300);
            // An empty code leaves the fourth tab shown; "my" switches to the fifth tab and loads
            // its page.
            assertEquals(code.isEmpty(), !main.fourthFragment.isHidden());
        }
        assertEquals(base + "sp5My/index.htm", js(main.fifthFragment));
    }

    @Test
    public void centreButtonSignsInThenOpensTheFarmUntilSignedOut() throws Exception {
        home();
        assertTrue(view(R.id.menu_center).isShown());
        view(R.id.menu_center).performClick();
        app.idle(300);
        // a signature the app rejects leaves the user signed out: the login page again
        for (String sign : new String[]{"abc", "42,abc"}) {
            LdH5Activity login = (LdH5Activity) app.top();
            // Each pass finds the login page on top: the first because the centre button opened
            // it, the second because "abc" left the user signed out.
            assertEquals(base + "sp5Home/login.htm?pgFlag=3", js(login));
            call(login, "loginLd", sign);
            call(login, "closeLdPage", "loginSuccessed()");
            app.idle(300);
            assertTrue(login.isFinishing());
        }
        // Only the accepted signature is stored, in the LedeUser preferences.
        assertEquals("42,abc", prefs("LedeUser").getString("prvSign", ""));
        LdH5Activity farm = (LdH5Activity) app.top();
        // The farm page is loaded as inline HTML whose script passes the signature to openLdLocal.
        String script = shadowOf(web(farm)).getLastLoadDataWithBaseURL().data;
        assertTrue(script, script.contains("'42,abc'") && script.contains("window.androidLdApi.openLdLocal(JSON.stringify("));
        // The regex cuts out the argument of JSON.stringify(...) and replays that bridge call by
        // hand, since no script runs here.
        call(farm, "openLdLocal", script.replaceAll(".*JSON.stringify\\((.*)\\)\\);</script>", "$1"));
        assertEquals(base + "home/farm.htm?pgFlag=3", js(farm));
        // signed in, a later start sends the signature and the button opens the farm once its shake ends
        back();
        back();
        home();
        // On a later start the stored signature goes out with the menu request.
        assertTrue(last("iploc/checkMenus").contains("&prv_sign=42,abc"));
        view(R.id.menu_center).performClick();
        // 3 s covers the button's shake before the farm opens.
        app.idle(3000);
        // The default of true makes this pass only when the extra is explicitly false.
        assertFalse(app.top().getIntent().getBooleanExtra("syncLogin", true));
        assertEquals(base + "home/farm.htm?pgFlag=3", js(app.top()));
        // signed out from a page, the button asks for the login again
        call(app.top(), "logoutLd");
        // Logging out from a page empties the shared user signature.
        assertEquals("", TycApplication.userSign);
        view(R.id.menu_center).performClick();
        app.idle(300);
        assertEquals(base + "sp5Home/login.htm?pgFlag=3", js(app.top()));
    }

    @Test
    public void backKeyAsksThePageFirstThenExitsOnASecondPress() throws Exception {
        home();
        call(main.homeFragment, "closeLdPageLoading", true);
        // With this value set, a back press leaves the page's last script unchanged.
        call(main.homeFragment, "setLdKeybackDlFunc", "noback.stay()");
        String shown = js(main.homeFragment);
        back();
        assertEquals(shown, js(main.homeFragment));
        call(main.homeFragment, "setLdKeybackDlFunc", "closePopup()");
        call(main.homeFragment, "setLdKeybackFunc", "goUp()");
        // The first press runs the dialog function and the next press runs the page's own back
        // function; neither shows a toast.
        back();
        assertEquals("javascript:closePopup()", js(main.homeFragment));
        back();
        assertEquals("javascript:goUp()", js(main.homeFragment));
        assertNull(ShadowToast.getLatestToast());
        back();
        // The first press the page no longer handles shows the exitapp toast.
        TextView toast = ShadowToast.getLatestToast().getView().findViewWithTag("text");
        assertEquals(ctx.getString(R.string.exitapp), toast.getText().toString());
        // Sleeping 2.1 s means the next press does not finish the activity; only the press right
        // after that one does, and it clears appStarted.
        Thread.sleep(2100);
        back();
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
        assertFalse(TycApplication.appStarted);
    }

    @Test
    public void tabBadgesFollowThePages() throws Exception {
        home();
        LdH5Activity page = openPage("{\"url\":\"sp5Funbag/list.htm\"}");
        // A count of 120 is shown as "99", a count of 3 shows its dot, and 0 hides the market dot.
        call(page, "syncLdTabbarDot", "{\"funbagNum\":120,\"myNum\":3,\"marketNum\":0}");
        assertEquals(View.VISIBLE, view(R.id.menu_dot_fourth).getVisibility());
        assertEquals("99", text(R.id.menu_dot_fourth));
        assertEquals(View.VISIBLE, view(R.id.menu_dot_fifth).getVisibility());
        assertEquals(View.GONE, view(R.id.menu_dot_third).getVisibility());
        // Malformed JSON leaves the dots as they were.
        call(page, "syncLdTabbarDot", "{funbagNum");
        assertEquals(View.VISIBLE, view(R.id.menu_dot_fifth).getVisibility());
        // An empty string hides every dot.
        call(page, "syncLdTabbarDot", "");
        assertEquals(View.GONE, view(R.id.menu_dot_fourth).getVisibility());
        assertEquals(View.GONE, view(R.id.menu_dot_fifth).getVisibility());
    }

    @Test
    public void locationIsKeptForADayAndDeviceUidsGoBack() {
        home();
        // Location requests made by the first start.
        int asked = requests("iploc/location").size();
        SharedPreferences device = prefs("DeviceInfo");
        // Device ids the app stored; both must be positive once the home is shown.
        String uids = "devuid=" + device.getInt("devuid", 0) + "&chluid=" + device.getInt("chluid", 0);
        assertTrue(uids, device.getInt("devuid", 0) > 0 && device.getInt("chluid", 0) > 0);
        back();
        back();
        home();
        // Within a day no new location request is made, yet the menu request still carries the
        // kept province and the device ids, as does the device report.
        assertEquals(asked, requests("iploc/location").size());
        assertTrue(last("iploc/checkMenus"), last("iploc/checkMenus").contains("&province=广东省") && last("iploc/checkMenus").contains(uids));
        assertTrue(last("device/report").contains(uids));
        back();
        back();
        SharedPreferences loc = prefs("locInfo");
        // Rewrites the stored lastTime to 86 400 s plus 1 s before now (86_401_000 ms), so the
        // kept location is more than a day old and the next start asks again.
        loc.edit().putString("ipLocation", loc.getString("ipLocation", "").replaceAll("\"lastTime\":\\d+", "\"lastTime\":" + (System.currentTimeMillis() - 86_401_000L))).commit();
        home();
        assertTrue(requests("iploc/location").size() > asked);
    }

    @Test
    public void networkChangeReachesEveryOpenPage() throws Exception {
        home();
        call(main.homeFragment, "closeLdPageLoading", true);
        LdH5Activity page = openPage("{\"url\":\"sp5My/orders.htm\"}");
        WebView pageWeb = web(page);
        // The opened page reports a load error (code -2) for its own URL.
        shadowOf(pageWeb).getWebViewClient().onReceivedError(pageWeb, -2, "offline", base + "sp5My/orders.htm");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the tab page is told syncNetworkState(0) and the page that failed
        // shows about:blank.
        shadowOf(cm).setActiveNetworkInfo(null);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.idle(300);
        assertEquals("javascript:syncNetworkState(0)", js(main.homeFragment));
        assertEquals("about:blank", js(page));
        // Once Wi-Fi is connected, the tab page is told 1 and the failed page loads its URL again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.idle(300);
        assertEquals("javascript:syncNetworkState(1)", js(main.homeFragment));
        assertEquals(base + "sp5My/orders.htm", js(page));
    }

    @Test
    public void pushOpensItsPageOnceTheHomeIsShown() {
        home();
        Instrumentation system = ReflectionHelpers.getField(main, "mInstrumentation");
        // An empty push, then a push with a URL, then a plain resume: only the second opens a
        // page, and the resume after it opens none.
        for (String data : new String[]{"", "{\"url\":\"sp5My/msg.htm\"}", null}) {
            if (data != null) launch(new Intent().putExtra("is_push", true).putExtra("data", data));
            system.callActivityOnResume(main);
            app.idle(300);
        }
        long pages = app.activities.stream().filter(a -> a instanceof LdH5Activity).count();
        assertEquals(1, pages);
        assertEquals(base + "sp5My/msg.htm", js(app.top()));
    }

    @Test
    public void pageHeaderSitsBelowTheStatusBarByItsHeight() throws Exception {
        home();
        View header = openPage("{\"url\":\"sp5My/set.htm\",\"title\":\"设置\"}").findViewById(R.id.my_header);
        Resources res = ctx.getResources();
        // The status bar height comes from the platform's "status_bar_height" dimension.
        int statusBar = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals(statusBar, header.getPaddingTop());
        // The padding is the status bar height in pixels, not the screen density.
        assertNotEquals(res.getDisplayMetrics().densityDpi, header.getPaddingTop());
    }
}
