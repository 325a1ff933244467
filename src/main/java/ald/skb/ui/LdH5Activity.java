/*
 * Hosts a web page in an H5View under a native header and links that page to native features. For
 * in-app pages (not isOutLink) an H5Interface object receives JavaScript calls and mostly moves
 * them onto the UI thread, where they open pickers, dialogs, payments, logins and new pages.
 * Results go back to the page by calling its syncPageContent function through loadJavascript:
 * directly, from MyHandler messages posted by worker threads and delayed timers, or from
 * MyBroadcastReceiver, which accepts a local broadcast only when a tag matches this activity's
 * toString(). onCreate reads the launch intent, builds the header, loads the URL and registers the
 * receiver. finish() does the teardown once, guarded by isFinished, and the back key goes through
 * doMyBack so the page can intercept it.
 */
package ald.skb.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.evtavik.view.H5View;
import cn.evtavik.view.SlowlyProgressBar;

import com.alipay.sdk.app.PayTask;
import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

import app.tool.DoubleTapTouchListener;
import app.tool.LoadingView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.location.LocationInfo;
import app.pay.PayResult;

import ui.h5popup.H5PopupController;
import app.h5popup.QrcodeDialog;

import app.common.ActivityStackManager;
import app.common.AppUpdater;
import app.common.DeviceStats;
import app.common.HttpUtils;
import app.common.ImageUtils;
import app.common.PhotoHelper;
import app.common.PrefsStore;
import app.common.StorageConfig;
import app.common.StoragePaths;
import app.common.StringUtils;
import app.common.FormFile;
import app.common.UrlBuilder;

import app.share2.WeChatShare;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing LoadingView.ReloadListener lets the LoadingView created in onCreate call tryReload,
 * which reloads the current WebView page.
 */
public class LdH5Activity extends BaseActivity implements LoadingView.ReloadListener {
	/**
	 * Message code that carries the PayTask result map from the payment thread to MyHandler; the
	 * other handler messages use the small codes 10 to 17, 301 and 302.
	 */
	private static final int SDK_PAY_FLAG = 2000;
	private View myH5Content;
	private View myHeader;
	private TextView titleView;
	/**
	 * Stays null when onCreate finishes early for a missing url, so callbacks that can run later
	 * check it before use.
	 */
	private H5View mH5View;
	// 成员变量区
	private LoadingView myLoadingView;
	/**
	 * Created only for outside links whose layout has the progress bar, so for in-app pages the
	 * progress branches of h5ViewListener do nothing.
	 */
	private SlowlyProgressBar slowlyProgressBar;
	/**
	 * Layout params of the content root's child; assistActivity sets them on Lollipop and later,
	 * and possiblyResizeChildOfContent changes their height as the visible area changes.
	 */
	private FrameLayout.LayoutParams frameLayoutParams;
	private View mChildOfContent;
	/**
	 * Overlay on the header that showMask and hideMask fade in and out, depending on whether
	 * keybackDlFunc holds a function.
	 */
	private View header_mask;
	// 标志位区
	private boolean isPageFinished;
	/**
	 * Becomes true only when the page calls closeLdPageLoading(true), and openLocalPage resets it;
	 * while true, the delayed error message 16 no longer marks the page as failed.
	 */
	private boolean isPageDataFinished;
	/**
	 * Tag from the launch intent; closeMyWindow sends it as the receFlag extra so that only the
	 * activity whose toString() equals it runs the close callback.
	 */
	private String receFlag;
	private boolean fromTabbar;
	/**
	 * Starts at 0, so the first layout pass always resizes the content child.
	 */
	private int usableHeightPrevious;
	/**
	 * Target of image uploads, set by openLdCamera and openLdAlbum before the picker opens; when
	 * it is empty, upload reports an empty result to the page.
	 */
	private String uploadUrl;
	/**
	 * Last URL that failed to load; the page reads it back through getFailingUrl and it stays null
	 * until an error happens.
	 */
	private String mFailingUrl;
	private TextView btn_right;
	/**
	 * Time of the previous back press on an outside link; doMyBack uses it so a second press
	 * within 300 ms closes the page instead of going back in history.
	 */
	private long lastBackTime;
	/**
	 * Receives WebView events from H5View and drives the optional progress bar, the header title
	 * and the delayed failure check.
	 */
	private H5View.H5ViewListener h5ViewListener = new H5View.H5ViewListener() {
		@Override
		public void onPageFinished(WebView view, String url) {
			// The bar is pushed to 100 only when something has rendered; a blank page with content
			// height 0 leaves it where it was.
			loadResult(true);
			if (slowlyProgressBar != null) {
				final int height = view.getContentHeight();
				if (height > 0) {
					slowlyProgressBar.onProgressChange(100);
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (slowlyProgressBar != null) {
				slowlyProgressBar.onProgressStart();
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (slowlyProgressBar != null) {
				// With titleMode non-zero, or when no title came from the intent, the header
				// follows the document title. Empty titles, the title already shown and titles
				// beginning with "http" are skipped.
				if (titleMode != 0 || TextUtils.isEmpty(outTitle)) {
					String title = view.getTitle();
					if (!TextUtils.isEmpty(title) && !title.equals(outTitle) && !title.startsWith("http")) {
						outTitle = title;
						titleView.setText(title);
					}
				}
				// Until the page has content height, progress is pinned at 10 whatever the WebView
				// reports, so a reported 60 still shows as 10.
				int height = view.getContentHeight();
				if (height <= 0) {
					newProgress = 10;
				}
				slowlyProgressBar.onProgressChange(newProgress);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The failure is not shown at once: message 16 runs a second later and is dropped if
			// the page has reported its data, or if closePageLoading has removed it in the
			// meantime.
			mFailingUrl = failingUrl;
			mHandler.sendEmptyMessageDelayed(16, 1000);
		}

		@Override
		public void shouldOverrideUrlLoading(WebView view, String url) {
		}
	};
	/**
	 * From the "isOut" extra; such pages get no JavaScript bridge, no loading view, a close
	 * button, a progress bar and a back key that walks WebView history.
	 */
	private boolean isOutLink;
	/**
	 * Header title currently shown; it is seeded from the intent only for outside links and later
	 * follows document titles in onProgressChanged.
	 */
	private String outTitle;
	/**
	 * JavaScript run once by the back key when keybackDlFunc is empty; doMyBack clears it after
	 * running it.
	 */
	private String keybackFunc;
	/**
	 * Back-key JavaScript that takes priority over keybackFunc; a value starting with "noback."
	 * blocks the back key without running anything, and a non-empty value shows the header mask.
	 */
	private String keybackDlFunc;
	/**
	 * Non-zero hides the back button for outside links; initViews reads it.
	 */
	private int btnMode;
	private int titleMode;
	/**
	 * Created in onCreate only when a url is present, so code that can run before or without it
	 * must not assume it exists.
	 */
	private MyHandler mHandler;
	/**
	 * Static and holding a WeakReference, so queued or delayed messages do not keep the activity
	 * alive; messages are dropped once the activity is gone or isFinished is set.
	 */
	private static class MyHandler extends Handler {

		WeakReference<LdH5Activity> mActivity;

		public MyHandler(WeakReference<LdH5Activity> activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			LdH5Activity activity = mActivity.get();
			if (activity == null || activity.isFinished) {
				return;
			}
			switch (msg.what) {
				// msg.obj is the map returned by PayTask.payV2. Status "9000" sends aliPayResult
				// with result 0, "6001" sends onCancelPay, and any other status only closes the
				// progress bar.
				case SDK_PAY_FLAG:
					activity.closeProgressBar();
					TycApplication.returnFromWeixin = false;
					PayResult payResult = new PayResult((Map<String, String>) msg.obj);
					payResult.getResult();
					String resultStatus = payResult.getResultStatus();
					if (TextUtils.equals(resultStatus, "9000")) {
						// 支付成功
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("result", 0);
							if (activity.mH5View != null) {
								// The JSON is wrapped in quotes, so the page receives it as a
								// string, unlike wxLoginResult from the receiver, which passes a
								// bare object.
								activity.mH5View.loadJavascript("syncPageContent('" + "aliPayResult'," + "'" + jsonObject.toString() + "'" + ")");
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					} else {
						if (TextUtils.equals(resultStatus, "6001")) {// 支付取消
							if (activity.mH5View != null) {
								activity.mH5View.loadJavascript("syncPageContent('" + "onCancelPay'" + ")");
							}
						}
					}
					break;
				// Uses a null msg.obj as an empty loading text; case 12 is the same but passes
				// true, the flag showLdProgressBar forwards as closeable.
				case 10:
					// 显示正在加载对话框
					Object loadingText = msg.obj;
					activity.showProgressBar(loadingText != null ? loadingText.toString() : "");
					break;
				case 12:
					// 显示正在加载对话框
					Object closeableLoadingText = msg.obj;
					activity.showProgressBar(closeableLoadingText != null ? closeableLoadingText.toString() : "", true);
					break;
				case 11:
					activity.closeProgressBar();
					break;
				// Posted by showQrcode, which rejects empty text, so msg.obj is not null here.
				case 15:
					String qrText = msg.obj.toString();
					QrcodeDialog qrCodeDialog = new QrcodeDialog(activity);
					qrCodeDialog.show(qrText);
					break;
				// Delayed failure check scheduled by onReceivedError; if the page has already
				// reported its data, the error is ignored.
				case 16:
					// 异常处理
					if (activity.isPageDataFinished) {
						return;
					}
					activity.loadResult(false);
					break;
				// Sent one second after a WeChat login is launched; if the login is still marked
				// as running, it clears the flag and the progress bar so the page is not left
				// waiting.
				case 17:
					if (activity.isWxLogining) {
						activity.isWxLogining = false;
						activity.closeProgressBar();
					}
					break;
				// Posted by checkVersionFunc: 301 for a successful check with code 0, 302 for a
				// failed check; each closes the progress bar and shows a fixed warning text.
				case 301:
					// 显示Toast
					activity.closeProgressBar();
					activity.showWarningInfo("\u60a8\u7684\u7248\u672c\u5df2\u7ecf\u662f\u6700\u65b0\u7684,\u65e0\u9700\u5347\u7ea7", 0);
					break;
				case 302:
					activity.closeProgressBar();
					activity.showWarningInfo("\u7248\u672c\u4fe1\u606f\u83b7\u53d6\u5931\u8d25", 0);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reads the launch options, builds the header, picks the URL to load and registers for local
	 * broadcasts; without a usable intent and url it finishes before any WebView setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityStackManager.getInstance().addActivity(this);

		// When the application has not gone through its startup, ActivityStackManager.exit(99)
		// runs and onCreate returns before a layout is set.
		if (!TycApplication.appStarted) {
			ActivityStackManager.getInstance().exit(99);
			return;
		}
		
		setContentView(R.layout.h5_layout);
		Intent intent = getIntent();
		String url ="";
		if(intent!=null){
			url = intent.getStringExtra("url");
			// Defaults when an extra is missing: header shown, pull-down off, in-app page, btnMode
			// and titleMode 0, not from the tab bar, no login sync.
			boolean showHeader = intent.getBooleanExtra("showHeader",true);
			receFlag = intent.getStringExtra("receFlag");
			String title = intent.getStringExtra("title");
			boolean pullDownEnabled = intent.getBooleanExtra("pullDownEnabled", false);
			isOutLink = intent.getBooleanExtra("isOut", false);
			btnMode = intent.getIntExtra("btnMode", 0);
			titleMode = intent.getIntExtra("titleMode", 0);
			fromTabbar = intent.getBooleanExtra("fromTabbar",false);
			boolean syncLogin = intent.getBooleanExtra("syncLogin", false);
			if(isOutLink){
				this.outTitle = title;
			}
			// An empty url finishes at once, leaving mHandler, mH5View and mReceiver null, which
			// is why finish() checks each of them.
			if(!TextUtils.isEmpty(url)){

				initViews();
				myH5Content = findViewById(R.id.myH5Content);
				// Only on Lollipop and later is the header padded by the status bar height, the
				// page made full screen and the keyboard resize listener attached, so before that
				// frameLayoutParams stays null.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (showHeader) {
						myHeader.setPadding(0, TycApplication.statusBarHeight, 0, 0);
					}
					fullScreenMyPage(false, true, false);
					assistActivity(this);
				}

				if(!TextUtils.isEmpty(title)){
					titleView.setText(title);
				}
				if (showHeader) {
					myHeader.setVisibility(View.VISIBLE);
				}
				// Must exist before loading starts, since the listener's error callback and
				// closeLdPageLoading use it.
				mHandler = new MyHandler(new WeakReference<>(this));
				//////////////////////
				// h5加载页
				//////////////////////
				View myLoadingPage = findViewById(R.id.myLoadingPage);
				String htmlPath = url;
				// Outside links hide the loading page and load the URL exactly as given; in-app
				// pages show LoadingView and resolve non-http paths through UrlBuilder.buildUrl.
				if(isOutLink){
					myLoadingPage.setVisibility(View.GONE);
					htmlPath = url;
				}else{
					myLoadingView = new LoadingView(myLoadingPage,this);
					myLoadingView.show();
					if(!url.startsWith("http")){
						//手写为一个可以读取http的一个本地路径
						htmlPath = UrlBuilder.buildUrl(url);
					}
				}
				//////////////////////
				// h5加载区
				//////////////////////
				mH5View = (H5View) findViewById(R.id.myH5View);
				//站内页面才注入js接口
				if(!isOutLink){
					mH5View.setJsInterface(new H5Interface());
				}
				mH5View.setH5ViewListener(h5ViewListener);
				// Full-screen mode is the reverse of showHeader: a page without a header gets the
				// full-screen WebView.
				mH5View.setFullScreen(!showHeader);
				// With syncLogin, the original URL is not loaded directly but passed to
				// syncLoginFunc, which first loads a small script page.
				if (syncLogin) {
					syncLoginFunc(url, showHeader, title, pullDownEnabled);
				} else {
					mH5View.loadUrl(htmlPath, pullDownEnabled);
				}
				// One receiver listens for four actions on the app-wide LocalBroadcastManager;
				// every instance of this activity gets each broadcast, so each branch in onReceive
				// checks a tag first.
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(StorageConfig.ACTION_CLOSE_PAGE);
				intentFilter.addAction(StorageConfig.ACTION_WX_LOGIN);
				intentFilter.addAction(StorageConfig.ACTION_PAY_RESULT);
				intentFilter.addAction(StorageConfig.ACTION_SHARE_RESULT);
				mReceiver = new MyBroadcastReceiver(new WeakReference<>(this));
				LocalBroadcastManager.getInstance(TycApplication.getInstance()).registerReceiver(mReceiver, intentFilter);
			} else {
				finish();
			}
		} else{
			finish();
		}
	}
	
	/**
	 * Static with a WeakReference for the same reason as MyHandler; it turns results from other
	 * screens and from WeChat or payment callbacks into syncPageContent calls.
	 */
	private static class MyBroadcastReceiver extends BroadcastReceiver {
		WeakReference<LdH5Activity> mActivity;

		public MyBroadcastReceiver(WeakReference<LdH5Activity> activity) {
			mActivity = activity;
		}

		/**
		 * Ignores broadcasts once the activity is gone or finished; each action then checks that
		 * the broadcast is meant for this instance before touching the page.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			LdH5Activity activity = mActivity.get();
			if (activity == null || activity.isFinished) {
				return;
			}
			H5View webView = activity.mH5View;
			String action = intent.getAction();
			String flag = intent.getStringExtra("receFlag");
			// Runs the JavaScript in the method extra only in the activity whose toString() equals
			// receFlag, the tag that closeMyWindow copies from the closing page's launch intent.
			if (action.equalsIgnoreCase(StorageConfig.ACTION_CLOSE_PAGE)) {
				if (!activity.toString().equals(flag)) {
					return;
				}
				try {
					String callback = intent.getStringExtra("method");
					if (webView != null && !TextUtils.isEmpty(callback)) {
						webView.loadJavascript(callback);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action.equals(StorageConfig.ACTION_WX_LOGIN)) {
				// doMyWxLogin passes toString() to authLogin, and only the activity whose
				// toString() matches WeChatShare's pending state takes the login result.
				if (!activity.toString().equals(WeChatShare.getInstance().getPendingState())) {
					return;
				}
				activity.isWxLogining = false;
				// 返回结果
				int errCode = intent.getIntExtra("errCode", 0);
				String code = intent.getStringExtra("code");
				String appid = intent.getStringExtra("appid");
				// With mLoginType 2 the code is exchanged natively through
				// getWxloginResultWithCode, but only when errCode is 1; otherwise the page gets
				// wxLoginResult as a bare object, with an empty code when none came.
				if(activity.mLoginType == 2) {
					if (errCode == 1) {
						activity.getWxloginResultWithCode(code, appid);
					}
				}else {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("errCode", errCode);
						jsonObject.put("code", TextUtils.isEmpty(code) ? "" : code);
						if (!TextUtils.isEmpty(appid)) {
							jsonObject.put("appid", appid);
						}
						if (webView != null) {
							webView.loadJavascript("syncPageContent('" + "wxLoginResult'," + jsonObject.toString() + ")");
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} else if (action.equals(StorageConfig.ACTION_PAY_RESULT)) {
				// 返回支付结果
				TycApplication.returnFromWeixin = false;
				activity.thirdBackFlag = 0;
				String payType = intent.getStringExtra("payType");
				// WeChat results are matched against WeChatShare's pending state and "sand"
				// results against TycApplication.lastPayTag. A result of 0 sends wxPayResult or
				// thirdPayResult, -1 (also the default when the extra is missing) sends
				// onCancelPay, and other values only close the progress bar.
				if (("weixin".equals(payType)) && activity.toString().equals(WeChatShare.getInstance().getPendingState())) {
					activity.isWxPaying = false;
					activity.closeProgressBar();
					int result = intent.getIntExtra("result", -1);
					String appid = intent.getStringExtra("appid");
					if (result == 0) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("result", result);
							if (!TextUtils.isEmpty(appid)) {
								jsonObject.put("appid", appid);
							}
							if (webView != null) {
								webView.loadJavascript("syncPageContent('wxPayResult','" + jsonObject.toString() + "')");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (result == -1) {
							if (webView != null) {
								webView.loadJavascript("syncPageContent('onCancelPay')");
							}
						}
					}
				} else if (("sand".equals(payType)) && activity.toString().equals(TycApplication.lastPayTag)) {
					activity.isWxPaying = false;
					activity.closeProgressBar();
					int result = intent.getIntExtra("result", -1);
					if (result == 0) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("result", result);
							if (webView != null) {
								webView.loadJavascript("syncPageContent('thirdPayResult','" + jsonObject.toString() + "')");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (result == -1) {
							if (webView != null) {
								webView.loadJavascript("syncPageContent('onCancelPay')");
							}
						}
					}
				} else {
					// A broadcast for another instance returns here, so lastPayTag keeps its value
					// for the activity it belongs to.
					return;
				}
				// Clearing the tag means a repeated "sand" broadcast for the same payment matches
				// no activity.
				TycApplication.lastPayTag = "";
			} else if (action.equals(StorageConfig.ACTION_SHARE_RESULT)) {
				// Share results reach only the instance that started the share; type defaults to
				// 1, and the JSON is passed to shareResult as a quoted string.
				if (!activity.toString().equals(WeChatShare.getInstance().getPendingState())) {
					return;
				}
				// 返回结果
				int errCode = intent.getIntExtra("errCode", 0);
				String code = intent.getStringExtra("code");
				String appid = intent.getStringExtra("appid");
				int type = intent.getIntExtra("type", 1);
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("errCode", errCode);
					jsonObject.put("code", TextUtils.isEmpty(code) ? "" : code);
					if (!TextUtils.isEmpty(appid)) {
						jsonObject.put("appid", appid);
					}
					jsonObject.put("type", type);
					if (webView != null) {
						webView.loadJavascript("syncPageContent('shareResult','" + jsonObject.toString() + "')");
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Removes any pending failure message 16 first, so a late error timer cannot mark the page as
	 * failed after loading has been closed; mHandler must already exist.
	 */
	private void closePageLoading(boolean success) {
		if (mHandler.hasMessages(16)) {
			mHandler.removeMessages(16);
		}
		if (myLoadingView != null) {
			myLoadingView.finish(success);
		}
	}

	/**
	 * Called by LoadingView when the user asks to retry; it reloads whatever page the WebView
	 * currently holds.
	 */
	@Override
	public void tryReload() {
		if (mH5View != null) {
			mH5View.reload();
		}
	}

	/**
	 * Watches every global layout of the first child of the content frame, so resizing follows the
	 * keyboard as it opens and closes.
	 */
	private void assistActivity(Activity activity) {
		mChildOfContent = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
		frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
	}

	/**
	 * Height of the window's visible frame, which shrinks when the soft keyboard covers part of
	 * the window.
	 */
	private int computeUsableHeight() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		return (r.bottom - r.top);
	}

	/**
	 * 安卓5.0及以上键盘弹起现象优化
	 */
	private void possiblyResizeChildOfContent() {
		// Adds the status bar height back to the visible frame. Example: root height 2000, status
		// bar 60, keyboard open with a visible frame of 1140 gives 1200, a difference of 800, so
		// the child is set to 1200; with the keyboard closed, 1940 + 60 = 2000 and the child gets
		// the full 2000. The value is compared with the previous one so requestLayout runs only on
		// a real change.
		int usableHeightNow = computeUsableHeight() + TycApplication.statusBarHeight;
		if (usableHeightNow != usableHeightPrevious) {
			int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;
			if (heightDifference > 0) {
				// keyboard probably just became visible
				frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
			} else {
				frameLayoutParams.height = usableHeightSansKeyboard;
			}
			mChildOfContent.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}

	/**
	 * 未使用 安卓5.0及以上键盘弹起现象优化
	 */
	private void possiblyResizeChildOfContent2() {
		// Same as possiblyResizeChildOfContent, but it shrinks only when the difference is more
		// than a quarter of the root height. With a root of 2000, a difference of 400 (under 500)
		// keeps the full height.
		int usableHeightNow = computeUsableHeight() + TycApplication.statusBarHeight;
		if (usableHeightNow != usableHeightPrevious) {
			int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;
			if (heightDifference > (usableHeightSansKeyboard / 4)) {
				frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
			} else {
				frameLayoutParams.height = usableHeightSansKeyboard;
			}
			mChildOfContent.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}

	/**
	 * Triggered by a double tap on the header title through DoubleTapTouchListener.
	 */
	private void dealHeadDoubleClick() {
		if(mH5View!=null){
			mH5View.scrollToTop();
		}
	}

	private void dismissDialogFunc() {
	}

	/**
	 * JavascriptInterface methods are called on a WebView background thread, so most of them move
	 * to the UI thread with runOnUiThread unless isMainLooper() is true. sendLdSms,
	 * changeLdBarStyle, onekeyLdLogin, syncLdTabbarDot, updateUserNotice, loginLd, logoutLd,
	 * getLdEffectId and getLdAppInfo run on the calling thread.
	 */
	private class H5Interface {
		/**
		 * Ignores empty JSON, then hands it to the activity's doMyDlsometh on the UI thread.
		 */
		@android.webkit.JavascriptInterface
		public void doMyDlsometh(String downloadJson) {
			if (!TextUtils.isEmpty(downloadJson)) {
				if (isMainLooper()) {
					LdH5Activity.this.doMyDlsometh(downloadJson);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LdH5Activity.this.doMyDlsometh(downloadJson);
						}
					});
				}
			}
		}

		/**
		 * Closes this page; a non-empty callback is first broadcast to the page that receFlag
		 * names, as described in closeMyWindow.
		 */
		@android.webkit.JavascriptInterface
		public void closeLdPage(String callback) {
			if (isMainLooper()) {
				closeMyWindow(callback);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeMyWindow(callback);
					}
				});
			}
		}

		@android.webkit.JavascriptInterface
		public void wxLdShare(String jsonData) {
			if (isMainLooper()) {
				doMyWxShare(jsonData);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMyWxShare(jsonData);
					}
				});
			}
		}

		@android.webkit.JavascriptInterface
		public void wxLdLogin(String appid) {
			if (isMainLooper()) {
				doMyWxLogin(false, appid);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMyWxLogin(false, appid);
					}
				});
			}
		}

		/**
		 * Calls WeChatShare.init with the page's appid; this must run before wxLdLogin or
		 * wxLdShare if those depend on it.
		 */
		@android.webkit.JavascriptInterface
		public void wxLdInit(String appid) {
			if (isMainLooper()) {
				WeChatShare.init(appid);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WeChatShare.init(appid);
					}
				});
			}
		}

		/**
		 * Once isPageDataFinished is true, every later call returns here. The flag is set on the
		 * calling thread before the UI work is posted, so a second call right after is already
		 * ignored; a false call leaves it unset, so a later true still counts.
		 */
		@android.webkit.JavascriptInterface
		public void closeLdPageLoading(boolean isSuccess) {
			// false表示加载不成功,true相反
			if (isPageDataFinished) {
				return;
			}
			if (isSuccess) {
				isPageDataFinished = true;
				mH5View.isPageDataFinished = true;
			}
			if (isMainLooper()) {
				closePageLoading(isSuccess);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closePageLoading(isSuccess);
					}
				});
			}
		}

		@android.webkit.JavascriptInterface
		public void closeLdProgressBar() {
			if (isMainLooper()) {
				closeProgressBar();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeProgressBar();
					}
				});
			}
		}

		/**
		 * Runs on the bridge thread, not on the UI thread.
		 */
		@android.webkit.JavascriptInterface
		public void sendLdSms(String content) {
			// 发送短信
			sendSmsFunc(content);
		}

		@android.webkit.JavascriptInterface
		public void changeLdBarStyle(boolean isWhite) {
			changeStatusBarStyle(isWhite);
		}

		@android.webkit.JavascriptInterface
		public void showLdProgressBar(String msg, boolean closeable) {
			if (isMainLooper()) {
				showProgressBar(msg, closeable);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgressBar(msg, closeable);
					}
				});
			}
		}

		@android.webkit.JavascriptInterface
		public void onekeyLdLogin() {
			startOneKeyLogin(false);
		}

		/**
		 * Request code 102 means crop and 202 means no crop; onActivityResult sends both to
		 * uploadAvatar, which crops or uploads and then posts to uploadUrl.
		 */
		@android.webkit.JavascriptInterface
		public void openLdCamera(String url, boolean crop) {
			uploadUrl = url;
			int requestCode = crop ? 102 : 202;
			if (isMainLooper()) {
				openCameraFunc(requestCode);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openCameraFunc(requestCode);
					}
				});
			}
		}

		/**
		 * Crop forces a single image. num is reassigned above, so it is not effectively final, and
		 * currentNum is the copy the Runnable can capture. Request codes are 101 with crop and 201
		 * without.
		 */
		@android.webkit.JavascriptInterface
		public void openLdAlbum(String url, int num, boolean crop) {
			num = crop ? 1 : num;
			uploadUrl = url;
			int requestCode = crop ? 101 : 201;
			if (isMainLooper()) {
				openAlbumFunc(requestCode, num);
			} else {
				final int currentNum = num;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openAlbumFunc(requestCode, currentNum);
					}
				});
			}
		}

		/**
		 * Returns synchronously to the page, never null: an empty string when no effectId is set.
		 */
		@android.webkit.JavascriptInterface
		public String getLdEffectId() {
			if (!TextUtils.isEmpty(TycApplication.effectId)) {
				return TycApplication.effectId;
			}
			return "";
		}

		/**
		 * Loads another local page in this same WebView through openLocalPage; empty data is
		 * ignored.
		 */
		@android.webkit.JavascriptInterface
		public void openLdLocal(String data) {
			if (!TextUtils.isEmpty(data)) {
				if (isMainLooper()) {
					openLocalPage(data);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							openLocalPage(data);
						}
					});
				}
			}
		}

		@android.webkit.JavascriptInterface
		public void setLdRefreshing(boolean show) {
			if (isMainLooper()) {
				if (mH5View != null) {
					mH5View.setLdPullDownRefreshing(show);
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mH5View != null) {
							mH5View.setLdPullDownRefreshing(show);
						}
					}
				});
			}
		}

		@android.webkit.JavascriptInterface
		public void setLdPullDownEnabled(boolean enabled) {
			if (isMainLooper()) {
				if (mH5View != null) {
					mH5View.setPullDownEnabled(enabled);
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mH5View != null) {
							mH5View.setPullDownEnabled(enabled);
						}
					}
				});
			}
		}

		/**
		 * Stores the function, then refreshes the header mask from keybackDlFunc unless the new
		 * value contains "keyback". Example: a later setLdKeybackDlFunc("closeMenu()") shows the
		 * mask, and setting it to "" hides it.
		 */
		@android.webkit.JavascriptInterface
		public void setLdKeybackFunc(String func) {
			keybackFunc = func;
			if (!TextUtils.isEmpty(func) && func.contains("keyback")) {
				// 屏蔽返回
			} else {
				if (isMainLooper()) {
					if (TextUtils.isEmpty(keybackDlFunc)) {
						hideMask();
					} else {
						showMask();
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (TextUtils.isEmpty(keybackDlFunc)) {
								hideMask();
							} else {
								showMask();
							}
						}
					});
				}
			}
		}

		/**
		 * Same mask rule as setLdKeybackFunc, but here the value that drives the mask is the one
		 * just stored.
		 */
		@android.webkit.JavascriptInterface
		public void setLdKeybackDlFunc(String func) {
			keybackDlFunc = func;
			if (!TextUtils.isEmpty(func) && func.contains("keyback")) {
				// 屏蔽返回
			} else {
				if (isMainLooper()) {
					if (TextUtils.isEmpty(keybackDlFunc)) {
						hideMask();
					} else {
						showMask();
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (TextUtils.isEmpty(keybackDlFunc)) {
								hideMask();
							} else {
								showMask();
							}
						}
					});
				}
			}
		}

		/**
		 * Builds a JSON string synchronously from device identifiers, build fields, channel and
		 * version values and the cached location. Empty build fields are left out, and city and
		 * cityCode are added only when a province is known.
		 */
		@android.webkit.JavascriptInterface
		public String getLdAppInfo() {
			String product = Build.PRODUCT;
			String model = Build.MODEL;
			String device = Build.DEVICE;
			String manufacturer = Build.MANUFACTURER;

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("androidID", TycApplication.androidId);
				jsonObject.put("imei", TycApplication.imei);
				jsonObject.put("imsi", TycApplication.imsi);
				jsonObject.put("utdid", TycApplication.utdid);
				if(!StringUtils.isEmpty(TycApplication.serial)){
					jsonObject.put("serial", TycApplication.serial);
				}
				if (!StringUtils.isEmpty(product)) {
					jsonObject.put("product", product);
				}
				if (!StringUtils.isEmpty(model)) {
					jsonObject.put("model", model);
				}
				if (!StringUtils.isEmpty(device)) {
					jsonObject.put("device", device);
				}
				if (!StringUtils.isEmpty(manufacturer)) {
					jsonObject.put("manufacturer", manufacturer);
				}

				jsonObject.put("channel", TycApplication.channelId);
				jsonObject.put("vnname", TycApplication.versionName);
				jsonObject.put("vncode", TycApplication.versionCode);
				jsonObject.put("subvncode", TycApplication.subVersionCode);

				jsonObject.put("devuid", TycApplication.deviceUid);
				jsonObject.put("chluid", TycApplication.channelUid);
				jsonObject.put("pkg", TycApplication.packageName);
				LocationInfo locationInfo = TycApplication.location;
				if (locationInfo != null && !TextUtils.isEmpty(locationInfo.getProvince())) {
					jsonObject.put("province", locationInfo.getProvince());
					if (!TextUtils.isEmpty(locationInfo.getCity())) {
						jsonObject.put("city", locationInfo.getCity());
					}
					if (!TextUtils.isEmpty(locationInfo.getCityCode())) {
						jsonObject.put("cityCode", locationInfo.getCityCode());
					}
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			return jsonObject.toString();
		}

		@android.webkit.JavascriptInterface
		public void openLdOtherApp(String data) {
			if (isMainLooper()) {
				openOtherApp(data);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openOtherApp(data);
					}
				});
			}
		}

		/**
		 * A null or empty signature is stored as an empty string rather than skipped.
		 */
		@android.webkit.JavascriptInterface
		public void loginLd(String signature) {
			if (TextUtils.isEmpty(signature)) {
				signature = "";
			}
			PrefsStore.saveSignature(TycApplication.getInstance(), signature, true);
		}

		@android.webkit.JavascriptInterface
		public void logoutLd() {
			PrefsStore.clearUserPrefs(TycApplication.getInstance());
		}

		@android.webkit.JavascriptInterface
		public void checkLdVersion(String loadingMsg) {
			if (isMainLooper()) {
				checkVersionFunc(loadingMsg);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkVersionFunc(loadingMsg);
					}
				});
			}
		}

		/**
		 * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in the task to the front and
		 * clears the activities above it, this page included; the redirect code travels as the
		 * "code" extra.
		 */
		@android.webkit.JavascriptInterface
		public void redirectToLdHome(String redirectCode) {
			if (isMainLooper()) {
				Intent intent = new Intent();
				intent.setClass(LdH5Activity.this, MainActivity.class);
				// 几个关键参数
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("isRedirect", true);
				intent.putExtra("code", redirectCode);
				startActivity(intent);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setClass(LdH5Activity.this, MainActivity.class);
						// 几个关键参数
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("isRedirect", true);
						intent.putExtra("code", redirectCode);
						startActivity(intent);
					}
				});
			}
		}

		/**
		 * Returns null until onReceivedError has recorded a failing URL.
		 */
		@android.webkit.JavascriptInterface
		public String getFailingUrl() {
			return mFailingUrl;
		}

		/**
		 * DeviceStats.reportDevice runs on each call, on the bridge thread, whether or not opening
		 * the page succeeds.
		 */
		@android.webkit.JavascriptInterface
		public void openLdNewWin(String jsonStr) {
			if (isMainLooper()) {
				openNewPageFunc(jsonStr);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openNewPageFunc(jsonStr);
					}
				});
			}
			//每次统计
			DeviceStats.reportDevice();
		}
		
		/**
		 * Empty titles are ignored, so the header keeps its current text.
		 */
		@android.webkit.JavascriptInterface
		public void updateLdHeaderTitle(String title) {
			// 修改标题
			if(!TextUtils.isEmpty(title)){
				if (isMainLooper()) {
					titleView.setText(title);
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							titleView.setText(title);
						}
					});
				}
			}
		}
		
		@android.webkit.JavascriptInterface
		public void updateLdHeaderBtn(String buttonJson) {
			if (isMainLooper()) {
				updateHeaderBtnFunc(buttonJson);
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateHeaderBtnFunc(buttonJson);
					}
				});
			}
		}

		@android.webkit.JavascriptInterface
		public void copyToLdClipboard(String content) {
			if (isMainLooper()) {
				copyToClipboardFunc(content);
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						copyToClipboardFunc(content);
					}
				});
			}
		}
		
		/**
		 * The three dialog calls share showDialogFunc: showLdDialog uses type 2,
		 * showLdCustomDialog uses 0 and showLdBottomDialog passes the caller's type.
		 */
		@android.webkit.JavascriptInterface
		public void showLdDialog(String content) {
			if(isMainLooper()){
				showDialogFunc(content, 2);
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialogFunc(content, 2);
					}
				});
			}
		}
		
		@android.webkit.JavascriptInterface
		public void syncLdTabbarDot(String content) {
			syncLdTabbarDotFunc(content);
		}
		
		@android.webkit.JavascriptInterface
		public void showLdUrlDialog(String url, int type) {
			if(isMainLooper()){
				showUrlDialogFunc(url, type);
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showUrlDialogFunc(url, type);
					}
				});
			}
		}
		
		@android.webkit.JavascriptInterface
		public void showLdCustomDialog(String html) {
			if(isMainLooper()){
				showDialogFunc(html, 0);
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialogFunc(html, 0);
					}
				});
			}
			
		}
		
		@android.webkit.JavascriptInterface
		public void showLdBottomDialog(String html, int type) {
			if(isMainLooper()){
				showDialogFunc(html, type);
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialogFunc(html, type);
					}
				});
			}
		}
		
		/**
		 * Passes the count to ActivityStackManager directly from the bridge thread.
		 */
		@android.webkit.JavascriptInterface
		public void updateUserNotice(int count) {
			ActivityStackManager.getInstance().updateNotice(count);
		}
		
		@android.webkit.JavascriptInterface
		public void showLdSharePic(String url) {
			// 显示分享图片
			if(isMainLooper()){
				showSharePicFunc(url);
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showSharePicFunc(url);
					}
				});
			}
		}
		
		/**
		 * Goes through mHandler (message 15) rather than runOnUiThread; mHandler was created on
		 * the UI thread in onCreate, so the dialog is shown there.
		 */
		@android.webkit.JavascriptInterface
		public void showQrcode(String content) {
			// 显示二维码
			if(TextUtils.isEmpty(content)){
				return;
			}
			Message msg = new Message();
			msg.what = 15;
			msg.obj = content;
			mHandler.sendMessage(msg);
		}
		
		/**
		 * The payment calls end in doMySandPay, doMyAlipay or doMyWxPay, and their results come
		 * back through MyHandler or the ACTION_PAY_RESULT broadcast.
		 */
		@android.webkit.JavascriptInterface
		public void sandLdPay(String jsonData) {
			if (isMainLooper()) {
				doMySandPay(jsonData);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMySandPay(jsonData);
					}
				});
			}
		}
		
		@android.webkit.JavascriptInterface
		public void aliLdPay(String jsonData) {
			// 支付宝支付
			if(isMainLooper()){
				doMyAlipay(jsonData);
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMyAlipay(jsonData);
					}
				});
			}
		}
		
		@android.webkit.JavascriptInterface
		public void wxLdPay(String jsonData) {
			// 微信支付
			if(isMainLooper()){
				doMyWxPay(jsonData);
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMyWxPay(jsonData);
					}
				});
			}
		}
		
		/**
		 * Clears both back-key functions without touching the header mask, unlike the two setters.
		 */
		@android.webkit.JavascriptInterface
		public void clearLdKeybackFunc() {
			keybackFunc = null;
			keybackDlFunc = null;
		}
		
		@android.webkit.JavascriptInterface
		public void qqLdShare(String jsonStr) {
			if(isMainLooper()){
				doMyQQShare(jsonStr);
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMyQQShare(jsonStr);
					}
				});
			}
		}
	}

	/**
	 * Registered in onCreate and unregistered by whichever of finish or onDestroy runs first; each
	 * sets it to null so the other skips it.
	 */
	private BroadcastReceiver mReceiver;

	/**
	 * Passes an object value without quotes (the literal null when empty) and any other value as a
	 * quoted string. Example: callback "a", value {"x":1}, isObject true gives
	 * syncPageContent('a',{"x":1}); value "ok" with isObject false gives
	 * syncPageContent('a','ok').
	 */
	@Override
	public void callPageFunc(String callback, String value, boolean isObject) {
		super.callPageFunc(callback, value, isObject);
		if (mH5View != null && !StringUtils.isEmpty(callback)) {
			if (StringUtils.isEmpty(value)) {
				value = "";
			}
			if (isObject) {
				if(TextUtils.isEmpty(value)){
					mH5View.loadJavascript("syncPageContent('" + callback + "'," + null + ")");
				}else{
					mH5View.loadJavascript("syncPageContent('" + callback + "'," + value + ")");
				}
			} else {
				mH5View.loadJavascript("syncPageContent('" + callback + "','" + value + "')");
			}
		}
	}
	
	/**
	 * Forwards network changes to the H5View after the base class has handled them.
	 */
	@Override
	public void netStateChanged() {
		super.netStateChanged();
		if (mH5View != null) {
			mH5View.netStateChanged();
		}
	}
	
	/**
	 * The hardware back key always goes through doMyBack, so page back functions and outside-link
	 * history take precedence over closing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 判断是否是物理后退键.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doMyBack(null);
			return true;// 此处表示, 系统将不会处理后退事件
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The page is told about resume and pause as syncPageContent events, so page scripts can react
	 * to the activity being shown or hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mH5View != null) {
			mH5View.loadJavascript("syncPageContent('onResume')");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mH5View != null) {
			mH5View.loadJavascript("syncPageContent('onPause')");
		}
	}
	
	/**
	 * Empty content hides the right button. Otherwise the button is shown with the JSON's name
	 * (empty if the JSON cannot be parsed) and, when a colour is given, that text colour.
	 */
	private void updateHeaderBtnFunc(String content) {
		String name = "";
		String color = "";
		int vis = TextView.GONE;
		if(!TextUtils.isEmpty(content)){
			try {
				JSONObject jsonObject = new JSONObject(content);
				name = jsonObject.optString("name","");
				color = jsonObject.optString("color","");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			//颜色解析
			if(!TextUtils.isEmpty(color)){
				try {
					btn_right.setTextColor(Color.parseColor(color));
				} catch (IllegalArgumentException e) {
					// a colour the parser refuses leaves the button's colour as it is
				}
			}
			btn_right.setText(name);
			vis = TextView.VISIBLE;

		}
		btn_right.setVisibility(vis);
	}
	
	/**
	 * Each call creates a new H5PopupController wired to dialogListener; empty content shows
	 * nothing.
	 */
	private void showDialogFunc(String content, int type) {
		if(TextUtils.isEmpty(content)){
			return;
		}
		H5PopupController dialogController = new H5PopupController(LdH5Activity.this, dialogListener);
		dialogController.showData(content, type);
	}
	
	/**
	 * Shared by every popup: the JavaScript a popup completes with is run in this activity's page.
	 */
	private H5PopupController.Callback dialogListener = new H5PopupController.Callback() {
		@Override
		public void onComplete(String javascriptUrl) {
			if (mH5View != null) {
				mH5View.loadJavascript(javascriptUrl);
			}
		}
	};

	private void showUrlDialogFunc(String url, int type) {
		if(TextUtils.isEmpty(url)){
			return;
		}
		H5PopupController dialogController = new H5PopupController(LdH5Activity.this, dialogListener);
		dialogController.showUrl(url, type);
	}
	
	/**
	 * Shows the progress bar, then reports the update check through mHandler. Success with code 0
	 * waits 1.5 seconds before message 301, a failure posts 302, and success with any other code
	 * posts 11, which only closes the progress bar.
	 */
	private void checkVersionFunc(String loadingMsg) {
		showProgressBar(loadingMsg);
		AppUpdater.checkUpdate(true, false, new AppUpdater.Callback() {
			@Override
			public void onCallback(boolean isSuccess, int retCode) {
				if (isSuccess && retCode == 0) {
					mHandler.sendEmptyMessageDelayed(301, 1500);
				} else {
					if (!isSuccess) {
						mHandler.sendEmptyMessage(302);
					} else {
						mHandler.sendEmptyMessage(11);
					}
				}
			}
		});
	}
	
	/**
	 * Sizes are scaled from a 375-wide design with integer division. Example: screenWidth 1080
	 * gives a header of 1080*44/375 = 126 px, side padding 43 px and a title text size of 46 px.
	 */
	private void initViews() {
		myHeader = findViewById(R.id.my_header);
		titleView = (TextView) myHeader.findViewById(R.id.second_title);
		View headerInner = myHeader.findViewById(R.id.my_headerInner);
		btn_right = (TextView)myHeader.findViewById(R.id.btn_right);
		ImageView backButton = (ImageView) findViewById(R.id.back_white);
		ImageView closeButton = (ImageView) findViewById(R.id.btn_close_page);
		int headerHeight = TycApplication.screenWidth * 44 / 375;
		ViewGroup.LayoutParams layoutParams = headerInner.getLayoutParams();
		layoutParams.height = headerHeight;
		headerInner.setLayoutParams(layoutParams);
		header_mask = findViewById(R.id.my_header_mask);
		int sidePadding = TycApplication.screenWidth * 15 / 375;
		LinearLayout backwrap = (LinearLayout) backButton.getParent();
		backwrap.setPadding(sidePadding, 0, sidePadding, 0);
		LinearLayout closewrap = (LinearLayout) closeButton.getParent();
		closewrap.setPadding(sidePadding, 0, sidePadding, 0);

		// Outside links show the close button, show the back button only for btnMode 0, and get
		// the progress bar; in-app pages show only the back button.
		if (isOutLink) {
			if (btnMode == 0) {
				backwrap.setVisibility(View.VISIBLE);
			} else {
				backwrap.setVisibility(View.GONE);
			}
			closewrap.setVisibility(View.VISIBLE);
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.h5PageProgressBar);
			if (progressBar != null) {
				slowlyProgressBar = new SlowlyProgressBar(progressBar);
			}
		} else {
			backwrap.setVisibility(View.VISIBLE);
			closewrap.setVisibility(View.GONE);
		}

		ViewGroup.LayoutParams backIconLayoutParams = backButton.getLayoutParams();
		int backWidth = TycApplication.screenWidth * 10 / 375;
		backIconLayoutParams.width = backWidth;
		backButton.setLayoutParams(backIconLayoutParams);

		ViewGroup.LayoutParams closeIconLayoutParams = closeButton.getLayoutParams();
		int closewidth = TycApplication.screenWidth * 17 / 375;
		closeIconLayoutParams.width = closewidth;
		closeButton.setLayoutParams(closeIconLayoutParams);

		// 标题字体大小和宽度调整
		titleView.setPadding(headerHeight * 2, 0, headerHeight * 2, 0);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TycApplication.screenWidth * 16 / 375);
		
		btn_right.setMinWidth(headerHeight);
		btn_right.setMaxWidth(TycApplication.screenWidth /3);
		btn_right.setPadding(sidePadding, 0, sidePadding, 0);
		int rightTextSize = TycApplication.screenWidth * 15 / 375;
		btn_right.setTextSize(TypedValue.COMPLEX_UNIT_PX,rightTextSize);
		
		titleView.setOnTouchListener(new DoubleTapTouchListener(new DoubleTapTouchListener.OnDoubleClickListener() {
			
			@Override
			public void onDoubleClick() {
				dealHeadDoubleClick();
			}
		}));
	}

	/**
	 * Success only records the flag. A failure before the page has reported its data closes the
	 * loading view as failed, since isPageDataFinished is false in that branch.
	 */
	private void loadResult(boolean hasSuccess) {
		isPageFinished = hasSuccess;
		if (hasSuccess || isPageDataFinished) {
			// 加载成功
		} else { // 加载失败
			closePageLoading(isPageDataFinished);
		}
	}

	/**
	 * 调用系统相机
	 */
	private void openCameraFunc(int requestCode) {
		// After the camera permission is granted, the photo is written to
		// TycApplication.avatarFileName; an exception from the camera call shows a fixed toast,
		// and a denial does nothing.
		checkPermissionGranted(cameraRequestCode, new PermissionListener() {
			@Override
			public void onSucceed() {
				try {
					PhotoHelper.takePhoto(LdH5Activity.this, requestCode, TycApplication.avatarFileName);
				} catch (Exception e) {
					PhotoHelper.showToast(LdH5Activity.this.getApplicationContext(),"\u76f8\u673a\u65e0\u6cd5\u8c03\u7528");
				}
			}
			
			@Override
			public void onFiled() {
			}
		});
	}

	/**
	 * Opens LdAlbumActivity with the image limit, using the same request code for the result so
	 * uploadAvatar can tell crop (101) from multi-select (201).
	 */
	private void openAlbumFunc(int requestCode, int num) {
		checkPermissionGranted(storageRequestCode, new PermissionListener() {
			@Override
			public void onSucceed() {
				Intent intent = new Intent(LdH5Activity.this, LdAlbumActivity.class);
				intent.putExtra("imgNum", num);
				intent.putExtra("requestCode", requestCode);
				startActivityForResult(intent, requestCode);
			}
			
			@Override
			public void onFiled() {
			}
		});
		
	}

	/*
	 * 调用图片裁剪页面
	 */
	private void cropPictureZoom(int requestCode, String photoPath) {
		// Makes sure the cache directory exists, then opens LdClipPicActivity on the photo; the
		// result returns with whatever request code is given, 103 from uploadAvatar.
		try {
			File dir = new File(StoragePaths.cacheDirPath(StorageConfig.CACHE_DIR));
			if (!dir.exists()) {
				dir.mkdirs();
			}
			Intent intent = new Intent(this, LdClipPicActivity.class);
			intent.putExtra("photoTempPath", photoPath);
			startActivityForResult(intent, requestCode);// 需要回调
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the picker and crop codes 101, 102, 103, 201 and 202 go to uploadAvatar; other results
	 * go only to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101 || requestCode == 102 || requestCode == 103 || requestCode == 201 || requestCode == 202) {
			uploadAvatar(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(TycApplication.getInstance()).unregisterReceiver(mReceiver);
				mReceiver = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads a tiny HTML page whose script stores TycApplication.userSign in localStorage and then
	 * calls openLdLocal through window.androidLdApi with the original url, title and flags, so the
	 * real page loads after the user value is in place.
	 */
	private void syncLoginFunc(String url, boolean showHeader, String title, boolean pullDownEnabled) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("url", url);
			jsonObject.put("showHeader", showHeader);
			if (!TextUtils.isEmpty(title)) {
				jsonObject.put("title", title);
			}
			jsonObject.put("pullDownEnabled", pullDownEnabled);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String userScript = "if(window.localStorage){window.localStorage.setItem('l7Q10R2ZB8IL6TCQG_USER','" + TycApplication.userSign + "');}";
		String urlScipt = "window.androidLdApi.openLdLocal(" + "JSON.stringify(" + jsonObject.toString() + "));";
		String html = "<script>" + userScript + urlScipt + "</script>";
		mH5View.loadData(html);
	}

	/**
	 * Reuses this activity's WebView for a new local page: it shows the loading view, resets
	 * isPageDataFinished so closeLdPageLoading works again, hides the right button and sets the
	 * title. The back-key functions are cleared even when the JSON cannot be parsed.
	 */
	private void openLocalPage(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			String urlStr = jsonObject.optString("url");
			String titleLabel = jsonObject.optString("title");
			boolean showHeader = jsonObject.optBoolean("showHeader");
			boolean pullDownEnabled = jsonObject.optBoolean("pullDownEnabled", false);
			if (!TextUtils.isEmpty(urlStr) && mH5View != null) {
				if (myLoadingView != null) {
					myLoadingView.show();
				}
				isPageDataFinished = false;
				if (!urlStr.startsWith("http")) {
					// 手写为一个可以读取http的一个本地路径
					urlStr = UrlBuilder.buildUrl(urlStr);
				}
				btn_right.setVisibility(View.GONE);
				titleView.setText(TextUtils.isEmpty(titleLabel) ? "" : titleLabel);
				mH5View.loadUrl(urlStr, pullDownEnabled);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.keybackDlFunc = null;
		this.keybackFunc = null;

	}

	/**
	 * isWxLogining blocks a second login while one is running. toString() is passed to authLogin
	 * as the state that the receiver later checks. Any errCode other than 1 is reported to the
	 * page at once as a quoted JSON string, and 0 also shows a fixed warning; with 1, message 17
	 * clears a stuck login after a second.
	 */
	@Override
	public void doMyWxLogin(boolean isPre, String appid) {
		super.doMyWxLogin(isPre, appid);
		if (isWxLogining) return; // 重复点击
		isWxLogining = true;
		// 微信登录
		int errCode = WeChatShare.getInstance().authLogin(appid, toString());
		if(errCode!=1) {
			isWxLogining = false;
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("errCode", errCode);
				if (appid != null)
					jsonObject.put("appid", appid);
				mH5View.loadJavascript("syncPageContent('wxLoginResult','" + jsonObject.toString() + "')");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (errCode == 0) {
				showWarningInfo("\u8bf7\u68c0\u67e5\u662f\u5426\u5b89\u88c5\u5fae\u4fe1", 1);
			}
		}else{
			mHandler.sendEmptyMessageDelayed(17, 1000);
		}
	}
	
	/**
	 * Outside link: if more than 300 ms have passed since the previous press and the WebView has
	 * history, it goes back; otherwise the page closes. In-app page: keybackDlFunc wins, and one
	 * starting with "noback." blocks every press without being cleared; otherwise keybackDlFunc
	 * and then keybackFunc run once each before a press finally closes the page.
	 */
	public void doMyBack(View view) {
		// 后退
		if(isOutLink){
			long nowTime = System.currentTimeMillis();
			long span = nowTime - lastBackTime;
			lastBackTime = nowTime;
			if(span>300){
				if (mH5View != null && mH5View.canGoBack()) {
					mH5View.goBack();
					return;
				}
			}
			
		}else{
			if(!TextUtils.isEmpty(keybackDlFunc)) {
				if(!keybackDlFunc.startsWith("noback.")){
					mH5View.loadJavascript(keybackDlFunc);
					keybackDlFunc = null;
				}
				return;
			}	
			if(!TextUtils.isEmpty(keybackFunc)) {
				mH5View.loadJavascript(keybackFunc);
				keybackFunc = null;
				return;
			}	
		}
		finish();
		
	}

	/**
	 * Finishes at once, without regard to WebView history or back-key functions.
	 */
	public void doMyClosePage(View view) {
		finish();
	}

	/**
	 * The page learns about taps on the right header button through the onRightBtnTap event.
	 */
	public void doMyRightClick(View view) {
		if (mH5View != null) {
			mH5View.loadJavascript("syncPageContent('onRightBtnTap')");
		}
	}

	/**
	 * A non-empty callback is broadcast with this page's receFlag before finishing, so the
	 * matching page runs it; fromTabbar is added only when it is true, and the page finishes in
	 * every case.
	 */
	private void closeMyWindow(String callback) {
		if (!TextUtils.isEmpty(callback)) {
			Intent intent = new Intent();
			intent.setAction(StorageConfig.ACTION_CLOSE_PAGE);
			intent.putExtra("receFlag", receFlag);
			intent.putExtra("method", callback);
			if (fromTabbar) {
				intent.putExtra("fromTabbar", fromTabbar);
			}
			LocalBroadcastManager.getInstance(TycApplication.getInstance()).sendBroadcast(intent);
		}
		finish();
	}
	
	/**
	 * Cancelled results are ignored. 101 (album, crop) sends the returned filePath to the crop
	 * screen as 103. 102, or any result code 102, crops the camera file. 103 uploads the cropped
	 * path when the result code is 2. 201 uploads the returned filePaths, and 202, or result code
	 * 202, uploads the camera file with resizing. A 101 request answered with result 102 takes the
	 * camera branch.
	 */
	private void uploadAvatar(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_CANCELED) {
			if (requestCode == 101 && resultCode != 102) { // 相册数据    101 相册 102相机
				if (data == null) {
					return;
				}
				String path = data.getStringExtra("filePath");
				if(TextUtils.isEmpty(path)){
					return;
				}
				cropPictureZoom(103, path);
				return;
			}else if(requestCode == 102 || resultCode == 102){
				String path = StoragePaths.externalCachePath(StorageConfig.EXTERNAL_CACHE_DIR)+ File.separator+TycApplication.avatarFileName;
				cropPictureZoom(103, path);
				return;
			}else if(requestCode == 103){
				if (resultCode == 2) {
					String path = data.getStringExtra("filePath");
					upload(!TextUtils.isEmpty(path) ? new String[] { path } : null, false);
				}
				return;
			}
			
			if (requestCode == 201 && resultCode != 202) {
				if (data != null) {
					String[] imgs = data.getStringArrayExtra("filePaths");
					upload(imgs, false);
				}
				return;
			}else if(requestCode == 202 || resultCode == 202){
				String path = StoragePaths.externalCachePath(StorageConfig.EXTERNAL_CACHE_DIR)+ File.separator+TycApplication.avatarFileName;
				String[] imgs = new String[1];
				imgs[0] = path;
				upload(imgs, true);
				return;
			}
		}
	}

	/**
	 * Missing images or a missing uploadUrl report an empty string to callback.uploadPic at once.
	 * Otherwise the files are sent as "img[]" JPEG parts on a worker thread, and the reply comes
	 * back through mHandler. Example: a reply of {"url":"a"} gives
	 * syncPageContent('callback.uploadPic',{"url":"a"}); an empty or non-JSON reply gives ''.
	 */
	private void upload(String[] imgs, boolean resize) {
		if (imgs == null || imgs.length == 0 || StringUtils.isEmpty(uploadUrl)) {
			mH5View.loadJavascript("syncPageContent('callback.uploadPic','')");
			return;
		}

		// 上传
		showProgressBar("\u4e0a\u4f20\u4e2d...",true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = "";
				List<FormFile> files = new Vector<FormFile>();
				for (String imgPath : imgs) {
					if (resize) {
						imgPath = ImageUtils.compressImage(imgPath);
					}
					FormFile file = new FormFile(new File(imgPath), "img[]", "image/jpeg");
					files.add(file);
				}
				try {
					result = HttpUtils.upload(uploadUrl, null, files);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String response = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						closeProgressBar();
						// The upload can outlive the page, so the result is dropped after finish;
						// the progress bar is closed first either way.
						if (isFinished || mH5View == null) {
							return;
						}

						String resultJson = "''";
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								resultJson = jsonObject.toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mH5View.loadJavascript("syncPageContent('callback.uploadPic'," + resultJson + ")");
					}
				});
			}
		}).start();
	}
	
	/**
	 * super.finish() always runs, but the cleanup after it runs only once, on the first call.
	 * Setting isFinished also makes MyHandler, MyBroadcastReceiver and the upload callback ignore
	 * anything that arrives later.
	 */
	@Override
	public void finish() {
		super.finish();
		if (isFinished) return;
		isFinished = true;
		ActivityStackManager.getInstance().removeActivity(this);
		if (mHandler != null) {
			mHandler.removeMessages(2);
			if (mHandler.hasMessages(16)) {
				mHandler.removeMessages(16);
			}
		}
		if (mH5View != null) {
			mH5View.recycle();
		}
		if (myLoadingView != null) {
			myLoadingView.hide();
		}
		if (slowlyProgressBar != null) {
			slowlyProgressBar.destroy();
			slowlyProgressBar = null;
		}
		if (mReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(TycApplication.getInstance()).unregisterReceiver(mReceiver);
				mReceiver = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Already hidden masks are left alone; otherwise the mask fades out and becomes GONE only when
	 * the animation ends.
	 */
	private void hideMask() {
		if (header_mask.getVisibility() == View.GONE) {
			return;
		}
		header_mask.clearAnimation();
		Animation animation = AnimationUtils.loadAnimation(LdH5Activity.this, R.anim.shareout_0);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				header_mask.setVisibility(View.GONE);
			}
		});
		header_mask.setAnimation(animation);
	}

	/**
	 * Shows the mask at once and then runs the fade-in animation over it; a mask that is already
	 * visible is left alone.
	 */
	private void showMask() {
		if (header_mask.getVisibility() == View.VISIBLE) {
			return;
		}
		header_mask.clearAnimation();
		Animation animation = AnimationUtils.loadAnimation(LdH5Activity.this, R.anim.sharein_0);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				header_mask.setVisibility(View.VISIBLE);
			}
		});
		header_mask.setVisibility(View.VISIBLE);
		header_mask.setAnimation(animation);
	}

	// 发起支付
	private void doMyAlipay(final String orderInfo) {
		// Clears the other payment flags, shows a closeable progress bar if none is up, and runs
		// PayTask.payV2 on its own thread; the result map comes back to MyHandler as SDK_PAY_FLAG,
		// so the page is updated on the UI thread.
		thirdBackFlag = 0;
		isWxPaying = false;
		TycApplication.returnFromWeixin = false;
		if(!isProgressBarVisible){
			showProgressBar("", true);
		}
		
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(LdH5Activity.this);
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
}
