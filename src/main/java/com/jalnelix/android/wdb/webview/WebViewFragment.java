/*
 * Hosts an H5 page in a fragment by building a web view delegate, wrapping it in a pull-to-refresh
 * container, and wiring a JS bridge, web creator and load listener that report page events back
 * through the H5Listener and UiCallback methods. onViewCreated sets up the URL security check,
 * title bar, web view and broadcast receivers in a fixed order, then picks an action handler and
 * title bar look from flags in the starting URL. The first onResume loads the "key_URL" argument,
 * and each later onLoadUrl re-applies refresh mode, title bar and action handler for the new URL.
 * Share data comes from the load listener, and share results go back to the page over the bridge.
 * onDestroy unregisters receivers and tears down the web view.
 */
package com.jalnelix.android.wdb.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.lib.utils.LocalBroadcastUitl;
import com.fenvolin.lib.utils.NetworkUtils;
import com.fenvolin.qualator.buyer.appconfig.ConfigUtil;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.fenvolin.qualator.buyer.util.LoginStatusNotificationCenter;
import com.jalnelix.android.lib.configmap.EmptyViewConfig;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;
import com.jalnelix.android.lib.vicon.VIcon;
import com.jalnelix.android.wdb.business.common.base.DefaultFragment;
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
import com.jalnelix.android.wdb.webview.impl.DefaultFileChooser;
import com.jalnelix.android.wdb.webview.impl.DefaultWebViewLongClickListener;
import com.jalnelix.android.wdb.webview.impl.DownloadListener;
import com.jalnelix.android.wdb.webview.impl.FragmentCloseButtonHandler;
import com.jalnelix.android.wdb.webview.impl.CloseConfirmHandler;
import com.jalnelix.android.wdb.webview.impl.H5ErrorListener;
import com.jalnelix.android.wdb.webview.impl.WDBLoadListener;
import com.jalnelix.android.wdb.webview.impl.WDBWebSettings;
import com.jalnelix.android.wdb.webview.interfaces.H5Listener;
import com.jalnelix.android.wdb.webview.interfaces.IActionHandler;
import com.jalnelix.android.wdb.webview.interfaces.ITitleChangeListener;
import com.jalnelix.android.wdb.webview.interfaces.UrlCheckInterceptor;
import com.jalnelix.android.wdb.webview.interfaces.WDBWebViewDelegate;
import com.jalnelix.android.wdb.webview.plugin.buyer.Share;
import com.jalnelix.android.wdb.webview.plugin.common.NavigationPlugin;
import com.jalnelix.android.wdb.webview.util.WDBUrlCheckUtils;
import com.jalnelix.android.wdb.webview.util.WebViewUrlFlags;
import com.jalnelix.android.wdb.webview.util.WebViewUtil;
import com.jalnelix.android.wdb.webview.view.WdbWebViewContainer;
import com.jalnelix.lib.pulltorefresh.base.WdPullToRefreshBase;
import com.jalnelix.lib.pulltorefresh.base.listener.OnRefreshListener;
import com.jalnelix.login.constants.LoginConstants;
import com.qualator.android.lib.navcpt.NavAuth;
import com.qualator.lib.webview.WDWebCreator;
import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.WDWebX5;
import com.qualator.lib.webview.util.WDUrlCheck;
import com.qualator.lib.webview.util.WDWebUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the load listener's H5Listener, the error listener's UiCallback, the share dialog's
 * listener and the click handler for the title bar's back area and close button.
 */
@NavAuth(isH5 = true)
public class WebViewFragment extends DefaultFragment implements View.OnClickListener, ShareDialog.OnShareListener, H5ErrorListener.UiCallback, H5Listener {
    /**
     * Every web operation goes through this delegate. releaseResources sets it to null, so no
     * method that dereferences it may run after onDestroy.
     */
    private WDBWebViewDelegate webViewDelegate;
    private WdbWebViewContainer webViewContainer;
    private ProgressBar progressBar;
    private View closeButton;
    /**
     * One builder serves every blocked URL; each interception overwrites its message and both
     * buttons before a new dialog is created from it.
     */
    private AlertDialog.Builder securityDialogBuilder;
    private UrlCheckInterceptor urlInterceptor;
    /**
     * Holds the page title, share data and H5 share context that the share paths and title updates
     * read. It is created in initWebView before the bridge, because initJsBridge hands it to the
     * Share plugin and the title listener.
     */
    public WDBLoadListener loadListener;

    /**
     * actionHandler is the handler in use for the current URL. defaultActionHandler is the
     * FragmentCloseButtonHandler, which CloseConfirmHandler wraps when a matching URL is loaded.
     */
    private IActionHandler actionHandler, defaultActionHandler;
    private WDBJSBridge jsBridge;
    /**
     * Created in initJsBridge, which runs inside initTitlebar, so it exists before
     * initActionHandler passes it to FragmentCloseButtonHandler.
     */
    private InterceptCallbackManager callbackManager;
    private WDBWebCreator webCreator;

    private TextView titleText = null;
    private ImageView titleIcon;
    private PayReceiver payReceiver = new PayReceiver();
    /**
     * Ensures the argument URL is loaded only in the first onResume; later resumes only update the
     * page name and forward the lifecycle.
     */
    private boolean firstLoad = true;

    private View titlebarLayout;
    private VIcon shareIcon;
    private View rootView;
    LoginReceiver loginReceiver = new LoginReceiver();
    ReleaseAdReceiver releaseAdReceiver = new ReleaseAdReceiver();
    CloseReceiver closeReceiver = new CloseReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept because nearly every later view lookup, including the error
        // overlay and teardown, goes through it.
        rootView = inflater.inflate(R.layout.wdb_webview_main_activity, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = extractUrl(getArguments());
        Log.e("WebViewActivity", "from url:" + url);

        // The interceptor must exist before initTitlebar runs, because initWebView hands it to the
        // delegate with setUrlInterceptor.
        initSecurityInterceptor();

        // Runs before the web view is created, so any core-type setting it makes from the URL is
        // in place when initWebView reads WebViewUtil.useX5.
        WebViewUtil.configWebViewCoreType(url);

        initTitlebar();

        registerLoginReceiver();
        registerReleaseAdReceiver();

        // The action handler comes after initTitlebar because it needs closeButton and the
        // callback manager that initialization creates.
        initActionHandler(url);
        updateTitleBar(url);
    }

    /**
     * Reapplied on the first view, on every onLoadUrl and on errors, so each page sets its own
     * title bar. When the URL flags show the title, the divider appears and the indicator sits 50
     * dp down, below the bar. Otherwise the divider is hidden and the indicator's top margin
     * equals the status bar height.
     */
    private void updateTitleBar(String url) {
        //apply options
        titlebarLayout.setVisibility(WebViewUrlFlags.isTitleShown(url) ? View.VISIBLE : View.GONE);
        if (WebViewUrlFlags.isTitleShown(url)) {
            rootView.findViewById(R.id.webview_titlebar_divide).setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams paramsIndicator =
                    (FrameLayout.LayoutParams) rootView.findViewById(R.id.webview_title_indicator).getLayoutParams();
            paramsIndicator.topMargin = AppUtil.DensityUtil.dip2px(getContext(), 50F);
        } else {
            rootView.findViewById(R.id.webview_titlebar_divide).setVisibility(View.GONE);
            FrameLayout.LayoutParams paramsIndicator =
                    (FrameLayout.LayoutParams) rootView.findViewById(R.id.webview_title_indicator).getLayoutParams();
            paramsIndicator.topMargin = WDBStatusBarUtils.getStatusBarHeight(getContext());
        }

        WebViewUrlFlags.applyStatusBarTheme(url, getActivity(), titlebarLayout);
        WebViewUrlFlags.disableFragmentCloseButton(url, this);

        // Passes the close receiver and the URL to WebViewUrlFlags, which decides from the URL
        // whether to register it. onDestroy unregisters it.
        WebViewUrlFlags.registerCloseReceiver(url, closeReceiver, getActivity());
    }


    private void initSecurityInterceptor() {
        securityDialogBuilder = new AlertDialog.Builder(getContext()).setTitle("安全警告");
        // Returns true to block a navigation. An empty URL, or one that WDUrlCheck.isNetworkUri
        // rejects, passes with false. A network URL passes when isTrustUrl accepts it. Any other
        // network URL is blocked behind a confirmation dialog that names its host.
        urlInterceptor = new UrlCheckInterceptor() {
            @Override
            public boolean intercept(String url) {
                if (TextUtils.isEmpty(url) || WDUrlCheck.isNetworkUri(Uri.parse(url))) {
                    if (!TextUtils.isEmpty(url) && !WDUrlCheck.isTrustUrl(url)) {
                        securityDialogBuilder.setMessage("该链接将跳转到外部页面，可能存在风险\n" + Uri.parse(url).getHost()).setPositiveButton("打开链接", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opening goes to WDBUrlCheckUtils.loadUrlExternal, so the page is
                                // shown outside this web view and the blocked navigation is never
                                // resumed here.
                                WDBUrlCheckUtils.loadUrlExternal(getContext(), url);
                                if (TextUtils.isEmpty(webViewDelegate.getUrl())) {
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (TextUtils.isEmpty(webViewDelegate.getUrl())) {
                                }
                            }
                        });
                        securityDialogBuilder.create().show();

                        // Each blocked URL is also reported as trace event 3505, with the URL as
                        // arg1.
                        TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();
                        builder.setEventId(3505);
                        builder.setArg1(url);
                        WDUT.commitEvent(builder);
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private void initActionHandler(String url) {
        defaultActionHandler = new FragmentCloseButtonHandler(callbackManager, this);
        chooseActionHandler(url);
    }

    /**
     * Runs on the first view and on every onLoadUrl. For a URL accepted by
     * CloseConfirmHandler.isKefUrl it wraps the default handler around the close button. If that
     * wrapper is already active it returns early, so onActive is not called again. Any other URL
     * switches back to the default handler, whose onActive runs on every such call.
     */
    private void chooseActionHandler(String url) {
        if (CloseConfirmHandler.isKefUrl(url)) {

            if (actionHandler instanceof CloseConfirmHandler)
                return;
            actionHandler = new CloseConfirmHandler(defaultActionHandler, closeButton);
        } else {
            actionHandler = defaultActionHandler;
        }
        actionHandler.onActive();
    }

    /**
     * Registers the pay receiver, looks up the title bar views, builds the web view in the middle
     * of the lookups, then wires the share icon. The icon starts hidden and is shown by
     * shareInfoGotCallback only once the load listener reports share info.
     */
    private void initTitlebar() {
        registerPayReceiver();

        titlebarLayout = rootView.findViewById(R.id.webview_titlebar_layout);
        ((VIcon) rootView.findViewById(R.id.webview_title_icon_back)).setIconData("&#xe72e;");
        progressBar = (ProgressBar) rootView.findViewById(R.id.wdb_webview_progressbar);
        // A max of 100 matches the 0–100 values that onProgress passes in. In this class the bar
        // is made visible only here, so it tracks loads only until the first one reaches 100.
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE); //init webview progress
        titleText = (TextView) rootView.findViewById(R.id.webview_titlebar_title_txt);
        titleIcon = (ImageView) rootView.findViewById(R.id.webview_titlebar_title_icon);

        rootView.findViewById(R.id.webview_titlebar_left_layout).setOnClickListener(this);
        closeButton = rootView.findViewById(R.id.webview_titlebar_close);
        closeButton.setOnClickListener(this);
        initWebView();
        shareIcon = (VIcon) rootView.findViewById(R.id.webview_titlebar_icon_share);
        shareIcon.setIconData("&#xe77f;");
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        if (shareIcon != null) {
            shareIcon.setVisibility(View.GONE);
        }
    }

    private void initWebView() {
        long begin = System.currentTimeMillis();
        webViewDelegate = new WDBWebViewDelegate();
        JSONObject config = ConfigUtil.getConfig("X5WebViewConfig");
        // Falls back to true when the config is missing or has no "useX5Downgrade" key, so
        // downgrading is allowed unless the config sets it to false.
        boolean canDownGrade = config == null || config.optBoolean("useX5Downgrade", true);
        boolean initWebViewResult =
                webViewDelegate.initWebView(getActivity(), WebViewUtil.useX5, canDownGrade);
        // If creation fails, the listener, bridge, creator and container are never built.
        // Lifecycle and activity-result paths therefore check webCreator before use.
        if (!initWebViewResult)
            return;
        webViewDelegate.setWebViewInitStartTime(begin);
        // Creation time is measured from before the delegate was constructed and is logged only
        // when the app is debuggable.
        long create = System.currentTimeMillis() - begin;
        if (WDWebUtils.isDebugAble(getContext())) {
            Log.e("WDWebView_Create", "WebView create time:" + create + ";tbs_webview_create_count:" + WDWebX5.getInstance().getCreateTimes() + ";tbs_webview_core:" + WDWebX5.getInstance().getCurrentWebViewType());
        }

        webViewDelegate.setUrlInterceptor(urlInterceptor);
        loadListener = new WDBLoadListener(getContext(), webViewDelegate);
        webViewDelegate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewDelegate.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The container is built with the application context and fills the LinearLayout at
        // wdb_webview_root. releaseResources later removes it from that same parent.
        webViewContainer = new WdbWebViewContainer(getContext().getApplicationContext());
        webViewContainer.addContentView(webViewDelegate.getWebView());
        webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LinearLayout) rootView.findViewById(R.id.wdb_webview_root)).addView(webViewContainer);

        loadListener.setListener(this);

        // The bridge must be created before the creator because initWebCreator passes jsBridge to
        // the builder. The navigation plugin is added only after both exist.
        initJsBridge();
        initWebCreator();
        jsBridge.addPlugin(new NavigationPlugin(getContext(), jsBridge.getLoader(), jsBridge));


        webViewDelegate.setBlankPageMonitor(new WDWebView.ExceptionsMonitor() {
            @Override
            public void notifyMaybeBlankPage(String errorMessage) {
            }
        });

    }

    /**
     * Collects the bridge, settings, download, file chooser, error, load, video and long-click
     * handlers into the delegate's builder. createWDWeb then produces the creator, and the load
     * listener is bound to it so it can reach the built web instance.
     */
    private void initWebCreator() {
        WDBWebCreator.WDBWebBuilder webBuilder = webViewDelegate.createWebBuilder();
        webBuilder.setJSBridge(jsBridge);
        webBuilder.setWebSettings(new WDBWebSettings(getContext().getApplicationContext()));
        webBuilder.setDownloadListener(new DownloadListener(getContext()));
        webBuilder.setFileChooser(new DefaultFileChooser(this));
        webBuilder.setErrorListener(new H5ErrorListener(this));
        webBuilder.setLoadListener(loadListener);
        // Fullscreen video gets the activity window, the normal web root and the webview_video
        // container to move into. Using getActivity() here means the fragment must be attached.
        webBuilder.setVideoFullscreenCompat(new WDWebCreator.VideoFullscreenCompat(this.getActivity().getWindow(), rootView.findViewById(R.id.wdb_webview_root), (ViewGroup) rootView.findViewById(R.id.webview_video)));
        webBuilder.setLongClickCallback(new DefaultWebViewLongClickListener());

        webCreator = webBuilder.createWDWeb();
        loadListener.bind(webCreator);
    }

    /**
     * Creates the callback manager shared with FragmentCloseButtonHandler and attaches it to a
     * bridge obtained from the delegate.
     */
    private void initJsBridge() {
        callbackManager = new InterceptCallbackManager();
        jsBridge = webViewDelegate.createJSBridge();
        jsBridge.setCallbackManager(callbackManager);
        jsBridge.setTitleChangeListener(new ITitleChangeListener() {
            // A non-empty "title" from the page goes to the load listener and returns true. A
            // missing or empty title returns false, which leaves the request unhandled.
            @Override
            public boolean onTitleChange(JSONObject response) {
                String title = response.optString("title");
                if (!TextUtils.isEmpty(title)) {
                    loadListener.setTitle(title);
                    return true;
                } else {
                    return false;
                }
            }
        });

        jsBridge.addPlugin(new Share(loadListener));
    }


    private void registerLoginReceiver() {
        // Receives the login redirect, login-or-register and logout actions that LoginReceiver
        // handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction(LoginConstants.ACTION_REDIRECT);
        filter.addAction(LoginConstants.ACTION_LOGIN_OR_REGISTER);
        filter.addAction(LoginConstants.ACTION_LOGOUT);
        // Registered on the context as a non-exported receiver, not on the local broadcast
        // manager. It is unregistered in releaseResources.
        // (androidx.core 1.6, the newest this build links, has no ContextCompat.registerReceiver.)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(loginReceiver, filter);
        }
    }


    /**
     * Returns null when the arguments are missing, have no "key_URL", or hold an empty string. It
     * is used only to configure the view; loadInitialUrl reads the key again itself.
     */
    protected String extractUrl(Bundle args) {
        if (args != null) {
            String url = args.getString("key_URL");
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }
        return null;
    }


    /**
     * Called once, from the first onResume. It sets any "title" argument on the load listener
     * before loading so the title bar starts with it. It then records the URL as a page property
     * and syncs it.
     */
    private void loadInitialUrl(Bundle args) {
        if (webViewDelegate.getWebView() == null) {
            return;
        }
        String title = args.getString("title");
        if (!TextUtils.isEmpty(title)) {
            loadListener.setTitle(title);
        }
        //原始URL
        String url = args.getString("key_URL");
        webViewDelegate.loadUrl(url);
        if (!TextUtils.isEmpty(url)) {
        }
        Map<String, Object> propertyMap = new HashMap<>(1);
        propertyMap.put("url", url);
        WDUT.appendPageProperty(this, propertyMap);
        WDUT.postSyncPageProperty(this);
    }

    /**
     * The arguments are copied into an Intent only to read the boolean "goback" extra, which
     * defaults to true. It returns true only when web history was consumed. For example, with
     * goback=false it returns false even when the page could go back.
     */
    public boolean goBack() {
        Intent intent = new Intent();
        intent.putExtras(getArguments());
        boolean goBackEnabled = intent.getBooleanExtra("goback", true);
        if (!goBackEnabled) {
            return false;
        }
        if (webViewDelegate.canGoBack()) {
            webViewDelegate.goBack();
            return true;
        }
        return false;
    }

    /**
     * Does nothing without a web view or when the load listener disallows sharing. A ShareDO opens
     * the share panel, with results going to shareResultListener. Otherwise a seller-note bean
     * shares by its scene and moments mode. The click event is recorded whenever this point is
     * reached, even if neither kind of share data exists.
     */
    private void share() {
        if (webViewDelegate.getWebView() == null) {
            return;
        }
        if (!loadListener.enableShare()) {
            return;
        }
        if (webViewDelegate.getWebView() == null) {
            return;
        }
        ShareDO shareDO = loadListener.getShareDO();
        if (shareDO != null) {
            WDBShareManager.getInstance()
                    .jumpToSharePanel(this.getContext(), shareDO, shareResultListener);
        } else {
            WebShareSellerNoteBean shareBean = loadListener.getShareBean();
            if (shareBean != null) {
                WebViewUtil.shareWebView(getContext(), this, shareBean.scene, shareBean.momentsMode);
            }
        }
        WDUT.commitClickEvent("dzbj_fenxiang");
    }

    /**
     * Sends the page {"result": code, "type": shareType}, plus "h5ShareContext" when the load
     * listener has one, through the bridge's share.nativeShareResult call. For example, a
     * completed share of type 3 sends result "0" and type 3. Nothing is sent when the bridge was
     * never created.
     */
    private void notifyShareResult(String resultCode, int type) {
        if (jsBridge != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", resultCode);
                jsonObject.put("type", type);
                if (loadListener.getH5ShareContext() != null) {
                    jsonObject.put("h5ShareContext", loadListener.getH5ShareContext());
                }
                jsBridge.callH5("share", "nativeShareResult", jsonObject, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Completion reports "0" and errors report "-1" to the page; a cancel sends nothing.
     */
    private WDBShareManager.ShareResultListener shareResultListener = new WDBShareManager.ShareResultListener() {
        @Override
        public void onShareComplete(int shareType, Map<String, Object> extras) {
            notifyShareResult("0", shareType);
        }

        @Override
        public void onShareCancel(int shareType, Map<String, Object> extras) {

        }

        @Override
        public void onShareError(int shareType, Map<String, Object> extras, String reason) {
            notifyShareResult("-1", shareType);
        }
    };

    /**
     * Called by the share dialog with the chosen method. It fills in a default title and "无描述"
     * content when they are empty, and uses content_ext for method 2 when present. Method 6 copies
     * cmd and method 7 saves the picture at url; every other method goes to ShareJump.share. The
     * bean is changed in place, so a filled-in title or cleared miniPath persists for later
     * shares.
     */
    @Override
    public void onShare(int shareMethod) {
        if (webViewDelegate.getWebView() == null) {
            return;
        }
        WebShareSellerNoteBean shareBean = loadListener.getShareBean();
        if (shareBean == null) {
            return;
        }
        if (TextUtils.isEmpty(shareBean.title)) {
            shareBean.title = getResources().getString(R.string.wdb_webview_share_default_title);
        }
        String content = shareBean.content;
        if (TextUtils.isEmpty(content)) {
            content = "无描述";
        }
        if (shareMethod == 2
                && !TextUtils.isEmpty(shareBean.content_ext)) {
            content = shareBean.content_ext;
        }
        if (shareBean.momentsMode == 4) {
            ShareJump.setVideo(true);
        }
        // Only moments mode 3 keeps the mini program path; any other mode clears it. For example,
        // mode 4 marks the share as video and also sends an empty miniPath.
        if (shareBean.momentsMode != 3) {
            shareBean.miniPath = "";
        }
        if (shareMethod == 6) {
            WdShare.getInstance().shareToCopyUrl(getContext(), shareBean.cmd);
        } else if (shareMethod == 7) {
            WdShare.getInstance().savePicture(getContext(), shareBean.url, "qualator", null, shareBean.title);
        } else {
            ShareJump.share(
                    getContext(),
                    shareBean.title,
                    content,
                    shareBean.url,
                    shareBean.cmd,
                    shareMethod,
                    "h5",
                    "",
                    shareBean.cmd,
                    null,
                    null,
                    shareBean.miniPath,
                    shareBean.miniId,
                    shareBean.miniWithShareTicket);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results go to the bridge first, then the creator, and only when the web view was built.
        // super is always called.
        if (webCreator != null) {
            jsBridge.onActivityResult(requestCode, resultCode, data);
            webCreator.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The trimmed title is compared with five fixed category names. A match shows that category's
     * icon and hides the text. Any other title is shown as text, untrimmed, and the icon is
     * hidden.
     */
    @Override
    public void onModifyTitleReq(String title) {
        switch (title.trim()) {
            case "妈咪宝贝":
                titleIcon.setImageResource(R.drawable.wdb_webview_icon_mamibaobei);
                switchVisibility(titleIcon, titleText);
                break;
            case "美食汇":
                titleIcon.setImageResource(R.drawable.wdb_webview_icon_meishihui);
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
        // Progress resets only while the bar is still showing. Once hidden after reaching 100, it
        // stays hidden for later pages.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setProgress(0);
        }
        WebViewUrlFlags.showFragmentShareOption(getCurrentUrl(), this);
    }

    @Override
    public void onProgress(int newProgress) {
        // Ends the pull-to-refresh animation at 100 before the visibility check, so a refresh
        // finishes even after the progress bar is gone.
        if (newProgress == 100) {
            webViewContainer.onRefreshComplete();
        }
        if (progressBar.getVisibility() == View.GONE) {
            return;
        }
        progressBar.setProgress(newProgress);
        if (newProgress == 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void registerPayReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("pay_success");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for "pay_success" in the default category through LocalBroadcastUitl. onDestroy
        // unregisters it.
        LocalBroadcastUitl.registerReceiver(getContext(), payReceiver, filter);
    }


    @Override
    public void scroll(int x, int y) {
        if (webViewDelegate.getWebView() != null) {
            webViewDelegate.scrollTo(x, y);
        }
    }

    @Override
    public void shareInfoGotCallback() {
        if (webViewDelegate.getWebView() == null) {
            return;
        }
        // Shows the share icon only when the load listener holds share info, and hides it again
        // when it does not.
        shareIcon.setVisibility(loadListener.hasShareInfo() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFinishRequest() {
    }

    @Override
    public void onLoadUrl(String url) {
        // "about:blank" only steps back in history; no title bar, refresh or handler settings are
        // applied for it.
        if ("about:blank".equals(url)) {
            goBack();
            return;
        }
        // Failures while reading the refresh flag are logged and swallowed, so the title bar and
        // action handler still update for this URL.
        try {
            if (WebViewUrlFlags.isHeaderRefreshEnabled(url)) {
                enablePullToRefresh();
            } else {
                disablePullToRefresh();
            }
        } catch (Exception e) {
            LogUtil.getLogger().w(e.getMessage(), e);
        }

        updateTitleBar(url);
        chooseActionHandler(url);

        // The delegate is told last, after this fragment has applied the URL's settings.
        webViewDelegate.onLoadUrl(url);
    }


    private void registerReleaseAdReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.action.release_ad.success");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // onDestroy removes this registration through the same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(releaseAdReceiver, filter);
    }


    private class PayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("pay_success")) {
            }
        }
    }

    /**
     * Clears the web cache and reloads the loaded URL when the release-ad success action arrives.
     */
    private class ReleaseAdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals("com.android.action.release_ad.success", action)) {
                webViewDelegate.clearCache();
                loadUrl(webViewDelegate.getLoadedUrl());
            }
        }
    }


    /**
     * Registered conditionally through WebViewUrlFlags in updateTitleBar. On the close action it
     * only logs.
     */
    private class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals("com.android.action.webview.close", action)) {
                Log.e("WebViewActivity", "do finish");
            }
        }
    }

    /**
     * 登录状态刷新
     */

    private class LoginReceiver extends BroadcastReceiver {
        /**
         * A redirect decodes the "redirect" URL. If that URL is empty or does not contain the
         * loaded URL, it is loaded and then reloaded. Otherwise the current page only reloads. For
         * example, with loaded URL "p", a redirect to "p?from=login" only reloads.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals(LoginConstants.ACTION_REDIRECT)) {
                String url = intent.getStringExtra("redirect");
                url = TextUtils.isEmpty(url) ? url : URLDecoder.decode(url);
                if (TextUtils.isEmpty(url) || !url.contains(webViewDelegate.getLoadedUrl())) {
                    loadUrl(url);
                    webViewDelegate.reload();
                } else {
                    webViewDelegate.reload();
                }
            } else if (intent.getAction().equals(LoginConstants.ACTION_LOGIN_OR_REGISTER)) {
                // Code 5 steps back in history. A missing code reads as 0 here, so no step back
                // happens.
                int code = intent.getIntExtra("code", 0);
                if (code == 5) {
                    goBack();
                }
            }

            if (intent.getAction().equals(LoginConstants.ACTION_LOGIN_OR_REGISTER)) {
                // The same action is checked again with a default of 1, so a missing code, or any
                // code other than 5, clears the cache and reloads the loaded URL.
                int loginCode = intent.getIntExtra("code", 1);
                if (loginCode != 5) {
                    webViewDelegate.clearCache();
                    loadUrl(webViewDelegate.getLoadedUrl());
                }
            }
            if (intent.getAction().equals(LoginConstants.ACTION_LOGOUT)) {
                LoginStatusNotificationCenter.getInstance().notify(LoginStatusNotificationCenter.STATUS.LOGOUT_STATUS);
            }
        }
    }


    /**
     * When the network is up and the failed URL contains ".apk", the error is ignored. Otherwise
     * the page is blanked, the title bar is laid out as for "about:blank", and a full-size error
     * view is laid over R.id.root. Its text and image depend on whether the network is reachable.
     */
    @Override
    public void errorHappened(String url) {
        if (NetworkUtils.isNetworkAvalid(getContext().getApplicationContext())) {
            if (!TextUtils.isEmpty(url)) {
                if (url.contains(".apk"))
                    return;
            }
        }

        webViewDelegate.loadUrl("about:blank");
        updateTitleBar("about:blank");
        // Captured before disablePullToRefresh runs below, so retry can restore pull-to-refresh
        // only if it was on before the error.
        final boolean pullEnabled =
                webViewContainer.getCurrentMode() != WdPullToRefreshBase.Mode.DISABLED;

        final View errorView =
                LayoutInflater.from(getContext()).inflate(R.layout.wdb_webview_error_view, null, false);
        EmptyView view = (EmptyView) errorView.findViewById(R.id.webview_empty_view);
        view.setEmptyArea(true);
        if (!NetworkUtils.isNetworkAvalid(getContext().getApplicationContext())) {
            view.setLabelText(EmptyViewConfig.getConfig().networkErrorText);
            view.setImageResource(com.fenvolin.qualator.buyer.R.drawable.wdb_system_network_error);
            view.getButtonView().setText(EmptyViewConfig.getConfig().networkErrorButtonText);
        } else {
            view.setLabelText(EmptyViewConfig.getConfig().requestErrorText);
            view.setImageResource(com.fenvolin.qualator.buyer.R.drawable.wdb_system_error);
            view.getButtonView().setText(EmptyViewConfig.getConfig().requestErrorButtonText);
        }
        view.getButtonView().setVisibility(View.VISIBLE);
        // Retry restores pull-to-refresh if it was on, shows the indicator again and removes the
        // overlay. It then steps back in history, which leaves the "about:blank" entry loaded
        // above.
        view.setRetryOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pullEnabled) {
                    enablePullToRefresh();
                }
                rootView.findViewById(R.id.webview_title_indicator)
                        .setVisibility(View.VISIBLE);
                ((ViewGroup) rootView.findViewById(R.id.root))
                        .removeView(errorView);
                webViewDelegate.goBack();
            }
        });
        errorView.findViewById(R.id.webview_error_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

        disablePullToRefresh();
        //显示错误的View
        ((ViewGroup) rootView.findViewById(R.id.root)).addView(
                errorView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

    }

    @Override
    public void postUrl(String url, byte[] postData) {
        webViewDelegate.postUrl(url, postData);
    }

    @Override
    public void loadUrl(String url) {
        webViewDelegate.loadUrl(url);
    }

    /**
     * Any earlier listener is cleared before the new one is set. A pull from the top reloads the
     * current page; a pull from the bottom does nothing.
     */
    public void enablePullToRefresh() {
        webViewContainer.setMode(WdPullToRefreshBase.Mode.PULL_FROM_START);
        webViewContainer.setOnRefreshListener(null);
        webViewContainer.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                webViewDelegate.reload();
            }

            @Override
            public void onPullUpToRefresh() {
            }
        });
        webViewContainer.invalidate();
    }

    /**
     * Clearing the listener along with the mode means a pull cannot trigger a reload while
     * disabled.
     */
    public void disablePullToRefresh() {
        webViewContainer.setMode(WdPullToRefreshBase.Mode.DISABLED);
        webViewContainer.setOnRefreshListener(null);
    }

    /**
     * Marks the close button with the "invisible" tag and hides it. INVISIBLE keeps its space in
     * the title bar. Nothing happens if the title bar has no such view.
     */
    public void hideCloseButton() {
        View view = titlebarLayout.findViewById(R.id.webview_titlebar_close);
        if (view == null) {
            return;
        }

        view.setTag("invisible");
        view.setVisibility(View.INVISIBLE);
    }

    private void switchVisibility(View toShow, View toHide) {
        toShow.setVisibility(View.VISIBLE);
        toHide.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The URL is loaded here rather than in onViewCreated, and only once, because firstLoad is
        // cleared right after.
        if (firstLoad) {
            loadInitialUrl(getArguments());
            firstLoad = false;
        }
        // Without a web view (creation failed) there is no page to name or resume.
        if (webCreator == null) {
            return;
        }
        String url = webViewDelegate.getLoadedUrl();
        try {
            Uri uri = Uri.parse(url);
            // The page name is "wdbuyerh5_" plus host plus path. A host h with path /p gives
            // "wdbuyerh5_h/p"; a null host or path formats as "null". Any exception is printed and
            // the lifecycle resume still runs.
            String pageName = String.format("wdbuyerh5_%s%s", uri.getHost(), uri.getPath());
            WDUT.updatePageName(this, pageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        webCreator.getWebLifeCycle().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webCreator != null) {
            webCreator.getWebLifeCycle().onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (webCreator != null) {
            webCreator.getWebLifeCycle().onStop();
        }
    }

    @Override
    public void onDestroy() {
        // Each local receiver is unregistered and set to null, so a second pass skips it.
        if (payReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(payReceiver);
            payReceiver = null;
        }
        if (releaseAdReceiver != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(releaseAdReceiver);
            releaseAdReceiver = null;
        }
        if (closeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        // Teardown failures do not stop destruction; the message is reported as a "destroyView"
        // event and super.onDestroy still runs.
        try {
            releaseResources();
        } catch (Exception e) {
            Map<String, Object> propertyMap = new HashMap<String, Object>(1);
            propertyMap.put("exception", e.getMessage());
            WDUT.commitClickEvent("destroyView", propertyMap);
        }

        super.onDestroy();
    }

    /**
     * Stops the load listener and drops all bridge plugins, then detaches the container from the
     * web root and the web view from the container. It destroys the web instance through its
     * lifecycle and nulls the container and delegate. The login receiver was registered on the
     * context, so it is unregistered from the context.
     */
    private void releaseResources() {
        if (webCreator != null) {
            loadListener.onStop();
            jsBridge.removeAllPlugins();
        }
        if (webViewContainer != null && webViewDelegate.getWebView() != null) {
            ((LinearLayout) rootView.findViewById(R.id.wdb_webview_root)).removeView(webViewContainer);
            webViewContainer.removeView(webViewDelegate.getWebView());
            webViewContainer.setOnRefreshListener(null);
            webViewContainer = null;

            webCreator.getWebLifeCycle().onDestroy();
            webViewDelegate = null;
        }


        if (loginReceiver != null) {
            getContext().unregisterReceiver(loginReceiver);
        }
    }

    /**
     * Only the close button and the back area are routed here, each to the current action handler,
     * so a CloseConfirmHandler can step in. The share icon has its own listener.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.webview_titlebar_close) {
            actionHandler.onCloseAction();
        } else if (id == R.id.webview_titlebar_left_layout) {
            actionHandler.onBackAction();
        }
    }

    /**
     * Used by onPageStarted to decide the share option for the page being shown.
     */
    public String getCurrentUrl() {
        return webViewDelegate.getUrl();
    }

}
