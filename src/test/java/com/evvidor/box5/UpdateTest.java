/*
 * Tests the self-update check and page-requested downloads against the local server. start() picks
 * a channel. The automatic check and the checkLdVersion script call show dialogs, which dialogs()
 * reads. Accepting the offer, or calling doMyDlsometh, queues LdOutterService, which runService()
 * runs by hand until it stops itself. The service's next started activity is built as
 * PermissionActivity by install(). That activity either asks for install permission with request
 * 353 or starts the installer's ACTION_VIEW intent, which assertInstalled checks.
 */
package com.evvidor.box5;

import static com.evvidor.box5.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ald.skb.service.LdOutterService;
import ald.skb.ui.LdH5Activity;
import ald.skb.ui.PermissionActivity;
import app.common.ActivityStackManager;
import app.common.PrefsStore;

/** Self-update and downloads: the version check (manual and at start), the download and the install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The version description the offer dialog shows; offer() waits for it.
     */
    static final String DESC = "新增商城频道，修复若干问题";
    final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app on a channel saved as its override (0: the manifest's, through the privacy dialog). */
    AppDriver start(int channel) {
        // Called first so that a test never starts on activities or a permission flag left from
        // before.
        close(); // what an earlier test left
        if (channel > 0) {
            PrefsStore.savePopChannel(app, channel);
            app.onCreate(); // the saved channel is read when the process starts
        }
        AppDriver d = new AppDriver().start(null).idle(1000);
        if (channel == 0) click(app.getString(R.string.privacy_agree));
        // The extra 3 s let the start's background work, including the automatic check, finish
        // before the test looks.
        return d.idle(3000);
    }

    /** Closes the app and resets a static that Robolectric's reset leaves, for the next test. */
    @After
    public void close() {
        ActivityStackManager.exit(0);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    static void click(String text) {
        find(dialog().getWindow().getDecorView(), Button.class, text).performClick();
        // Runs what the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> offer() {
        until(() -> dialogs().contains(DESC));
        return dialogs();
    }

    /** Texts of all dialogs showing. */
    static List<String> dialogs() {
        List<String> out = new ArrayList<>();
        // getShownDialogs also lists dialogs already dismissed, hence the isShowing filter.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    LdH5Activity openPage(AppDriver d) throws Exception {
        // The relative url opens a new activity; the cast fails if the top isn't an LdH5Activity.
        call(d.top(), "openLdNewWin", "{\"url\":\"sp5Mall/detail.htm\"}");
        return (LdH5Activity) d.idle(500).top();
    }

    /** Runs the service the app started last, as the system would, until it stops itself. */
    Intent runService() throws Exception {
        // Takes the newest queued service start, so each call consumes the start made by the step
        // before it.
        Intent it = shadowOf(app).getNextStartedService();
        LdOutterService s = Robolectric.buildService(LdOutterService.class, it).create().startCommand(0, 1).get();
        until(() -> shadowOf(s).isStoppedBySelf());
        // Fails the test if the service never stopped itself.
        assertTrue(shadowOf(s).isStoppedBySelf());
        return it;
    }

    /** The activity the download started, built here so that what it starts stays unread. */
    PermissionActivity install() {
        // setup runs create, start and resume on the intent the service queued.
        return Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The installer's intent among the activities started (a permission request is one too), or null. */
    Intent installIntent() {
        // Drains every queued start, skipping others such as the permission request, and returns
        // the first ACTION_VIEW found.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        return null;
    }

    void assertInstalled(File apk) throws Exception {
        Intent view = installIntent();
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("content://com.evvidor.box5.fileprovider/external" + apk.getAbsolutePath().substring(Environment.getExternalStorageDirectory().getAbsolutePath().length()), view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A zip file begins with the bytes PK.
        assertEquals('P', Files.readAllBytes(apk.toPath())[0]); // the zip the server sent
    }

    @Test
    public void manualCheckFromTabOnNewest() throws Exception {
        // Channel 0 keeps the manifest's channel, whose newest version is already installed.
        AppDriver d = start(0);
        assertEquals(List.of(), dialogs()); // the automatic check is silent on the newest version
        long t0 = SystemClock.uptimeMillis();
        // The argument is the text of the progress dialog shown during the check.
        call(d.top(), "checkLdVersion", "正在检查");
        assertEquals(List.of("正在检查"), dialogs());
        until(() -> toast() != null);
        // The answer is not shown before 1.5 s have passed, however fast the server replies.
        assertTrue(SystemClock.uptimeMillis() - t0 >= 1500);
        assertEquals("您的版本已经是最新的,无需升级", toast());
        assertEquals(List.of(), dialogs());
    }

    @Test
    public void checkFailsOnChannelServerDoesNotKnow() throws Exception {
        AppDriver d = start(1000003); // the server answers 404 for its version
        assertEquals(List.of(), dialogs()); // the automatic check is silent on failure
        LdH5Activity page = openPage(d);
        // An empty text falls back to the default progress text checked below.
        call(page, "checkLdVersion", "");
        List<String> progress = new ArrayList<>(); // it may have closed already: the server answers at once
        // The latest dialog is read directly because dialogs() drops it once dismissed.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), progress);
        assertEquals(List.of("加载中..."), progress);
        until(() -> toast() != null);
        assertEquals("版本信息获取失败", toast());
        assertEquals(List.of(), dialogs());
    }

    @Test
    public void automaticCheckOffersNewerOnce() throws Exception {
        AppDriver d = start(1000002);
        // Title with the version name, the description, then the two buttons.
        assertEquals(List.of("发现新版本 1.1.0", DESC, "以后再说", "立即升级"), offer());
        click("以后再说");
        assertEquals(List.of(), dialogs());

        call(openPage(d), "checkLdVersion", "正在检查"); // a manual check offers it again (the progress closed)
        assertEquals(List.of("发现新版本 1.1.0", DESC, "以后再说", "立即升级"), offer());
        click("以后再说");

        // A restart in the same process keeps the preferences. The test expects no offer, so a
        // declined version is offered automatically only once.
        ActivityStackManager.exit(0);
        d = new AppDriver().start(null).idle(3000);
        assertTrue(d.top() instanceof ald.skb.ui.MainActivity);
        assertEquals(List.of(), dialogs());
    }

    @Test
    public void acceptedUpdateDownloadsAndInstalls() throws Exception {
        start(1000002);
        // With permission already granted, PermissionActivity starts the installer and finishes
        // without asking.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        offer();
        click("立即升级");
        Intent svc = runService();
        // The version code and package name travel to the service as extras.
        assertEquals(2, svc.getIntExtra("vncode", 0));
        assertEquals("com.evvidor.box5", svc.getStringExtra("packageName"));
        PermissionActivity perm = install();
        File apk = new File(perm.getIntent().getStringExtra("apkFilePath"));
        assertTrue(perm.isFinishing());
        // The file is named from the app name and the offered version name.
        assertEquals("box5-1.1.0.apk", apk.getName());
        assertInstalled(apk);
    }

    @Test
    public void pageDownloadAsksInstallPermission() throws Exception {
        AppDriver d = start(0);
        String base = app.getString(R.string.base_url);
        // The page's id, name, spareType, packageName and vncode reach the service as extras of
        // the same names.
        call(d.top(), "doMyDlsometh", "{\"id\":7,\"url\":\"" + base + "apk/game-2.apk\",\"name\":\"游戏\",\"spareType\":1,"
                + "\"packageName\":\"com.x.game\",\"vncode\":21}");
        Intent svc = runService();
        assertEquals("7 游戏 1 com.x.game 21", svc.getIntExtra("id", 0) + " " + svc.getStringExtra("name") + " "
                + svc.getIntExtra("spareType", 0) + " " + svc.getStringExtra("packageName") + " " + svc.getIntExtra("vncode", 0));
        PermissionActivity perm = install();
        // The ask is made under request code 353, which the answer below must match.
        assertEquals(353, shadowOf(perm).getLastRequestedPermission().requestCode);
        perm.onRequestPermissionsResult(353, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        String msg = "升级新版本安装应用需要打开“未知来源权限”，请去“设置”中开启权限";
        assertEquals(List.of("温馨提示", msg, "取消", "开启"), dialogs());
        for (boolean grant : new boolean[]{false, true}) { // refused in the settings, then allowed
            click("开启");
            Intent set = shadowOf(perm).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, set.getAction());
            assertEquals("package:com.evvidor.box5", set.getDataString());
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(grant);
            // Both rounds return RESULT_CANCELED, so the dialog's fate depends on the permission
            // now granted, not on the result code.
            shadowOf(perm).receiveResult(set, Activity.RESULT_CANCELED, null);
            assertEquals(!grant, dialogs().contains(msg));
        }
        // Once allowed, the activity finishes and the installer's intent has been started.
        assertTrue(perm.isFinishing());
        assertInstalled(new File(perm.getIntent().getStringExtra("apkFilePath")));
    }

    @Test
    public void failedOrMistakenDownloadInstallsNothing() throws Exception {
        AppDriver d = start(0);
        call(d.top(), "doMyDlsometh", "{\"url\":\"" + app.getString(R.string.base_url) + "apk/none.zip\"}"); // 404
        // A 404 still lets the service stop itself, and nothing is installed.
        runService();
        // Malformed JSON starts neither a service nor an activity.
        call(d.top(), "doMyDlsometh", "{\"url\":"); // not JSON
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());

        // refused: 取消 closes the ask, nothing installed
        call(d.top(), "doMyDlsometh", "{\"url\":\"" + app.getString(R.string.base_url) + "apk/a.apk\"}");
        runService();
        PermissionActivity perm = install();
        perm.onRequestPermissionsResult(353, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        // Cancelling the denial dialog finishes the activity without starting the installer.
        click("取消");
        assertTrue(perm.isFinishing());
        assertNull(installIntent());
    }
}
