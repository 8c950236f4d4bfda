/*
 * Shows an H5 page in a WebView built by WdbWebViewCreateHelper, inside a pull-to-refresh
 * container with a title bar, progress bar, share icon and error overlay. The page URL comes from
 * the intent data. WebViewUrlFlags reads that URL's flags to set the title, status bar, refresh,
 * close button and slide-back, and applies them again on each onLoadUrl. Back and close input goes
 * to an IActionHandler chosen per URL. Broadcast receivers reload or close the page on login,
 * reload, pay and close events, and onDestroy unregisters them before releasing the WebView. A
 * PluginPresenter is hooked into the context, theme, lifecycle and activity starts.
 */
package com.jalnelix.android.wdb.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.lib.utils.LocalBroadcastUitl;
import com.fenvolin.lib.utils.NetworkUtils;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.fenvolin.qualator.buyer.util.LoginStatusNotificationCenter;
import com.jalnelix.android.lib.configmap.EmptyViewConfig;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.vicon.VIcon;
import com.jalnelix.android.wdb.business.common.base.DefaultActivity;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.business.tool.WDBStatusBarUtils;
import com.jalnelix.android.wdb.business.ui.EmptyView;
import com.jalnelix.android.wdb.share.ShareJump;
import com.jalnelix.android.wdb.share.WDBShareManager;
import com.jalnelix.android.wdb.share.WdShare;
import com.jalnelix.android.wdb.share.bean.ShareDO;
import com.jalnelix.android.wdb.share.view.ShareDialog;
import com.jalnelix.android.wdb.webview.bean.WebShareSellerNoteBean;
import com.jalnelix.android.wdb.webview.cache.InterceptCallbackManager;
import com.jalnelix.android.wdb.webview.create.SecurityClickCallBack;
import com.jalnelix.android.wdb.webview.create.WdbWebViewCreateHelper;
import com.jalnelix.android.wdb.webview.impl.CloseConfirmHandler;
import com.jalnelix.android.wdb.webview.impl.H5ErrorListener;
import com.jalnelix.android.wdb.webview.impl.WebViewActionHandler;
import com.jalnelix.android.wdb.webview.interfaces.H5Listener;
import com.jalnelix.android.wdb.webview.interfaces.IActionHandler;
import com.jalnelix.android.wdb.webview.plugin.common.NavigationPlugin;
import com.jalnelix.android.wdb.webview.util.PageTracker;
import com.jalnelix.android.wdb.webview.util.WebViewUrlFlags;
import com.jalnelix.android.wdb.webview.util.WebViewUtil;
import com.jalnelix.android.wdb.webview.view.WdbWebViewContainer;
import com.jalnelix.lib.pulltorefresh.base.WdPullToRefreshBase;
import com.jalnelix.lib.pulltorefresh.base.listener.OnRefreshListener;
import com.jalnelix.login.constants.LoginConstants;
import com.vidan.android.navtomain.ActivityStore;
import com.qualator.android.lib.navcpt.NavAuth;
import com.qualator.framework.bundle.PluginPresenter;
import com.qualator.lib.webview.WDWebCreator;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@NavAuth(isH5 = true)
public class WebViewActivity extends DefaultActivity implements View.OnClickListener, ShareDialog.OnShareListener, H5ErrorListener.UiCallback, H5Listener {

    /**
     * Built as a field initializer so it already exists when attachBaseContext runs, which happens
     * before onCreate.
     */
    PluginPresenter pluginPresenter = new PluginPresenter(this);
    /**
     * Subclass with no members of its own; it behaves exactly like WebViewActivity under a second
     * class name.
     */
    public static class Substitute extends WebViewActivity {}

    public static final String PAY_SUCCESS = "pay_success";

    /**
     * Receivers are created together with the activity, so the register methods can use them
     * directly; onDestroy nulls the local ones after unregistering them.
     */
    LoginReceiver loginReceiver = new LoginReceiver();
    ReleaseAdReceiver releaseAdReceiver = new ReleaseAdReceiver();
    CloseReceiver closeReceiver = new CloseReceiver();

    private VIcon shareIcon;
    private ProgressBar progressBar;
    private View titleBarLayout;
    private TextView titleText = null;
    private ImageView titleIcon;
    private View closeButton;

    /**
     * defaultHandler is built once in initActionHandler; actionHandler receives back and close
     * input and is either defaultHandler itself or a CloseConfirmHandler wrapping it.
     */
    private IActionHandler defaultHandler;
    private IActionHandler actionHandler;

    /**
     * 支付成功结果广播
     */
    private PayReceiver payReceiver = new PayReceiver();

    private WdbWebViewContainer webViewContainer;
    private WdbWebViewCreateHelper createHelper;
    /**
     * Created in configWebView and shared by the create helper and the default action handler, so
     * it must exist before initActionHandler runs.
     */
    private InterceptCallbackManager interceptCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The plugin presenter is notified before super.onCreate, and the page is pushed onto
        // PageTracker before the intent URL is read; getUrl below also consults PageTracker.
        pluginPresenter.onCreate();

        PageTracker.pushPage(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.wdb_webview_main_activity);

        // The helper must exist before initSecurity and initViews, because both call into it.
        createHelper = new WdbWebViewCreateHelper(this);

        String from = getUrl(getIntent());
        Log.e("WebViewActivity", "from url:" + from);

        initSecurity();

        // 根据from url配置自定义webView内核类型
        WebViewUtil.configWebViewCoreType(from);
        // initViews creates the WebView through configWebView, so the core type chosen above is
        // already set. It also creates interceptCallbackManager and closeButton, which
        // initActionHandler needs, so these calls cannot be reordered.
        initViews();
        registerLoginReceiver();
        registerReleaseAdReceiver();

        // The title bar and handler are first set from the launch URL; later pages apply both
        // again through onLoadUrl.
        initActionHandler(from);
        updateTitleBar(from);
    }

    /**
     * Reads the flag from the intent data, which onLoadUrl rewrites on each navigation, so the
     * answer follows the current page rather than only the launch URL.
     */
    public boolean supportSlideBack() {
        return WebViewUrlFlags.isPopGestureEnabled(getUrl(getIntent()));
    }

    /**
     * True until the first onResume loads the intent URL; onNewIntent sets it again, so the next
     * onResume loads the new intent.
     */
    private boolean needsLoadIntent = true;

    /**
     * Applies the per-URL title bar flags. It is called from onCreate with the launch URL, from
     * onLoadUrl for each new page, and from errorHappened with about:blank.
     */
    private void updateTitleBar(String url) {
        titleBarLayout.setVisibility(WebViewUrlFlags.isTitleShown(url) ? View.VISIBLE : View.GONE);

        if (WebViewUrlFlags.isTitleShown(url)) {
            // With a visible title bar the indicator sits 50dp down, below the bar; without one it
            // only clears the status bar height.
            findViewById(R.id.webview_titlebar_divide).setVisibility(View.VISIBLE);
            ((FrameLayout.LayoutParams) findViewById(R.id.webview_title_indicator).getLayoutParams()).topMargin = AppUtil.DensityUtil.dip2px(this, 50f);
        } else {
            findViewById(R.id.webview_titlebar_divide).setVisibility(View.GONE);
            ((FrameLayout.LayoutParams) findViewById(R.id.webview_title_indicator).getLayoutParams()).topMargin = WDBStatusBarUtils.getStatusBarHeight(this);
        }

        WebViewUrlFlags.applyStatusBarTheme(url, this, titleBarLayout);
        WebViewUrlFlags.applyDisableCloseButton(url, this);

        // The receiveClose flag subscribes closeReceiver to the close broadcast.
        WebViewUrlFlags.registerCloseReceiver(url, closeReceiver, this);
    }

    private void initSecurity() {
       // The callback ignores both url and isPositive: the activity finishes only when the WebView
       // delegate has no current URL, and otherwise it stays on the loaded page.
       createHelper.initSecurityDialog(new SecurityClickCallBack() {
            @Override
            public void onSecurityCallBack(String url, boolean isPositive) {
                if (TextUtils.isEmpty(createHelper.getWebViewDelegate().getUrl())){
                    WebViewActivity.this.finish();
                }
            }
        });
    }

    private void initActionHandler(String url) {
        // Needs interceptCallbackManager from configWebView, so it must run after initViews.
        defaultHandler = new WebViewActionHandler(interceptCallbackManager, this);

        selectActionHandler(url);
    }

    /**
     * Called on every URL change. Example: going from one kef URL to another returns early and
     * keeps the existing CloseConfirmHandler without calling onActive again. Going to a non-kef
     * URL swaps back to defaultHandler and calls onActive on it, even when it was already active.
     */
    private void selectActionHandler(String url) {
        if (CloseConfirmHandler.isKefUrl(url)) {
            if (actionHandler instanceof CloseConfirmHandler) {
                return;
            }
            // Wraps defaultHandler and takes closeButton, so closeButton must already be set by
            // initViews.
            actionHandler = new CloseConfirmHandler(defaultHandler, closeButton);
        } else {
            actionHandler = defaultHandler;
        }
        actionHandler.onActive();
    }

    private void initViews() {

        registerPayReceiver();

        titleBarLayout = findViewById(R.id.webview_titlebar_layout);

        VIcon back = (VIcon) findViewById(R.id.webview_title_icon_back);
        back.setIconData("&#xe72e;");

        progressBar = (ProgressBar) findViewById(R.id.wdb_webview_progressbar);
        // onProgress hides the bar once progress reaches 100.
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);

        titleText = (TextView) findViewById(R.id.webview_titlebar_title_txt);
        titleIcon = (ImageView) findViewById(R.id.webview_titlebar_title_icon);

        findViewById(R.id.webview_titlebar_left_layout).setOnClickListener(this);

        closeButton = findViewById(R.id.webview_titlebar_close);
        closeButton.setOnClickListener(this);

        // Creates the WebView and its container before the share icon is looked up.
        configWebView();

        this.shareIcon = (VIcon) findViewById(R.id.webview_titlebar_icon_share);
        this.shareIcon.setIconData("&#xe77f;");
        this.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCurrentPage();
            }
        });

        // The share icon starts hidden; shareInfoGotCallback shows it once the page supplies share
        // info.
        if (this.shareIcon != null) {
            this.shareIcon.setVisibility(View.GONE);
        }

    }

    /**
     * 配置webview
     */
    private void configWebView(){
        // Created before the helper is configured, so the helper and, later, the default action
        // handler share this one instance.
        interceptCallbackManager=new InterceptCallbackManager();

       createHelper.configWebView(null, null, this, interceptCallbackManager,
               new WDWebCreator.VideoFullscreenCompat(getWindow(),findViewById(R.id.wdb_webview_root),(ViewGroup)findViewById(R.id.webview_video)), this);

        // The WebView is added only when the helper actually created one; the container is added
        // to the root either way, and later methods check for a missing WebView.
        webViewContainer = new WdbWebViewContainer(getApplicationContext());
        if (null!=createHelper.getWebViewDelegate().getWebView()) {
            webViewContainer.addContentView(createHelper.getWebViewDelegate().getWebView());
        }

        webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LinearLayout) findViewById(R.id.wdb_webview_root)).addView(webViewContainer);
        // plugin
        createHelper.addPlugin(new NavigationPlugin(this,
                createHelper.getJSBridge()==null?null:createHelper.getJSBridge().getLoader(),
                createHelper.getJSBridge()));

    }

    /**
     * Registered on the Context in registerLoginReceiver. Handles a redirect after login, login
     * results and logout. On ACTION_LOGIN_OR_REGISTER, code 5 is the case that may close the page;
     * any other code, or a missing one, clears the cache and reloads.
     */
    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LoginConstants.ACTION_REDIRECT)) {
                String redirect = intent.getStringExtra("redirect");
                // Decodes only when non-empty, so a null or empty redirect passes through
                // unchanged.
                redirect = TextUtils.isEmpty(redirect) ? redirect : URLDecoder.decode(redirect);
                // If the decoded redirect contains the URL already loaded, a reload is enough;
                // otherwise the redirect is loaded first and a reload follows.
                if (!TextUtils.isEmpty(redirect) && redirect.contains(createHelper.getWebViewDelegate().getLoadedUrl())) {
                    createHelper.getWebViewDelegate().reload();
                } else {
                    loadUrl(redirect);
                    createHelper.getWebViewDelegate().reload();
                }
            } else if (intent.getAction().equals(LoginConstants.ACTION_LOGIN_OR_REGISTER)) {
                if (intent.getIntExtra("code", 0) == 5) {
                    // For code 5, WebView history is tried first. Only when there is nothing to go
                    // back to and WebViewUtil.isWebPageTopK(this, 1) holds does the current URL's
                    // flag decide whether to finish.
                    if (!goBack() && WebViewUtil.isWebPageTopK(WebViewActivity.this, 1)) {

                        String url = getWebViewUrl();
                        if (WebViewUrlFlags.shouldCancelLoginExit(url)) {
                            finish();
                        }
                    }
                }
            }
            // Runs after the chain above, so a login result with any code other than 5 clears the
            // cache and reloads the loaded URL; the default of 1 makes a missing code count as not
            // 5.
            if (intent.getAction().equals(LoginConstants.ACTION_LOGIN_OR_REGISTER) && intent.getIntExtra("code", 1) != 5) {
                createHelper.getWebViewDelegate().clearCache();
                loadUrl(createHelper.getWebViewDelegate().getLoadedUrl());
            }
            // Logout only forwards the status to LoginStatusNotificationCenter; the page is not
            // reloaded here.
            if (intent.getAction().equals(LoginConstants.ACTION_LOGOUT)) {
                LoginStatusNotificationCenter.getInstance().notify(LoginStatusNotificationCenter.STATUS.LOGOUT_STATUS);
            }
        }
    }

    private void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LoginConstants.ACTION_REDIRECT);
        filter.addAction(LoginConstants.ACTION_LOGIN_OR_REGISTER);
        filter.addAction(LoginConstants.ACTION_LOGOUT);
        // This receiver is registered on the Context with the not-exported flag, not through
        // LocalBroadcastManager, so releaseWebView unregisters it with unregisterReceiver.
        // (androidx.core 1.6, the newest this build links, has no ContextCompat.registerReceiver.)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(loginReceiver, filter);
        }
    }

    /**
     * Returns the intent data as a string, or null when the intent or its data is missing. When
     * PageTracker reports a top tab, its id is appended, so the result can differ from the raw
     * data URI.
     */
    protected String getUrl(Intent intent) {
        if (intent == null) {
            return null;
        }

        Uri url = intent.getData();
        if (url == null) {
            return null;
        }
        String result = url.toString();
        if (PageTracker.hasTopTab()) {
            result = PageTracker.appendTopTabId(result);
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including those in goBack and supportSlideBack,
        // see the new intent.
        setIntent(intent);

        needsLoadIntent = true;
    }

    /**
     * Runs only from onResume. Does nothing when the helper has no WebView, and finishes the
     * activity when the delegate gets no URL from the intent.
     */
    private void loadIntentUrl(Intent intent){

        if(null==createHelper.getWebViewDelegate().getWebView()){
            return;
        }

        String title = intent.getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            // A non-empty title extra is handed to the load listener before the page loads.
            createHelper.getLoadListener().setTitle(title);
        }

        String originalUrl = createHelper.getWebViewDelegate().loadUrlFromIntent(intent);
        if (TextUtils.isEmpty(originalUrl)) {
            finish();
            return;
        }

        //PV
        Map<String, String> paramMap = new HashMap<>(1);
        // The loaded URL is added as a page property, then postSyncPageProperty is called.
        paramMap.put("url", originalUrl);
        WDUT.appendPageProperty(this, paramMap);
        WDUT.postSyncPageProperty(this);
    }

    /**
     * Steps back in WebView history unless the intent carries goback=false; a missing intent or
     * extra counts as true. Returns whether it navigated, and LoginReceiver uses that result to
     * decide whether to consider closing.
     */
    public boolean goBack() {
        Intent intent = getIntent();
        boolean goback = intent != null ? intent.getBooleanExtra("goback", true) : true;
        if (goback && createHelper.getWebViewDelegate().canGoBack()) {
            createHelper.getWebViewDelegate().goBack();
            return true;
        }

        return false;
    }

    /**
     * Proceeds only when there is a WebView and the load listener allows sharing. A ShareDO goes
     * to the share panel with shareResultListener, which reports the outcome to H5. Otherwise the
     * seller-note bean's scene and momentsMode are passed to WebViewUtil.shareWebView. The click
     * event is committed even if neither is present.
     */
    private void shareCurrentPage() {
        if (null==createHelper.getWebViewDelegate().getWebView()) {
            return;
        }
        if (!createHelper.getLoadListener().enableShare()) {
            return;
        }
        if (null==createHelper.getWebViewDelegate().getWebView()) {
            return;
        }

        ShareDO shareDO = createHelper.getLoadListener().getShareDO();
        if (null != shareDO) {
            WDBShareManager.getInstance().jumpToSharePanel(this, shareDO, shareResultListener);
        } else {
            WebShareSellerNoteBean shareBean = createHelper.getLoadListener().getShareBean();
            if (shareBean != null) {
                WebViewUtil.shareWebView(this, this, shareBean.scene, shareBean.momentsMode);
            }

        }

        //分享点击事件
        WDUT.commitClickEvent("dzbj_fenxiang");
    }

    /**
     * A completed share reports "0" and an error reports "-1" to H5; a cancel reports nothing.
     */
    private WDBShareManager.ShareResultListener shareResultListener = new WDBShareManager.ShareResultListener() {
        @Override
        public void onShareComplete(int channel, Map<String, Object> map) {
            sendShareResult("0", channel);
        }

        @Override
        public void onShareCancel(int channel, Map<String, Object> map) {
        }

        @Override
        public void onShareError(int channel, Map<String, Object> map, String message) {
            sendShareResult("-1", channel);
        }
    };

    /**
     * Builds result, type and, when the listener has one, h5ShareContext, then calls the H5 share
     * nativeShareResult handler. It is skipped without a JS bridge. Example: an error on channel 2
     * sends result "-1" with type 2.
     */
    private void sendShareResult(String result, int type) {
        if (null != createHelper.getJSBridge()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", result);
                jsonObject.put("type", type);
                if (null != createHelper.getLoadListener().getH5ShareContext()) {
                    jsonObject.put("h5ShareContext", createHelper.getLoadListener().getH5ShareContext());
                }
                createHelper.getJSBridge().callH5("share", "nativeShareResult", jsonObject, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills in defaults on the bean itself before sharing: an empty title becomes the default
     * title resource, and empty content gives a placeholder description. Example: type 2 with
     * content_ext set uses content_ext as the description. Type 6 copies the cmd link, type 7
     * saves the picture at url, and every other type goes to ShareJump.share.
     */
    public void onShare(int type) {
        if (null==createHelper.getWebViewDelegate().getWebView()) {
            return;
        }
        WebShareSellerNoteBean shareBean = createHelper.getLoadListener().getShareBean();
        if (null != shareBean) {
            // 没有标题时使用默认分享标题
            if (TextUtils.isEmpty(shareBean.title)) {
                shareBean.title = getResources().getString(R.string.wdb_webview_share_default_title);
            }

            String desc = shareBean.content;
            if (TextUtils.isEmpty(desc)) {
                desc = "无描述";
            }

            // type 为 2 且有扩展内容时使用扩展内容
            if(type == 2 && !TextUtils.isEmpty(shareBean.content_ext)){
                desc = shareBean.content_ext;
            }

            // momentsMode 4 flags the share as video. Any mode other than 3 clears miniPath on the
            // bean, so the mini program path is kept only for mode 3.
            if (shareBean.momentsMode == 4) {
                ShareJump.setVideo(true);
            }

            if (shareBean.momentsMode != 3) {// momentsMode 不为 3 时清空小程序路径
                shareBean.miniPath = "";
            }

            if (type == 6) {
                WdShare.getInstance().shareToCopyUrl(this, shareBean.cmd);
            } else if (type == 7){
                WdShare.getInstance().savePicture(this, shareBean.url, "qualator", null, shareBean.title);
            } else {
                ShareJump.share(this, shareBean.title, desc, shareBean.url, shareBean.cmd, type, "h5", "", shareBean.cmd, null, null, shareBean.miniPath, shareBean.miniId, shareBean.miniWithShareTicket);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results go to the JS bridge and WDWeb only when the bridge exists, and always before the
        // superclass sees them.
        if (null != createHelper.getJSBridge()) {
            createHelper.getJSBridge().onActivityResult(requestCode,resultCode,data);
            createHelper.getWDWeb().onActivityResult(requestCode,resultCode,data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFinishRequest() {
        // Skips the call while already finishing, so a repeated request does not run finish and
        // its ActivityStore report again.
        if (!isFinishing()) {
            finish();
        }
    }


    @Override
    public void onModifyTitleReq(String title) {
        // Five fixed titles, matched after trimming whitespace, are shown as an image with the
        // text hidden; any other title is shown as text with the icon hidden.
        switch (title.trim()) {
            case "美食汇":
                titleIcon.setImageResource(R.drawable.wdb_webview_icon_meishihui);
                switchVisibility(titleIcon, titleText);
                break;
            case "妈咪宝贝":
                titleIcon.setImageResource(R.drawable.wdb_webview_icon_mamibaobei);
                switchVisibility(titleIcon, titleText);
                break;
            case "美妆护肤":
                titleIcon.setImageResource(R.drawable.wdb_webview_icon_meizhuanghufu);
                switchVisibility(titleIcon, titleText);
                break;
            case "生活百货":
                titleIcon.setImageResource(R.drawable.wdb_webview_icon_shenghuobaihuo);
                switchVisibility(titleIcon, titleText);
                break;
            case "时尚穿搭":
                titleIcon.setImageResource(R.drawable.wdb_webview_icon_shishangchuanda);
                switchVisibility(titleIcon, titleText);
                break;
            default:
                titleText.setText(title);
                switchVisibility(titleText, titleIcon);
                break;
        }
    }

    @Override
    public void onPageStarted() {
        // Progress is reset only while the bar is visible. Once onProgress hides it at 100, it
        // stays hidden for later pages, because only initViews makes it visible.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setProgress(0);
        }

        // Share option flags are checked against the WebView's current URL at each page start.
        WebViewUrlFlags.showShareOption(getWebViewUrl(), this);
    }

    @Override
    public void onProgress(int newProgress) {
        // At 100 the pull-to-refresh state is completed even when the bar is already hidden, so a
        // pull-down reload ends.
        if (newProgress == 100) {
            webViewContainer.onRefreshComplete();
        }

        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 监听支付成功的广播
     */
    private void registerPayReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PAY_SUCCESS);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered through LocalBroadcastUitl; onDestroy unregisters it through
        // LocalBroadcastManager.
        LocalBroadcastUitl.registerReceiver(this, payReceiver, intentFilter);
    }

    @Override
    public void scroll(int left, int top) {
        // Ignored when there is no WebView.
        if (null != createHelper.getWebViewDelegate().getWebView()) {
            createHelper.getWebViewDelegate().scrollTo(left, top);
        }
    }

    @Override
    public void shareInfoGotCallback() {
        if (null==createHelper.getWebViewDelegate().getWebView()) {
            return;
        }
        shareIcon.setVisibility(createHelper.getLoadListener().hasShareInfo() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadUrl(String url) {
        // about:blank is never passed on from here; it triggers goBack instead.
        if ("about:blank".equals(url)) {
            goBack();
            return;
        }
        try {
            // The intent data is updated first, so getUrl and supportSlideBack follow the page. A
            // parse or refresh failure is logged, and the title bar, handler and delegate steps
            // still run.
            getIntent().setData(Uri.parse(url));
            if (WebViewUrlFlags.isHeaderRefreshEnabled(url)) {
                refreshEnable();
            } else {
                refreshDisable();
            }
        } catch (Exception e) {
            LogUtil.getLogger().w(e.getMessage(), e);
        }

        updateTitleBar(url);
        selectActionHandler(url);

        createHelper.getWebViewDelegate().onLoadUrl(url);
    }

    /**
     * 注册重新加载的广播
     */
    private void registerReleaseAdReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.action.release_ad.success");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(releaseAdReceiver, filter);
    }

    private class ReleaseAdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the cache and reloads the loaded URL, the same reaction as a login result
            // with a code other than 5.
            if (TextUtils.equals(intent.getAction(), "com.android.action.release_ad.success")) {
                createHelper.getWebViewDelegate().clearCache();
                loadUrl(createHelper.getWebViewDelegate().getLoadedUrl());
            }
        }
    }

    private class CloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the webview close action finishes the page; other actions are ignored.
            if (TextUtils.equals(intent.getAction(), "com.android.action.webview.close")) {
                Log.e("WebViewActivity", "do finish");
                finish();
            }
        }
    }

    /**
     * Pops the page from PageTracker, unregisters and nulls the local receivers, and releases the
     * WebView; super and then the plugin presenter run last. A failure while releasing is not
     * rethrown but reported as a destroyView event with the exception message.
     */
    @Override
    protected void onDestroy() {
        PageTracker.popPage(this);
        if (null != payReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(payReceiver);
            payReceiver = null;
        }
        if (releaseAdReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(releaseAdReceiver);
            releaseAdReceiver=null;
        }
        if (closeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
            closeReceiver=null;
        }

        try {
            releaseWebView();
        } catch (final Exception e) { // to monitor
            final Map<String, String> paramMap = new HashMap<String, String>(1);
            paramMap.put("exception", e.getMessage());
            WDUT.commitClickEvent("destroyView", paramMap);
        }
        super.onDestroy();
        pluginPresenter.onDestroy();
    }

    /**
     * Detaches the container from the root and the WebView from the container, and drops the
     * refresh listener, before the helper releases the WebView. This is skipped when no WebView
     * was created, but the login receiver is unregistered in either case.
     */
    private void releaseWebView() {
        if (webViewContainer != null&&null!=createHelper.getWebViewDelegate().getWebView()) {
            ((LinearLayout) findViewById(R.id.wdb_webview_root)).removeView(webViewContainer);
            webViewContainer.removeView(createHelper.getWebViewDelegate().getWebView());
            webViewContainer.setOnRefreshListener(null);
            webViewContainer=null;
            createHelper.release();
        }
        if (loginReceiver != null) {
            unregisterReceiver(loginReceiver);
        }
    }

    @Override
    public void postUrl(String url, byte[] postParams) {
        createHelper.getWebViewDelegate().postUrl(url,postParams);
    }

    @Override
    public void loadUrl(String url) {
        createHelper.getWebViewDelegate().loadUrl(url);
    }


    /**
     * Turns on pull-from-start mode and replaces any old listener with one whose pull-down reloads
     * the current page; pull-up does nothing. invalidate redraws the container in its new mode.
     */
    public void refreshEnable() {
        webViewContainer.setMode(WdPullToRefreshBase.Mode.PULL_FROM_START);
        webViewContainer.setOnRefreshListener(null);
        webViewContainer.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                createHelper.getWebViewDelegate().reload();
            }

            @Override
            public void onPullUpToRefresh() {
                // nothing
            }
        });
        webViewContainer.invalidate();

    }

    /**
     * Turns pull-to-refresh off; errorHappened reads the mode before calling this, so retry can
     * restore refresh.
     */
    public void refreshDisable() {
        webViewContainer.setMode(WdPullToRefreshBase.Mode.DISABLED);
        webViewContainer.setOnRefreshListener(null);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the title bar; returns quietly when
     * the layout has no close button.
     */
    public void disableCloseButton() {
        View closeTextView = titleBarLayout.findViewById(R.id.webview_titlebar_close);
        if (closeTextView == null) {
            return;
        }
        closeTextView.setTag("invisible");
        closeTextView.setVisibility(View.INVISIBLE);
    }

    private void switchVisibility(View visibleView, View hiddenView) {
        visibleView.setVisibility(View.VISIBLE);
        hiddenView.setVisibility(View.GONE);
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        // Loads the pending intent URL once per new intent, then renames the tracked page from the
        // loaded URL. Example: host shop and path /list give the page name wdbuyerh5_shop/list. A
        // parse failure is printed and skipped, and WDWeb's lifecycle resume runs in any case.
        super.onResume();

        if (needsLoadIntent) {
            loadIntentUrl(getIntent());
            needsLoadIntent = false;
        }

        //PV
        String url = this.createHelper.getWebViewDelegate().getLoadedUrl();
        try {
            Uri uri = Uri.parse(url);
            WDUT.updatePageName(this, String.format("wdbuyerh5_%s%s", uri.getHost(), uri.getPath()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        createHelper.getWDWeb().getWebLifeCycle().onResume();
    }


    @Override
    protected void onPause() {
        // Forwards pause to the WebView lifecycle and then to the plugin presenter, both after
        // super.
        super.onPause();
        createHelper.getWDWeb().getWebLifeCycle().onPause();
        pluginPresenter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Forwards stop to the WebView lifecycle after super.
        createHelper.getWDWeb().getWebLifeCycle().onStop();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // WDWeb gets the back press first and consumes it by returning true; only otherwise does
        // the default back behaviour run.
        if(!createHelper.getWDWeb().onBackPressed()){
            super.onBackPressed();
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed here and routed to the current action handler, the same path as
        // the title bar's left area.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            actionHandler.onBackAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onClick(View v) {
        // Close and the left title area both go through actionHandler, so the handler chosen for
        // the current URL decides what happens.
        int id = v.getId();
        if (id == R.id.webview_titlebar_close) {
            actionHandler.onCloseAction();

        } else if (id == R.id.webview_titlebar_left_layout) {
            actionHandler.onBackAction();
        }
    }

    public String getWebViewUrl() {
        return createHelper.getWebViewDelegate().getUrl();
    }

    @Override
    public void errorHappened(String url) {
        // With the network available, a URL containing .apk is left alone and no error page
        // replaces it. Otherwise the WebView is blanked, the title bar gets the about:blank flags,
        // and an error view is laid over the root. Example: offline shows the network error text
        // and image; online shows the request error ones.
        if (NetworkUtils.isNetworkAvalid(getApplicationContext()) && !TextUtils.isEmpty(url) && url.contains(".apk")) {
            return;
        }

        createHelper.getWebViewDelegate().loadUrl("about:blank");

        updateTitleBar("about:blank");

        // Read before refreshDisable runs below, so retry knows whether refresh was on.
        final boolean refreshable = webViewContainer.getCurrentMode() != WdPullToRefreshBase.Mode.DISABLED;
        final View errorView = LayoutInflater.from(this).inflate(R.layout.wdb_webview_error_view, null, false);

        EmptyView emptyView = errorView.findViewById(R.id.webview_empty_view);
        emptyView.setEmptyArea(true);
        if (!NetworkUtils.isNetworkAvalid(getApplicationContext())) {
            //网络异常
            emptyView.setLabelText(EmptyViewConfig.getConfig().networkErrorText);
            emptyView.setImageResource(com.fenvolin.qualator.buyer.R.drawable.wdb_system_network_error);
            emptyView.getButtonView().setText(EmptyViewConfig.getConfig().networkErrorButtonText);
        } else {
            emptyView.setLabelText(EmptyViewConfig.getConfig().requestErrorText);
            emptyView.setImageResource(com.fenvolin.qualator.buyer.R.drawable.wdb_system_error);
            emptyView.getButtonView().setText(EmptyViewConfig.getConfig().requestErrorButtonText);
        }

        emptyView.getButtonView().setVisibility(View.VISIBLE);

        // Retry restores refresh if it was on, shows the indicator, removes the overlay and goes
        // back from about:blank in WebView history.
        emptyView.setRetryOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshable) {
                    refreshEnable();
                }

                findViewById(R.id.webview_title_indicator).setVisibility(View.VISIBLE);

                ((ViewGroup) findViewById(R.id.root)).removeView(errorView);
                createHelper.getWebViewDelegate().goBack();
            }
        });


        // The error view's own back button closes the whole page.
        errorView.findViewById(R.id.webview_error_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshDisable();

        ((ViewGroup) findViewById(R.id.root)).addView(errorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public WdbWebViewCreateHelper getCreateHelper() {
        return createHelper;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming base context through the plugin presenter before it is attached.
        super.attachBaseContext(pluginPresenter.createContext(newBase));
    }

    @Override
    public void finish() {
        // Every finish path, including the receivers, onFinishRequest and the error page, goes
        // through here and reports to ActivityStore after the superclass finish.
        super.finish();
        ActivityStore.detectAppTask(this);
    }

    @Override
    public void setTheme(int resId) {
        // A plugin theme of 0 means there is none, so the requested resId is used.
        int pluginResId = pluginPresenter.getTheme(resId);
        super.setTheme(pluginResId != 0 ? pluginResId : resId);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        super.startActivities(intents, options);
        ActivityStore.recordStartNext(this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The plugin presenter sees the intent first, then the activity starts, then ActivityStore
        // records the start.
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
        // ActivityStore is told before the superclass decides whether to start anything.
        ActivityStore.recordStartNext(this);
        return super.startActivityIfNeeded(intent, requestCode, options);
    }


    /**
     * 支付回调广播
     */
    private class PayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes the page on the pay_success action.
            if(intent.getAction().equals(PAY_SUCCESS)){
                finish();
            }

        }
    }


}
