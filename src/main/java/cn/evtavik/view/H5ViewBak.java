/*
 * Wraps a lazily created WebView in a pull-to-refresh layout, loads either a URL or an HTML
 * string, and forwards page events to one listener. loadUrl and loadData build the WebView on
 * first use through initWebView, so setJsInterface and loadData's dialog flag only take effect if
 * set before that first load. Each load clears isPageFinished and isPageDataFinished.
 * isPageDataFinished is only set true from outside this class; while it is false, reload reloads
 * the stored URL and loadJavascript drops its script. After recycle sets isDestory, most public
 * methods and client callbacks return early.
 */
package cn.evtavik.view;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

import app.common.PhotoHelper;
import app.common.StringUtils;
import app.common.UrlBuilder;

/**
 * 带浏览器的View
 *
 */
public class H5ViewBak extends SwipeRefreshLayout {
    /**
     * Read only once, by initWebView when it picks the background, so it has no effect once the
     * WebView exists.
     */
    private boolean isDialog;
    private Object jsInterface;
    /**
     * Cleared on every load and set true only by outside code. It gates loadJavascript and makes
     * reload and netStateChanged talk to the page by script instead of reloading it.
     */
    public boolean isPageDataFinished;
    /**
     * Set true in onPageFinished for a non-null url, and cleared again when loadUrl or loadData
     * start a load.
     */
    private boolean isPageFinished;
    private boolean pullDownEnabled;
    private H5ViewListener h5ViewListener;
    /**
     * Last non-empty URL given to loadUrl; reload and the render-process recovery load it again.
     * loadData leaves it unchanged.
     */
    private String currentPageUrl;
    private WebView mWebView;
    /**
     * One-way flag: recycle sets it and nothing clears it.
     */
    private boolean isDestory;

    /**
     * Pull-down starts disabled. Once loadUrl or setPullDownEnabled enable it, a pull gesture
     * calls reload. mTouchSlop is final, so it has to be read here for onInterceptTouchEvent.
     */
    public H5ViewBak(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        pullDownEnabled = false;

        setEnabled(pullDownEnabled);
        setColorScheme(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
    }


    /**
     * Requires mWebView to exist; it dereferences the field without a null check.
     */
    private void clearCacheFunc() {
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.clearFormData();
    }

    /**
     * Returns at once if a WebView already exists, so the clients, settings and JS bridge below
     * are applied only when one is built. Being synchronized makes that check and the assignment
     * happen under one lock. The WebView is built from TycApplication.getInstance() and added as
     * this layout's first child.
     */
    @SuppressLint("JavascriptInterface")
    private synchronized void initWebView() {
        if (mWebView != null) {
            return;
        }
        mWebView = new WebView(TycApplication.getInstance());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(layoutParams);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        if(isDialog){
            mWebView.setBackgroundColor(getResources().getColor(
                    R.color.transparent));
        }else{
            mWebView.setBackgroundColor(getResources().getColor(
                    R.color.transparent));
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Callbacks that arrive after recycle are ignored.
                if (isDestory) {
                    return;
                }
                // Only a non-null url marks the page finished and notifies the listener. The
                // refresh spinner is stopped in either case.
                if (url != null) {
                    isPageFinished = true;
                    if (h5ViewListener != null) {
                        h5ViewListener.onPageFinished(view, url);
                    }
                }
                if (isRefreshing()) {
                    setRefreshing(false);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (h5ViewListener != null) {
                    h5ViewListener.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                if (isDestory) {
                    return;
                }
                // 当加载出错时,载入空白页
                view.loadUrl("about:blank");
                // Stops the spinner so a failed pull-to-refresh does not keep spinning, then
                // reports the error after the blank page has been requested.
                if (isRefreshing()) {
                    setRefreshing(false);
                }
                if (h5ViewListener != null) {
                    h5ViewListener.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // Cancelling aborts any load that has a certificate error instead of going on with
                // it.
                handler.cancel();
            }

            @Override
            public boolean onRenderProcessGone(
                    WebView view,
                    RenderProcessGoneDetail detail) {
                // Returning true keeps the app process alive when the renderer process dies. The
                // dead WebView is replaced by a new one, which loads the current page again.
                removeView(view);
                // Must be nulled before loadUrl: initWebView returns early while the field is
                // non-null, so no replacement would be built. If currentPageUrl is empty, the new
                // WebView is created but loads nothing.
                mWebView = null;
                loadUrl(currentPageUrl, pullDownEnabled);
                view.destroy();
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public void onSafeBrowsingHit(
                    WebView view,
                    WebResourceRequest request,
                    int threatType,
                    SafeBrowsingResponse response) {
                // Navigates away from the flagged page; passing true asks for the hit to be
                // reported.
                response.backToSafety(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // After recycle every navigation is swallowed, and the WebView stays where it is.
                if (isDestory) {
                    return true;
                }
                // URLs accepted by PhotoHelper.isHttpUrl load inside the WebView because this
                // returns false.
                if (PhotoHelper.isHttpUrl(url)) {
                    return false;
                }

                // Any other URL rejected by StringUtils.isValidUrl, except one skipped scheme
                // prefix, goes to the system as an ACTION_VIEW intent. NEW_TASK is needed because
                // the start uses the application context, not an activity. For every non-http URL
                // the WebView itself does not navigate.
                if (!StringUtils.isValidUrl(url)) {
                    if (url.startsWith("openapp.jdmobile://")) {
                    } else {
                        try {
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            TycApplication.getInstance().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not saved in the app. The URL goes to whatever activity handles
                // ACTION_VIEW, and a failure such as having no handler is swallowed.
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TycApplication.getInstance().startActivity(intent);
                } catch (Exception e) {}
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsBeforeUnload(WebView view, String url,
                                            String message, JsResult result) {
                result.confirm();
                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (isDestory) {
                    return;
                }
                if (h5ViewListener != null) {
                    h5ViewListener.onProgressChanged(view, newProgress);
                }
            }
        });

        // Turns off form and password saving and turns on JavaScript and DOM storage. It allows
        // file access, uses a wide viewport with overview mode so pages fit the width, and allows
        // pinch zoom with no on-screen buttons.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true); // 支持自动加载图片
        webSettings.setBlockNetworkImage(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(false);
        webSettings.setAppCacheEnabled(false);

        // Page scripts reach the bridge object as androidLdApi. It is only registered if
        // setJsInterface was called before this WebView was built.
        if (jsInterface != null) {
            mWebView.addJavascriptInterface(jsInterface, "androidLdApi");
        }
        addView(mWebView, 0);
    }

    /**
     * Returns false before the first load and after recycle, because the WebView is null then.
     */
    public boolean canGoBack() {
        if (mWebView != null) {
            return mWebView.canGoBack();
        } else {
            return false;
        }
    }

    public Object getJsInterface() {
        return jsInterface;
    }

    /**
     * Returns null when no WebView exists.
     */
    public String getPageUrl() {
        if (mWebView != null) {
            return mWebView.getUrl();
        } else {
            return null;
        }
    }

    public void goBack() {
        if (isDestory) {
            return;
        }
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

    public boolean isPageFinished() {
        return isPageFinished;
    }

    /**
     * isDialog is set before initWebView so it is in force when the WebView is built. The HTML is
     * loaded against UrlBuilder.getBaseUrl(), which resolves its relative links. Empty html still
     * builds the WebView but loads nothing and leaves the flags alone.
     */
    public void loadData(String html) {
        if (isDestory) {
            return;
        }
        isDialog=true;
        initWebView();
        if (mWebView != null && !TextUtils.isEmpty(html)) {
            isPageFinished = false;
            isPageDataFinished = false;
            mWebView.loadDataWithBaseURL(UrlBuilder.getBaseUrl(), html, "text/html", "utf-8", null);
        }
    }

    /**
     * Calls made before isPageDataFinished is set are dropped, not queued. For example,
     * loadJavascript("foo()") on a ready page loads the URL "javascript:foo()".
     */
    public void loadJavascript(String js) {
        if (isDestory) {
            return;
        }
        if (!isPageDataFinished) {
            return;
        }
        if (mWebView != null && !TextUtils.isEmpty(js)) {
            mWebView.loadUrl("javascript:" + js);
        }
    }

    /**
     * Pull-down state and the spinner are reset even when url is empty. For example, loadUrl("",
     * true) enables pull-down and builds the WebView, but keeps the old currentPageUrl and flags.
     */
    public void loadUrl(String url, boolean downEnabled) {
        if (isDestory) {
            return;
        }
        pullDownEnabled = downEnabled;
        setRefreshing(false);
        setEnabled(pullDownEnabled);
        initWebView();
        if (mWebView != null && !TextUtils.isEmpty(url)) {
            currentPageUrl = url;
            isPageFinished = false;
            isPageDataFinished = false;
            mWebView.loadUrl(url);
        }
    }

    public void netStateChanged() {
        if (isDestory) {
            return;
        }
        // A ready page is told the current networkState through syncNetworkState(). An unready page is
        // reloaded only when networkState is above 0.
        if (isPageDataFinished) {
            try {
                // For example, with networkState 1 the page runs "syncNetworkState(1)".
                loadJavascript("syncNetworkState(" + TycApplication.networkState + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (TycApplication.networkState > 0){
            reload();
        }
    }

    /**
     * Distance in pixels a finger must move before a drag counts as horizontal.
     */
    private final int mTouchSlop;

    private float startX;
    private float startY;
    /**
     * Set once the current gesture is judged horizontal; a new ACTION_DOWN, ACTION_UP or
     * ACTION_CANCEL clears it.
     */
    private boolean mIsVpDragger;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isDestory) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录按下时的坐标，要不然一直是0
                startX = ev.getX();
                startY = ev.getY();
                mIsVpDragger = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsVpDragger) {
                    return false;
                }
                float endX = ev.getX();
                float endY = ev.getY();
                float distanceX = Math.abs(endX - startX);
                float distanceY = Math.abs(endY - startY);
                // A move must pass the slop and also be wider than it is tall. Until both hold,
                // later moves are judged again from the same start point.
                if (distanceX > mTouchSlop && distanceX > distanceY) {
                    mIsVpDragger = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsVpDragger = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }


    /**
     * Runs only once. It destroys the WebView and nulls the field, and later calls to most methods
     * do nothing.
     */
    public void recycle() {
        if (isDestory) {
            return;
        }
        isDestory = true;
        if (mWebView != null) {
            try {
                mWebView.destroy();
                mWebView = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A ready page gets syncPageContent('onRefresh') and refreshes its own content without
     * navigating, so onPageFinished does not fire. Nothing here stops the spinner in that case;
     * setRefreshing(int) can. An unready page reloads currentPageUrl instead.
     */
    public void reload() {
        if (isDestory) {
            return;
        }
        if (mWebView != null) {
            if (isPageDataFinished) {
                loadJavascript("syncPageContent('onRefresh')");
            } else {
                if (!TextUtils.isEmpty(currentPageUrl)) {
                    mWebView.loadUrl(currentPageUrl);
                }
            }
        }
    }

    /**
     * Animates the WebView's scrollY property from its current offset to 0 over 300 ms.
     */
    public void scrollToTop() {
        if (isDestory) {
            return;
        }
        if (mWebView != null) {
            // 屏幕滚动至顶部
            int scrollYCurrent = mWebView.getScrollY();
            int scrollYToOffset = 0;
            ObjectAnimator animator = ObjectAnimator.ofInt(mWebView, "scrollY",
                    scrollYCurrent, scrollYToOffset);
            animator.setDuration(300).start();
        }
    }

    public void setH5ViewListener(H5ViewListener h5ViewListener) {
        this.h5ViewListener = h5ViewListener;
    }

    public void setJsInterface(Object jsInterface) {
        this.jsInterface = jsInterface;
    }

    public void setPullDownEnabled(boolean downEnabled) {
        if (isDestory) {
            return;
        }
        // Returns early when the value is unchanged, so an active spinner is not cancelled for
        // nothing.
        if (pullDownEnabled == downEnabled) {
            return;
        } else {
            pullDownEnabled = downEnabled;
            setRefreshing(false);
            setEnabled(pullDownEnabled);
        }
    }

    /**
     * Only 1 shows the spinner; any other value, such as 0 or 2, hides it.
     */
    public void setRefreshing(int refreshState) {
        if (isDestory) {
            return;
        }
        setRefreshing(refreshState == 1);
    }

    /**
     * Does not check isDestory; after recycle mWebView is null, so nothing happens.
     */
    public void stopLoading() {
        if (mWebView != null) {
            mWebView.stopLoading();
        }
    }


    /**
     * Receives events from the WebView clients. onPageFinished fires only for non-null URLs.
     * onPageFinished, onProgressChanged and onReceivedError are not forwarded after recycle, but
     * onPageStarted still is.
     */
    public interface H5ViewListener {
        public void onPageFinished(WebView view, String url);

        public void onPageStarted(WebView view, String url, Bitmap favicon);

        public void onProgressChanged(WebView view, int newProgress);

        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl);

        public void shouldOverrideUrlLoading(WebView view, String url);
    }
}
