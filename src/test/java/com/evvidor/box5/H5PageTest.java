/*
 * Robolectric tests of what a page opened in a new window can do through its bridge, plus helpers
 * that BridgeTest imports statically. home() starts the app and agrees to the privacy dialog, and
 * open() calls openLdNewWin on a page and builds the activity it started. The tests then check
 * views by id, the shadow WebView's last load and the queue of started intents. Page paths are
 * relative to the base_url string resource.
 */
package com.evvidor.box5;

import static com.evvidor.box5.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import app.common.ActivityStackManager;
import cn.evtavik.view.H5View;

/** LdH5Activity's jobs, run through the bridge of pages the app opened (JSON in the pages' own single-quote form). */
@RunWith(RobolectricTestRunner.class)
public class H5PageTest {
    /** Leaves no activity of the app open for the next test (the app's statics outlive a test in this JVM). */
    @After
    public void exit() {
        ActivityStackManager.exit(0);
    }

    /** Starts the app, agrees to the privacy dialog and waits for the home tab. */
    static AppDriver home() {
        // Resets the statics a previous test may have set, so this start shows the privacy dialog
        // again and begins with no effect id.
        TycApplication.appStarted = false;
        TycApplication.effectId = "";
        AppDriver app = new AppDriver().start(null).idle(1000);
        // After one second of looper time the privacy dialog must be the latest shown dialog. Its
        // agree button is found by its text.
        find(dialog().getWindow().getDecorView(), Button.class, app.top().getString(R.string.privacy_agree)).performClick();
        // Five more seconds of looper time let the home tab load.
        return app.idle(5000);
    }

    /** A page opens a new window, as its openLdNewWin does. */
    static Activity open(AppDriver app, Activity from, String json) throws Exception {
        // Calls openLdNewWin on the opener's bridge. follow() then builds the started activity and
        // returns it as the new top.
        call(from, "openLdNewWin", json);
        return app.follow();
    }

    /**
     * Gives a page path as the app resolves it: the base_url string resource with the path
     * appended.
     */
    static String url(String path) {
        return RuntimeEnvironment.getApplication().getString(R.string.base_url) + path;
    }

    static ShadowWebView sw(Activity a) {
        return shadowOf(web(a));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Sends only a back key-down, with no key-up.
     */
    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Takes the next started intent off the queue, so each intent is seen once and null means none
     * is left.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A finger pulls the page down by 500 px. */
    static void drag(View v) {
        // All events share one time and x of 100. y runs from 100 to 600 in steps of 50, giving 11
        // events: action 0 (down) at 100, action 2 (move) from 150 to 550, and action 1 (up) at
        // 600.
        long t = SystemClock.uptimeMillis();
        for (int y = 100; y <= 600; y += 50)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 100 ? 0 : y == 600 ? 1 : 2, 100, y, 0));
    }

    @Test
    public void openLdNewWinOpensThePage() throws Exception {
        AppDriver app = home();
        Activity main = app.top();
        // With pullDownEnabled true, the H5 view is enabled.
        Activity a = open(app, main, "{'url':'sp5Home/a.htm','title':'A','pullDownEnabled':true}");
        assertEquals(url("sp5Home/a.htm"), js(a));
        assertEquals("A", text(a, R.id.second_title));
        assertEquals(View.VISIBLE, vis(a, R.id.my_header));
        assertTrue(a.findViewById(R.id.myH5View).isEnabled());
        // the page's renderer died: a new WebView with the bridge loads the page again
        WebView dead = web(a);
        // onRenderProcessGone returns true and the dead WebView is destroyed. A new WebView with
        // the bridge then loads the same URL.
        assertTrue(sw(a).getWebViewClient().onRenderProcessGone(dead, null));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertNotSame(dead, web(a));
        assertNotNull(api(a));
        assertEquals(url("sp5Home/a.htm"), js(a));
        // a page opens an http page as it is
        Activity b = open(app, a, "{'url':'http://127.0.0.1:1/b.htm'}");
        assertEquals("http://127.0.0.1:1/b.htm", js(b));
    }

    @Test
    public void openOptions() throws Exception {
        AppDriver app = home();
        Activity main = app.top();
        // out-link: no bridge, close button, progress bar, title from the page with titleMode 1
        Activity o = open(app, main, "{'url':'https://x.org/o.htm','title':'O','isOut':true,'btnMode':1,'titleMode':1}");
        assertNull(api(o));
        View backWrap = (View) o.findViewById(R.id.back_white).getParent(), closeWrap = (View) o.findViewById(R.id.btn_close_page).getParent();
        assertEquals(View.GONE, backWrap.getVisibility());
        assertEquals(View.VISIBLE, closeWrap.getVisibility());
        assertEquals(View.GONE, vis(o, R.id.myLoadingPage));
        // With titleMode 1, the header title follows the WebView's title once progress is
        // reported, and the progress bar is visible at 50.
        sw(o).pushEntryToHistory("Page title"); // the shadow WebView's title
        sw(o).getWebChromeClient().onProgressChanged(web(o), 50);
        assertEquals("Page title", text(o, R.id.second_title));
        assertEquals(View.VISIBLE, vis(o, R.id.h5PageProgressBar));
        closeWrap.performClick();
        assertTrue(o.isFinishing());
        // btnMode 0 keeps the back button, titleMode 0 the given title; back goes back in the page first
        Activity p = open(app, main, "{'url':'https://x.org/p.htm','title':'P','isOut':true}");
        assertEquals(View.VISIBLE, ((View) p.findViewById(R.id.back_white).getParent()).getVisibility());
        // With two history entries and progress reported, the given title P stays.
        sw(p).pushEntryToHistory("Other");
        sw(p).pushEntryToHistory("Other");
        sw(p).getWebChromeClient().onProgressChanged(web(p), 50);
        assertEquals("P", text(p, R.id.second_title));
        // While the WebView can go back, back calls goBack once and the activity stays. Once it
        // cannot, back finishes the activity.
        back(p);
        assertEquals(1, sw(p).getGoBackInvocations());
        assertFalse(p.isFinishing());
        sw(p).setCanGoBack(false);
        back(p);
        assertTrue(p.isFinishing());
        // no header; syncLogin loads the loader script that hands the page on to openLdLocal
        Activity s = open(app, main, "{'url':'sp5Home/s.htm','showHeader':false,'syncLogin':true}");
        assertEquals(View.GONE, vis(s, R.id.my_header));
        assertTrue(sw(s).getLastLoadDataWithBaseURL().data.contains("window.androidLdApi.openLdLocal(JSON.stringify({\"url\":\"sp5Home\\/s.htm\""));
        // isOutApp hands the URL to another app; an empty url or a broken JSON opens nothing
        call(s, "openLdNewWin", "{'url':'https://x.org/app','isOutApp':true}");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://x.org/app", view.getDataString());
        // An empty url and a truncated JSON start nothing. started() already took the view intent,
        // so null means neither call started one.
        call(s, "openLdNewWin", "{'url':''}");
        call(s, "openLdNewWin", "{'url':");
        assertNull(started());
    }

    @Test
    public void headerFromThePage() throws Exception {
        AppDriver app = home();
        Activity main = app.top();
        Activity a = open(app, main, "{'url':'sp5Home/a.htm','title':'A'}");
        call(a, "closeLdPageLoading", true);
        call(a, "updateLdHeaderTitle", "New");
        // An empty title does not replace New.
        call(a, "updateLdHeaderTitle", "");
        assertEquals("New", text(a, R.id.second_title));
        // The button takes its name and the #ff0000 colour, read as the opaque 0xffff0000.
        call(a, "updateLdHeaderBtn", "{'name':'Save','color':'#ff0000'}");
        TextView right = a.findViewById(R.id.btn_right);
        assertEquals("Save", right.getText().toString());
        assertEquals(0xffff0000, right.getCurrentTextColor());
        // a colour the parser refuses keeps the one before
        call(a, "updateLdHeaderBtn", "{'name':'Keep','color':'#f00'}");
        assertEquals("Keep", right.getText().toString());
        assertEquals(0xffff0000, right.getCurrentTextColor());
        // A tap on the button sends syncPageContent('onRightBtnTap') to the page, and an empty
        // string hides the button.
        right.performClick();
        assertEquals("javascript:syncPageContent('onRightBtnTap')", js(a));
        call(a, "updateLdHeaderBtn", "");
        assertEquals(View.GONE, right.getVisibility());
        // two taps on the title: only a double tap scrolls to the top
        WebView w = web(a);
        w.scrollTo(0, 500);
        View title = a.findViewById(R.id.second_title);
        // Touch downs on the title land at event times 1000, 2000 and 2100, so the gaps are 1000
        // and 100 ms. Only the touch at 2100 scrolls the page from 500 back to 0.
        for (long t : new long[] {1000, 2000, 2100}) {
            title.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            app.idle(500);
            assertEquals(t < 2100 ? 500 : 0, w.getScrollY());
        }
        ((View) a.findViewById(R.id.back_white).getParent()).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void loadingViewFailureReloadAndTimeout() throws Exception {
        AppDriver app = home();
        Activity main = app.top();
        // This page is opened first and never reports loaded; it is checked at the end for the
        // timeout.
        Activity slow = open(app, main, "{'url':'sp5Home/slow.htm'}");
        Activity a = open(app, main, "{'url':'sp5Home/a.htm'}");
        // A new page shows its loading view until it reports.
        assertEquals(View.VISIBLE, vis(a, R.id.myLoadingView));
        // Reporting failure shows the fail view with the net_timeout text.
        call(a, "closeLdPageLoading", false);
        assertEquals(View.VISIBLE, vis(a, R.id.myFailView));
        assertEquals(a.getString(R.string.net_timeout), text(a, R.id.myFailText));
        // A load error replaces the page with about:blank. The reload button then shows the
        // loading view again and loads the page's URL.
        sw(a).getWebViewClient().onReceivedError(web(a), -2, "", "");
        assertEquals("about:blank", js(a));
        a.findViewById(R.id.myReloadBtn).performClick();
        assertEquals(View.VISIBLE, vis(a, R.id.myLoadingView));
        assertEquals(url("sp5Home/a.htm"), js(a));
        // Once reported loaded, the loading page is gone after 500 ms of looper time.
        call(a, "closeLdPageLoading", true);
        app.idle(500);
        assertEquals(View.GONE, vis(a, R.id.myLoadingPage));
        // a load error after the page loaded changes nothing
        sw(a).getWebViewClient().onReceivedError(web(a), -2, "", "");
        app.idle(1500);
        assertEquals(View.GONE, vis(a, R.id.myLoadingPage));
        // without network a load error shows the no-network text
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Activity b = open(app, main, "{'url':'sp5Home/b.htm'}");
        sw(b).getWebViewClient().onReceivedError(web(b), -2, "", "");
        // The fail view is still hidden 500 ms after the error. By 600 ms later, the fail text is
        // net_exception_slow.
        app.idle(500);
        assertEquals(View.GONE, vis(b, R.id.myFailView));
        app.idle(600);
        assertEquals(b.getString(R.string.net_exception_slow), text(b, R.id.myFailText));
        // the first page never answered: it fails by itself 25 s after it opened
        assertEquals(View.GONE, vis(slow, R.id.myFailView));
        // Real time passes here, not only looper time. The test sleeps 25 s and then runs the
        // looper once more, after which the unanswered page shows its fail view.
        Thread.sleep(25000);
        app.idle(100);
        assertEquals(View.VISIBLE, vis(slow, R.id.myFailView));
    }

    @Test
    public void pullDownRefresh() throws Exception {
        AppDriver app = home();
        Activity main = app.top();
        Activity a = open(app, main, "{'url':'sp5Home/a.htm'}");
        H5View h5 = a.findViewById(R.id.myH5View);
        // A drag before pulling is enabled starts no refresh.
        drag(h5);
        assertFalse(h5.isRefreshing());
        call(a, "setLdPullDownEnabled", true);
        // After a load error, a drag with pulling enabled starts a refresh that reloads the page's
        // URL, and onPageFinished for that URL ends it.
        sw(a).getWebViewClient().onReceivedError(web(a), -2, "", "");
        drag(h5);
        assertTrue(h5.isRefreshing());
        assertEquals(url("sp5Home/a.htm"), js(a));
        sw(a).getWebViewClient().onPageFinished(web(a), url("sp5Home/a.htm"));
        assertFalse(h5.isRefreshing());
        app.idle(1000);
        call(a, "closeLdPageLoading", true);
        // setLdRefreshing true shows the refresh and sends syncPageContent('onRefresh'); false
        // ends it.
        call(a, "setLdRefreshing", true);
        assertTrue(h5.isRefreshing());
        assertEquals("javascript:syncPageContent('onRefresh')", js(a));
        call(a, "setLdRefreshing", false);
        assertFalse(h5.isRefreshing());
    }

    @Test
    public void keybackFunctionsDecideWhatBackDoes() throws Exception {
        AppDriver app = home();
        Activity main = app.top();
        Activity a = open(app, main, "{'url':'sp5Home/a.htm'}");
        call(a, "closeLdPageLoading", true);
        call(a, "setLdKeybackFunc", "f()");
        // Setting the dl function shows the header mask.
        call(a, "setLdKeybackDlFunc", "d()");
        assertEquals(View.VISIBLE, vis(a, R.id.my_header_mask));
        // The first back runs d() and the next runs f(), so d() is not run a second time.
        back(a);
        assertEquals("javascript:d()", js(a));
        back(a);
        assertEquals("javascript:f()", js(a));
        // noback.d() is not run by back: the last load stays javascript:f().
        call(a, "setLdKeybackDlFunc", "noback.d()");
        back(a);
        assertEquals("javascript:f()", js(a));
        // An empty dl function hides the mask after 500 ms, and keyback() as the dl function does
        // not show it again.
        call(a, "setLdKeybackDlFunc", "");
        app.idle(500);
        assertEquals(View.GONE, vis(a, R.id.my_header_mask));
        call(a, "setLdKeybackDlFunc", "keyback()");
        assertEquals(View.GONE, vis(a, R.id.my_header_mask));
        // clearLdKeybackFunc drops g(), so the next back finishes the activity.
        call(a, "setLdKeybackFunc", "g()");
        call(a, "clearLdKeybackFunc");
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void closeLdPageRunsTheCallbackInTheOpener() throws Exception {
        AppDriver app = home();
        Activity main = app.top();
        // The home tab reports loaded first, so a callback meant for it would appear as its last
        // load.
        call(main, "closeLdPageLoading", true);
        Activity a = open(app, main, "{'url':'sp5Home/a.htm'}");
        call(a, "closeLdPageLoading", true);
        Activity b = open(app, a, "{'url':'sp5Home/b.htm'}");
        // closeLdPage finishes b and runs fromB() in a, its opener, not in main.
        call(b, "closeLdPage", "fromB()");
        app.idle(100);
        assertTrue(b.isFinishing());
        assertEquals("javascript:fromB()", js(a));
        assertNotEquals("javascript:fromB()", js(main));
        Activity c = open(app, a, "{'url':'sp5Home/c.htm'}");
        // An empty callback closes c and runs nothing in a, whose last load stays fromB().
        call(c, "closeLdPage", "");
        app.idle(100);
        assertTrue(c.isFinishing());
        assertEquals("javascript:fromB()", js(a));
        // Closing a runs its callback in main, the window that opened a.
        call(a, "closeLdPage", "fromA()");
        app.idle(100);
        assertEquals("javascript:fromA()", js(main));
    }

    @Test
    public void localPagesAndRedirectHome() throws Exception {
        AppDriver app = home();
        Activity main = app.top();
        Activity a = open(app, main, "{'url':'sp5Home/a.htm','title':'A'}");
        call(a, "closeLdPageLoading", true);
        call(a, "updateLdHeaderBtn", "{'name':'Save'}");
        call(a, "setLdKeybackFunc", "f()");
        // openLdLocal stays in the same activity: it loads the page, sets the title L, hides the
        // right button and shows the loading view again.
        call(a, "openLdLocal", "{'url':'sp5Home/l.htm','title':'L'}");
        assertEquals(url("sp5Home/l.htm"), js(a));
        assertEquals("L", text(a, R.id.second_title));
        assertEquals(View.GONE, vis(a, R.id.btn_right));
        assertEquals(View.VISIBLE, vis(a, R.id.myLoadingView));
        call(a, "openLdLocal", "https://x.org/l.htm");
        // A JSON url that is already https is loaded as it is.
        call(a, "openLdLocal", "{'url':'https://x.org/l.htm'}");
        assertEquals("https://x.org/l.htm", js(a));
        // MainActivity (singleTask) gets the redirect as a new intent: an unknown code shows the first tab
        call(a, "redirectToLdHome", "nosuch");
        // started() takes the redirect intent off the queue before follow() could build a new
        // MainActivity from it, and hands it to the existing one instead.
        new Instrumentation().callActivityOnNewIntent(main, started());
        app.idle(100);
        assertEquals(url("sp5Home/index.htm"), js(main));
        // Back then finishes a, even though f() was set as its keyback function before
        // openLdLocal.
        back(a);
        assertTrue(a.isFinishing());
    }
}
