/*
 * Hosts ad pages in an X5 WebView inside a pull-to-refresh container, with a title bar, a progress
 * bar and an error overlay. The page URL lives in the intent data: the start URL at first, then
 * each page's URL written back in onPageStarted, so flag helpers such as full screen, title bar,
 * status bar theme and header refresh always follow the current page. The first load happens in
 * onResume, and again after each onNewIntent, through the pendingLoad flag. Back and close actions
 * go to an IActionHandler that is chosen again for every page. Pages call native code through the
 * "WdAdJSInterface" object, whose messages AdJsBridge handles, answering through bridgeCallback.
 */
package com.jalnelix.android.wdb.webview.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvolin.lib.utils.NetworkUtils;
import com.fenvolin.qualator.buyer.appconfig.ConfigUtil;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.URLUtil;
import com.tencent.smtt.sdk.WebView;
import com.jalnelix.androd.lib.toast.ToastManager;
import com.jalnelix.android.lib.configmap.EmptyViewConfig;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.vicon.VIcon;
import com.jalnelix.android.wdb.business.common.base.DefaultActivity;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.business.tool.WDBStatusBarUtils;
import com.jalnelix.android.wdb.business.ui.EmptyView;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.WDPullDownWebView;
import com.jalnelix.android.wdb.webview.cache.InterceptCallbackManager;
import com.jalnelix.android.wdb.webview.impl.CloseButtonHandler;
import com.jalnelix.android.wdb.webview.impl.CloseConfirmHandler;
import com.jalnelix.android.wdb.webview.impl.DefaultFileChooser;
import com.jalnelix.android.wdb.webview.impl.DownloadListener;
import com.jalnelix.android.wdb.webview.impl.H5ErrorListener;
import com.jalnelix.android.wdb.webview.impl.WDBWebSettings;
import com.jalnelix.android.wdb.webview.interfaces.IActionHandler;
import com.jalnelix.android.wdb.webview.util.WXH5PayHandler;
import com.jalnelix.android.wdb.webview.util.WebViewUrlFlags;
import com.jalnelix.android.wdb.webview.util.WebViewUtil;
import com.jalnelix.android.wdb.webview.view.WdbWebViewContainer;
import com.jalnelix.lib.pulltorefresh.base.WdPullToRefreshBase;
import com.jalnelix.lib.pulltorefresh.base.listener.OnRefreshListener;
import com.vidan.android.navtomain.ActivityStore;
import com.qualator.android.lib.navcpt.NavAuth;
import com.qualator.framework.bundle.PluginPresenter;
import com.qualator.lib.webview.WDWebCreator;
import com.qualator.lib.webview.WDWebX5;
import com.qualator.lib.webview.external.listener.ILoadListener;
import com.qualator.lib.webview.util.WDWebUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@NavAuth(isH5 = true)
public class AdWebViewActivity extends DefaultActivity implements View.OnClickListener, H5ErrorListener.UiCallback {

    /**
     * Created with the instance, so it already exists when attachBaseContext and setTheme call it,
     * before onCreate.
     */
    PluginPresenter pluginPresenter = new PluginPresenter(this);
    /**
     * Bridge replies and close requests from AdJsBridge land here.
     */
    AdBridgeCallback bridgeCallback = new AdBridgeCallback() {
        @Override
        public void close() {
            AdWebViewActivity.this.finish();
        }

        @Override
        public void loadUrl(final String url) {
            // With no WebView the reply is dropped; post runs the load on the WebView's UI thread,
            // whatever thread the bridge call came in on.
            if (webCreator.getWebView() != null) {
                webCreator.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        webCreator.getWebView().loadUrl(url);
                    }
                });
            }
        }
    };
    /**
     * Plain close-button handling; it is reused as the inner handler whenever a close-confirm
     * handler is put in front of it.
     */
    private IActionHandler defaultActionHandler;
    private IActionHandler currentActionHandler;
    private TextView titleText = null;
    private ProgressBar progressBar = null;

    private View titleBarLayout = null;
    private View closeButton = null;

    private ImageView titleIcon = null;

    /**
     * Starts true so the first onResume loads the start URL; onNewIntent sets it again for a new
     * URL.
     */
    private boolean pendingLoad = true;
    private WdbWebViewContainer pullDownContainer = null;
    private InterceptCallbackManager interceptManager;
    /**
     * Set when a WX H5 pay URL is seen and kept only until the next network URL, so that a
     * redirect or launch URL right after it can be recognised.
     */
    private WXH5PayHandler wxPayHandler;
    private WDWebCreator webCreator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The plugin presenter is started, and the params are read from the intent, before
        // super.onCreate, so getStartUrl can already see the URL when full screen is applied.
        pluginPresenter.onCreate();

        initParamAndFragment(getIntent());
        WebViewUrlFlags.applyFullScreen(getStartUrl(false), this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wdb_webview_main_activity);
        String url = getStartUrl(false);
        // The WebView core type is chosen from the URL before initViews creates the WebView.
        WebViewUtil.configWebViewCoreType(url);
        initViews();
        // This must follow initViews: CloseButtonHandler needs the interceptManager made in
        // addJsBridge, and CloseConfirmHandler needs closeButton.
        setupActionHandler(url);
        updateTitleBar(url);
    }

    public boolean supportSlideBack() {
        return WebViewUrlFlags.isPopGestureEnabled(getStartUrl(false));
    }

    private void updateTitleBar(String url) {
        // With the title shown, the indicator sits 50dp down, below the bar; without it, it sits
        // at the status bar height.
        titleBarLayout.setVisibility(WebViewUrlFlags.isTitleShown(url) ? View.VISIBLE : View.GONE);
        if (WebViewUrlFlags.isTitleShown(url)) {
            findViewById(R.id.webview_titlebar_divide).setVisibility(View.VISIBLE);
            ((FrameLayout.LayoutParams) findViewById(R.id.webview_title_indicator).
                    getLayoutParams()).topMargin = AppUtil.DensityUtil.dip2px(this, 50F);
        } else {
            findViewById(R.id.webview_titlebar_divide).setVisibility(View.GONE);
            ((FrameLayout.LayoutParams) findViewById(R.id.webview_title_indicator).
                    getLayoutParams()).topMargin = WDBStatusBarUtils.getStatusBarHeight(this);
        }
        WebViewUrlFlags.applyStatusBarTheme(url, this, titleBarLayout);
    }

    private void setupActionHandler(String url) {
        defaultActionHandler = new CloseButtonHandler(interceptManager, this);
        selectActionHandler(url);
    }

    private void selectActionHandler(String url) {
        // A kef URL puts a CloseConfirmHandler in front of the default one; if one is already
        // active it is kept as it is and onActive is not called again.
        if (CloseConfirmHandler.isKefUrl(url)) {
            if (currentActionHandler instanceof CloseConfirmHandler) {
                return;
            }
            currentActionHandler = new CloseConfirmHandler(defaultActionHandler, closeButton);
        } else {
            // Every other URL goes back to the default handler and calls onActive on it again, on
            // each page start.
            currentActionHandler = defaultActionHandler;
        }
        currentActionHandler.onActive();
    }

    private void initViews() {
        titleBarLayout = this.findViewById(R.id.webview_titlebar_layout);
        ((VIcon) this.findViewById(R.id.webview_title_icon_back)).setIconData("&#xe72e;");
        this.titleText = (TextView) this.findViewById(R.id.webview_titlebar_title_txt);
        this.titleIcon = (ImageView) this.findViewById(R.id.webview_titlebar_title_icon);
        this.progressBar = (ProgressBar) this.findViewById(R.id.wdb_webview_progressbar);
        // Progress is on a 0 to 100 scale, as reported by onProgressChanged.
        this.progressBar.setMax(100);
        this.progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.webview_titlebar_left_layout).setOnClickListener(this);
        closeButton = findViewById(R.id.webview_titlebar_close);
        closeButton.setOnClickListener(this);
        this.findViewById(R.id.webview_titlebar_icon_share).setVisibility(View.GONE);
        // The WebView is built last, after the title bar and progress bar views it updates have
        // been found.
        initWebView();
    }

    /**
     * 初始化
     */
    private void initWebView() {
        long current = System.currentTimeMillis();
        JSONObject x5Config = ConfigUtil.getConfig("X5WebViewConfig");
        if (x5Config != null) {
            boolean useX5Downgrade = x5Config.optBoolean("useX5Downgrade", true);
        }

        long time = System.currentTimeMillis() - current;
        // Creation timing and X5 core info are logged only when the app is debuggable.
        if (WDWebUtils.isDebugAble(this)) {
            Log.e("WDWebView_Create", "WebView create time:" + time + ";tbs_webview_create_count:" + WDWebX5.getInstance().getCreateTimes() + ";tbs_webview_core:" + WDWebX5.getInstance().getCurrentWebViewType());
        }

        createWebCreator();

        webCreator.getWebView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webCreator.getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        pullDownContainer = new WdbWebViewContainer(getApplicationContext());
        // The WebView goes into the pull-down container, and the container into the root layout;
        // releaseWebView undoes this in reverse order.
        pullDownContainer.addContentView(webCreator.getWebView());
        pullDownContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout webViewRoot = (LinearLayout) this.findViewById(R.id.wdb_webview_root);
        webViewRoot.addView(pullDownContainer);

        // addJsBridge also creates interceptManager, which setupActionHandler reads later in
        // onCreate.
        addJsBridge();
    }

    private void createWebCreator() {
        webCreator = WDWebCreator.with(new WDPullDownWebView(this))
                .setLoadListener(new ILoadListener() {
                    @Override
                    public void onProgressChanged(WebView webView, int progress) {
                        // A finished load also ends any pull-to-refresh still showing.
                        if (progress == 100) {
                            pullDownContainer.onRefreshComplete();
                        }

                        // Once hidden at 100 the bar stays hidden, because only initViews shows
                        // it; later pages do not bring it back.
                        if (progressBar.getVisibility() == View.GONE) {
                            return;
                        }
                        progressBar.setProgress(progress);
                        if (progress == 100) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onReceivedTitle(WebView webView, String title) {
                        titleText.setText(title);
                        titleText.setVisibility(View.VISIBLE);
                        titleIcon.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setProgress(0);
                        }

                        // errorHappened loads about:blank to clear the page; its start only tries
                        // to step back in history and skips the per-page updates below.
                        if ("about:blank".equals(url)) {
                            AdWebViewActivity.this.goBack();
                            return;
                        }

                        try {
                            // The current URL is written into the intent so getStartUrl, and with
                            // it supportSlideBack and onWindowFocusChanged, follows this page
                            // rather than the start URL.
                            getIntent().setData(Uri.parse(url));

                            if (WebViewUrlFlags.isHeaderRefreshEnabled(url)) {
                                refreshEnable();
                            } else {
                                refreshDisable();
                            }
                        } catch (Exception e) {
                            LogUtil.getLogger().w(e.getMessage(), e);
                        }

                        // Title bar, full screen and action handler are all re-chosen from each
                        // new page's URL.
                        updateTitleBar(url);
                        WebViewUrlFlags.applyFullScreen(url, AdWebViewActivity.this);
                        selectActionHandler(url);
                    }

                    @Override
                    public void onPageFinished(WebView webView, String url) {
                    }

                    @Override
                    public void doUpdateVisitedHistory() {
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        // Returning true means the WebView does not load the URL; empty or
                        // unparsable URLs are swallowed that way.
                        if (TextUtils.isEmpty(url)) {
                            return true;
                        }

                        Uri uri = null;
                        try {
                            uri = Uri.parse(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (uri == null) {
                            return true;
                        }

                        // Network URLs load in the WebView (false) except WX H5 pay URLs, which
                        // start a pay handler, and that handler's redirect URL, which it handles
                        // once and then drops.
                        if (URLUtil.isNetworkUrl(url)) {
                            if (WXH5PayHandler.isWXH5Pay(url)) {
                                wxPayHandler = new WXH5PayHandler();
                                return wxPayHandler.pay(url);
                            }

                            if (wxPayHandler != null) {
                                if (wxPayHandler.isRedirectUrl(url)) {
                                    boolean redirect = wxPayHandler.redirect();
                                    wxPayHandler = null;
                                    return redirect;
                                }
                                // Any other network URL drops a pending pay handler, so its
                                // redirect is only matched on the very next network URL.
                                wxPayHandler = null;
                            }
                            return false;
                        } else if (wxPayHandler != null && wxPayHandler.isWXLaunchUrl(url)) {
                                wxPayHandler.launchWX(webView, url);
                        } else {
                            try {
                                // Any other scheme is offered to outside apps; component and
                                // selector are cleared so the intent resolves only by action,
                                // BROWSABLE category and data.
                                Intent aIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                                aIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                aIntent.setComponent(null);
                                aIntent.setSelector(null);
                                startActivity(aIntent);
                            } catch (Exception ex) {
                                // If no app can take it, a toast is shown only for ali launch
                                // URLs; other failures are just printed.
                                if (isAliLaunchUrl(url)) {
                                    ToastManager.appDefaultToast(AdWebViewActivity.this, "未检测到支付宝客户端");
                                }
                                ex.printStackTrace();
                            }
                        }

                        return true;
                    }

                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback geolocationPermissionsCallback) {
                    }

                })
                .setWebSettings(new WDBWebSettings(getApplicationContext()))
                .setDownloadListener(new DownloadListener(this))
                .setFileChooser(new DefaultFileChooser(this))
                .setErrorListener(new H5ErrorListener(this))
                .setVideoFullscreenCompat(new WDWebCreator.VideoFullscreenCompat(getWindow(), findViewById(R.id.wdb_webview_root), (ViewGroup) findViewById(R.id.webview_video)))
                .createWDWeb();
    }

    public boolean isAliLaunchUrl(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        return (url.startsWith("alipays:") || url.startsWith("alipay"));
    }


    private void addJsBridge() {
        interceptManager = new InterceptCallbackManager();
        // Page scripts reach JSBridgeCall.call as WdAdJSInterface.call(json).
        webCreator.getWebView().addJavascriptInterface(new JSBridgeCall(), "WdAdJSInterface");
    }

    /**
     * With mParams missing, the params are read from the intent once and the lookup retried with
     * autoRecoveryParams true; if they are still missing the result is null instead of another
     * retry.
     */
    protected String getStartUrl(boolean autoRecoveryParams) {
        String url = null;
        if (mParams != null) {
            // The page URL is kept in the intent data (the start intent's, then each page's from
            // onPageStarted); a "url" route parameter serves a start without data.
            Uri data = getIntent().getData();
            url = data != null ? data.toString() : (String) mParams.get("url");
        } else {
            if (autoRecoveryParams) {
                return null;
            }
            initParamAndFragment(getIntent());
            return getStartUrl(true);
        }
        return url;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one so getStartUrl reads its data, and the load waits
        // for onResume.
        setIntent(intent);
        pendingLoad = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Full screen is applied again on regaining focus, from the current page URL kept in
            // the intent.
            WebViewUrlFlags.applyFullScreen(getStartUrl(false), this);
        }
    }

    private void loadUrlFromIntent(Intent intent) {
        if (webCreator.getWebView() == null) {
            return;
        }
        String url = getStartUrl(false);
        // With no URL there is nothing to show, so the activity finishes.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        webCreator.getWebView().loadUrl(url);

        // The loaded URL is recorded as a page property and sent at once.
        Map<String, String> properties = new HashMap<String, String>(1);
        properties.put("url", url);
        WDUT.appendPageProperty(this, properties);
        WDUT.postSyncPageProperty(this);
    }

    public boolean goBack() {
        Intent intent = this.getIntent();
        // An intent extra "goback" set to false turns off history back; with no intent, going back
        // is allowed.
        boolean gobackflag = intent == null || intent.getBooleanExtra("goback", true);
        if (gobackflag && webCreator.getWebView().canGoBack()) {
            webCreator.getWebView().goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        try {
            // A failure while releasing is reported as a "destroyView" event with its message
            // instead of being thrown, so super.onDestroy and the plugin presenter still run.
            releaseWebView();
        } catch (Exception ex) {
            Map<String, String> properties = new HashMap<String, String>(1);
            properties.put("exception", ex.getMessage());
            WDUT.commitClickEvent("destroyView", properties);
        }
        super.onDestroy();
        pluginPresenter.onDestroy();
    }

    private void releaseWebView() {
        // Nulling pullDownContainer makes a second call do nothing.
        if (pullDownContainer != null && webCreator.getWebView() != null) {
            LinearLayout webViewRoot = (LinearLayout) this.findViewById(R.id.wdb_webview_root);
            webViewRoot.removeView(pullDownContainer);
            pullDownContainer.removeView(webCreator.getWebView());
            pullDownContainer.setOnRefreshListener(null);
            pullDownContainer = null;
            webCreator.getWebLifeCycle().onDestroy();
        }
    }

    public void refreshEnable() {
        pullDownContainer.setMode(WdPullToRefreshBase.Mode.PULL_FROM_START);
        // The old listener is cleared before the new one is set, so only one reload listener is
        // ever attached.
        pullDownContainer.setOnRefreshListener(null);
        pullDownContainer.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onPullDownToRefresh() {
                // The pull indicator is closed at once after reload starts; onProgressChanged
                // closes it again at 100.
                webCreator.getWebView().reload();
                pullDownContainer.onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh() {
            }

        });
        // invalidate redraws the container after its mode changed.
        pullDownContainer.invalidate();
    }

    public void refreshDisable() {
        pullDownContainer.setMode(WdPullToRefreshBase.Mode.DISABLED);
        pullDownContainer.setOnRefreshListener(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The URL from the intent is loaded here once, and again after each onNewIntent.
        if (pendingLoad) {
            loadUrlFromIntent(getIntent());
            pendingLoad = false;
        }

        //动态修改更新页面name
        String url = getWebViewUrl();
        // The page name is set to "ADBrowser" only when the current WebView URL parses; if parsing
        // throws it is left as it was.
        try {
            Uri.parse(url);
            WDUT.updatePageName(this, "ADBrowser");
        } catch (Exception e) {
            e.printStackTrace();
        }

        webCreator.getWebLifeCycle().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webCreator.getWebLifeCycle().onPause();
        pluginPresenter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webCreator.getWebLifeCycle().onStop();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The web creator gets the first chance at back; only if it does not consume it does the
        // activity's default back run.
        if (!webCreator.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and routed to the current action handler, not to the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            currentActionHandler.onBackAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Both title bar buttons are routed to whichever handler selectActionHandler last chose.
        int id = v.getId();
        if (id == R.id.webview_titlebar_close) {
            currentActionHandler.onCloseAction();
        } else if (id == R.id.webview_titlebar_left_layout) {
            currentActionHandler.onBackAction();
        }
    }

    public String getWebViewUrl() {
        return webCreator.getWebView().getUrl();
    }

    @Override
    public void errorHappened(final String url) {
        // With the network up, errors for URLs containing ".apk" are ignored and no error screen
        // is shown.
        if (NetworkUtils.isNetworkAvalid(getApplicationContext()) && !TextUtils.isEmpty(url) && url.contains(".apk")) {
            return;
        }

        webCreator.getWebView().loadUrl("about:blank");
        updateTitleBar("about:blank");
        // Whether pull was on is read before refreshDisable below, so retry can restore it.
        final boolean hasPull = pullDownContainer.getCurrentMode() != WdPullToRefreshBase.Mode.DISABLED;

        final View emptyLayout = LayoutInflater.from(this).inflate(R.layout.wdb_webview_error_view, null, false);
        EmptyView emptyView = (EmptyView) emptyLayout.findViewById(R.id.webview_empty_view);
        emptyView.setEmptyArea(true);
        // The labels, image and button text depend on whether the failure is a lost network or a
        // failed request.
        if (!NetworkUtils.isNetworkAvalid(getApplicationContext())) {
            emptyView.setLabelText(EmptyViewConfig.getConfig().networkErrorText);
            emptyView.setImageResource(com.fenvolin.qualator.buyer.R.drawable.wdb_system_network_error);
            emptyView.getButtonView().setText(EmptyViewConfig.getConfig().networkErrorButtonText);
        } else {
            emptyView.setLabelText(EmptyViewConfig.getConfig().requestErrorText);
            emptyView.setImageResource(com.fenvolin.qualator.buyer.R.drawable.wdb_system_error);
            emptyView.getButtonView().setText(EmptyViewConfig.getConfig().requestErrorButtonText);
        }
        emptyView.getButtonView().setVisibility(View.VISIBLE);
        emptyView.setRetryOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Retry restores pull if it was on, removes the overlay, and steps back in history
                // past about:blank.
                if (hasPull) {
                    refreshEnable();
                }
                findViewById(R.id.webview_title_indicator).setVisibility(View.VISIBLE);
                ((ViewGroup) findViewById(R.id.root)).removeView(emptyLayout);
                webCreator.getWebView().goBack();
            }
        });
        emptyLayout.findViewById(R.id.webview_error_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdWebViewActivity.this.finish();
            }
        });

        // Pull is turned off while the overlay covers the page.
        refreshDisable();
        ((ViewGroup) findViewById(R.id.root)).addView(
                emptyLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The plugin presenter wraps the base context before the activity uses it.
        super.attachBaseContext(pluginPresenter.createContext(newBase));
    }

    @Override
    public void finish() {
        super.finish();
        // The store is told after the finish has started.
        ActivityStore.detectAppTask(this);
    }

    @Override
    public void setTheme(int resid) {
        int theme = pluginPresenter.getTheme(resid);
        // A plugin theme of 0 means none, so the requested theme is used.
        super.setTheme(theme == 0 ? resid : theme);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        super.startActivities(intents, options);
        // Starts are reported to ActivityStore after super has started them.
        ActivityStore.recordStartNext(this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        pluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
        ActivityStore.recordStartNext(this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        pluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        ActivityStore.recordStartNext(this);
        return super.startActivityIfNeeded(intent, requestCode, options);
    }

    public class JSBridgeCall {
        public JSBridgeCall() {
        }

        @JavascriptInterface
        public void call(String data) {
            // The raw message is logged before it is dispatched; all bridge messages go through
            // this one method.
            Log.e("adweb-js", "data is " + data);
            AdJsBridge.dispatch(data, bridgeCallback);
        }
    }
}
