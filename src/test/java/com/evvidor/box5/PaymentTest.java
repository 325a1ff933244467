/*
 * Tests each payment bridge method, calling it from a page and checking which scripts reach that
 * page and the home tab. The Js shadow, installed for every WebView by @Config, records each
 * loaded URL; open() starts the app, opens a pay page from the home tab and clears those records.
 * The tests queue the next answer of each payment SDK (PayTask.setNextAnswer,
 * PayUtil.setNextOrder, UPPayAssistEx.setNextResult) before acting. Then answer() finishes the SDK
 * screen and passes its result back to the page, while wxAnswer replays WeChat's reply through the
 * entry activity. install adds apps to the package manager, and started drains the queue of
 * started intents, so each test reads only intents that are new.
 */
package com.evvidor.box5;

import static com.evvidor.box5.AppDriver.call;
import static com.evvidor.box5.AppDriver.toast;
import static com.evvidor.box5.AppDriver.until;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.frequency;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

import com.alipay.sdk.app.PayTask;
import com.evvidor.box5.wxapi.WXPayEntryActivity;
import com.pay.paytypelibrary.OrderInfo;
import com.pay.paytypelibrary.PayUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unionpay.UPPayAssistEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ald.skb.ui.BaseActivity;
import ald.skb.ui.MainActivity;

/** Payments run from a page's bridge: the home tab and an LdH5Activity it opened. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentTest.Js.class)
public class PaymentTest {
    /**
     * A WeChat pay order whose seven fields are checked one by one after each wxLdPay.
     */
    static final String WX_PAY = "{\"appid\":\"wxp\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1700\",\"sign\":\"s1\"}";
    /**
     * What a page is told after a successful pay; CANCEL is what it is told when a pay is dropped.
     */
    static final String PAID = "javascript:syncPageContent('thirdPayResult','{\"result\":0}')";
    static final String CANCEL = "javascript:syncPageContent('onCancelPay')";

    /** Keeps every script the native side loads into a page (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class Js extends ShadowWebView {
        /**
         * One list per WebView shadow, so each page's scripts are kept apart.
         */
        final List<String> calls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            calls.add(url);
            // The super call keeps ShadowWebView's own last-URL record working for other tests.
            super.loadUrl(url);
        }
    }

    AppDriver app;
    MainActivity main;
    BaseActivity page;

    @After
    public void close() {
        TycApplication.appStarted = false; // the next test (of any class) starts the app anew
    }

    /** Starts the app, agrees to the privacy dialog if asked, waits for home and opens a page from the home tab. */
    void open() throws Exception {
        TycApplication.appStarted = false; // statics outlive a test in this JVM
        // The driver starts StartActivity with no intent and idles 1 s.
        app = new AppDriver().start(null).idle(1000);
        if (AppDriver.dialog() != null)
            AppDriver.find(AppDriver.dialog().getWindow().getDecorView(), Button.class, app.top().getString(R.string.privacy_agree)).performClick();
        // 5 s lets the welcome screen give way to the home tab.
        app.idle(5000);
        main = (MainActivity) app.top();
        call(main, "closeLdPageLoading", true); // each page reports itself loaded, as a page does
        call(main, "openLdNewWin", "{\"url\":\"sp5Pay/index.htm\"}");
        // After 100 ms the newly opened page is on top.
        page = (BaseActivity) app.idle(100).top();
        call(page, "closeLdPageLoading", true);
        // Toasts and recorded scripts from start-up are dropped, so assertions count only what the
        // payment causes.
        ShadowToast.reset();
        js(main).clear();
        js(page).clear();
    }

    /** The scripts the page was told so far. */
    static List<String> js(Activity a) {
        // The cast works only because @Config installs Js for every WebView.
        return ((Js) Shadow.extract(AppDriver.web(a))).calls;
    }

    static boolean waiting(BaseActivity a) {
        // A payment is waiting only while the flag is set and a dialog is shown.
        return a.isWxPaying && AppDriver.dialog() != null;
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app; WeChat with its signature and the build info its SDK reads. */
    static void install(String pkg) throws Exception {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        if (pkg.equals("com.tencent.mm")) {
            // The signature string is read by reflection from the WeChat SDK's own class, so the
            // installed package carries that exact value.
            Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
            sig.setAccessible(true);
            p.signatures = new Signature[]{new Signature((String) sig.get(null))};
            Bundle meta = p.applicationInfo.metaData = new Bundle();
            // Build info the SDK reads from the installed app's metadata: an SDK version number
            // and a pay entry class name.
            meta.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
            meta.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay");
        }
        shadowOf(ctx().getPackageManager()).installPackage(p);
    }

    /** The activities started since the last look (those of other apps are recorded only). */
    static List<Intent> started() {
        List<Intent> all = new ArrayList<>();
        // Takes intents until the queue is empty, so calling it also discards earlier ones.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) all.add(i);
        return all;
    }

    /** WeChat answers the app: starts its entry activity with the response, as WeChat does. */
    static void wxAnswer(AppDriver app, Class<?> entry, BaseResp resp) {
        Bundle b = new Bundle();
        resp.toBundle(b);
        // Besides the response fields, the intent carries WeChat's token key, package name and a
        // checksum computed by the SDK's own routine for that package.
        ctx().startActivity(new Intent(ctx(), entry).putExtras(b).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, 0, "com.tencent.mm")));
        app.follow();
    }

    /** The started SDK screen (cashier, UnionPay) closes; its answer goes back to the page. */
    Activity answer() {
        Activity sdk = app.follow();
        // The SDK activity's own intent stands for the request, and its result code and data go to
        // the page as an activity result.
        shadowOf(page).receiveResult(sdk.getIntent(), shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        return sdk;
    }

    @Test
    public void aliPay() throws Exception {
        open();
        // The first call comes from the home tab and the others from the page; each shows one
        // progress dialog and closes it.
        String[] answers = {null, "4000", "9000"}; // unpaid (the stand-in's own answer), failed, paid
        for (int i = 0; i < 3; i++) {
            if (answers[i] != null) PayTask.setNextAnswer(Collections.singletonMap("resultStatus", answers[i]));
            int shown = ShadowDialog.getShownDialogs().size();
            call(i == 0 ? main : page, "aliLdPay", "order=" + i);
            until(() -> AppDriver.dialog() == null);
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // the progress, closed again
            assertNull(AppDriver.dialog());
        }
        // The home tab is told only of the unpaid run; the page hears only the paid one, and
        // "4000" tells it nothing.
        assertEquals(singletonList(CANCEL), js(main));
        assertEquals(singletonList("javascript:syncPageContent('aliPayResult','{\"result\":0}')"), js(page));
    }

    @Test
    public void weChatPay() throws Exception {
        open();
        // Without WeChat installed, and then with bad JSON, the same toast appears and no payment
        // waits.
        for (String json : new String[]{WX_PAY, "{\"appid\":\"wxp\""}) { // WeChat missing, then bad JSON
            ShadowToast.reset();
            call(page, "wxLdPay", json);
            assertEquals("请检查是否安装微信", toast());
            assertFalse(page.isWxPaying || AppDriver.dialog() != null);
            install("com.tencent.mm");
        }
        String[] told = {"javascript:syncPageContent('wxPayResult','{\"result\":0,\"appid\":\"wxp\"}')", CANCEL, null, null, null};
        // Paired with told: OK reports the result with appid, a user cancel reports CANCEL, and
        // denied, comm errors and a non-payment answer report nothing.
        int[] errCodes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_COMM, 0};
        for (int i = 0; i < told.length; i++) {
            // Drains older intents, so get(0) below is the request to WeChat.
            started();
            call(page, "wxLdPay", WX_PAY);
            assertTrue(waiting(page));
            PayReq req = new PayReq();
            // The pay request sent to WeChat is rebuilt from its extras.
            req.fromBundle(started().get(0).getExtras());
            assertEquals(asList("wxp", "p1", "pp1", "Sign=WXPay", "n1", "1700", "s1"),
                    asList(req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
            js(page).clear();
            BaseResp resp = i < 4 ? new PayResp() : new SendAuth.Resp(); // 3: an answer that is no payment
            resp.errCode = errCodes[i];
            wxAnswer(app, WXPayEntryActivity.class, resp);
            assertEquals(told[i] == null ? emptyList() : singletonList(told[i]), js(page));
            assertFalse(waiting(page));
        }
        // No pay result or cancel ever reaches the home tab.
        assertEquals(0, frequency(js(main), told[0]) + frequency(js(main), CANCEL));
    }

    @Test
    public void cashier() throws Exception {
        open();
        // As the toasts show, code 02020004 needs Alipay and 02010005 needs WeChat; with neither
        // installed, nothing waits.
        call(page, "sandLdPay", "{\"product_code\":\"02020004\"}");
        assertEquals("请检查是否已安装支付宝", toast());
        call(page, "sandLdPay", "{\"product_code\":\"02010005\"}");
        assertEquals("请检查是否已安装微信", toast());
        assertFalse(waiting(page));
        String[] results = {"success", "cancel", "fail"};
        String[] told = {"javascript:syncPageContent('thirdPayResult',{\"result\":0})", "javascript:syncPageContent('onCancelPay','')", null};
        for (int i = 0; i < 3; i++) {
            // Each run goes through two screens: the cashier returns the queued order, then
            // UnionPay is opened with its trade number.
            call(page, "sandLdPay", "{\"product_code\":\"02030001\"}");
            assertTrue(waiting(page));
            OrderInfo order = new OrderInfo();
            order.setProductCode("02030001");
            order.setTradeNo("T" + i);
            PayUtil.setNextOrder(order);
            // The cashier receives the page's JSON unchanged as "params".
            assertEquals("{\"product_code\":\"02030001\"}", answer().getIntent().getStringExtra("params"));
            assertTrue(waiting(page));
            UPPayAssistEx.setNextResult(results[i]);
            js(page).clear();
            assertEquals("T" + i, answer().getIntent().getStringExtra("tn"));
            // success reports thirdPayResult, cancel reports onCancelPay, and fail reports
            // nothing; in every case the wait ends.
            assertEquals(told[i] == null ? emptyList() : singletonList(told[i]), js(page));
            assertFalse(waiting(page));
        }
        call(page, "sandLdPay", "{\"product_code\":\"02030001\"}");
        // With no order queued, the cashier's close ends the wait and tells the page nothing.
        answer(); // no order
        assertFalse(waiting(page));
        assertTrue(js(page).isEmpty());
    }

    @Test
    public void cashierWeChatMiniProgram() throws Exception {
        open();
        install("com.tencent.mm");
        String[][] query = new String[1][];
        // Captures the selection arguments of the query the app makes to WeChat's provider to open
        // a mini program.
        shadowOf(ctx().getContentResolver()).setCursor(Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram"), new BaseCursor() {
            @Override
            public void setQuery(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                query[0] = args;
            }

            @Override
            public void close() {
            }
        });
        call(page, "sandLdPay", "{\"product_code\":\"02010005\"}");
        OrderInfo order = new OrderInfo();
        order.setProductCode("02010005");
        order.setWxAppId("wxm");
        order.setGhOriId("gh_pay");
        order.setPathUrl("pages/pay?");
        order.setTokenId("tk1");
        order.setMiniProgramType("0");
        PayUtil.setNextOrder(order);
        answer();
        // The path and the token are joined: "pages/pay?" + "token_id=tk1".
        assertEquals(asList("wxm", "gh_pay", "pages/pay?token_id=tk1", "0"), asList(query[0]).subList(0, 4));
        assertTrue(waiting(page));
        assertEquals(9, page.thirdBackFlag);
    }

    @Test
    public void payReturnLink() throws Exception {
        open();
        install("com.eg.android.AlipayGphone");
        // payCode=2 tells the page PAID and payCode=1 tells it CANCEL.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("box5://pay/sdalipayresult?payCode=2"));
        // The link resolves to StartActivity, as a return from Alipay would.
        assertEquals("ald.skb.ui.StartActivity", ctx().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        for (String told : new String[]{PAID, CANCEL}) {
            call(page, "sandLdPay", "{\"product_code\":\"02020004\"}");
            answer(); // the cashier hands over to Alipay
            js(page).clear();
            js(main).clear();
            int built = app.activities.size();
            app.start(link);
            assertEquals(singletonList(told), js(page));
            assertTrue(js(main).isEmpty());
            assertTrue(app.top().isFinishing());
            // The link builds just one activity, which finishes at once and never touches the home
            // tab.
            assertEquals(built + 1, app.activities.size()); // only the StartActivity for the link
            link.setData(Uri.parse("box5://pay/sdalipayresult?payCode=1"));
        }
    }

    /** The app goes to the background (WeChat in front) and the page comes back. */
    void leaveAndReturn() {
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        in.callActivityOnStop(page);
        in.callActivityOnStart(page);
        in.callActivityOnResume(page);
    }

    @Test
    public void returnFromWeChat() throws Exception {
        // Stored consent, so open() sees no privacy dialog.
        ctx().getSharedPreferences("first_pref", 0).edit().putBoolean("isFirstIn", false).putBoolean("agreePrivacy", true).commit();
        open(); // a later start: the user agreed to the privacy dialog before
        install("com.tencent.mm");
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(main); // under the page
        call(page, "wxLdPay", WX_PAY);
        String query = "javascript:syncPageContent('queryPayResultSilent','')";
        leaveAndReturn();
        leaveAndReturn();
        // Two returns after a WeChat pay send the silent result query only once.
        assertEquals(1, frequency(js(page), query));
        call(page, "sandLdPay", "{\"product_code\":\"02030001\"}");
        leaveAndReturn();
        // Returning after a cashier payment adds no further query.
        assertEquals(1, frequency(js(page), query));
    }
}
