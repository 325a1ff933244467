/*
 * Entry activity that passes push intents and pay-result deep links to the running app through
 * static fields on TycApplication. On first launch only, it makes the window fullscreen, stores
 * the real screen metrics and forwards to MainActivity. The TycApplication.appStarted flag
 * controls this: once it is set, the activity only handles the incoming intent and finishes. Later
 * launches therefore deliver push data or pay results without restarting the flow.
 */
package ald.skb.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.evvidor.box5.TycApplication;

import app.common.StorageConfig;
import core.util.LaunchStats;

public class StartActivity extends Activity {

	private boolean hasInit;

	/**
	 * The isLight branch adds LAYOUT_STABLE; the other branch adds LIGHT_STATUS_BAR instead. Flags
	 * are applied only when they differ from the current ones, which avoids a needless re-layout.
	 */
	private void fullScreenMyPageFunc(boolean isLight) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int flag;
			View decorView = getWindow().getDecorView();
			if (isLight) {
				flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LOW_PROFILE;
			}
			else {
				flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LOW_PROFILE;
			}
			if (flag != decorView.getSystemUiVisibility()) {
				decorView.setSystemUiVisibility(flag);
			}
			if (!hasInit) {
				hasInit = false;
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Returns 0 when no WindowManager is available, because a new DisplayMetrics has zero height.
	 */
	public static int getPhoneHeightPixels(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics phoneMetrics = new DisplayMetrics();
		if (windowManager != null) {
			windowManager.getDefaultDisplay().getMetrics(phoneMetrics);
		}
		return phoneMetrics.heightPixels;
	}

	/**
	 * Captures the network state before MainActivity starts. It finishes so that this activity
	 * does not stay on the back stack.
	 */
	private void redirect() {
		TycApplication.networkState = LaunchStats.getNetworkState(this);
		TycApplication.appStarted = true;

		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Uri uri;
		Intent payResultActionIntent;

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String data = intent.getStringExtra("data");
		// A clone of the intent is kept only when it is flagged as a push and carries non-empty
		// data.
		if (intent.getBooleanExtra("is_push", false) && (!TextUtils.isEmpty(data))) {
			TycApplication.pushPending = true;
			TycApplication.pendingIntent = (Intent) intent.clone();
		}

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			uri = intent.getData();
			if (uri != null) {
				uri.getScheme();
				uri.getHost();
				if ("/sdalipayresult".equals(uri.getPath())) {
					String payCode = uri.getQueryParameter("payCode");

					// payCode "2" sends result 0; any other value, or a missing payCode, sends -1.
					boolean paid = "2".equals(payCode);

					payResultActionIntent = new Intent(StorageConfig.ACTION_PAY_RESULT);
					payResultActionIntent.putExtra("result", paid ? 0 : -1);
					payResultActionIntent.putExtra("payType", "sand");
					LocalBroadcastManager.getInstance(TycApplication.getInstance()).sendBroadcast(payResultActionIntent);
				}
			}


		}
		// Placed after the push and pay handling so that relaunches into a running app still
		// deliver those.
		if (TycApplication.appStarted) {
			finish();

			return;
		}
		fullScreenMyPageFunc(true);
		TycApplication.appStarted = true;

		DisplayMetrics screenMetrics = new DisplayMetrics();
		// getRealMetrics reports the full display size, including system bars, which suits the
		// fullscreen layout set above.
		getWindowManager().getDefaultDisplay().getRealMetrics(screenMetrics);

		TycApplication.screenWidth = screenMetrics.widthPixels;
		TycApplication.screenHeight = screenMetrics.heightPixels;
		TycApplication.densityDpi = screenMetrics.densityDpi;

		TycApplication.density = screenMetrics.density;

		redirect();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
}
