/*
 * A base Activity that holds the shared screen, permission, dialog and bridge handling for the
 * app's pages. fullScreenMyPage stores the immersive and status-bar settings, and
 * onWindowFocusChanged applies them again each time the window regains focus. A permission request
 * runs checkPermissionGranted, then requestPermissions, then onRequestPermissionsResult, then
 * either the stored listener or a settings dialog; onActivityResult checks again on return from
 * settings. Payment, share and login calls coordinate through isWxPaying, isPayingHoldOnce,
 * thirdBackFlag and static fields on TycApplication; onResume and onActivityResult read these
 * fields to end or continue a payment. Pages are opened by passing JSON strings to
 * openNewPageFunc.
 */
package ald.skb.ui;

import ald.skb.service.LdOutterService;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.pay.paytypelibrary.OrderInfo;
import com.pay.paytypelibrary.PayUtil;
import com.evvidor.box5.TycApplication;
import com.unionpay.UPPayAssistEx;

import ui.h5popup.LoadingDialog;
import ui.h5popup.WarningToast;
import app.common.ActivityStackManager;
import app.common.AppUpdater;
import app.common.ClipboardHelper;
import app.common.StorageConfig;
import app.common.StringUtils;
import app.share.QqShare;
import app.share2.WeChatShare;
import lib.share.SharePicUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its toString() value is passed as a tag to the share and pay helpers, to LdH5Activity as
 * "receFlag", and to TycApplication.lastPayTag, so that value identifies this instance to them.
 */
public class BaseActivity extends Activity {

    /**
     * 正在进行第三方支付或分享的标识
     */
    public boolean isWxPaying;

    /**
     * 第三方支付完成后的返回标识
     */
    public int thirdBackFlag;

    /**
     * 是否全屏模式
     */
    protected boolean isFullScreen;

    /**
     * 状态栏字体是否为浅色
     */
    protected boolean statusFontLight;

    /**
     * 是否在微信登录中
     */
    protected boolean isWxLogining;

    protected boolean isFinished;

    /**
     * 进度条显示状态
     */
    protected boolean isProgressBarVisible;

    /**
     * 登录类型
     */
    protected int mLoginType;

    /**
     * 警告提示
     */
    private WarningToast tipWarn;

    /**
     * 成功提示
     */
    private WarningToast tipSucc;

    /**
     * 加载框
     */
    private LoadingDialog mProgressBar;

    /**
     * 正在支付标志,使用后就要取消,只生效一次
     */
    private boolean isPayingHoldOnce;

    /**
     * 是否已发起一键登录
     */
    private boolean isStartOneKeyLogin;

    /**
     * 是否处于一键登录中
     */
    private boolean isInOneKeyLogin;

    /**
     * 登录是否由底部导航栏发起
     */
    private boolean reqFromTabbar;

    /**
     * SDK类型
     */
    private String mSdkType;

    /**
     * 是否隐藏导航栏
     */
    private boolean isHideNavigation;

    /**
     * 相机权限的请求码
     */
    public static final int cameraRequestCode = 352;

    /**
     * 电话权限的请求码
     */
    public static final int phoneRequestCode = 350;

    /**
     * 存储权限的请求码
     */
    public static final int storageRequestCode = 351;

    /**
     * 保存到相册的权限请求码
     */
    public static final int saveToAlbumRequestCode = 353;

    /**
     * 权限请求接口
     */
    private PermissionListener mPermissionListener;

    /**
     * 是否为欢迎页
     */
    private boolean isWelcome;

    /**
     * 银联支付结果的请求码
     */
    private final int sandPayUnionCode = 10;

    /**
     * 加载框被关闭时回调，处理isProgressBarVisible标识
     */
    private LoadingDialog.CloseListener onCloseListener = new LoadingDialog.CloseListener() {
        // The loading dialog can be cancelable, so closing it by hand must also clear the flag;
        // the payment methods read isProgressBarVisible to decide whether to show the dialog
        // again.
        @Override
        public void onClose(String msg, int code) {
            isProgressBarVisible = false;
        }
    };

    /**
     * 权限请求接口
     */
    public interface PermissionListener {

        /**
         * 失败
         */
        void onFiled();

        /**
         * 成功
         */
        void onSucceed();
    }

    /**
     * 获取请求码对应的权限数组
     *
     * @param requestCode int
     * @return array
     */
    private String[] getPermissionsByRequestCode(int requestCode) {
        // Unknown request codes return null, and every caller treats null as "nothing to request".
        String[] permissions = null;
        switch (requestCode) {
            case phoneRequestCode:
                permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
                break;

            // Saving to the album and the storage request ask for the same read/write pair, so the
            // two codes differ only in the denial message.
            case storageRequestCode:
            case saveToAlbumRequestCode:
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;

            // The camera request also asks for write storage, but the checks below look only at
            // the first entry, CAMERA.
            case cameraRequestCode:
                permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            default:
                break;
        }
        return permissions;
    }

    /**
     * px转dp
     *
     * @param pxVal px数字
     * @return dp数字
     */
    private int px2dp(float pxVal) {
        try {
            final float scale = TycApplication.density;
            return (int) (pxVal / scale + 0.5f);
        } catch (Exception e) {
            return (int) pxVal;
        }
    }

    /**
     * 按375宽度换算为当前屏幕的px值
     *
     * @param oldValue 旧的px值
     * @return 新的px值
     */
    private int getRealPx(int oldValue) {
        if (oldValue > 0) {
            oldValue = oldValue * TycApplication.screenWidth / 375;
        }

        return oldValue;
    }

    /**
     * 按375宽度换算为当前屏幕的dp值
     *
     * @param oldValue 旧的dp值
     * @return 新的dp值
     */
    private int getRealDp(int oldValue) {
        return px2dp(getRealPx(oldValue));
    }

    /**
     * 强制改变状态栏的字体颜色
     */
    private void changeStatusBarStyleFunc(boolean isLight) {
        // The ui value computed here is used only to detect a change. The actual update goes
        // through fullScreenMyPage, which rebuilds all flags and also resets isWelcome to false.
        // Example: with dark icons showing, LIGHT_STATUS_BAR is set, isLight=true clears it, the
        // values differ, and fullScreenMyPage(true, false, false) runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decor = getWindow().getDecorView();

            int ui = decor.getSystemUiVisibility();

            if (isLight) {
                ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                ui |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            } else {
                ui &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }

            if (ui != decor.getSystemUiVisibility()) {
                fullScreenMyPage(isLight, false, false);
            }
        }
    }

    /**
     * 改变状态栏字体颜色
     * 在onWindowFocusChanged中,还原颜色
     *
     * @param isLight boolean
     */
    public void changeStatusBarStyle(final boolean isLight) {
        // The call is ignored unless fullScreenMyPage has already switched the page to full
        // screen. View flags must be changed on the UI thread, so calls from other threads are
        // posted there.
        if (isFullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isMainLooper()) {
                changeStatusBarStyleFunc(isLight);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeStatusBarStyleFunc(isLight);
                    }
                });
            }
        }
    }

    /**
     * 充满屏幕,并根据标识设置状态下的字体颜色,函数功能主体
     * 在onWindowFocusChanged中,将调用此函数来设置
     *
     * @param isLight 浅色还是深色状态栏
     */
    private void fullScreenMyPageFunc(boolean isLight) {
        // The flags are built from scratch rather than added to the current value, so any other
        // system-UI flags set on the decor view are dropped each time this runs.
        View decor = getWindow().getDecorView();
        int ui;
        if (isHideNavigation) {
            ui = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            ui = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        // LIGHT_STATUS_BAR asks for dark icons, so a light font means leaving it out and setting
        // only LAYOUT_STABLE.
        if (isLight) {
            ui |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // 欢迎页
        if (isWelcome) {

            // 低调模式
            ui |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        // The decor view is written only when the value differs, so the repeated calls from
        // onWindowFocusChanged do nothing once the flags are in place.
        if (ui != decor.getSystemUiVisibility()) {
            decor.setSystemUiVisibility(ui);
        }
    }

    /**
     * 充满屏幕,并根据标识设置状态下的字体颜色
     * 在onWindowFocusChanged中,将调用此函数来设置
     *
     * @param isLight 浅色还是深色状态栏
     */
    public void fullScreenMyPage(final boolean isLight, final boolean isHide, final boolean isShowWelcome) {
        // isWelcome is stored even below Lollipop, but it is only read by fullScreenMyPageFunc,
        // which runs only on Lollipop and up.
        isWelcome = isShowWelcome;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Stored so that onWindowFocusChanged can rebuild the same flags later without the
            // caller's argument.
            statusFontLight = isLight;

            isFullScreen = true;

            fullScreenMyPageFunc(isLight);

            // When isHide is false, the window's bar colors stay as they were and only the layout
            // flags change.
            if (!isHide) {
                return;
            }

            // 空白状态栏,透明色
            getWindow().setStatusBarColor(Color.TRANSPARENT);

            if (isHideNavigation) {
                // 底部导航栏设置为完全透明
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * 根据requestCode提示内容
     *
     * @return String
     */
    private String getMessageByRequestCode(int requestCode) {
        // Phone and unknown codes get an empty message. onFailed treats an empty message as "show
        // no dialog", which also means the listener is never told of the failure.
        String message = "";

        switch (requestCode) {
            case saveToAlbumRequestCode:
                message = "需要在系统 “权限” 中打开 “存储空间” 开关，才能保存图片";
                break;

            case storageRequestCode:
                message = "需要在系统 “权限” 中打开 “存储空间” 开关，才能设置头像";
                break;

            case cameraRequestCode:
                message = "需要在系统 “权限” 中打开 “存储空间” 开关，才能使用相机拍照";
                break;
        }

        return message;
    }

    /**
     * 判断是否已被赋予相关权限
     *
     * @return boolean
     */
    public boolean isGranted(String permission) {
        // M前版本运行时权限还未出现
        return Build.VERSION.SDK_INT  < Build.VERSION_CODES.M
                // 检测
                || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @param requestCode requestCode
     * @return 是否已经开启权限
     */
    private boolean isGranted(int requestCode) {
        // 获取用户请求的所有权限
        String[] permissions = getPermissionsByRequestCode(requestCode);
        // 检查第一个权限是否已授予
        if (permissions == null || permissions.length <= 0) {
            // This is used after returning from the settings screen. It judges the whole group by
            // its first permission, the same rule checkPermissionGranted uses.
            return false;
        }
        return isGranted(permissions[0]);
    }

    /**
     * 主动请求权限
     *
     * @param permissions 权限数组
     * @param requestCode 请求码
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionFunc(String[] permissions, int requestCode, PermissionListener permissionListener) {
        // Only one listener is held. A second request made before the first result arrives
        // replaces the first listener, so the result of both requests goes to the newer one. An
        // empty group neither stores the listener nor requests anything.
        if (permissions != null && permissions.length > 0) {
            // 保存接口
            mPermissionListener = permissionListener;

            // 申请
            requestPermissions(permissions, requestCode);
        }
    }

    /**
     * 判断requestCode是否有特定权限
     *
     * @param requestCode requestCode
     * @param permissionListener 权限回调
     */
    public void checkPermissionGranted(final int requestCode, final PermissionListener permissionListener) {
        // 获取用户请求的所有权限
        String[] permissions = getPermissionsByRequestCode(requestCode);
        // 检查第一个权限是否已授予
        if (permissions != null && permissions.length > 0) {
            // When the first permission is already granted, onSucceed runs at once, with no system
            // dialog. Below Android M, isGranted is always true, so this branch is always taken.
            if (isGranted(permissions[0])) {
                if (permissionListener != null) {
                    permissionListener.onSucceed();
                }
            } else {
                requestPermissionFunc(permissions, requestCode, permissionListener);
            }
        }
    }

    /**
     * 权限申请成功
     *
     * @param requestCode requestCode
     */
    private void onSucceed(int requestCode) {
        // The requestCode is not used. The listener stays stored after the call until another
        // request replaces it or onDestroy clears it.
        if (mPermissionListener != null) {
            mPermissionListener.onSucceed();
        }
    }

    /**
     * 权限申请失败
     *
     * @param permissions 申请的权限组
     * @param requestCode requestCode
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void onFailed(String[] permissions, int requestCode) {
        // A denied phone permission shows no dialog and does not call onFiled.
        switch (requestCode) {
            // 电话权限特殊
            case phoneRequestCode:
                return;
            default:
                break;
        }

        final String message = getMessageByRequestCode(requestCode);
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // The dialog cannot be cancelled by tapping outside it. "开启" opens the app's settings page
        // through startActivityForResult with the same requestCode, so onActivityResult can check
        // again; "取消" reports failure to the listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_LIGHT).
                setTitle("温馨提示").
                setMessage(message).
                setCancelable(false).
                setPositiveButton("开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openSetting(requestCode);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mPermissionListener != null) {
                            mPermissionListener.onFiled();
                        }
                    }
                });
        AlertDialog alertDialog = builder.show();
        // The key listener returns true for every key, so all keys are consumed. The back key
        // therefore acts only on ACTION_UP, where it dismisses the dialog and calls onFiled, the
        // same as "取消".
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                    if (mPermissionListener != null) {
                        mPermissionListener.onFiled();
                    }
                }
                return true;
            }
        });
    }

    /**
     * 是否全部授予了权限
     *
     * @param grantResults 权限数组
     * @return true or false
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        // An empty or null result array counts as denied, so onFailed runs rather than onSucceed.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }

        for (int grantResult : grantResults) {
            // One denied entry fails the whole group. For example, {GRANTED, DENIED} returns
            // false.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    /**
     * 跳转到设置页面
     *
     * @param requestCode requestCode
     */
    private void openSetting(int requestCode) {
        // The settings screen is opened for this package alone. onActivityResult receives the same
        // requestCode back and decides from it whether to check the permission again.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, requestCode);
    }

    /**
     * 正在弹出加载框
     */
    public void showProgressBar(String mText) {
        // 不可以被取消
        showProgressBar(mText, false);
    }

    /**
     * 显示进度条
     */
    public void showProgressBar(String mContent, boolean isCancel) {
        // The dialog is created once and reused for every later show and close.
        if (mProgressBar == null) {
            mProgressBar = new LoadingDialog(this, onCloseListener);
        }

        // 加载中提示
        if (TextUtils.isEmpty(mContent)) {
            // A null or empty text shows the default loading message.
            mContent = "加载中...";
        }

        // 设置提示
        mProgressBar.show("", mContent, isCancel);

        isProgressBarVisible = true;
    }

    /**
     * 关闭加载框
     */
    public void closeProgressBar() {
        // The flag is cleared even when no dialog was ever created, so calling this is always
        // harmless.
        if (mProgressBar != null) {
            mProgressBar.dismiss();
        }

        isProgressBarVisible = false;
    }

    /**
     * 是否在主线程
     *
     * @return boolean 当前线程是主线程
     */
    public boolean isMainLooper() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 调用JS方法
     *
     * @param method 方法
     * @param param  参数
     * @param isEval 标识
     */
    public void callPageFunc(String method, String param, boolean isEval) {
    }

    /**
     * 网络状态发生变化
     */
    public void netStateChanged() {
    }

    /**
     * 获取微信登陆的code
     */
    public void getWxloginResultWithCode(String code, String appId) {
    }

    /**
     * 微信登录
     *
     * @param isPre        是否预登陆
     * @param appId        参数
     */
    public void doMyWxLogin(boolean isPre, String appId) {
        // 登录类型
        mLoginType = isPre ? 2 : 0;
    }

    /**
     * 显示成功
     */
    public void showSuccessInfo(String msg, int mDisplayLength) {
        // The toast is created on first use. Any exception from showMessage is printed and
        // swallowed, so the caller continues.
        if (tipSucc == null) {
            tipSucc = new WarningToast(this, 2);
        }
        try {
            tipSucc.showMessage(msg, mDisplayLength);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示失败
     */
    public void showWarningInfo(String msg, int mDisplayLength) {
        // This is the same lazy pattern as showSuccessInfo, using a separate WarningToast
        // instance.
        if (tipWarn == null) {
            tipWarn = new WarningToast(this, 0);
        }
        try {
            tipWarn.showMessage(msg, mDisplayLength);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开待处理的推送页面
     */
    private void showPushAct() {

        // 不管有没有取到intent，都需要置该标识符为false
        TycApplication.pushPending = false;

        // 取出待处理的intent，如果存在则执行
        Intent pendIntent = TycApplication.pendingIntent;
        // pendingIntent is static on TycApplication, so whichever activity resumes first takes it.
        // It is cleared before it is read, so a pending intent is used at most once, even if it
        // does not qualify.
        if (pendIntent != null) {

            // 先置空，再取值
            TycApplication.pendingIntent = null;

            boolean isPush = pendIntent.getBooleanExtra("is_push", false);
            String data = pendIntent.getStringExtra("data");

            // The intent opens a page only when "is_push" is true and "data" is not empty. "data"
            // must be the JSON object that openNewPageFunc expects.
            if (isPush && !TextUtils.isEmpty(data)) {
                openNewPageFunc(data);
            }
        }
    }

    /**
     * 打开新的H5页面
     *
     * @param data 数据
     */
    public void openNewPageFunc(String data) {
        // The JSON must contain a non-empty "url"; every other key falls back to a default. For
        // example, {"url":"…"} opens LdH5Activity with showHeader=true, pullDownEnabled=false,
        // isOut=false, btnMode=0 and titleMode=0.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                String url = json.optString("url");
                boolean isNavbarShow = json.optBoolean("showHeader", true);
                boolean pullDownEnabled = json.optBoolean("pullDownEnabled", false);
                boolean isOut = json.optBoolean("isOut", false);
                boolean fromTabbar = json.optBoolean("fromTabbar", false);

                if (!TextUtils.isEmpty(url)) {
                    boolean isOutApp = json.optBoolean("isOutApp", false);
                    // With "isOutApp" true, the URL goes to the system through ACTION_VIEW, and
                    // the H5 extras are ignored.
                    if (isOutApp) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        Intent intent = new Intent(BaseActivity.this, LdH5Activity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("showHeader", isNavbarShow);
                        intent.putExtra("receFlag", toString());
                        intent.putExtra("title", json.optString("title", ""));
                        intent.putExtra("pullDownEnabled", pullDownEnabled);
                        intent.putExtra("isOut", isOut);
                        intent.putExtra("btnMode", json.optInt("btnMode", 0));
                        intent.putExtra("titleMode", json.optInt("titleMode", 0));
                        intent.putExtra("fromTabbar", fromTabbar);
                        intent.putExtra("syncLogin", json.optBoolean("syncLogin", false));
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                // Malformed JSON, and a failure to start the activity, are printed and otherwise
                // ignored.
                e.printStackTrace();
            }
        }
    }

    /**
     * 同步底部Tab栏的角标
     */
    public void syncLdTabbarDotFunc(String param) {
        // The broadcast stays inside the app through LocalBroadcastManager and is sent on the
        // application context, so it is not tied to this activity.
        Intent intent = new Intent(StorageConfig.TABBAR_DOT_ACTION);
        intent.putExtra("param", param);
        LocalBroadcastManager.getInstance(TycApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * 获取各应用是否已安装的结果
     */
    public JSONObject checkAppsInstalled(String keys) {
        // The keys are comma separated. "weixin" and "qq" are aliases for package names; any other
        // key is used as a package name. The result is keyed by the original key: for example,
        // "weixin,,com.a.b" gives {"weixin":…, "com.a.b":…}, and the empty segment is skipped.
        JSONObject json = new JSONObject();
        if (!TextUtils.isEmpty(keys)) {
            try {
                String[] keysp = keys.split(",");
                for (int i = 0; i < keysp.length; i++) {
                    String key = keysp[i];
                    if (!TextUtils.isEmpty(key)) {
                        String packageName = key;
                        if (key.equals("weixin")) {
                            packageName = "com.tencent.mm";
                        } else if (key.equals("qq")) {
                            packageName = "com.tencent.mobileqq";
                        }

                        json.put(key, AppUpdater.isPackageInstalled(packageName));
                    }
                }
            } catch (Exception e) {
                // An exception stops the loop, and the keys already added are still returned.
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * 启动下载服务
     */
    protected void doMyDlsometh(String result) {
        // Missing keys reach the service as 0 for ints or "" for strings. Malformed JSON starts
        // nothing.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                Intent serviceIntent = new Intent(this, LdOutterService.class);
                serviceIntent.putExtra("id", json.optInt("id"));
                serviceIntent.putExtra("url", json.optString("url"));
                serviceIntent.putExtra("name", json.optString("name"));
                serviceIntent.putExtra("spareType", json.optInt("spareType"));
                serviceIntent.putExtra("packageName", json.optString("packageName"));
                serviceIntent.putExtra("vncode", json.optInt("vncode"));
                startService(serviceIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //--------------------------------------------------第三方SDK的相应，点击相应-------------------------------------------------//

    /**
     * 分享
     *
     * @param result 后台配置返回的数据
     */
    public void doMyWxShare(String result) {
        // 分享失败了
        if (!TextUtils.isEmpty(result) && WeChatShare.getInstance().shareFromJson(this, toString(), result) == 0) {
            isWxPaying = false;
            closeProgressBar();
            showWarningInfo("请检查是否已安装微信", 1);
        }
    }

    /**
     * 打开第三方应用
     *
     * @param jsonString 后台配置返回的数据
     */
    public void openOtherApp(String jsonString) {

        if (StringUtils.isEmpty(jsonString)) {
            return;
        }

        // A parse failure leaves json null, and the method returns quietly.
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json == null) {
            return;
        }

        // 提示语
        String tips = json.optString("tips");

        String pkg = json.optString("pkg");

        // This uses the same aliases as checkAppsInstalled. Any other value is used directly as a
        // package name.
        if ("weixin".equals(pkg)) {
            pkg = "com.tencent.mm";
        } else if ("qq".equals(pkg)) {
            pkg = "com.tencent.mobileqq";
        }

        if (StringUtils.isEmpty(pkg)) {
            return;
        }

        try {
            // A null launch intent means the package cannot be launched. The tips text is then
            // shown only if the JSON supplied one, and any exception is ignored.
            Intent it = getPackageManager().getLaunchIntentForPackage(pkg);
            if (it != null) {
                startActivity(it);
            } else if (!TextUtils.isEmpty(tips)) {
                // 未安装时提示
                showWarningInfo(tips, 1);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 复制
     *
     * @param msg 复制文本
     */
    public void copyToClipboardFunc(String msg) {
        // 复制内容
        if (!StringUtils.isEmpty(msg)) {
            ClipboardHelper.copyToClipboard(msg);
        }
    }

    /**
     * 打开系统界面发送短信
     */
    public void sendSmsFunc(String param) {
        // A missing "content" becomes an empty body. Without "tel", the URI is just "smsto:". The
        // system app opens, and nothing is sent from here.
        if (!TextUtils.isEmpty(param)) {
            try {
                JSONObject json = new JSONObject(param);
                String tel = json.optString("tel");
                String content = json.optString("content");
                Intent shortMsgIntent = new Intent();
                shortMsgIntent.setAction(Intent.ACTION_SENDTO);
                if (null == tel) {
                    tel = "";
                }
                shortMsgIntent.setData(Uri.parse("smsto:" + tel));
                shortMsgIntent.putExtra("sms_body", content);
                startActivity(shortMsgIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 第三方收银台支付
     *
     * @param jsonString 支付参数
     */
    public void doMySandPay(String jsonString) {
        // 初始化
        isWxPaying = false;
        // All payment state is reset before validation, so every early return below leaves the
        // flags cleared.
        isPayingHoldOnce = false;
        thirdBackFlag = 0;
        TycApplication.returnFromWeixin = false;

        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject json = new JSONObject(jsonString);

                // 支付方式
                String payType = json.optString("product_code");

                // 支付宝，没有安装支付宝
                if ("02020004".equals(payType) && !AppUpdater.isPackageInstalled("com.eg.android.AlipayGphone")) {
                    // This product code requires the package checked here. If that package is not
                    // installed, the method stops before the cashier opens.
                    closeProgressBar();
                    showWarningInfo("请检查是否已安装支付宝", 1);
                    return;
                }

                // 微信，没有安装微信
                if ("02010005".equals(payType) && !AppUpdater.isPackageInstalled("com.tencent.mm")) {
                    closeProgressBar();
                    showWarningInfo("请检查是否已安装微信", 1);
                    return;
                }

                // The non-zero thirdBackFlag is set only for the first product code. A later
                // onResume with TycApplication.returnFromWeixin set then runs the silent payment
                // query.
                isWxPaying = true;
                isPayingHoldOnce = false;
                thirdBackFlag = "02020004".equals(payType) ? 9 : 0;
                TycApplication.lastPayTag = toString();

                // This avoids showing the dialog again over one that is already visible.
                if (!isProgressBarVisible) {
                    showProgressBar("", true);
                }

                // onActivityResult handles requestCode 100 carrying an "orderInfo" extra, and goes
                // on to startSandWxpay or startSandUnionpay from there.
                PayUtil.CashierPay(this, jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 启动银联支付
     */
    private void startSandUnionpay(String tradeNo) {
        // This is called from onActivityResult, which Android runs before onResume.
        // isPayingHoldOnce=true lets that next onResume keep the payment open; onResume then
        // clears the hold, so a later resume ends the payment unless the sandPayUnionCode result
        // arrived first.
        if (!TextUtils.isEmpty(tradeNo)) {
            isWxPaying = true;
            isPayingHoldOnce = true;
            thirdBackFlag = 0;

            if (!isProgressBarVisible) {
                showProgressBar("", true);
            }

            UPPayAssistEx.startPay(BaseActivity.this, null, null, tradeNo, "00");
        } else {
            // An empty trade number ends the payment at once, with a failure toast.
            isWxPaying = false;
            isPayingHoldOnce = false;
            closeProgressBar();
            showWarningInfo("发起支付失败", 1);
        }
    }

    /**
     * 发起微信支付
     */
    private void startSandWxpay(OrderInfo mOrderInfo) {
        // A false return from launchMiniProgram means the pay page could not be opened, so the
        // method resets state and warns.
        thirdBackFlag = 0;

        // 不可以支付
        if (!WeChatShare.getInstance().launchMiniProgram(mOrderInfo, toString())) {
            isWxPaying = false;
            isPayingHoldOnce = false;
            closeProgressBar();
            showWarningInfo("请检查是否已安装微信", 1);
        } else {
            // The hold works as in startSandUnionpay. thirdBackFlag=9 makes a later onResume, with
            // returnFromWeixin set, call queryPayResultSilent.
            isWxPaying = true;
            isPayingHoldOnce = true;
            thirdBackFlag = 9;

            if (!isProgressBarVisible) {
                showProgressBar("", true);
            }
        }
    }

    /**
     * 微信支付
     *
     * @param jsonString 支付参数
     */
    public void doMyWxPay(String jsonString) {
        // This is cleared first, so only a return flagged after this call counts.
        TycApplication.returnFromWeixin = false;

        // 调起微信，发起支付
        if (!WeChatShare.getInstance().payWithJsonString(jsonString, toString())) {
            isWxPaying = false;
            isPayingHoldOnce = false;
            thirdBackFlag = 0;
            closeProgressBar();
            showWarningInfo("请检查是否安装微信", 1);
        } else {
            // isPayingHoldOnce is false here, so the next onResume closes the dialog and clears
            // isWxPaying. If returnFromWeixin is set by then, the same onResume also runs the
            // silent query, because thirdBackFlag is 9.
            isWxPaying = true;
            isPayingHoldOnce = false;
            thirdBackFlag = 9;
            if (!isProgressBarVisible) {
                showProgressBar("", true);
            }
        }
    }

    /**
     * QQ分享
     */
    public void doMyQQShare(String jsonString) {
        // A result of 0 counts as failure. Unlike doMyWxShare, this method leaves isWxPaying
        // unchanged.
        if (!TextUtils.isEmpty(jsonString)) {
            int result = QqShare.getInstance().share(BaseActivity.this, toString(), jsonString);
            if (result == 0) {
                closeProgressBar();
                showWarningInfo("请检查是否已安装QQ", 1);
            }
        }
    }

    /**
     * 分享图片，Android 9及以下需先获取存储权限
     */
    public void showSharePicFunc(final String json) {
        // Android 9 and lower need storage permission before saving the picture. A denial leads
        // only to the onFailed dialog, because onFiled here does nothing.
        if (!TextUtils.isEmpty(json)) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                checkPermissionGranted(saveToAlbumRequestCode, new PermissionListener() {
                    @Override
                    public void onFiled() {
                    }

                    @Override
                    public void onSucceed() {
                        SharePicUtils.showSharePic(BaseActivity.this, json);
                    }
                });
            } else {
                // Newer versions share the picture directly, without any permission check.
                SharePicUtils.showSharePic(this, json);
            }
        }
    }

    //---------------------------------------// 一键登录   //---------------------------------------//

    /**
     * 一键登录主体
     */
    private void oneKeyLoginFunc() {
        // 关闭登录中的限制
        isWxLogining = false;

        // An empty URL makes gotoOtherLogin fall back to the default login page.
        gotoOtherLogin("");
    }

    /**
     * 跳转到其他登录页面
     */
    private void gotoOtherLogin(String url) {
        // 发起者是否是底部导航栏
        boolean fromTabbar = reqFromTabbar;

        // 登录结束
        quitLoginPage();

        // Example: with homeSpKey "H", the URL becomes "H/login.htm?pgFlag=3".
        if (TextUtils.isEmpty(url)) {
            url = TycApplication.homeSpKey + "/login.htm?pgFlag=3";
        }

        // reqFromTabbar was copied before quitLoginPage reset it. Example output:
        // {"url":"H/login.htm?pgFlag=3","fromTabbar":true,"showHeader":false}.
        String param = "{\"url\":\"" + url + "\",\"fromTabbar\":" + (fromTabbar ? "true" : "false") + ",\"showHeader\":false}";
        openNewPageFunc(param);
    }

    /**
     * 跳转到新的登录页面
     */
    public void startOneKeyLogin(boolean isFromTabbar) {

        // 正在打开一次登录
        if (isStartOneKeyLogin) {
            // Repeated calls are dropped while isStartOneKeyLogin is true. quitLoginPage clears
            // it, so the guard holds only until oneKeyLoginFunc has run.
            return;
        }

        // 开始了登陆
        isStartOneKeyLogin = true;

        // 是否是tab页面发起的
        reqFromTabbar = isFromTabbar;

        // 初始不在登录中
        isInOneKeyLogin = false;
        // On the main thread the login runs synchronously. From other threads it is posted, and
        // the guard flag stays set until the posted task runs.
        if (isMainLooper()) {
            oneKeyLoginFunc();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    oneKeyLoginFunc();
                }
            });
        }
    }

    /**
     * 登录结束
     */
    private void quitLoginPage() {
        // 重置登录标识
        mLoginType = 0;
        // Every login flag goes back to its idle value, so the next startOneKeyLogin is accepted.
        isInOneKeyLogin = false;
        reqFromTabbar = false;
        isWxLogining = false;
        isStartOneKeyLogin = false;
    }

    //----------------------------------------------------------Activity生命周期--------------------------------------------------//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The activity is added to ActivityStackManager on each resume, not just on create.
        super.onResume();

        // 添加到栈
        ActivityStackManager.addActivity(this);

        // 支付还没有结束,那么支付就结束了吧
        if (isWxPaying && !isPayingHoldOnce) {

            // 隐藏加载框
            closeProgressBar();

            // 支付标识为false
            isWxPaying = false;
        }

        // 清空一次有效的等待标识
        isPayingHoldOnce = false;

        // 第三方支付完成后的返回回调
        if (TycApplication.returnFromWeixin) {

            // returnFromWeixin is static and consumed here. It is cleared even when thirdBackFlag
            // is not 9, so only the first activity to resume after the return can react to it.
            TycApplication.returnFromWeixin = false;

            // Example: after doMyWxPay, thirdBackFlag is 9. If the return has been flagged, this
            // resume resets the flag to 0 and calls queryPayResultSilent once.
            if (thirdBackFlag == 9) {

                thirdBackFlag = 0;

                // 静默查询支付结果
                callPageFunc("queryPayResultSilent", "", false);
            }
        }

        // 有待处理的推送时打开对应页面
        if (TycApplication.pushPending && TycApplication.appStarted) {
            // The push is handled only once the app is marked started. Otherwise the intent stays
            // pending for a later resume.
            showPushAct();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // 释放权限回调
        mPermissionListener = null;

        // The listener is cleared so that no permission callback reaches a destroyed page.
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The flags built by fullScreenMyPageFunc are applied again each time focus returns, using
        // the stored statusFontLight, so any changes made while focus was elsewhere are
        // overwritten.
        super.onWindowFocusChanged(hasFocus);

        // 重新获得焦点时恢复全屏和状态栏设置
        if (hasFocus && isFullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // 铺满屏幕,并设置状态栏颜色
            fullScreenMyPageFunc(statusFontLight);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // QQ分享回调
        if (requestCode == 10103) {
            // Results for request code 10103 go only to QqShare and skip every other branch.
            QqShare.onActivityResult(requestCode, requestCode, data);
            return;
        }

        // 运行时权限
        if (requestCode == phoneRequestCode ||
                requestCode == storageRequestCode ||
                requestCode == cameraRequestCode ||
                requestCode == saveToAlbumRequestCode) {

            // 验证权限
            if (isGranted(requestCode)) {
                // This path is reached on return from the settings screen opened by onFailed, and
                // resultCode is not checked. A permission that is still denied calls neither
                // listener method.
                onSucceed(requestCode);
            }

            return;
        }

        // Only RESULT_OK results are handled for the payment codes. Any other result leaves the
        // payment state for onResume to clean up.
        if (resultCode == RESULT_OK) {
            // 银联支付结果
            if (requestCode == sandPayUnionCode) {

                // 置空支付标识
                TycApplication.lastPayTag = "";
                // Payment state and the dialog are cleared before the result is read, so a missing
                // bundle still ends the payment.
                isPayingHoldOnce = false;
                isWxPaying = false;

                // 关闭加载框
                closeProgressBar();

                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                String msg = bundle.getString("pay_result");
                if (msg != null) {
                    // The "pay_result" value is compared without regard to case. "success" sends
                    // thirdPayResult {"result":0}, "cancel" sends onCancelPay, and "fail" sends
                    // nothing to the page.
                    if (msg.equalsIgnoreCase("success")) {
                        callPageFunc("thirdPayResult", "{\"result\":0}", true);
                    } else if (msg.equalsIgnoreCase("fail")) {

                    } else if (msg.equalsIgnoreCase("cancel")) {
                        callPageFunc("onCancelPay", "", false);
                    }
                }
            } else if (requestCode == 100) {
                // 收银台返回的订单
                OrderInfo mOrderInfo = (OrderInfo) data.getSerializableExtra("orderInfo");
                if (mOrderInfo != null) {
                    String productCode = mOrderInfo.getProductCode();
                    // Any other product code starts nothing here. The flags set by doMySandPay
                    // stay as they are, with no hold, so the following onResume closes the dialog.
                    if ("02010005".equals(productCode)) {
                        // 回调时，启动微信支付
                        startSandWxpay(mOrderInfo);
                    } else if ("02030001".equals(productCode)) {
                        // 回调时，启动银联支付
                        startSandUnionpay(mOrderInfo.getTradeNo());
                    }
                } else {

                    // A result with no order is treated as an abandoned payment.
                    isPayingHoldOnce = false;
                    isWxPaying = false;

                    closeProgressBar();
                }
            }
        }
    }

    /**
     * @param requestCode  requestCode
     * @param permissions  permissions
     * @param grantResults grantResults
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the four permission codes defined above are handled here; results for any other
        // code are ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == phoneRequestCode ||
                requestCode == storageRequestCode ||
                requestCode == cameraRequestCode ||
                requestCode == saveToAlbumRequestCode) {
            // 验证回调数据
            if (!hasAllPermissionsGranted(grantResults)) {
                // The permissions array is passed along, but onFailed picks its message by
                // requestCode alone.
                onFailed(permissions, requestCode);
            } else {
                onSucceed(requestCode);
            }
        }
    }
}
