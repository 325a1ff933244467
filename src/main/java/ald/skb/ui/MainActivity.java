/*
 * Runs the app's main screen, a native shell of up to five footer tabs, each backed by a lazily
 * created fragment that hosts an H5View page. Startup runs in this order: onCreate sizes the views
 * and registers a local broadcast receiver, then welcome() posts checkUserPrivacy. After consent,
 * welcomeAfterUserAllow fetches the location and the server menu config and starts message 2,
 * which polls until menus and the first page are ready or 1500 ms pass, and then showHome runs.
 * Pages call native features through h5Delegate. Results from pay, login, share, version check and
 * photo upload return to the page as syncPageContent JavaScript on mH5View, the view of the
 * selected tab.
 */
package ald.skb.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.evtavik.frame.FifthFragment;
import cn.evtavik.frame.FourthFragment;
import cn.evtavik.frame.HomeFragment;
import cn.evtavik.frame.SecondFragment;
import cn.evtavik.frame.ThirdFragment;
import cn.evtavik.frame.TyBaseFragment;
import cn.evtavik.view.H5View;

import com.alipay.sdk.app.PayTask;
import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

import app.common.ActivityStackManager;
import app.common.AppUpdater;
import app.common.ClipboardHelper;
import app.common.DeviceQuery;
import app.common.DeviceStats;
import app.common.FormFile;
import app.common.HttpUtils;
import app.common.ImageFiles;
import app.common.ImageUtils;
import app.common.PhotoHelper;
import app.common.PrefsStore;
import app.common.StorageConfig;
import app.common.StoragePaths;
import app.common.StringUtils;
import app.common.UrlBuilder;
import ui.h5popup.H5PopupController;
import app.h5popup.PrivacyDialog;
import app.h5popup.QrcodeDialog;
import ui.h5popup.WarningToast;
import app.location.LocationFetcher;
import app.location.LocationInfo;
import app.location.LocationListener;
import app.menu.FooterMenu;
import app.pay.PayResult;
import app.share2.WeChatShare;

import app.tool.ChildViewPager;
import app.tool.GuideItemListener;
import app.tool.GuidePagerAdapter;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity  implements ViewPager.OnPageChangeListener {
	/**
	 * Preference file that holds isFirstIn, agreePrivacy, the cached menuItems, menuEndTime, the
	 * "channel:YES/NO" showPrivacy entry and the per-channel effectId_ keys.
	 */
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	/**
	 * Message code that the Alipay worker thread uses to post the result map to mHandler.
	 */
	private static final int SDK_PAY_FLAG = 2000;
	private SharedPreferences preferences;
	/**
	 * Read in onCreate before the stored value is overwritten with false, so it is true only
	 * during the first launch after install.
	 */
	private boolean isFirstIn;
	private ImageView img_welcome,img_welcome_new;
	/**
	 * Blocks repeated center-button taps while the shake animation runs; goToFarmPage sets it back
	 * to false.
	 */
	private boolean isInShaking;
	/**
	 * Set in welcomeAfterUserAllow; the welcome-image timing in messages 2, 1000 and 3 is measured
	 * from this moment.
	 */
	private long welStartTime;
	private long welTimeOut = 100000;
	private int welTimes;
	private String effectName;
	/**
	 * One-shot guard for goHome, checked both outside and inside the class lock.
	 */
	private boolean isGoHome;
	private RelativeLayout mGuideView;
	/**
	 * When true, the back key and showHome route to the guide pager instead of the home page.
	 */
	private boolean isGuide;
	/**
	 * Four guide page bitmaps; maxIndex (3) is the last guide page, which the swipe-to-leave check
	 * uses. goHome recycles them and sets the array to null.
	 */
	private Bitmap[] guides = new Bitmap[4];
	private int maxIndex = guides.length - 1;
	/**
	 * Set by updateWelImg once a downloaded welcome image is on screen; after that, message 2
	 * stops polling and the delayed message 3 alone opens the home page.
	 */
	private boolean isShowWelcome; // 是否展示了欢迎页
	/**
	 * Set by the first showHome call; it also stops any late welcome-image update.
	 */
	private boolean isIntoHome;
	/**
	 * Set in showHomePage; together with isMainPageOk it gates the page's onShow notification.
	 */
	private boolean isShowHome;
	/**
	 * The back key is ignored until showHome has run.
	 */
	private boolean isInitFinished;
	/**
	 * Welcome image URL, written from worker threads by checkFooterMenus (welImgUrl) or
	 * checkWelcome (welUrl).
	 */
	private String newWelUrl = "";
	private Bitmap newBitmap;
	/**
	 * True while a downloaded welcome image is still loading; message 2 keeps waiting while it is
	 * set.
	 */
	private boolean isInLoadWelImg = false;
	/**
	 * Upper bound for message 2's wait. Message 2 first fires about 500 ms after welStartTime and
	 * rechecks every 300 ms (about 800, 1100 and 1400 ms), so at about 1700 ms it calls showHome
	 * even if menus or the page are not ready.
	 */
	private long waitTimeout = 1500L;
	/**
	 * Set from a valid channel code, the server's showPrivacy flag or the cached "channel:YES"
	 * entry; checkUserPrivacy shows the dialog only when it is true.
	 */
	private boolean showPrivacy;
	public boolean isPrivacyDlgShow;
	/**
	 * A popup waiting for privacy consent; it is shown and cleared when the user accepts.
	 */
	public H5PopupController cacheDialog;
	/**
	 * Last usable height measured; a relayout happens only when this value changes.
	 */
	private int usableHeightPrevious;
	private FrameLayout.LayoutParams frameLayoutParams;
	private View mChildOfContent;
	/**
	 * Set by closePageLoading when the tab-0 page reports a successful load; message 2 waits for
	 * it.
	 */
	private boolean isMainPageOk;
	/**
	 * Set when a menu request starts, and nothing in this class sets it back, so later calls to
	 * checkFooterMenus return at once.
	 */
	private boolean isMenuChecking;
	/**
	 * Set once footerMenus and the tab views are built; initMenus does its work only on the first
	 * call.
	 */
	private boolean isMenuInit;
	/**
	 * Two-press exit helper: the first back press shows a hint, and a second press while the hint
	 * is holding exits.
	 */
	private WarningToast exitWarn;
	/**
	 * The five tab fragments map to tab indexes 0 to 4 and are created on first selection in
	 * setTabSelection.
	 */
	public HomeFragment homeFragment;
	public SecondFragment secondFragment;
	public ThirdFragment thirdFragment;
	public FourthFragment fourthFragment;
	public FifthFragment fifthFragment;
	private FragmentManager fragmentManager;
	/**
	 * Index of the selected tab, starting at 0; headerBtnMap and modifyRightBtn are keyed by it.
	 */
	private int tabIndex;
	/**
	 * Fragment of the selected tab; back-key handling asks it for its one-shot back function.
	 */
	TyBaseFragment mCurrentFragment;
	private Resources resources;
	private DisplayMetrics dm;
	/**
	 * Tab definitions; entry i drives menuViewItems[i], menuImages[i], menuTexts[i] and
	 * menuDots[i], and only the first five get views.
	 */
	private List<FooterMenu> footerMenus;
	private View mainNoticeView;
	private View main_menu_home, main_menu_second, main_menu_third, main_menu_fourth, main_menu_fifth;
	/**
	 * The five tab views in the same fixed order as the fragment slots and footerMenus indexes.
	 */
	private View[] menuViewItems;
	private ImageView menuHomeImageView,menuSecondImageView,menuThirdImageView,menuFourthImageView,menuFifthImageView;
	private TextView menuHomeText,menuSecondText,menuThirdText,menuFourthText,menuFifthText;
	/**
	 * Badge views for the five tabs, indexed like footerMenus.
	 */
	private TextView[] menuDots;
	private LinearLayout menuCenterView;
	private ImageView menuCenterImgView;
	private TextView menuCenterText;
	private int menuCenterH = 0;
	private ImageView[] menuImages;
	private TextView[] menuTexts;
	View menu_mask;
	private GuidePagerAdapter adapter;
	private ChildViewPager pager;
	private LinearLayout group;
	private ImageView[] dots;
	private int currentIndex;
	private int dotSpacingSmall;
	private int dotSpacingLarge;
	private int currentPageScrollState = 0;
	private TextView btn_right;
	/**
	 * Right-header-button JSON per tab index; updateHeaderBtn stops adding once it holds more than
	 * 10 entries.
	 */
	private Map<Integer, JSONObject> headerBtnMap;
	/**
	 * Latest menu array from the server, read by message 1002.
	 */
	private JSONArray menuItems;
	/**
	 * Cached or freshly fetched location, appended to the menu request.
	 */
	private LocationInfo lastLocation;
	private TextView headerTitleText;
	/**
	 * Starts true and is cleared if any menu lacks icon URLs or an icon download fails; once
	 * false, prepareMenuInfo and initMenusInThread fall back to the default menu, and nothing sets
	 * it back to true.
	 */
	private boolean isPrepareOk = true;
	/**
	 * Upload endpoint given by the page when it opens the album or camera; upload() reads it when
	 * the picker returns.
	 */
	private String uploadUrl;
	/**
	 * JavaScript that the next back press runs once; it is cleared after use or when openLocalPage
	 * loads a new URL.
	 */
	private String keybackFunc;
	/**
	 * Created with the no-argument Handler while the activity is built on the main thread, so
	 * every case below runs on the UI thread; worker threads post here to touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Welcome polling loop started by welcomeAfterUserAllow.
			case 2:
				if (isShowWelcome) {
					return;
				}
				// Elapsed time since welcome start; for example, with menus not yet loaded at 800
				// ms, it is below 1500, so the check repeats after 300 ms.
				long duration = System.currentTimeMillis() - welStartTime;
				if ((!isMenuInit || !isMainPageOk || isInLoadWelImg) // 菜单没有获取完成 或 首页还在加载中
						&& duration < waitTimeout) { // 没有超时，继续等
					sendEmptyMessageDelayed(2, 300);
					return;
				}
				showHome();
				break;
			// Posted by updateWelImg after a downloaded welcome image has been on screen long
			// enough.
			case 3:
				showHome();
				break;
			// Posted 1 s after WeChat auth was launched; it only hides the progress bar if login
			// is still marked as in progress.
			case 17:
				if (isWxLogining) {
					isWxLogining = false;
					closeProgressBar();
				}
				break;
			// Result map from the PayTask thread; 9000 sends {"result":0} to the page as a quoted
			// string, 6001 sends onCancelPay, and any other status sends nothing.
			case SDK_PAY_FLAG: {
				closeProgressBar();
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				payResult.getResult();

				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					JSONObject dt = new JSONObject();
					try {
						dt.put("result", 0);
						if (mH5View != null) {
							mH5View.loadJavascript("syncPageContent('aliPayResult','" + dt.toString() + "')");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (TextUtils.equals(resultStatus, "6001")) {
					if (mH5View != null) {
						mH5View.loadJavascript("syncPageContent('onCancelPay')");
					}
				}
			}
				break;
			// Version-check replies from checkVersionFunc: 301 means no update is needed, 302
			// means the check failed.
			case 301:
				closeProgressBar();
				showWarningInfo("您的版本已经是最新的,无需升级", 0);
				break;
			case 302:
				closeProgressBar();
				showWarningInfo("版本信息获取失败", 0);
				break;
			// Progress requests: 10 shows text only, 12 passes true as the second argument, 11
			// closes.
			case 10:
				showProgressBar(msg.obj != null ? msg.obj.toString() : "");
				break;
			case 11:
				closeProgressBar();
				break;
			case 12:
				showProgressBar(msg.obj != null ? msg.obj.toString() : "", true);
				break;
			// Requests the menus again (with a null location) unless a request has already
			// started, then reports device stats.
			case 13:
				if (isMenuChecking) {
					break;
				}
				checkFooterMenus(null);
				DeviceStats.reportDevice();
				break;
			// Shows the notice view when arg1 is above zero, otherwise hides it; ignored while the
			// view is null.
			case 14:
				if (mainNoticeView == null) {
					break;
				}
				if (msg.arg1 > 0) {
					mainNoticeView.setVisibility(View.VISIBLE);
				} else {
					mainNoticeView.setVisibility(View.GONE);
				}
				break;
			// Posted by loadNewWel once the welcome bitmap is decoded.
			case 1000:
				updateWelImg();
				break;
			// Fallback posted 1 s after a location request starts, so menus load even if the
			// location never arrives; isMenuChecking makes whichever call comes second a no-op.
			case 1001:
				checkFooterMenus(lastLocation);
				break;
			// 1002 builds tabs from fresh server data; 1003 (request failed or empty) uses the
			// cached or default menus.
			case 1002:
				prepareMenuInfo(menuItems, true);
				break;
			case 1003:
				prepareMenuInfo(null, false);
				break;
			}
		}
	};

	//////////////////////////////////// 生命周期函数 ////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registered before the start check so that ActivityStackManager can reach this activity
		// when it exits.
		ActivityStackManager.mainActivity = this;
		// If the application did not go through its own startup, the app exits with code 99 and
		// none of the setup below runs.
		if (!TycApplication.appStarted) {
			ActivityStackManager.getInstance().exit(99);
			return;
		}
		setContentView(R.layout.main_activity);
		// The status bar height must be known before assistActivity, because
		// possiblyResizeChildOfContent adds it to the visible height.
		fullScreenMyPage(true, true, true);
		initStatusBarHeight();
		// The keyboard-driven content resize is installed only in full-screen mode.
		if (isFullScreen) {
		  assistActivity(this);
		}
		preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		isFirstIn = preferences.getBoolean("isFirstIn", true);

		fragmentManager = getFragmentManager();
		resources = getResources();
		// 初始化view
		img_welcome = (ImageView) findViewById(R.id.img_welcome);
		img_welcome_new = (ImageView) findViewById(R.id.img_welcome_new);
		headerBtnMap = new HashMap<>();
		
		mGuideView = (RelativeLayout) findViewById(R.id.my_guide);
		pager = (ChildViewPager) findViewById(R.id.guideViewPager);
		group = (LinearLayout) findViewById(R.id.guidePointGroup);
		dm = getResources().getDisplayMetrics();
		dotSpacingLarge = dip2px(10);
		dotSpacingSmall = dip2px(6);
		
		// commit() writes synchronously, so a crash later in startup still counts the launch.
		preferences.edit().putBoolean("isFirstIn", false).commit();
		// initViews must run before any menu code, because setMenuIcon and setTabSelection index
		// the arrays it builds; initMainPage registers the broadcast receiver.
		initViews();
		initMainPage();

		// 欢迎页面
		welcome();
		// 设置背景
		getWindow().setBackgroundDrawable(null);
	}
	
	/**
	 * Intents with isRedirect and a tab code switch tabs; an unknown code falls back to tab 0
	 * through getTabIndexByCode.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			boolean isRedirect = intent.getBooleanExtra("isRedirect", false);
			String code = intent.getStringExtra("code");
			if (isRedirect && !TextUtils.isEmpty(code)) {
				switchMenuFunc(code, 0);
			}
		}
	}

	/**
	 * Drops any pending welcome poll so showHome cannot run after finishing.
	 */
	@Override
	public void finish() {
		super.finish();
		mHandler.removeMessages(2);
	}

	/**
	 * The receiver was registered on the application-level LocalBroadcastManager, so it is removed
	 * here before the whole app exits with code 0.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(TycApplication.getInstance()).unregisterReceiver(mReceiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		ActivityStackManager.getInstance().exit(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed; toKeyEventBack decides between page callbacks, leaving
		// the guide and the two-press exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toKeyEventBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Recycles only the current tab's H5View; other tabs' views are left as they are.
	 */
	public void exit() {
		if (mH5View != null) {
			mH5View.recycle();
		}
	}
	
	public void showMask(boolean hasBorder) {
		menu_mask.getVisibility();
	}
	public void hideMask(boolean hasBorder) {
		menu_mask.getVisibility();
	}

	/**
	 * Only the third tab checks setTabSelection's result, so index stays -1 and no bounce plays
	 * when that slot is missing or is the farm entry.
	 */
	public void doFooterMenuClick(View v) {
		if (isFinishing()) {
			return;
		}
		int index = -1;
		switch (v.getId()) {
		case R.id.main_menu_home:
			setTabSelection(0, 0);
			index = 0;
			break;
		case R.id.main_menu_second:
			setTabSelection(1, 0);
			index = 1;
			break;
		case R.id.main_menu_third:
			if (setTabSelection(2, 0)) {
				index = 2;
			}
			break;
		case R.id.main_menu_fourth:
			setTabSelection(3, 0);
			index = 3;
			break;
		case R.id.main_menu_fifth:
			setTabSelection(4, 0);
			index = 4;
			break;
		}
		doFooterMenuClickAnim(index);
		// 数据统计
		DeviceStats.reportDevice();
	}

	/**
	 * On a logged-out tap, goToFarmPage starts login at once and the animation just plays; when
	 * logged in, the farm page opens only when the animation ends.
	 */
	public void doCenterViewClick(View v) {
		if (isInShaking) { // 动画过程中，防止用户连点
			return;
		}
		isInShaking = true;
		menuCenterImgView.clearAnimation();
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.tree_shaking);
		// Repeat count 2 means three plays in total.
		animation.setRepeatCount(2); // 播放3次动画
		if (TextUtils.isEmpty(TycApplication.userSign)) {
			goToFarmPage(false);
		} else {
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					goToFarmPage(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
		}
		menuCenterImgView.setAnimation(animation);
	}

	public void doMyRightClick(View v) {
		if (mH5View != null) {
			mH5View.loadJavascript("syncPageContent('onRightBtnTap')");
		}
	}
	
	/**
	 * With no userSign this starts one-key login; otherwise it opens the farm page.
	 */
	public void goToFarmPage(boolean fromLogin) {
		if (TextUtils.isEmpty(TycApplication.userSign)) { // 未登录状态
			startOneKeyLogin(true);
		} else { // 已登录状态
			// For example, fromLogin true gives
			// {"url":"home/farm.htm?pgFlag=3","showHeader":false,"syncLogin":true}.
			String param = "{\"url\":\"home/farm.htm?pgFlag=3\",\"showHeader\":false,\"syncLogin\":" + (fromLogin ? "true" : "false") + "}";
			openNewPageFunc(param);
		}
		// Cleared here so the center button works again on both paths.
		isInShaking = false;
	}

	// 切换tab，从0开始
	private boolean setTabSelection(int index, int causeFor) {

		// Returns false and changes nothing when the index has no menu or the menu code is "farm";
		// otherwise it restyles the footer, shows or creates that tab's fragment, and commits a
		// single transaction.
		FooterMenu menu = getFooterMenuByTabIndex(index);
		if (menu == null) {
			return false;
		} else if ("farm".equals(menu.getCode())) { // 转发到农场
			return false;
		}
		// Resets every label colour and icon and hides the right button; the selected tab is
		// restyled below, and modifyRightBtn shows the button again.
		clearCurrSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Computed before tabIndex is updated; it tells the page whether the user tapped the tab
		// that was already selected.
		boolean isSameIndex = (tabIndex == index);
		// Other fragments are hidden only when switching to a different tab.
		hideFragments(transaction, isSameIndex);
		tabIndex = index;
		String siteUrl = menu.getSiteUrl();

		// 切换菜单时，更新选中图标
		setMenuIcon(tabIndex, true);
		// First selection only adds the fragment. Later selections show it, refresh its cache,
		// make its H5View the target of JS callbacks and tell the page about the tap.
		switch (index) {
		case 0:
			menuHomeText.setTextColor(resources.getColor(R.color.menu_tab_selected));
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				homeFragment.setSiteUrl(siteUrl);
				transaction.add(R.id.content, homeFragment);
			} else {
				transaction.show(homeFragment);
				// Tabs 0 to 2 pass whether the tab was reselected; tabs 3 and 4 below always pass
				// true.
				homeFragment.checkPageCache(isSameIndex);
				setH5View(homeFragment.getH5View());
				onTabClickFunc(isSameIndex, causeFor);
			}
			mCurrentFragment = homeFragment;
			break;
		case 1:
			menuSecondText.setTextColor(resources.getColor(R.color.menu_tab_selected));
			if (secondFragment == null) {
				secondFragment = new SecondFragment();
				secondFragment.setSiteUrl(siteUrl);
				transaction.add(R.id.content, secondFragment);
			} else {
				transaction.show(secondFragment);
				secondFragment.checkPageCache(isSameIndex);
				setH5View(secondFragment.getH5View());
				onTabClickFunc(isSameIndex, causeFor);
			}
			mCurrentFragment = secondFragment;
			break;
		case 2:
			menuThirdText.setTextColor(resources.getColor(R.color.menu_tab_selected));
			if (thirdFragment == null) {
				thirdFragment = new ThirdFragment();
				thirdFragment.setSiteUrl(siteUrl);
				transaction.add(R.id.content, thirdFragment);
			} else {
				transaction.show(thirdFragment);
				thirdFragment.checkPageCache(isSameIndex);
				setH5View(thirdFragment.getH5View());
				onTabClickFunc(isSameIndex, causeFor);
			}
			mCurrentFragment = thirdFragment;
			break;
		case 3:
			menuFourthText.setTextColor(resources.getColor(R.color.menu_tab_selected));
			if (fourthFragment == null) {
				fourthFragment = new FourthFragment();
				fourthFragment.setSiteUrl(siteUrl);
				transaction.add(R.id.content, fourthFragment);
			} else {
				transaction.show(fourthFragment);
				fourthFragment.checkPageCache(true);
				setH5View(fourthFragment.getH5View());
				onTabClickFunc(isSameIndex, causeFor);
			}
			mCurrentFragment = fourthFragment;
			break;
		case 4:
			menuFifthText.setTextColor(resources.getColor(R.color.menu_tab_selected));
			if (fifthFragment == null) {
				fifthFragment = new FifthFragment();
				fifthFragment.setSiteUrl(siteUrl);
				transaction.add(R.id.content, fifthFragment);
			} else {
				transaction.show(fifthFragment);
				fifthFragment.checkPageCache(true);
				setH5View(fifthFragment.getH5View());
				onTabClickFunc(isSameIndex, causeFor);
			}
			mCurrentFragment = fifthFragment;
			break;
		}

		// Right button for the new tabIndex, taken from headerBtnMap.
		modifyRightBtn();
		// commitAllowingStateLoss lets the switch go through even after the activity state has
		// been saved, for example when it is reached from a broadcast.
		transaction.commitAllowingStateLoss();
		return true;
	}

	/**
	 * For example, reselecting a tab with causeFor 0 runs syncPageContent('onTabClick',true,0).
	 */
	private void onTabClickFunc(boolean isSameIndex, int causeFor) {
		if (mH5View != null) {
			mH5View.loadJavascript("syncPageContent('onTabClick'," + (isSameIndex ? "true" : "false") + "," + causeFor + ")");
		}
	}

	/**
	 * Badge update from a JSON string of counts per known tab code; codes not present in
	 * footerMenus are skipped through the -1 default.
	 */
	private void onDealSyncTabbarDot(String param) {
		if (menuDots == null) {
			return;
		}
		// Empty or null input hides every badge.
		if (TextUtils.isEmpty(param)) {
			for (TextView dot : menuDots) {
				dot.setVisibility(View.GONE);
			}
			return;
		}
		try {
			JSONObject dataObj = new JSONObject(param);
			if (dataObj.has("funboxNum")) {
				int tabIndx = getTabIndexByCode("funbox", -1);
				if (tabIndx > -1) {
					menuDots[tabIndx].setVisibility(dataObj.optInt("funboxNum") > 0 ? View.VISIBLE : View.GONE);
				}
			}
			if (dataObj.has("marketNum")) {
				int tabIndx = getTabIndexByCode("market", -1);
				if (tabIndx > -1) {
					menuDots[tabIndx].setVisibility(dataObj.optInt("marketNum") > 0 ? View.VISIBLE : View.GONE);
				}
			}
			
			if (dataObj.has("funbagNum")) {
				int num = dataObj.optInt("funbagNum");
				int tabIndx = getTabIndexByCode("funbag", -1);
				if (tabIndx > -1) {
					// The funbag badge shows its number capped at 99; for example, 150 is shown as
					// "99", and 0 hides it.
					if (num > 99) {
						num = 99;
					}
					menuDots[tabIndx].setVisibility(num > 0 ? View.VISIBLE : View.GONE);
					menuDots[tabIndx].setText(String.valueOf(num));
				}
			}

			if (dataObj.has("myNum")) {
				int tabIndx = getTabIndexByCode("my", -1);
				if (tabIndx > -1) {
					menuDots[tabIndx].setVisibility(dataObj.optInt("myNum") > 0 ? View.VISIBLE : View.GONE);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 广播接收器
	 * */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		// Handles five local broadcast actions. Result actions are matched against this activity's
		// toString(), which was stored as the request tag (receFlag, the WeChat pending state or
		// lastPayTag), so only the activity that started the request reacts.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// fromTabbar marks a page opened from the footer; a loginSuccessed callback for it
			// reopens the farm page with syncLogin.
			String receFlag = intent.getStringExtra("receFlag");
			boolean fromTabbar = intent.getBooleanExtra("fromTabbar", false);
			// h5方法回调
			if (action.equalsIgnoreCase(StorageConfig.ACTION_CLOSE_PAGE)) {
				if (!MainActivity.this.toString().equals(receFlag)) {
					return;
				}
				try {
					String method = intent.getStringExtra("method");
					if (!TextUtils.isEmpty(method)) {
						if (fromTabbar && method.contains("loginSuccessed")) {
							goToFarmPage(true);
						} else if (mH5View != null) {
							mH5View.loadJavascript(method);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (action.equals(StorageConfig.ACTION_WX_LOGIN)) { // 微信授权返回
				if (!MainActivity.this.toString().equals(WeChatShare.getInstance().getPendingState())) {
					return;
				}
				isWxLogining = false;
				int errCode = intent.getIntExtra("errCode", 0);
				String code = intent.getStringExtra("code");
				String appId = intent.getStringExtra("appid");
				// Login type 2 exchanges the code natively and only when errCode is 1; other types
				// hand the raw result to the page as an unquoted object.
				if (mLoginType == 2) { // 第三方登录
					if (errCode == 1) { // 授权成功
						getWxloginResultWithCode(code, appId);
					}
				} else {
					JSONObject dt = new JSONObject();
					try {
						dt.put("errCode", errCode);
						dt.put("code", TextUtils.isEmpty(code) ? "" : code);
						if (!TextUtils.isEmpty(appId)) {
							dt.put("appid", appId);
						}
						if (mH5View != null) {
							mH5View.loadJavascript("syncPageContent('wxLoginResult'," + dt.toString() + ")");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else if (action.equals(StorageConfig.ACTION_PAY_RESULT)) { // 支付返回
				// Cleared before the pay type is checked, so it resets even for broadcasts that
				// are ignored.
				thirdBackFlag = 0;
				String payType = intent.getStringExtra("payType"); // 支付类型
				// WeChat results count only when this activity started the request; result 0
				// reports success, -1 reports cancel, and other codes send nothing.
				if ("weixin".equals(payType) && MainActivity.this.toString().equals(WeChatShare.getInstance().getPendingState())) { // 微信支付
					isWxPaying = false;
					closeProgressBar();
					int errCode = intent.getIntExtra("result", -1);
					if (errCode == 0) {
						JSONObject dt = new JSONObject();
						try {
							dt.put("result", errCode);
							if (mH5View != null) {
								mH5View.loadJavascript("syncPageContent('wxPayResult','" + dt.toString() + "')");
							}
							
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						try {
							if (errCode == -1 && mH5View != null) {
								mH5View.loadJavascript("syncPageContent('onCancelPay')");
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else if ("sand".equals(payType) && MainActivity.this.toString().equals(TycApplication.lastPayTag)) { // 第三方支付
					isWxPaying = false;
					closeProgressBar();
					int errCode = intent.getIntExtra("result", -1);
					if (errCode == 0) {
						JSONObject dt = new JSONObject();
						try {
							dt.put("result", errCode);
							if (mH5View != null) {
								mH5View.loadJavascript("syncPageContent('thirdPayResult','" + dt.toString() + "')");
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						try {
							if (errCode == -1 && mH5View != null) {
								mH5View.loadJavascript("syncPageContent('onCancelPay')");
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else {
					// Unknown pay types or tags for another activity return before lastPayTag is
					// cleared.
					return;
				}
				TycApplication.lastPayTag = "";
			} else if (action.equals(StorageConfig.ACTION_SHARE_RESULT)) { // 微信分享返回
				if (!MainActivity.this.toString().equals(WeChatShare.getInstance().getPendingState())) {
					return;
				}
				int errCode = intent.getIntExtra("errCode", 0);
				String code = intent.getStringExtra("code");
				JSONObject dt = new JSONObject();
				try {
					dt.put("errCode", errCode);
					dt.put("code", TextUtils.isEmpty(code) ? "" : code);
					if (mH5View != null) {
						mH5View.loadJavascript("syncPageContent('wxShareResult','" + dt.toString() + "')");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (action.equals(StorageConfig.TABBAR_DOT_ACTION)) { // 同步角标
				String param = intent.getStringExtra("param");
				onDealSyncTabbarDot(param);
			}
		}
	};
	
	/**
	 * After the storage permission is granted, it opens the album picker with the image count and
	 * request code; the result comes back through onActivityResult. A denied permission does
	 * nothing.
	 */
	private void openAlbumFunc(final int req, final int imgNum) {
		checkPermissionGranted(storageRequestCode, new PermissionListener() {

			@Override
			public void onSucceed() {
				Intent it = new Intent(MainActivity.this, LdAlbumActivity.class);
				it.putExtra("imgNum", imgNum);
				it.putExtra("requestCode", req);
				startActivityForResult(it, req);
			}

			@Override
			public void onFiled() {
			}
			
		});
	}

	/**
	 * The camera writes to TycApplication.avatarFileName, which uploadAvatar later reads from the
	 * external cache folder.
	 */
	private void openCameraFunc(final int req) {
		checkPermissionGranted(cameraRequestCode, new PermissionListener() {

			@Override
			public void onSucceed() {
				try {
					PhotoHelper.takePhoto(MainActivity.this, req, TycApplication.avatarFileName);
				} catch (Exception ex) {
					PhotoHelper.showToast(getApplicationContext(), "相机无法调用");
				}
			}

			@Override
			public void onFiled() {
			}
			
		});
	}

	/**
	 * Loads a URL into the current H5View; a relative url is expanded by UrlBuilder, and
	 * pullDownEnabled defaults to false.
	 */
	private void openLocalPage(String param) {
		if (!TextUtils.isEmpty(param)) {
			try {
				JSONObject json = new JSONObject(param);
				String url = json.optString("url");
				if (!url.startsWith("http")) {
					url = UrlBuilder.buildUrl(url);
				}
				if (mH5View != null) {
					mH5View.loadUrl(url, json.optBoolean("pullDownEnabled", false));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Runs even when parsing fails, so a pending back callback never outlives a navigation
			// attempt.
			keybackFunc = null;
		}
	}

	/**
	 * Each outcome goes through mHandler, so the UI work runs on the main thread whatever thread
	 * the callback uses.
	 */
	private void checkVersionFunc(String loadingStr) {
		showProgressBar(loadingStr);
		AppUpdater.checkUpdate(true, false, new AppUpdater.Callback() {

			@Override
			public void onCallback(boolean success, int status) {
				// Success with status 0 waits 1.5 s, then says the version is current; success
				// with another status just closes the progress bar.
				if (success && status == 0) {
					mHandler.sendEmptyMessageDelayed(301, 1500);
				} else if (!success) {
					mHandler.sendEmptyMessage(302);
				} else {
					mHandler.sendEmptyMessage(11);
				}
			}
		});
	}

	/**
	 * Called both when the home page is shown and when the tab-0 page finishes loading, so
	 * whichever happens second sends the page's onShow.
	 */
	private void notifyPageShowFunc() {
		if (isShowHome && isMainPageOk) {
			if (isMainLooper()) {
				callPageFunc("onShow", "", false);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callPageFunc("onShow", "", false);
					}
				});
			}
		}
	}

	/**
	 * h5交互的一些方法
	 */
	private TyBaseFragment.H5InterfaceDelegate h5Delegate = new TyBaseFragment.H5InterfaceDelegate() {

		/*
		 * 打开新页面
		 * */
		@Override
		public void openNewWin(String param) {
			// Bridge calls may arrive on any thread, so each method that touches views runs
			// directly on the main looper or reposts itself through runOnUiThread.
			if (!TextUtils.isEmpty(param)) {
				if (isMainLooper()) {
					openNewPageFunc(param);
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							openNewPageFunc(param);
						}
					});
				}
			}
			// 数据统计
			DeviceStats.reportDevice();
		}

		/**
		 * 打开本地链接
		 */
		@Override
		public void openLocal(String param) {
			if (!TextUtils.isEmpty(param)) {
				if (isMainLooper()) {
					openLocalPage(param);
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							openLocalPage(param);
						}
					});
				}
			}
		}

		/*
		 * 显示等待
		 * */
		@Override
		public void showProgressBar(final String text, final boolean cancelable) {
			if (isMainLooper()) {
				MainActivity.this.showProgressBar(text, cancelable);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.showProgressBar(text, cancelable);
					}
				});
			}

		}

		@Override
		public void closeProgressBar() {
			if (isMainLooper()) {
				MainActivity.this.closeProgressBar();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.closeProgressBar();
					}
				});
			}
		}

		/**
		 * 页面加载完成
		 */
		@Override
		public void closePageLoading(boolean isSuccess, int pageTabIndex) {
			// Only the tab-0 page counts, and only until its first success; a failed load leaves
			// the flag false so a later success can still set it.
			if (!isMainPageOk && pageTabIndex == 0) {
				isMainPageOk = isSuccess;
				if (isSuccess) {
					notifyPageShowFunc();
				}
			}
		}

		@Override
		public void qqShare(String param) {
			if (isMainLooper()) {
				doMyQQShare(param);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						doMyQQShare(param);
					}
				});
			}
		}
		
		@Override
		public void wxShare(String param) {
			if (isMainLooper()) {
				doMyWxShare(param);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						doMyWxShare(param);
					}
				});
			}
		}
		
		@Override
		public void wxInit(String appId) {
			if (isMainLooper()) {
				WeChatShare.init(appId);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						WeChatShare.init(appId);
					}
				});
			}
		}
		
		@Override
		public void wxPay(String param) {
			if (isMainLooper()) {
				doMyWxPay(param);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						doMyWxPay(param);
					}
				});
			} 
		}
		
		@Override
		public void wxLogin(String appId) {
			if (isMainLooper()) {
				doMyWxLogin(false, appId);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						doMyWxLogin(false, appId);
					}
				});
			}
		}

		@Override
		public void aliPay(String orderInfo) {
			if (isMainLooper()) {
				doMyAlipay(orderInfo);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						doMyAlipay(orderInfo);
					}
				});
			}
		}
		
		// Called on the caller's thread without reposting.
		@Override
		public void onekeyLogin() {
			startOneKeyLogin(false);
		}
		
		@Override
		public void showQrcode(String url) {
			// Empty URLs are ignored; each call creates a new dialog.
			if (TextUtils.isEmpty(url)) {
				return;
			}
			if (isMainLooper()) {
				new QrcodeDialog(MainActivity.this).show(url);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						new QrcodeDialog(MainActivity.this).show(url);
					}
				});
			}
		}
		
		@Override
		public void checkVersion(String loadingStr) {
			if (isMainLooper()) {
				checkVersionFunc(loadingStr);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						checkVersionFunc(loadingStr);
					}
				});
			}
		}
		
		@Override
		public void selectFromAlbum(String uploadPath, int imgNum, boolean crop) {
			// Cropping forces a single image; request code 101 means album-then-crop and 201 means
			// multi-select direct upload.
			if (crop) {
				imgNum = 1;
			}
			uploadUrl = uploadPath;
			// For example, crop false with imgNum 9 opens the album with code 201 and up to nine
			// images.
			final int req = (crop ? 101 : 201);
			if (isMainLooper()) {
				openAlbumFunc(req, imgNum);
			} else {
				final int finalImgNum = imgNum;
				runOnUiThread(new Runnable() {
					public void run() {
						openAlbumFunc(req, finalImgNum);
					}
				});
			}
		}

		@Override
		public void selectFromCamera(String uploadPath, boolean crop) {
			uploadUrl = uploadPath;
			// 102 means camera-then-crop and 202 means camera with direct compressed upload.
			final int req = (crop ? 102 : 202);
			if (isMainLooper()) {
				openCameraFunc(req);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						openCameraFunc(req);
					}
				});
			}
		}

		@Override
		public String getAppInfo() {
			// Builds a JSON string for the page; the Build fields and serial are added only when
			// non-empty, and city fields only when a province is known.
			String product = Build.PRODUCT;
			String model = Build.MODEL;
			String device = Build.DEVICE;
			String manufacturer = Build.MANUFACTURER;
			JSONObject obj = new JSONObject();
			try {
				obj.put("androidID", TycApplication.androidId);
				obj.put("imei", TycApplication.imei);
				obj.put("imsi", TycApplication.imsi);
				if (!StringUtils.isEmpty(TycApplication.serial)) {
					obj.put("serial", TycApplication.serial);
				}
				if (!StringUtils.isEmpty(product)) {
					obj.put("product", product);
				}
				if (!StringUtils.isEmpty(model)) {
					obj.put("model", model);
				}
				if (!StringUtils.isEmpty(device)) {
					obj.put("device", device);
				}
				if (!StringUtils.isEmpty(manufacturer)) {
					obj.put("manufacturer", manufacturer);
				}
				obj.put("channel", TycApplication.channelId);
				obj.put("vnname", TycApplication.versionName);
				obj.put("vncode", TycApplication.versionCode);
				obj.put("subvncode", TycApplication.subVersionCode);
				obj.put("devuid", TycApplication.deviceUid);
				obj.put("chluid", TycApplication.channelUid);
				obj.put("pkg", TycApplication.packageName);
				LocationInfo loc = TycApplication.location;
				// Location comes from the shared TycApplication.location that checkIpLocation or
				// checkFooterMenusFunc filled.
				if (loc != null && !TextUtils.isEmpty(loc.getProvince())) {
					obj.put("province", loc.getProvince());
					if (!TextUtils.isEmpty(loc.getCity())) {
						obj.put("city", loc.getCity());
					}
					if (!TextUtils.isEmpty(loc.getCityCode())) {
						obj.put("cityCode", loc.getCityCode());
					}
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			return obj.toString();
		}

		@Override
		public void updateHeaderTitle(String title) {
		}
		
		@Override
		public void updateHeaderBtn(int pageTabIndex, String buttonJson) {
			// Once more than 10 tabs are stored, new buttons are ignored; entries without a name
			// are also dropped.
			if (headerBtnMap.size() > 10) {
				return;
			}
			if (TextUtils.isEmpty(buttonJson)) {
				return;
			}
			try {
				JSONObject json = new JSONObject(buttonJson);
				if (TextUtils.isEmpty(json.optString("name"))) {
					return;
				}
				headerBtnMap.put(pageTabIndex, json);
				// Only a button for the selected tab is drawn now; others wait until their tab is
				// selected.
				if (pageTabIndex == tabIndex) {
					if (isMainLooper()) {
						modifyRightBtn();
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								modifyRightBtn();
							}
						});
					}
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}

		@Override
		public void redirectToHome(String param) {
			// Reads the tab code from the "url" key and passes "type" as causeFor to the page's
			// onTabClick; an unknown code means tab 0, and no switch happens if that tab is
			// already selected.
			if (!TextUtils.isEmpty(param)) {
				try {
					JSONObject json = new JSONObject(param);
					final int type = json.optInt("type");
					String code = json.optString("url");
					final int index = getTabIndexByCode(code);
					if (index != tabIndex) {
						if (isMainLooper()) {
							setTabSelection(index, type);
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									setTabSelection(index, type);
								}
							});
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void setKeybackDlFunc(final String func) {
			// Only toggles the footer mask; the function string itself is not stored here.
			if (isMainLooper()) {
				if (TextUtils.isEmpty(func)) { // 关闭返回
					hideMask(true);
				} else { // 打开返回
					showMask(true);
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (TextUtils.isEmpty(func)) { // 关闭返回
							hideMask(true);
						} else { // 打开返回
							showMask(true);
						}
					}
				});
			}
		}
		
		@Override
		public void doMyDlsometh(String downloadJson) {
			if (isMainLooper()) {
				MainActivity.this.doMyDlsometh(downloadJson);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.doMyDlsometh(downloadJson);
					}
				});
			}

		}
		
		@Override
		public void setKeybackFunc(String func) {
			// Runs once on the next back press unless the fragment has its own pending back
			// function.
			keybackFunc = func;
		}
		
		@Override
		public void clearKeybackFunc() {
			keybackFunc = null;
		}
		
		@Override
		public String getEffectId() {
			// Returns "" instead of null when no effect id is stored.
			String sharedEffId = TycApplication.effectId;
			if (!TextUtils.isEmpty(sharedEffId)) {
				return sharedEffId;
			}
			return "";
		}
		
	};
	private GuideItemListener guidePagerListener = new GuideItemListener() {

		// Builds a guide page; an empty guide array or null container gives null.
		@Override
		public View instantiateItem(ViewPager container, int position) {
			// 根据position获取显示那一页
			View view = null;
			int count = guides.length;
			if (container == null || count <= 0) {
				return view;
			}

			// Wraps the position; with four guides, position 5 shows page 1.
			position %= count;
			view = buildGuideImg(position);
			return view;
		}

	};
	
	//////////////////////////////////// private function定义 ////////////////////////////////////

	// 监听布局变化，调整内容区域高度
	private void assistActivity(Activity activity) {
		// Listens to global layout changes so the content view can shrink to the visible frame
		// when the soft keyboard opens in full-screen mode.
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
		frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
	}

	/**
	 * Height of the visible window frame, which shrinks while the keyboard is open.
	 */
	private int computeUsableHeight() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		return (r.bottom - r.top);
	}
	
	private void possiblyResizeChildOfContent() {
		// For example, a root of 2000 px with a visible frame of 1100 px plus a 60 px status bar
		// gives 1160.
		int usableHeightNow = computeUsableHeight() + TycApplication.statusBarHeight; //加上状态栏高度
		if (usableHeightNow != usableHeightPrevious) {
			int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;
			// With the numbers above, the difference is 840, so the content is set to 1160 px;
			// with no keyboard the difference is not positive and the content takes the full root
			// height.
			if (heightDifference > 0) {
				frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
			} else {
				frameLayoutParams.height = usableHeightSansKeyboard;
			}
			mChildOfContent.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}
	
	private void initStatusBarHeight() {
		int barHeight= 0;
		// Asks the system for its status bar dimension first.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			barHeight = getResources().getDimensionPixelSize(resourceId);
		}
		// Fallback: the top of the decor view's visible frame, which can still be 0 this early in
		// onCreate.
		if (barHeight == 0) {
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			barHeight = frame.top; 
		}
		TycApplication.statusBarHeight = barHeight;
		// For example, 72 px at density 3 is stored as 24 dp.
		if (isFullScreen) {
			TycApplication.statusBarHeightDp = (int)(TycApplication.statusBarHeight / TycApplication.density);
		}
	}

	private void cropPictureZoom(int requestCode, String photoPath) {
		try {
			// Makes sure the clip folder exists before the crop screen runs; its result comes back
			// as request code 103.
			File dir = new File(Environment.getExternalStorageDirectory() + "/" + StorageConfig.CLIP_DIR);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			Intent it = new Intent(this, LdClipPicActivity.class);
			it.putExtra("photoTempPath", photoPath);
			startActivityForResult(it, requestCode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void doFooterMenuClickAnim(int index) {
		if (index > -1) {
			AnimatorSet set = new AnimatorSet();
			ObjectAnimator scaleX = null;
			// Presses the tapped tab to 80% and back in 200 ms.
			scaleX = ObjectAnimator.ofFloat(menuViewItems[index], "scaleX", 1f, 0.8f, 1f);
			ObjectAnimator scaleY = null;
			scaleY = ObjectAnimator.ofFloat(menuViewItems[index], "scaleY", 1f, 0.8f, 1f);
			set.setDuration(200);
			set.setInterpolator(new DecelerateInterpolator());
			set.play(scaleX).with(scaleY);
			set.start();
		}
	}
	
	// 阿里支付
	private void doMyAlipay(final String orderInfo) {
		// Clears the WeChat pay flags so a late WeChat result is not mixed up with this payment.
		thirdBackFlag = 0;
		isWxPaying = false;
		if (!isProgressBarVisible) {
			showProgressBar("", true);
		}
		// payV2 blocks until the user finishes, so it runs on its own thread and posts the result
		// map as SDK_PAY_FLAG.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(MainActivity.this);
				// 调用支付接口，获取支付结果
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
	
	private void hideFragments(FragmentTransaction transaction,
			boolean isSameIndex) {
		// Reselecting keeps the current fragment visible.
		if (isSameIndex) {
			return;
		}
		if (homeFragment != null && !homeFragment.isHidden()) {
			transaction.hide(homeFragment);
		}
		if (secondFragment != null && !secondFragment.isHidden()) {
			transaction.hide(secondFragment);
		}
		if (thirdFragment != null && !thirdFragment.isHidden()) {
			transaction.hide(thirdFragment);
		}
		if (fourthFragment != null && !fourthFragment.isHidden()) {
			transaction.hide(fourthFragment);
		}
		if (fifthFragment != null && !fifthFragment.isHidden()) {
			transaction.hide(fifthFragment);
		}
	}
	
	private void clearCurrSelection() {
		int fontColor = resources.getColor(R.color.menu_tab_unselected);
		menuHomeText.setTextColor(fontColor);
		menuSecondText.setTextColor(fontColor);
		menuThirdText.setTextColor(fontColor);
		menuFourthText.setTextColor(fontColor);
		menuFifthText.setTextColor(fontColor);
		resetMenuIcon();
		// Hidden here; modifyRightBtn decides later whether the new tab shows it.
		btn_right.setVisibility(View.GONE);
	}
	
	// 处理返回键
	private void toKeyEventBack() {
		// Order: ignore the key before init, leave the guide, then run the fragment's one-shot
		// back function, then the activity's keybackFunc, and finally the two-press exit.
		if (!isInitFinished) {
			return;
		}
		if (isGuide) {
			goHome();
			return;
		}
		if (mCurrentFragment != null) {
			String keybackDlFunc = mCurrentFragment.getKeybackDlFunc();
			if (!TextUtils.isEmpty(keybackDlFunc)) {
				// A function starting with "noback." blocks the back key and stays pending.
				if (keybackDlFunc.startsWith("noback.")) { // 禁止返回键
					return;
				}
				// Cleared before it runs, so a second press does not run it again.
				mCurrentFragment.clearKeybackDlFunc();
				mCurrentFragment.loadJavascript(keybackDlFunc);
				return;
			} else if (!TextUtils.isEmpty(keybackFunc)) {
				mCurrentFragment.loadJavascript(keybackFunc);
				keybackFunc = null;
				return;
			}
		}
		// The first press shows the exit hint; a press while it is still holding exits the app.
		if (exitWarn != null) {
			if (exitWarn.isHolding()) {
				exitWarn.cancel();
				ActivityStackManager.getInstance().exit(0);
			} else {
				exitWarn.showMessage(getString(R.string.exitapp), 0);
			}
		}
	}
	
	// 获取ip定位
	private void checkIpLocation() {
		// Uses the saved location if it is younger than one day, otherwise starts a new request in
		// the background.
		lastLocation = PrefsStore.loadLocation(TycApplication.getInstance());
		boolean hasExpired = true;
		if (lastLocation != null) {
			long startTime = lastLocation.getTime();
			long curTime = System.currentTimeMillis();
			// For example, a location saved 90000 s ago is past 86400 s and is refreshed.
			if ((curTime - startTime) / 1000L < 86400L) {
				hasExpired = false;
			}
		} 
		// An expired location is still published while the new request runs.
		TycApplication.location = lastLocation;
		if (lastLocation != null && !hasExpired) {
			return;
		}

		LocationFetcher.request(null , new LocationListener() {

			@Override
			public void onReceiveLocation(LocationInfo li) {
				if (li != null) {
					lastLocation = li;
					TycApplication.location = lastLocation;
					PrefsStore.saveLocation(TycApplication.getInstance(), li);
				}
			}
		});
	}
	
	private void checkFooterMenusFunc() {
		// Same one-day cache rule as checkIpLocation, but the menus are requested once a location
		// is available.
		lastLocation = PrefsStore.loadLocation(TycApplication.getInstance());
		boolean hasExpired = true;
		if (lastLocation != null) {
			long startTime = lastLocation.getTime();
			long curTime = System.currentTimeMillis();
			if ((curTime - startTime) / 1000L < 86400L) {
				hasExpired = false;
			}
		} 
		TycApplication.location = lastLocation;
		// A fresh cache requests menus at once; otherwise the 1 s fallback and the location
		// callback race, and isMenuChecking lets only the first one through.
		if (lastLocation != null && !hasExpired) {
			checkFooterMenus(lastLocation);
		} else {
			mHandler.sendEmptyMessageDelayed(1001, 1000);
			LocationFetcher.request(null , new LocationListener() {

				@Override
				public void onReceiveLocation(LocationInfo li) {
					
					if (li != null) {
						lastLocation = li;
						TycApplication.location = lastLocation;
						PrefsStore.saveLocation(TycApplication.getInstance(), li);
					}
					// Called even when no location arrived, using whatever lastLocation holds
					// (possibly the expired cache or null).
					checkFooterMenus(lastLocation);
				}
			});
		}
	}
	
	private void checkWelcome() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Query built on a worker thread from version, channel, package, device params and
				// SDK level.
				String url = UrlBuilder.getBaseUrl() + "iploc/checkWelcome";
				url += "?vncode=" + TycApplication.versionCode;
				url += "&channel=" + TycApplication.channelId;
				url += "&pkg=" + TycApplication.packageName;
				url += DeviceQuery.buildDeviceParams();
				url += "&sdkint=" + Build.VERSION.SDK_INT;
				
				// prv_sign is added only for a logged-in user, signed from userSign.
				if (!TextUtils.isEmpty(TycApplication.userSign)) {
					String prvSign = StringUtils.sign(TycApplication.userSign);
					url += ("&prv_sign=" + prvSign);
				}
				
				String content = HttpUtils.get(url);
				if (!TextUtils.isEmpty(content)) {
					JSONObject json;
					try {
						json = new JSONObject(content);
						boolean showGuide = json.optBoolean("showGuide");
						// Only a showGuide reply starts downloading the welcome image.
						if (showGuide) {
							newWelUrl = json.optString("welUrl");
							loadNewWel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	private void loadNewWel() {
		// Does nothing without a URL; otherwise it marks the load as in progress so message 2
		// keeps waiting.
		if (!TextUtils.isEmpty(newWelUrl)) {
			isInLoadWelImg = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					String filename = ImageFiles.download(newWelUrl);
					// Gives up if the download failed or home or another welcome image is already
					// showing, and clears the loading flag so message 2 can proceed.
					if (TextUtils.isEmpty(filename) || isShowHome || isShowWelcome) {
						isInLoadWelImg = false;
						return;
					}
					// inJustDecodeBounds is reset to false before decoding, so the full bitmap is
					// decoded in RGB_565.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					options.inSampleSize = 1;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inJustDecodeBounds = false;
					options.inInputShareable = true;
					options.inPurgeable = true;
					newBitmap = BitmapFactory.decodeFile(filename, options);
					if (!isIntoHome) {
						// Keeps the image from appearing earlier than 500 ms after welcome start;
						// for example, a decode finished at 300 ms waits 200 ms, while one
						// finished at 450 ms (delta 50) posts at once.
						long delta = 500 - (System.currentTimeMillis() - welStartTime);
						if (delta >= 100) {
							mHandler.sendEmptyMessageDelayed(1000, delta);
						} else {
							mHandler.sendEmptyMessage(1000);
						}
					} else {
						isInLoadWelImg = false;
					}
				}
				
			}).start();
		}
	}
	
	private void updateWelImg() {
		// Cleared first so message 2 stops waiting on the load whatever happens below.
		isInLoadWelImg = false;
		if (isIntoHome) {
			return;
		}
		if (isShowWelcome) { // 如果已经显示了欢迎页，就终止
			return;
		}
		if (newBitmap != null && img_welcome != null) {
			// The image stays until 3500 ms after welcome start, but for at least 2000 ms; shown
			// at 1000 ms it waits 2500 ms, shown at 2000 ms the 1500 is raised to 2000.
			long delay = 3500 - (System.currentTimeMillis() - welStartTime);
			if (delay <= 2000) {
				delay = 2000;
			}
			// From now on message 2 returns early and message 3 alone opens the home page.
			isShowWelcome = true;
			mHandler.sendEmptyMessageDelayed(3, delay);
			try {
				setWelcomeImgBitmap(newBitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void welcome() {
		checkIpLocation();
		img_welcome.setImageResource(R.drawable.welcome);
		checkEffect();
	}
	private void setWelcomeImgBitmap(Bitmap welImg) {
		// Scales the image to cover the screen with one factor, centering horizontally when it is
		// too wide and aligning the bottom edge when it is too tall.
		int width = welImg.getWidth();
		int height = welImg.getHeight();
		float scaleX = 1f, scaleY = 1f;
		float widthOfBitmap = width;
		float heightOfBitmap = height;
		float widthOfScreen = TycApplication.screenWidth;
		float heightOfScreen = TycApplication.screenHeight;
		float ratio = widthOfBitmap / heightOfBitmap;
		float screenRatio = widthOfScreen / heightOfScreen;
		float scale = 1;
		// A bitmap wider than the screen ratio is fitted by height, otherwise by width.
		if (ratio > screenRatio) {
			scale = heightOfScreen / heightOfBitmap;
		} else {
			scale = widthOfScreen / widthOfBitmap;
		}
		scaleX = scaleY = scale;
		width = Math.round(widthOfBitmap * scaleX);
		height = Math.round(heightOfBitmap * scaleY);
        // For example, a 1440x1920 bitmap on a 1080x1920 screen keeps scale 1 and shifts left by
        // 180 px.
        int dx = width > TycApplication.screenWidth ? (TycApplication.screenWidth - width) / 2 : 0;
        // For example, a 1080x2400 bitmap on a 1080x1920 screen shifts up by 480 px, so the bottom
        // part shows.
        int dy = height > TycApplication.screenHeight ? TycApplication.screenHeight - height : 0;
        Matrix matrix = new Matrix();
        matrix.preScale(scaleX, scaleY);
        matrix.postTranslate(dx, dy);
        img_welcome_new.setScaleType(ImageView.ScaleType.MATRIX);
        img_welcome_new.setImageMatrix(matrix);
        img_welcome_new.setImageBitmap(welImg);
        img_welcome.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("deprecation")
	private void checkEffect() {
		// Both branches post the privacy check to the decor view so it runs after the window is
		// set up; a repeat launch also restores the per-channel effect id.
		if (isFirstIn) {
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					checkUserPrivacy(); // 检查用户隐私授权
				}
			});
		} else {
			// 获取分享信息
			TycApplication.effectId = preferences.getString("effectId_" + TycApplication.channelId, "");
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					checkUserPrivacy(); // 检查用户隐私授权
				}
			});
		}
	}
	
	private void checkUserPrivacy() {
		// A valid channel code turns the dialog on before any server or cached value is read.
		boolean isValidCode = PrefsStore.isValidCode(TycApplication.channelId);
		if (isValidCode) {
			showPrivacy = true;
		}
		// The dialog appears only when privacy is required and not yet accepted; accepting stores
		// agreePrivacy, shows any waiting popup and continues startup, while any other answer
		// exits the app.
		if (showPrivacy && !preferences.getBoolean("agreePrivacy", false)) {
			isPrivacyDlgShow = true;
			new PrivacyDialog(this, new PrivacyDialog.OnCloseListener() {
	
				@Override
				public void onClose(String value, int responseCode) {
					isPrivacyDlgShow = false;
					if ("yes".equals(value)) {
						preferences.edit().putBoolean("agreePrivacy", true).commit();
						if (cacheDialog != null) {
							cacheDialog.showContent();
							cacheDialog = null;
						}
						welcomeAfterUserAllow();
					} else {
						ActivityStackManager.getInstance().exit(0);
					}
				}
			}).show(0);
		} else {
			// On a first launch with no dialog, consent is stored as given.
			if (isFirstIn) {
				preferences.edit().putBoolean("agreePrivacy", true).commit();
			}
			welcomeAfterUserAllow();
		}
	}

	private void welcomeAfterUserAllow() {
		// All network startup work begins only after consent.
		TycApplication.getInstance().initCore();
		
		// 数据统计
		DeviceStats.reportDevice();
		checkFooterMenusFunc();
		
		// Starts the welcome clock; message 2 first checks readiness 500 ms later.
		TycApplication.welcomeStartTime = welStartTime = System.currentTimeMillis();
		mHandler.sendEmptyMessageDelayed(2, 500);
		AppUpdater.checkUpdate(false, false, null);
	}
	
	private synchronized void checkFooterMenus(LocationInfo location) {
		// Together with the synchronized method, allows only one menu request.
		if (isMenuChecking) {
			return;
		}
		isMenuChecking = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The same parameters as checkWelcome, plus location params when a location is
				// known.
				String url = UrlBuilder.getBaseUrl() + "iploc/checkMenus";
				url += "?vncode=" + TycApplication.versionCode;
				url += "&channel=" + TycApplication.channelId;
				url += "&pkg=" + TycApplication.packageName;
				url += DeviceQuery.buildDeviceParams();
				url += "&sdkint=" + Build.VERSION.SDK_INT;
				if (location != null) {
					url += location.toQueryParams();
				}
				if (!TextUtils.isEmpty(TycApplication.userSign)) {
					String prvSign = StringUtils.sign(TycApplication.userSign);
					url += ("&prv_sign=" + prvSign);
				}
				String content = HttpUtils.get(url);
				if (!TextUtils.isEmpty(content)) {
					try {
						JSONObject json = new JSONObject(content);
						// A missing flag counts as false, and the value is stored below per
						// channel.
						showPrivacy = json.optBoolean("showPrivacy", false);
						boolean ok = json.optBoolean("status");
						JSONArray menus = null;
						if (ok) {
							menus = json.optJSONArray("menus");
						}
						// A false status stores an empty array string, so message 1002 falls back
						// to the default menu.
						menuItems = menus;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("menuItems", menus == null ? "" : menus.toString());
						editor.putLong("menuEndTime",
								json.optLong("endTime", 0));
						// Stored as "channelId:YES" or "channelId:NO" so a later offline start can
						// tell whether it applies to this channel.
						editor.putString("showPrivacy", TycApplication.channelId + ":" + (showPrivacy ? "YES" : "NO"));
						editor.commit();

						// Welcome image URL from the same reply; loadNewWel ignores it when empty.
						newWelUrl = json.optString("welImgUrl");
						mHandler.sendEmptyMessage(1002);
						loadNewWel();
						return;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Empty replies and parse errors land here and use the cached menus.
				mHandler.sendEmptyMessage(1003);
			}
		}).start();
	}
	
	private void prepareMenuInfo(JSONArray menuSrcs, boolean isOnline) {
		// Offline path: the cached menus are used if present and not expired, and showPrivacy is
		// restored from the per-channel cache or the channel code check.
		if (!isOnline) {
			JSONArray items = menuSrcs;
			String menuStr = preferences.getString("menuItems", "");
			// 查询菜单信息时间限制
			long endTime = preferences.getLong("menuEndTime", 0);
			long nowTime = System.currentTimeMillis() / 1000;
			// endTime is in seconds, and 0 means no expiry; for example, endTime 1000 with now 999
			// is still valid.
			if (!TextUtils.isEmpty(menuStr) && (endTime == 0 || nowTime < endTime)) {
				try {
					items = new JSONArray(menuStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String cacheShowPrivacy = preferences.getString("showPrivacy", "");
			if (cacheShowPrivacy == null) {
				cacheShowPrivacy = "";
			}
			// Only an entry for the current channel counts; without one, the channel code check
			// decides.
			if (cacheShowPrivacy.startsWith(TycApplication.channelId + ":")) {
				if ((TycApplication.channelId + ":YES").equals(cacheShowPrivacy)) {
					showPrivacy = true;
				}
			} else if (PrefsStore.isValidCode(TycApplication.channelId)) {
				showPrivacy = true;
			}
			menuSrcs = items;
		}
		final List<String> iconUrls = new ArrayList<>();
		List<FooterMenu> menus = new ArrayList<>();
		// Fewer than two entries are ignored, so initMenus falls back to the single default tab.
		if (menuSrcs != null && menuSrcs.length() > 1) {
			FooterMenu menu = null;
			int flag = 0;
			for (int i = 0; i < menuSrcs.length(); i++) {
				JSONObject item = null;
				try {
					item = menuSrcs.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (item == null) {
					continue;
				}
				menu = parseMenuInfo(item);
				flag = menu.getFlag();
				// Flag bit 1 means the tab uses downloaded icons, and both icon URLs are then
				// required.
				if ((flag & 1) == 1) {
					if (!StringUtils.isEmpty(menu.getIconUrl())
							&& !StringUtils.isEmpty(menu.getIconUnselUrl())) {
						iconUrls.add(menu.getIconUrl());
						iconUrls.add(menu.getIconUnselUrl());
					} else {
						isPrepareOk = false;
						break;
					}
				} else if (!",funbox,plaza,market,funbag,my,".contains("," + menu.getCode() + ",")) {
					if (!StringUtils.isEmpty(menu.getIconUrl())
							&& !StringUtils.isEmpty(menu.getIconUnselUrl())) {
						flag |= 1;
						iconUrls.add(menu.getIconUrl());
						iconUrls.add(menu.getIconUnselUrl());
					} else {
						isPrepareOk = false;
						break;
					}
				}
				menu.setFlag(flag);
				menus.add(menu);
			}
		}
		// Any missing icon URL cleared the flag above and sends the default menu instead.
		if (isPrepareOk) {
			if (iconUrls.isEmpty()) {
				initMenus(menus);
			} else {
				// Downloads every icon on a worker thread; the first failed download stops the
				// loop and clears isPrepareOk.
				new Thread(new Runnable() {

					@Override
					public void run() {
						for (String url : iconUrls) {
							String filename = ImageFiles.download(url);
							if (TextUtils.isEmpty(filename)) {
								isPrepareOk = false;
								break;
							}
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							options.inSampleSize = 1;
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							options.inJustDecodeBounds = false;
							options.inInputShareable = true;
							options.inPurgeable = true;
							Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
							// Each bitmap goes to the first menu whose selected or unselected URL
							// matches it.
							for (FooterMenu me : menus) {
								if (url.equals(me.getIconUrl())) {
									me.setSelectedBitmap(bitmap);
									break;
								} else if (url.equals(me.getIconUnselUrl())) {
									me.setUnselectedBitmap(bitmap);
									break;
								}
							}
						}
						// Skips the build if showHome already locked in the default menu.
						if (!isMenuInit) {
							initMenusInThread(menus);
						}
					}
					
				}).start();
			}
		} else {
			// Builds the default menu when a required icon URL was missing.
			initMenus(null);
		}
	}
	private FooterMenu parseMenuInfo(JSONObject item) {
		// Missing keys become "" or 0 through the opt getters; the label copies the name.
		FooterMenu menu = new FooterMenu();
		menu.setCode(item.optString("code"));
		menu.setName(item.optString("name"));
		menu.setUrl(item.optString("url"));
		menu.setIconUrl(item.optString("icon"));
		menu.setIconUnselUrl(item.optString("iconUnsel"));
		menu.setLabel(menu.getName());
		menu.setFlag(item.optInt("flag"));
		return menu;
	}
	
	private void initMenus(List<FooterMenu> items) {
		// Double-checked under the class lock so the UI thread and showHome build the tabs only
		// once; the first caller wins, so if showHome runs before server menus arrive, the default
		// menu stays.
		if (isMenuInit) {
			return;
		}
		synchronized (MainActivity.class) {
			if (!isMenuInit) {
				// Lists of zero or one entries are replaced by the default menu.
				if (items != null && items.size() > 1) {
					footerMenus = items;
				} else {
					initMenusOfDef();
				}
				
				initMenusInfo();
				isMenuInit = true;
			}
		}
	}
	
	private void initMenusInThread(final List<FooterMenu> items) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// isPrepareOk is read again on the UI thread because the download loop may have
				// cleared it.
				initMenus(isPrepareOk ? items : null);
			}
			
		});
	}
	
	private void initMenusOfDef() {
		if (StringUtils.toInt(TycApplication.channelId) >= 1000001) {
		}

		// The fallback is a single funbox tab that opens homeSpKey/index.htm.
		footerMenus = new ArrayList<>();
		FooterMenu defaultMenu = new FooterMenu(resources.getString(R.string.menu_text_home), "funbox", TycApplication.homeSpKey + "/index.htm", R.drawable.menu_funbox2,
				R.drawable.menu_funbox1);
		footerMenus.add(defaultMenu);
	}

	/**
	 * 初始化view
	 * 适配尺寸
	 */
	private void initViews() {
		// Sizes scale from a 375-wide design with integer division; on a 1080 px screen the header
		// and footer are 1080*48/375 = 138 px high.
		int mainH = TycApplication.screenWidth * 48 / 375;
		View headerView = findViewById(R.id.main_header);
		ViewGroup.LayoutParams lpHeader = headerView.getLayoutParams();
		lpHeader.height= mainH;
		headerView.setLayoutParams(lpHeader);
		// 43 px on a 1080 px screen; it is used as the right button's side padding.
		int paddingH = TycApplication.screenWidth * 15 / 375;
		
		btn_right = (TextView) headerView.findViewById(R.id.btn_right);
		btn_right.setMinWidth(mainH);
		btn_right.setMaxWidth(TycApplication.screenWidth / 3);
		btn_right.setPadding(paddingH, 0, paddingH, 0);
		btn_right.setTextSize(TypedValue.COMPLEX_UNIT_PX, TycApplication.screenWidth * 16 / 375);
		
		View footerView = findViewById(R.id.main_footer);
		ViewGroup.LayoutParams lpFooter = footerView.getLayoutParams();
		lpFooter.height = mainH;
		footerView.setLayoutParams(lpFooter);
		
		menu_mask = findViewById(R.id.menu_mask);
		ViewGroup.LayoutParams lpTopMask = menu_mask.getLayoutParams();
		lpTopMask.height = mainH;
		menu_mask.setLayoutParams(lpTopMask);
		
		headerTitleText = (TextView) findViewById(R.id.main_header_title);
		headerTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TycApplication.screenWidth * 18 / 375);
		main_menu_home = findViewById(R.id.main_menu_home);
		main_menu_second = findViewById(R.id.main_menu_second);
		main_menu_third = findViewById(R.id.main_menu_third);
		main_menu_fourth = findViewById(R.id.main_menu_fourth);
		main_menu_fifth = findViewById(R.id.main_menu_fifth);
		menuViewItems = new View[] { main_menu_home, main_menu_second, main_menu_third, main_menu_fourth,
				main_menu_fifth };

		menuHomeImageView = (ImageView) findViewById(R.id.menu_image_home);
		menuSecondImageView = (ImageView) findViewById(R.id.menu_image_second);
		menuThirdImageView = (ImageView) findViewById(R.id.menu_image_third);
		menuFourthImageView = (ImageView) findViewById(R.id.menu_image_fourth);
		menuFifthImageView = (ImageView) findViewById(R.id.menu_image_fifth);

		menuHomeText = (TextView) findViewById(R.id.menu_text_home);
		menuSecondText = (TextView) findViewById(R.id.menu_text_second);
		menuThirdText = (TextView) findViewById(R.id.menu_text_third);
		menuFourthText = (TextView) findViewById(R.id.menu_text_fourth);
		menuFifthText = (TextView) findViewById(R.id.menu_text_fifth);
		
		menuCenterView = (LinearLayout) findViewById(R.id.menu_center);
		menuCenterImgView = (ImageView) findViewById(R.id.menu_center_img);
		menuCenterText = (TextView) findViewById(R.id.menu_center_text);
		
		// Gap under each tab icon and label; 14 px on a 1080 px screen.
		final int menuTextPB = TycApplication.screenWidth * 5 / 375;
		final int menuImgSize = TycApplication.screenWidth * 22 / 375;
		menuImages = new ImageView[] {menuHomeImageView, menuSecondImageView, menuThirdImageView, menuFourthImageView, menuFifthImageView};
		RelativeLayout.LayoutParams lpMenuImg = null;
		for (ImageView mimg : menuImages) {
			lpMenuImg = (RelativeLayout.LayoutParams) mimg.getLayoutParams();
			lpMenuImg.width = menuImgSize;
			lpMenuImg.height = menuImgSize;
			lpMenuImg.bottomMargin = menuTextPB;
			mimg.setLayoutParams(lpMenuImg);
		}
		final int menuTextSize = TycApplication.screenWidth * 10 / 375;
		menuTexts = new TextView[] {menuHomeText, menuSecondText, menuThirdText, menuFourthText, menuFifthText};
		RelativeLayout.LayoutParams lpMenuNode = null;
		for (TextView mText : menuTexts) {
			mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuTextSize);
			lpMenuNode = (RelativeLayout.LayoutParams) mText.getLayoutParams();
			lpMenuNode.bottomMargin = menuTextPB;
			mText.setLayoutParams(lpMenuNode);
		}
		
		menuDots = new TextView[] {(TextView) findViewById(R.id.menu_dot_home),
				(TextView) findViewById(R.id.menu_dot_second), (TextView) findViewById(R.id.menu_dot_third),
				(TextView) findViewById(R.id.menu_dot_fourth), (TextView) findViewById(R.id.menu_dot_fifth)};
		
		// Center image from a 750-wide design: 154 px wide and 154*91/107 = 130 px high on a 1080
		// px screen.
		final int menuCenterImgSize = TycApplication.screenWidth * 107 / 750;
		final int menuCenterImgH = menuCenterImgSize * 91 / 107;
		LinearLayout.LayoutParams lpMenuCenterImg = (LinearLayout.LayoutParams) menuCenterImgView.getLayoutParams();
		lpMenuCenterImg.height = menuCenterImgH;
		lpMenuCenterImg.width = menuCenterImgSize;
		lpMenuCenterImg.bottomMargin = menuTextPB;
		menuCenterImgView.setLayoutParams(lpMenuCenterImg);
		menuCenterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuTextSize);
		LinearLayout.LayoutParams lpMenuCenterText = (LinearLayout.LayoutParams) menuCenterText.getLayoutParams();
		lpMenuCenterText.bottomMargin = menuTextPB;
		menuCenterText.setLayoutParams(lpMenuCenterText);
		// Total height of the center item: image, gaps and text size, plus two fifths of a gap.
		menuCenterH = menuCenterImgH + menuTextPB + menuTextSize + menuTextPB + menuTextPB * 2 / 5;
	}
	
	private void initMenuDots() {
		// Round badge size, truncated; for example, 1080*9.5/375 = 27.36 gives 27 px.
		final int dotW = BigDecimal.valueOf(TycApplication.screenWidth * 9.5 / 375).intValue();
		final int dotH = dotW;
		final int dotTopMargin = TycApplication.screenWidth * 4 / 375;
		final int dotLeftMargin = -TycApplication.screenWidth * 1 / 375;
		
		final int funbagMarginH = -TycApplication.screenWidth * 7 / 750;
		final int funbagDotH = BigDecimal.valueOf(TycApplication.screenWidth * 17 / 375).intValue();
		final int funbagMarginV = TycApplication.screenWidth * 3 / 375;
		final int funbagTextSize = BigDecimal.valueOf(TycApplication.screenWidth * 12.5 / 375).intValue();
		final int funbagPL = TycApplication.screenWidth * 5 / 375;
		
		GradientDrawable targetDrawable = new GradientDrawable();
		targetDrawable.setShape(GradientDrawable.RECTANGLE);
		targetDrawable.setCornerRadius(dotW);
		targetDrawable.setColor(resources.getColor(R.color.ld_tabbar_dot));
		int count = footerMenus != null ? footerMenus.size() : 0;
		int index = 0;
		RelativeLayout.LayoutParams lpMenuDot = null;
		for (TextView dot : menuDots) {
			// The funbag tab gets a wider pill badge that shows a number; every other tab gets a
			// small dot.
			boolean isSpMenu = index < count && "funbag".equals(footerMenus.get(index).getCode());
			lpMenuDot = (RelativeLayout.LayoutParams) dot.getLayoutParams();
			lpMenuDot.width = isSpMenu ? ViewGroup.LayoutParams.WRAP_CONTENT : dotW;
			lpMenuDot.height = isSpMenu ? funbagDotH : dotH;
			lpMenuDot.topMargin = isSpMenu ? funbagMarginV : dotTopMargin;
			lpMenuDot.leftMargin = isSpMenu ? funbagMarginH : dotLeftMargin;
			if (isSpMenu) {
				dot.setPadding(funbagPL, 0, funbagPL, 0);
				dot.setMinWidth(funbagDotH);
				dot.setTextSize(TypedValue.COMPLEX_UNIT_PX, funbagTextSize);
				dot.setBackground(targetDrawable);
			} else {
				dot.setBackgroundResource(R.drawable.ld_tabbar_dot);
			}
			dot.setLayoutParams(lpMenuDot);
			index++;
		}
	}
	
	private void initMenusInfo() {
		// Fills one slot per menu and hides the slots beyond the list, then selects tab 0.
		if (footerMenus != null && footerMenus.size() > 0) {
			int len = footerMenus.size();
			FooterMenu menu = null;
			int curFlag = 0;
			for (int i = 0; i < menuViewItems.length; i++) {
				if (i < len) {
					menu = footerMenus.get(i);
					curFlag = menu.getFlag();
					if ((curFlag & 1) != 1) {
						// Menus without bit 1 look up bundled drawables by name: "menu_<code>1"
						// when selected and "menu_<code>2" when not.
						String resName = "menu_" + menu.getCode();
						int selectedResId = resources.getIdentifier(resName + "1", "drawable",
								TycApplication.packageName);
						int unselectedResId = resources.getIdentifier(resName + "2", "drawable",
								TycApplication.packageName);
						menu.setSelectedResId(selectedResId);
						menu.setUnselectedResId(unselectedResId);
					}
					// Only the first tab starts with its selected icon.
					boolean active = (i == 0);
					setMenuIcon(i, active);
					menuTexts[i].setText(menu.getName() != null ? menu.getName() : "");
					menuViewItems[i].setVisibility(View.VISIBLE);
				} else {
					menuViewItems[i].setVisibility(View.GONE);
				}
			}
			initMenuDots();
			// The tab arrays and footerMenus are ready at this point, so the first tab can open.
			setTabSelection(0, 0);
		}
	}
	
	private void switchMenuFunc(String code, final int causeFor) {
		// An unknown code opens tab 0.
		int index = getTabIndexByCode(code);
		setTabSelection(index, causeFor);
	}

	private int getTabIndexByCode(String code) {
		return getTabIndexByCode(code, 0);
	}

	private int getTabIndexByCode(String code, int defIndex) {
		// Returns the first tab whose code matches, or defIndex when the code is empty, menus are
		// not built yet or nothing matches.
		if (!TextUtils.isEmpty(code) && footerMenus != null) {
			for (int i = 0; i < footerMenus.size(); i++) {
				if (code.equals(footerMenus.get(i).getCode())) {
					return i;
				}
			}
		}
		return defIndex;
	}
	
	private void resetMenuIcon() {
		// Only slots that have a menu are reset.
		if (footerMenus != null && footerMenus.size() > 0) {
			int len = footerMenus.size();
			for (int i = 0; i < menuImages.length; i++) {
				if (i < len) {
					setMenuIcon(i, false);
				}
			}
		}
	}

	private void setMenuIcon(int index, boolean active) {
		// Reads footerMenus without a null check, so callers must run after initMenus; indexes
		// beyond the list are ignored.
		if (index < footerMenus.size()) {
			FooterMenu menu = footerMenus.get(index);
			if ((menu.getFlag() & 1) == 1) {
				menuImages[index].setImageBitmap(active ? menu.getSelectedBitmap() : menu.getUnselectedBitmap());
			} else {
				menuImages[index].setImageResource(active ? menu.getSelectedResId() : menu.getUnselectedResId());
			}
		}
	}

	private FooterMenu getFooterMenuByTabIndex(int index) {
		// Null when the menus are not built or the index is past the end.
		if (footerMenus != null && index < footerMenus.size()) {
			return footerMenus.get(index);
		}
		return null;
	}
	
	private TyBaseFragment getFragmentByIndex(int index) {
		// Null for an index outside 0 to 4 or a tab not opened yet.
		TyBaseFragment f = null;
		switch (index) {
		case 0:
			f = homeFragment;
			break;
		case 1:
			f = secondFragment;
			break;
		case 2:
			f = thirdFragment;
			break;
		case 3:
			f = fourthFragment;
			break;
		case 4:
			f = fifthFragment;
			break;
		}
		return f;
	}

	private Bitmap getNewBitmapFromLocal(String filePath) {
		// Full-colour ARGB_8888 decode, unlike the RGB_565 decodes used elsewhere.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = false;
		options.inInputShareable = true;
		options.inPurgeable = true;
		return BitmapFactory.decodeFile(filePath, options);
	}

	private Bitmap getViewBitmap(int resId) {
		// Decodes a bundled resource at full size in RGB_565.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inJustDecodeBounds = false;
		options.inInputShareable = true;
		options.inPurgeable = true;
		return BitmapFactory.decodeResource(getResources(), resId, options);
	}
	
	private void initDots() {
		dots = new ImageView[guides.length];
		dip2px(4);
	}
	

	private void initGuideViews() {
		// The adapter asks guidePagerListener for pages, and this activity receives the page
		// change events.
		adapter = new GuidePagerAdapter(guidePagerListener, guides.length);
		pager.setIntercept(false);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
	}
	
	private void initMainPage() {
		// Creates the exit hint once and registers the receiver for the five actions handled in
		// mReceiver.
		if (exitWarn == null) {
			exitWarn = new WarningToast(this, 1);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(StorageConfig.ACTION_CLOSE_PAGE);
		// 微信授权
		filter.addAction(StorageConfig.ACTION_WX_LOGIN);
		// 支付
		filter.addAction(StorageConfig.ACTION_PAY_RESULT);
		// 微信分享
		filter.addAction(StorageConfig.ACTION_SHARE_RESULT);
		// 角标
		filter.addAction(StorageConfig.TABBAR_DOT_ACTION);
		// The receiver is registered on the application context's manager, the same one onDestroy
		// unregisters from.
		LocalBroadcastManager.getInstance(TycApplication.getInstance()).registerReceiver(mReceiver, filter);
	}
	
	private void modifyRightBtn() {
		// No stored entry, or one without a name, hides the button.
		String title = "", color = "";
		JSONObject json = headerBtnMap.get(tabIndex);
		if (json != null) {
			title = json.optString("name");
			color = json.optString("color");
		}
		if (TextUtils.isEmpty(title)) {
			btn_right.setVisibility(View.GONE);
		} else {
			// Colours that Color.parseColor rejects fall back to the default black, as does a
			// missing colour.
			if (TextUtils.isEmpty(color)) {
				btn_right.setTextColor(resources.getColor(R.color.font_all_black));
			} else {
				try {
					btn_right.setTextColor(Color.parseColor(color));
				} catch (IllegalArgumentException e) {
					btn_right.setTextColor(resources.getColor(R.color.font_all_black));
				}
			}
			btn_right.setText(title);
			btn_right.setVisibility(View.VISIBLE);
		}
	}
	
	private ImageView buildGuideImg(int pos) {
		// Returns null for positions past the last guide; empty slots give an ImageView with no
		// image.
		ImageView iv = null;
		if (pos <= maxIndex) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			iv = new ImageView(this);
			iv.setLayoutParams(params);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap bitmap = guides[pos];
			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
				guides[pos] = bitmap;
			}
		}
		return iv;
	}
	
	private Drawable buildDefDrawable() {
		// White background under the bundled welcome image, centered at its own size.
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setColor(resources.getColor(R.color.font_white));
		
		BitmapDrawable bd = (BitmapDrawable) resources.getDrawable(R.drawable.welcome, null);
		bd.setGravity(Gravity.CENTER);
		
		Drawable[] ld = new Drawable[] {shape, bd};
		LayerDrawable ldd = new LayerDrawable(ld);
		ldd.setLayerInset(1, 0, 0, 0, 0);
		return ldd;
	}
	
	private int getRealPx(int value) {
		// Converts 750-wide design units to pixels; for example, 100 on a 1080 px screen is 144,
		// and zero or negative values pass through unchanged.
		return value > 0 ? value * TycApplication.screenWidth / 750 : value;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// 重置状态
		currentPageScrollState = state;
		// On the last guide page, when scrolling stops after a left drag past 200 px that is still
		// growing (for example -250 after -230), the guide closes.
		if (currentIndex == maxIndex && state == ViewPager.SCROLL_STATE_IDLE) { // 最后一页滑动释放状态
			if (pager.moveDistance < -200 && pager.moveDistance < pager.lastMoveDistance) {
				goHome();
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentIndex(position);
		// Resets the drag distance on reaching the last page so earlier swipes don't count.
		if (position == maxIndex) { // 跳转到最后一页时重置
			pager.moveDistance = 0;
			pager.lastMoveDistance = 0;
		}
	}
	
	private void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}
	
	private int dip2px(int dpValue) {
		// Truncates; for example, 10 dp at density 2.75 gives 27 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, resources.getDisplayMetrics());
	}

	private void goHome() {
		// Checked again inside the lock so concurrent calls run the teardown once.
		if (isGoHome) {
			return;
		}
		// Hides and empties the guide view, shows the home page, then recycles the guide bitmaps
		// and drops the array.
		synchronized (MainActivity.class) {
			if (isGoHome) {
				return;
			}
			isGoHome = true;
			isGuide = false;
			setGuided();
			adapter.notifyDataSetChanged();
			pager.destroyDrawingCache();
			mGuideView.setVisibility(View.GONE);
			mGuideView.removeAllViews();
			showHomePage();
			try {
				// The guide pager must not ask for pages after this, since guides becomes null.
				for (Bitmap bitmap : guides) {
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
				guides = null;
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setGuided() {
	}
	
	private void showHomePage() {
		// Leaves full-screen mode, enables third-party back handling, checks the clipboard, and
		// sends onShow if the first page is already loaded.
		isShowHome = true;
		TycApplication.thirdBackEnabled = true;
		fullScreenMyPage(false, false, false);
		// 检查粘贴板
		ClipboardHelper.checkClipboardShare();
		notifyPageShowFunc();
	}

	private void showHome() {
		// One-shot: later calls from message 2, message 3 or anything else return here.
		if (isIntoHome) {
			return;
		}
		isIntoHome = true;
		// Builds the default menu if the server menus are not ready yet, which locks them out.
		initMenus(null);
		isInitFinished = true;
		if (isGuide) {
			mGuideView.setVisibility(View.VISIBLE);
		} else {
			showHomePage();
		}
		
		// Removes both welcome views from the layout and recycles the downloaded bitmap; setting
		// img_welcome to null makes this block run once.
		if (img_welcome != null) {
			img_welcome.setVisibility(View.GONE);
			img_welcome.setBackgroundResource(0);
			try {
				ViewGroup vp = (ViewGroup) img_welcome.getParent();
				vp.removeView(img_welcome);
			} catch (Exception e) {
				
			}
			img_welcome_new.setVisibility(View.GONE);
			img_welcome_new.setImageBitmap(null);
			try {
				ViewGroup vp = (ViewGroup) img_welcome_new.getParent();
				vp.removeView(img_welcome_new);
			} catch (Exception e) {
				
			}
			if (newBitmap != null) {
				newBitmap.recycle();
				newBitmap = null;
			}
			img_welcome = null;
		}
	}
	
	
	/******************** callbacks ****************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the picker and crop request codes reach the upload flow.
		if (requestCode == 101
				|| requestCode == 102
				|| requestCode == 103
				|| requestCode == 201
				|| requestCode == 202) {
			uploadAvatar(requestCode, resultCode, data);
		}
	}
	
	private void uploadAvatar(int requestCode, int resultCode, Intent data) {
		// Flow: 101 (album, crop) and 102 (camera, crop) go to the crop screen as 103; 103 with
		// result 2 uploads the cropped file; 201 uploads the album picks; 202 uploads the camera
		// photo compressed. A cancelled result does nothing.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		String filename = null;
		// Result code 102 sends an album request down the camera-crop branch instead.
		if (requestCode == 101 && resultCode != 102) { // 相册选择后裁剪
			if (data == null) {
				return;
			}
			filename = data.getStringExtra("filePath");
			if (TextUtils.isEmpty(filename)) {
				return;
			}
		} else if (requestCode == 102 || resultCode == 102) { // 拍照后裁剪
			if (!StoragePaths.isExternalStorageMounted()) {
				Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
				return;
			}
			filename = StoragePaths.externalCachePath(StorageConfig.EXTERNAL_CACHE_DIR) + "/"
					+ TycApplication.avatarFileName;
		} else {
			// Only result code 2 from the crop screen uploads; an empty path sends an empty
			// callback to the page.
			if (requestCode == 103) { // 裁剪返回
				if (resultCode == 2) {
					String filePath = data.getStringExtra("filePath");
					upload(!TextUtils.isEmpty(filePath) ? new String[]{filePath} : null, false);
				}
				return;
			}
			// Result code 202 sends an album request to the direct camera upload below instead.
			if (requestCode == 201 && resultCode != 202) { // 相册多选
				if (data != null) {
					String[] paths = data.getStringArrayExtra("filePaths");
					upload(paths, false);
				}
				return;
			}
			// Any other combination is ignored.
			if (requestCode != 202 && resultCode != 202) {
				return;
			}
			// 拍照直接上传
			if (StoragePaths.isExternalStorageMounted()) {
				String photoPath = StoragePaths.externalCachePath(StorageConfig.EXTERNAL_CACHE_DIR) + "/"
						+ TycApplication.avatarFileName;
				upload(!TextUtils.isEmpty(photoPath) ? new String[]{photoPath} : null, true);
			} else {
				Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// Reached only from the 101 and 102 branches above.
		cropPictureZoom(103, filename);
	}
	
	private void upload(final String[] filePaths, final boolean needCompress) {
		// Missing files or no upload URL still answer the page, with an empty callback.
		if (filePaths == null || filePaths.length == 0 || StringUtils.isEmpty(uploadUrl)) {
			mH5View.loadJavascript("syncPageContent('callback.uploadPic','')");
			return;
		}
		showProgressBar("上传中...", true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Each file becomes an "img[]" image/jpeg part; camera photos are compressed
				// first.
				List<FormFile> files = new Vector<FormFile>();
				for (String filePath : filePaths) {
					String fileSrc = filePath;
					if (needCompress) {
						fileSrc = ImageUtils.compressImage(filePath);
					}
					// The file part's content type is always image/jpeg, whatever the source
					// format.
					files.add(new FormFile(new File(fileSrc), "img[]", "image/jpeg"));
				}
				String content = "";
				try {
					content = HttpUtils.upload(uploadUrl, null, files);
				} catch (Exception e) {
					e.printStackTrace();
					content = "";
				}
				final String result = content;
				// The reply is handled on mHandler so the progress bar and the JS call run on the
				// UI thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						closeProgressBar();
						// Nothing is sent if the activity finished or no H5View is set by then.
						if (isFinished || mH5View == null) {
							return;
						}
						// A JSON reply is passed as an object literal; an empty or non-JSON reply
						// sends ''.
						String param = "''";
						if (!TextUtils.isEmpty(result)) {
							try {
								JSONObject json = new JSONObject(result);
								param = json.toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mH5View.loadJavascript("syncPageContent('callback.uploadPic'," + param + ")");
					}
					
				});
			}
			
		}).start();
	}
	@Override
	public void callPageFunc(String pageName, String param, boolean isObject) {
		// For example, ("onShow", "", false) runs syncPageContent('onShow','').
		super.callPageFunc(pageName, param, isObject);
		if (mH5View == null || StringUtils.isEmpty(pageName)) {
			return;
		}
		if (StringUtils.isEmpty(param)) {
			param = "";
		}
		// Object mode inserts param unquoted (or null when empty); string mode wraps it in single
		// quotes.
		if (isObject) {
			if (!TextUtils.isEmpty(param)) {
				mH5View.loadJavascript("syncPageContent('"+pageName+"'," + param + ")");
			} else {
				mH5View.loadJavascript("syncPageContent('"+pageName+"',null)");
			}
		} else {
			mH5View.loadJavascript("syncPageContent('"+pageName+"','" + param + "')");
		}
	}
	@Override
	public void doMyWxLogin(boolean isPre, String appId) {
		super.doMyWxLogin(isPre, appId);
		// Re-entry is blocked while a login is pending.
		int result = 0;
		if (isWxLogining) {
			return;
		}
		isWxLogining = true;
		// This activity's toString() becomes the pending state, which mReceiver compares before
		// accepting the login result.
		result = WeChatShare.getInstance().authLogin(appId, toString());
		// Any result other than 1 reports errCode to the page; result 0 also shows the WeChat
		// install warning.
		if (result != 1) {
			isWxLogining = false;
			if (mH5View != null) {
				JSONObject dt = new JSONObject();
				try {
					dt.put("errCode", result);
					mH5View.loadJavascript("syncPageContent('wxLoginResult','" + dt.toString() + "')");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (result == 0) {
				showWarningInfo("请检查是否安装微信", 1);
			}
		} else {
			// When auth launched, message 17 clears the pending state after 1 s.
			mHandler.sendEmptyMessageDelayed(17, 1000);
		}
	}
	
	@Override
	public void netStateChanged() {
		// Forwards network changes to the current tab's page.
		super.netStateChanged();
		if (mH5View != null) {
			mH5View.netStateChanged();
		}
	}

	public TyBaseFragment.H5InterfaceDelegate getH5Delegate() {
		// Fragments get the bridge from here.
		return h5Delegate;
	}
	public void setH5View(H5View mH5View) {
		// Every JS callback in this class goes to the view set last.
		this.mH5View = mH5View;
	}

	/**
	 * setTabSelection sets it only when showing an already created fragment, so it stays null
	 * until a view is set.
	 */
	private H5View mH5View;

	private String mFailingUrl;

	public void updateUserNotice(int unreadNum) {
	}
}
