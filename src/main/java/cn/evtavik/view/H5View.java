/*
 * Wraps a WebView in a pull-to-refresh frame and forwards page events to an optional
 * H5ViewListener. The WebView is built lazily on the first loadUrl or loadData call, so setDialog,
 * setFullScreen and setJsInterface must run before that call to shape it. loadUrl records the URL
 * that reload and render-process recovery use later. Pulling the header calls reload, and the
 * page-finished and error callbacks close the header again. Once recycle runs, the isDestory flag
 * turns most public methods into no-ops.
 */
package cn.evtavik.view;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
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

import cn.evtavik.pullrefresh.widget.PtrClassicDefaultHeader;
import cn.evtavik.pullrefresh.widget.PtrDefaultHandler;
import cn.evtavik.pullrefresh.widget.PtrFrameLayout;
import cn.evtavik.pullrefresh.widget.PtrHandler;

import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

import app.common.PhotoHelper;
import app.common.StringUtils;
import app.common.UrlBuilder;

public class H5View extends PtrFrameLayout {

    /**
     * Callbacks forwarded from the WebView's clients. At most one listener is held, set through
     * setH5ViewListener, and every forward is skipped while it is null.
     */
    public interface H5ViewListener {
        public void onPageStarted(WebView view, String url, Bitmap favicon);

        public void shouldOverrideUrlLoading(WebView view, String url);

        public void onPageFinished(WebView view, String url);

        public void onProgressChanged(WebView view, int newProgress);

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
    }

    private WebView mWebView;
    /**
     * Registered with the page under the name "androidLdApi", and only while initWebView first
     * builds the WebView; a value set later never reaches an existing WebView.
     */
    private Object jsInterface;
    private PtrClassicDefaultHeader mPtrClassicHeader;
    /**
     * Set by recycle and never cleared, so a recycled view cannot be brought back into use.
     */
    private boolean isDestory;
    private boolean isDialog;
    private String currentPageUrl;
    private boolean pullDownEnabled = false;
    private H5ViewListener h5ViewListener;
    private boolean isFullScreen = true;
    /**
     * Public flag that callers set once the page reports its data ready; this class only clears it
     * on each new load. While it is true, loadJavascript runs scripts, and reload asks the page to
     * refresh itself instead of loading the URL again.
     */
    public boolean isPageDataFinished;
    /**
     * True after onPageFinished sees a non-null URL, and false again as soon as a new load begins.
     */
    private boolean isPageFinished;

    /**
     * Clears the disk cache, back history and form data of the current WebView; mWebView must be
     * non-null here.
     */
    private void clearCacheFunc() {
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.clearFormData();
    }

    public boolean canGoBack() {
        if (mWebView != null) {
            return mWebView.canGoBack();
        }
        return false;
    }

    public Object getJsInterface() {
        return jsInterface;
    }

    public String getPageUrl() {
        if (mWebView != null) {
            return mWebView.getUrl();
        }
        return null;
    }

    public void goBack() {
        if (isDestory) {
            return;
        }
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

    /**
     * Places the WebView as the frame's content and installs the classic header. It must run after
     * mWebView exists, which initWebView ensures by calling it last.
     */
    private void initPulldownView() {
        if (!isDialog) {
            setBackgroundColor(getResources().getColor(R.color.loading_page_bg));
        }
        setContentView(mWebView);
        mPtrClassicHeader = new PtrClassicDefaultHeader(getContext(), isFullScreen);
        setHeaderView(mPtrClassicHeader);
        addPtrUIHandler(mPtrClassicHeader);
        setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                reload();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {

                // The gesture is refused while pull-down is off, and otherwise it is allowed only
                // when checkContentCanBePulledDown accepts the WebView's scroll state.
                if (!pullDownEnabled) {
                    return false;
                }
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mWebView, header);
            }
        });
        // Pull gesture tuning. A refresh started here ends through refreshComplete, which
        // setLdPullDownRefreshing(false) calls from onPageFinished and onReceivedError.
        setResistance(1.9f);
        setRatioOfHeaderHeightToRefresh(1.0f);
        setDurationToClose(200);
        setDurationToCloseHeader(500);
        setPullToRefresh(false);
        setKeepHeaderWhenRefresh(true);
    }

    // 初始化webView
    @SuppressLint("JavascriptInterface")
    private synchronized void initWebView() {
        // Later load calls reuse the existing WebView, so its clients and settings are fixed when
        // it is first created. onRenderProcessGone clears mWebView so that the next call builds a
        // fresh one.
        if (mWebView != null) {
            return;
        }
        // Built on the application instance, not on this view's context.
        mWebView = new WebView(TycApplication.getInstance());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(params);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        if (isDialog) {
            mWebView.setBackgroundColor(getResources().getColor(R.color.transparent));
        } else {
            mWebView.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
        WebViewClient webViewClient = new WebViewClient() {
            // Every certificate error cancels the load, so no page is shown over an invalid
            // certificate.
            @Override
            public void onReceivedSslError(WebView webView, final android.webkit.SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            // Returning true stops the WebView from loading the URL itself. After recycle every
            // navigation is blocked, and URLs that PhotoHelper.isHttpUrl accepts return false and
            // load normally.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isDestory) {
                    return true;
                }
                if (!PhotoHelper.isHttpUrl(url)) {
                    boolean flag = StringUtils.isValidUrl(url);
                    // A URL with this scheme prefix counts as valid. Like any URL that StringUtils
                    // accepts, it is then neither loaded nor handed to another app.
                    if (!flag && url.startsWith("openapp.jdmobile://")) {
                        flag = true;
                    }
                    // Only URLs that fail both checks go to the system as ACTION_VIEW. NEW_TASK is
                    // required because the start comes from the application instance, not from an
                    // activity; a failure such as no app for the scheme is printed and dropped.
                    if (!flag) {
                        try {
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(url);
                            intent.setData(uri);
                            TycApplication.getInstance().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Returned for every non-http URL, whether or not an intent was sent.
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isDestory) {
                    return;
                }
                // A null URL leaves isPageFinished and the listener untouched, but the refresh
                // header is still closed below.
                if (url != null) {
                    isPageFinished = true;
                    if (h5ViewListener != null) {
                        h5ViewListener.onPageFinished(view, url);
                    }
                }
                setLdPullDownRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (h5ViewListener != null) {
                    h5ViewListener.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (isDestory) {
                    return;
                }
                // The failed page is swapped for a blank one before the header is closed and the
                // listener is told.
                view.loadUrl("about:blank");
                setLdPullDownRefreshing(false);
                if (h5ViewListener != null) {
                    h5ViewListener.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The dead WebView is replaced by a new one, which loads the current page again.
                mWebView = null;
                // Because mWebView was cleared above, initWebView inside loadUrl builds a new
                // WebView and sets it as the content; the dead one is destroyed only afterwards.
                // If recycle already ran, loadUrl returns early and no replacement is made.
                // Returning true reports the crash as handled, so the app process is not killed.
                loadUrl(currentPageUrl, pullDownEnabled);
                view.destroy();
                return true;
            }

            @Override
            @SuppressLint("NewApi")
            public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
                // Navigates back from the flagged page, and the true argument also sends a report.
                callback.backToSafety(true);
            }
        };
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads never happen inside the WebView. A non-empty URL is handed to the
                // system as ACTION_VIEW, and any failure to start an activity is silently ignored.
                if (!TextUtils.isEmpty(url)) {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TycApplication.getInstance().startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            }
        };
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                // Confirms every before-unload prompt, so a page cannot hold the user with a leave
                // dialog.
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
        };
        mWebView.setWebViewClient(webViewClient);
        mWebView.setDownloadListener(downloadListener);
        mWebView.setWebChromeClient(webChromeClient);
        WebSettings settings = mWebView.getSettings();
        settings.setSaveFormData(false);// 不保存表单数据
        settings.setSavePassword(false);// 不保存密码
        // JavaScript must be on for scripts sent by loadJavascript and for the bridge added below.
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);// use viewport meta tag
        settings.setLoadWithOverviewMode(true);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);// 设置缓存模式
        settings.setDomStorageEnabled(true);// 开启DOM storage API 功能
        settings.setDatabaseEnabled(false); // 关闭database storage API功能
        settings.setAppCacheEnabled(false);// 关闭 Application Caches功能
        settings.setMediaPlaybackRequiresUserGesture(false);
        if (jsInterface != null) {
            mWebView.addJavascriptInterface(jsInterface, "androidLdApi");
        }
        // Pull-down starts enabled only if the latest loadUrl or setPullDownEnabled call asked for
        // it.
        setEnabled(pullDownEnabled);
        initPulldownView();
    }

    public boolean isPageFinished() {
        return isPageFinished;
    }

    public void loadData(String content) {
        if (isDestory) {
            return;
        }
        // Content loaded as a string marks the view as a dialog, and the flag stays set. If
        // initWebView runs now for the first time, initPulldownView skips the page background
        // colour.
        isDialog = true;
        initWebView();
        if (mWebView != null && !TextUtils.isEmpty(content)) {
            isPageFinished = false;
            isPageDataFinished = false;
            // Relative links and resources in the HTML resolve against the app's base URL.
            // currentPageUrl is not set here, so reload cannot reload this content by URL.
            String baseUrl = UrlBuilder.getBaseUrl();
            mWebView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null);
        }
    }

    public void loadJavascript(String script) {
        if (isDestory) {
            return;
        }
        // Scripts run through a javascript: URL. They are dropped silently until
        // isPageDataFinished is true, and also once the WebView is gone or when the script is
        // empty.
        if (isPageDataFinished && mWebView != null && !TextUtils.isEmpty(script)) {
            mWebView.loadUrl("javascript:" + script);
        }
    }

    /**
     * Stores the pull-down choice, ends any refresh in progress and applies setEnabled before the
     * WebView exists, so the setEnabled call in initWebView sees the same value.
     */
    public void loadUrl(String url, boolean isPullDown) {
        if (isDestory) {
            return;
        }
        pullDownEnabled = isPullDown;
        setLdPullDownRefreshing(false);
        setEnabled(isPullDown);
        initWebView();
        // An empty URL still updates the pull-down state above, but it loads nothing and keeps the
        // previous currentPageUrl.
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
        // A page whose data is ready receives the new state as syncNetworkState(n), with the
        // numeric networkState as n. Otherwise the page is reloaded only when networkState is
        // positive; a state of 0 before the data is ready does nothing.
        if (isPageDataFinished) {
            try {
                loadJavascript("syncNetworkState(" + TycApplication.networkState + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (TycApplication.networkState > 0) {
            reload();
        }
    }

    public void recycle() {
        if (isDestory) {
            return;
        }
        // The flag is set before destroy so that the client callbacks which check it return early
        // during teardown.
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

    public void reload() {
        if (isDestory) {
            return;
        }
        if (mWebView != null) {
            // When the page's data is ready, a refresh asks the page itself through
            // syncPageContent('onRefresh'). Otherwise the stored URL is loaded again, and after
            // only a loadData call nothing happens because no URL was stored.
            if (isPageDataFinished) {
                loadJavascript("syncPageContent('" + "onRefresh" + "')");
            } else if (!TextUtils.isEmpty(currentPageUrl)) {
                mWebView.loadUrl(currentPageUrl);
            }
        }
    }

    public void scrollToTop() {
        if (isDestory) {
            return;
        }
        if (mWebView != null) {
            // Animates the WebView's scrollY property from its current offset to 0 over 300 ms.
            ObjectAnimator.ofInt(mWebView, "scrollY", mWebView.getScrollY(), 0).setDuration(300).start();
        }
    }

    public void setDialog(boolean isDialog) {
        this.isDialog = isDialog;
    }

    /**
     * The value is kept for a header that is not yet built, and pushed into the existing header
     * otherwise.
     */
    public void setFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
        if (mPtrClassicHeader != null) {
            mPtrClassicHeader.setFullScreen(isFullScreen);
        }
    }

    public void setH5ViewListener(H5ViewListener h5ViewListener) {
        this.h5ViewListener = h5ViewListener;
    }

    public void setJsInterface(Object jsInterface) {
        this.jsInterface = jsInterface;
    }

    /**
     * Repeated calls are harmless: true starts autoRefresh only when no refresh is running, and
     * false calls refreshComplete only while one is.
     */
    public void setLdPullDownRefreshing(boolean isRefreshing) {
        if (isDestory) {
            return;
        }
        if (isRefreshing) {
            if (!isRefreshing()) {
                autoRefresh();
            }
        } else if (isRefreshing()) {
            refreshComplete();
        }
    }

    /**
     * Takes effect only on API 23 and above, and only after a load call has created the WebView;
     * otherwise the listener is dropped.
     */
    public void setWebViewScrollListener(View.OnScrollChangeListener onScrollChangeListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mWebView != null) {
                mWebView.setOnScrollChangeListener(onScrollChangeListener);
            }
        }
    }

    public void setPullDownEnabled(boolean enable) {
        if (isDestory) {
            return;
        }
        // A call with the current value returns early, so an ongoing refresh is not cut short. A
        // real change ends any refresh and updates setEnabled.
        if (pullDownEnabled == enable) {
            return;
        }
        pullDownEnabled = enable;
        setLdPullDownRefreshing(false);
        setEnabled(enable);
    }

    public void stopLoading() {
        if (mWebView != null) {
            mWebView.stopLoading();
        }
    }

    /**
     * Only the XML inflation constructor exists, and no WebView is created here.
     */
    public H5View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
