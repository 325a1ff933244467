/*
 * Runs one tab page. onCreateView takes the delegate from the host MainActivity, inflates
 * h5_layout, shows the loading page, wires the H5View's JavaScript bridge and listener, loads
 * siteUrl and hands the H5View to the activity, so setSiteUrl must be called before the view is
 * created. The loading page is finished when the page calls closeLdPageLoading, or as a failure
 * when a load error comes first. The H5View's isPageDataFinished flag records success and decides
 * whether checkPageCache reloads. Most bridge methods pass straight through to the delegate, some
 * adding tabIndex, and keybackDlFunc is also kept here so the activity can read and clear it per
 * tab.
 */
package cn.evtavik.frame;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evvidor.box5.R;

import ald.skb.ui.MainActivity;
import app.tool.LoadingView;
import cn.evtavik.view.H5View;

/**
 * A tab of MainActivity: an H5View with the loading page over it until the page reports itself loaded.
 * The page's bridge (androidLdApi) forwards to MainActivity's delegate.
 */
public abstract class TyBaseFragment extends Fragment implements LoadingView.ReloadListener, H5View.H5ViewListener {

    /**
     * MainActivity supplies the implementation through getH5Delegate. H5Interface calls these
     * methods from JavaScript bridge methods, which WebView runs on its own background thread
     * rather than the UI thread, so any implementation that touches views must move that work to
     * the UI thread.
     */
    public interface H5InterfaceDelegate {
        void openNewWin(String param);
        void openLocal(String param);
        void showProgressBar(String text, boolean cancelable);
        void closeProgressBar();
        void closePageLoading(boolean isSuccess, int pageTabIndex);
        void qqShare(String param);
        void wxShare(String param);
        void wxInit(String appId);
        void wxPay(String param);
        void wxLogin(String appId);
        void aliPay(String orderInfo);
        void onekeyLogin();
        void showQrcode(String url);
        void checkVersion(String loadingStr);
        void selectFromAlbum(String uploadPath, int imgNum, boolean crop);
        void selectFromCamera(String uploadPath, boolean crop);
        String getAppInfo();
        void updateHeaderTitle(String title);
        void updateHeaderBtn(int pageTabIndex, String buttonJson);
        void redirectToHome(String param);
        void setKeybackDlFunc(String func);
        void doMyDlsometh(String downloadJson);
        void setKeybackFunc(String func);
        void clearKeybackFunc();
        String getEffectId();
    }

    /**
     * The zero-based position of this tab, fixed by each subclass constructor and passed to the
     * delegate with the page-loading and header-button calls.
     */
    private final int tabIndex;
    private String siteUrl;
    private H5View h5View;
    private LoadingView loadingView;
    private H5InterfaceDelegate delegate;
    /**
     * The last function name the page set through setLdKeybackDlFunc; it is null when unset or
     * cleared.
     */
    private String keybackDlFunc;

    protected TyBaseFragment(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the host is MainActivity; any other host throws a ClassCastException.
        MainActivity main = (MainActivity) getActivity();
        delegate = main.getH5Delegate();
        View view = inflater.inflate(R.layout.h5_layout, container, false);
        // The loading page is shown before the URL loads, so it covers the H5View until
        // closeLdPageLoading or an error finishes it.
        loadingView = new LoadingView(view.findViewById(R.id.myLoadingPage), this);
        loadingView.show();
        h5View = (H5View) view.findViewById(R.id.myH5View);
        h5View.setJsInterface(new H5Interface());
        h5View.setH5ViewListener(this);
        // siteUrl comes from setSiteUrl, which must have run before this view is created.
        h5View.loadUrl(siteUrl, false);
        main.setH5View(h5View);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        h5View.recycle();
    }

    public void setSiteUrl(String url) {
        siteUrl = url;
    }

    public H5View getH5View() {
        return h5View;
    }

    // 重新加载未加载完成的页面
    public void checkPageCache(boolean reload) {
        // Nothing happens when reload is false, before onCreateView has set h5View, or once
        // closeLdPageLoading(true) has marked the page finished; only an unfinished or failed page
        // is shown loading again and reloaded.
        if (reload && h5View != null && !h5View.isPageDataFinished) {
            loadingView.show();
            h5View.reload();
        }
    }

    public String getKeybackDlFunc() {
        return keybackDlFunc;
    }

    public void clearKeybackDlFunc() {
        keybackDlFunc = null;
    }

    public void loadJavascript(String script) {
        // The null check covers calls made before the view exists.
        if (h5View != null) {
            h5View.loadJavascript(script);
        }
    }

    @Override
    public void tryReload() {
        // LoadingView calls this through the ReloadListener passed to it; the loading page itself
        // is left as it is.
        h5View.reload();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // An error after the page has reported success does not bring the loading page back; an
        // error before that finishes it as a failure.
        if (!h5View.isPageDataFinished) {
            loadingView.finish(false);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void shouldOverrideUrlLoading(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
    }

    /**
     * Exposed to the page's JavaScript through setJsInterface. Its methods run on the WebView's
     * background thread, which is why closeLdPageLoading posts its view work to the UI thread.
     */
    private class H5Interface {
        @JavascriptInterface
        public void openLdNewWin(String jsonStr) {
            delegate.openNewWin(jsonStr);
        }

        @JavascriptInterface
        public void openLdLocal(String data) {
            delegate.openLocal(data);
        }

        @JavascriptInterface
        public void showLdProgressBar(String msg, boolean closeable) {
            delegate.showProgressBar(msg, closeable);
        }

        @JavascriptInterface
        public void closeLdProgressBar() {
            delegate.closeProgressBar();
        }

        @JavascriptInterface
        public void closeLdPageLoading(final boolean isSuccess) {
            // false表示加载不成功,true相反
            if (h5View.isPageDataFinished) {
                return;
            }
            h5View.isPageDataFinished = isSuccess;
            // loadingView is a view, so finish must run on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.finish(isSuccess);
                }
            });
            // The delegate is called on the bridge thread, not the UI thread, and told which tab
            // finished.
            delegate.closePageLoading(isSuccess, tabIndex);
        }

        @JavascriptInterface
        public void qqLdShare(String jsonStr) {
            delegate.qqShare(jsonStr);
        }

        @JavascriptInterface
        public void wxLdShare(String jsonData) {
            delegate.wxShare(jsonData);
        }

        @JavascriptInterface
        public void wxLdInit(String appid) {
            delegate.wxInit(appid);
        }

        @JavascriptInterface
        public void wxLdPay(String jsonData) {
            delegate.wxPay(jsonData);
        }

        @JavascriptInterface
        public void wxLdLogin(String appid) {
            delegate.wxLogin(appid);
        }

        @JavascriptInterface
        public void aliLdPay(String jsonData) {
            delegate.aliPay(jsonData);
        }

        @JavascriptInterface
        public void onekeyLdLogin() {
            delegate.onekeyLogin();
        }

        @JavascriptInterface
        public void showQrcode(String content) {
            delegate.showQrcode(content);
        }

        @JavascriptInterface
        public void checkLdVersion(String loadingMsg) {
            delegate.checkVersion(loadingMsg);
        }

        @JavascriptInterface
        public void openLdAlbum(String url, int num, boolean crop) {
            delegate.selectFromAlbum(url, num, crop);
        }

        @JavascriptInterface
        public void openLdCamera(String url, boolean crop) {
            delegate.selectFromCamera(url, crop);
        }

        @JavascriptInterface
        public String getLdAppInfo() {
            // The returned string goes back to the calling JavaScript.
            return delegate.getAppInfo();
        }

        @JavascriptInterface
        public void updateLdHeaderTitle(String title) {
            delegate.updateHeaderTitle(title);
        }

        @JavascriptInterface
        public void updateLdHeaderBtn(String buttonJson) {
            // The tab index is added so the activity updates this tab's header buttons.
            delegate.updateHeaderBtn(tabIndex, buttonJson);
        }

        @JavascriptInterface
        public void redirectToLdHome(String redirectCode) {
            delegate.redirectToHome(redirectCode);
        }

        @JavascriptInterface
        public void setLdKeybackDlFunc(String func) {
            // The value is also kept in this fragment, so getKeybackDlFunc and clearKeybackDlFunc
            // work per tab.
            keybackDlFunc = func;
            delegate.setKeybackDlFunc(func);
        }

        @JavascriptInterface
        public void setLdKeybackFunc(String func) {
            delegate.setKeybackFunc(func);
        }

        @JavascriptInterface
        public void clearLdKeybackFunc() {
            // This clears the locally stored download back-key function as well, while
            // setLdKeybackFunc stores nothing here.
            keybackDlFunc = null;
            delegate.clearKeybackFunc();
        }

        @JavascriptInterface
        public void doMyDlsometh(String downloadJson) {
            delegate.doMyDlsometh(downloadJson);
        }

        @JavascriptInterface
        public String getLdEffectId() {
            return delegate.getEffectId();
        }
    }
}
