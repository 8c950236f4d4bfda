/*
 * Builds a web view for one Context and wires a delegate, load listener, JS bridge, web creator
 * and lifecycle hook, keeping each in a field for the getters. initSecurityDialog must run before
 * configWebView, or mUrlInterceptor is still null when it is handed to the delegate. Inside
 * configWebView the bridge is bound before the creator because the builder takes the bridge, and
 * the lifecycle hook goes last because it registers on the creator. release needs configWebView to
 * have finished, and addPlugin does nothing until the bridge exists.
 */
package com.jalnelix.android.wdb.webview.create;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.fenvolin.qualator.buyer.appconfig.ConfigUtil;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;
import com.jalnelix.android.wdb.webview.WDBJSBridge;
import com.jalnelix.android.wdb.webview.WDBSysWebView;
import com.jalnelix.android.wdb.webview.WDBWebCreator;
import com.jalnelix.android.wdb.webview.WDBWebView;
import com.jalnelix.android.wdb.webview.cache.InterceptCallbackManager;
import com.jalnelix.android.wdb.webview.impl.DefaultFileChooser;
import com.jalnelix.android.wdb.webview.impl.DefaultWebViewLongClickListener;
import com.jalnelix.android.wdb.webview.impl.DownloadListener;
import com.jalnelix.android.wdb.webview.impl.H5ErrorListener;
import com.jalnelix.android.wdb.webview.impl.WDBLoadListener;
import com.jalnelix.android.wdb.webview.impl.WDBWebSettings;
import com.jalnelix.android.wdb.webview.interfaces.H5Listener;
import com.jalnelix.android.wdb.webview.interfaces.ITitleChangeListener;
import com.jalnelix.android.wdb.webview.interfaces.UrlCheckInterceptor;
import com.jalnelix.android.wdb.webview.interfaces.WDBWebViewDelegate;
import com.jalnelix.android.wdb.webview.plugin.buyer.Share;
import com.jalnelix.android.wdb.webview.util.WDBUrlCheckUtils;
import com.jalnelix.android.wdb.webview.util.WebViewUtil;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;
import com.qualator.lib.wdjsbridge.plugin.WebViewLifecyclePlugin;
import com.qualator.lib.webview.WDWebCreator;
import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.WDWebX5;
import com.qualator.lib.webview.internal.lifecycle.WebLifeCycle;
import com.qualator.lib.webview.util.WDUrlCheck;
import com.qualator.lib.webview.util.WDWebUtils;

import org.json.JSONObject;

@Export
public class WdbWebViewCreateHelper {

    private Context context;
    private WDBWebViewDelegate webViewDelegate;
    private WDBLoadListener mLoadListener;
    private UrlCheckInterceptor mUrlInterceptor;
    /**
     * One builder is shared by every checked URL; each blocked URL overwrites its message and
     * buttons before a new dialog is created from it.
     */
    private AlertDialog.Builder mCheckDialogBuilder;
    private WDBWebCreator mWDWebCreator;
    private WDBJSBridge mJSBridge;
    private WebLifeCycle webLifeCycle;

    /**
     * Only stores the context; nothing is built until initSecurityDialog and configWebView are
     * called.
     */
    public WdbWebViewCreateHelper(Context context) {
        this.context = context;
    }

    /**
     * 初始化sec弹窗
     */
    public void initSecurityDialog() {
        initSecurityDialog(null);
    }

    /**
     * 初始化sec弹窗
     */
    public void initSecurityDialog(SecurityClickCallBack callBack) {
        // The interceptor returns true only after it has shown the warning dialog for the URL, and
        // false in every other case.
        mCheckDialogBuilder = new AlertDialog.Builder(context).setTitle("安全提醒");

        mUrlInterceptor = new UrlCheckInterceptor() {
            public boolean intercept(final String url) {
                // A non-empty URL that WDUrlCheck does not treat as a network URI is let through
                // at once with false.
                if(!TextUtils.isEmpty(url) && !WDUrlCheck.isNetworkUri(Uri.parse(url))) {
                    return false;
                } else if(!TextUtils.isEmpty(url) && !WDUrlCheck.isTrustUrl(url)) {
                    // The URL's host is appended to the warning text. The positive button hands
                    // the URL to WDBUrlCheckUtils.loadUrlExternal and then notifies the callback.
                    mCheckDialogBuilder.setMessage("您正在跳转微店以外的网站！一旦输入银行卡号、支付密码等敏感信息，可能产生无法追回的损失，谨防诈骗！\n" + Uri.parse(url).getHost()).setPositiveButton("打开链接", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            WDBUrlCheckUtils.loadUrlExternal(context, url);
                            // The callback is null when the no-argument overload was used, so both
                            // buttons check it first.
                            if (callBack != null) {
                                callBack.onSecurityCallBack(url, true);
                            }
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (callBack != null) {
                                callBack.onSecurityCallBack(url, false);
                            }
                        }
                    });
                    // A fresh dialog is shown for each blocked URL, then a trace event with id
                    // 3505 records that URL.
                    mCheckDialogBuilder.create().show();
                    TraceInfo.TraceBuilder traceBuilder = new TraceInfo.TraceBuilder();
                    traceBuilder.setEventId(3505);
                    traceBuilder.setArg1(url);
                    WDUT.commitEvent(traceBuilder);
                    // true is returned as soon as the dialog is shown, before the user picks a
                    // button; the choice arrives later through the callback.
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Each call creates a new delegate and reassigns every stored part, so a second call replaces
     * the objects built by the first.
     */
    public void configWebView(WebViewCreator<WDBWebView> wdbWebViewCreator,
                              WebViewCreator<WDBSysWebView> wdbSysWebViewCreator,
                              H5ErrorListener.UiCallback uiCallback,
                              InterceptCallbackManager interceptCallbackManager,
                              WDWebCreator.VideoFullscreenCompat videoFullscreenCompat,
                              H5Listener h5Listener){
        // The start time is taken before the delegate is created, so both the logged duration and
        // the stored init start cover initWebView.
        long startTime = System.currentTimeMillis();
        webViewDelegate = new WDBWebViewDelegate();

        //配置开关，控制是否x5降级
        JSONObject config = ConfigUtil.getConfig("X5WebViewConfig");
        // A missing config means downgrade is allowed, and a config without the key also yields
        // true; for example {"useX5Downgrade":false} yields false.
        boolean x5Downgrade = config == null || config.optBoolean("useX5Downgrade", true);

        //初始化使用自定义的webview或系统webview
        boolean initSuccess = webViewDelegate.initWebView(context, WebViewUtil.useX5, x5Downgrade, wdbWebViewCreator, wdbSysWebViewCreator);
        // If init fails, the method stops here, so the listener, bridge and creator fields keep
        // null or values from an earlier call.
        if (!initSuccess){
            return;
        }

        webViewDelegate.setWebViewInitStartTime(startTime);

        // diffTime is only logged, and only when the app is debuggable.
        long diffTime = System.currentTimeMillis() - startTime;
        if (WDWebUtils.isDebugAble(context)) {
            Log.e("WDWebView_Create",
                    "WebView create time:" + diffTime + ";tbs_webview_create_count:" +
                            WDWebX5.getInstance().getCreateTimes() + ";tbs_webview_core:" + WDWebX5.getInstance().getCurrentWebViewType());
        }

        // URL安全检测
        webViewDelegate.setUrlInterceptor(mUrlInterceptor);

        // H5加载完毕的回调监听设置
        mLoadListener = new WDBLoadListener(context, webViewDelegate);
        // 大小设置为match_parent
        webViewDelegate.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webViewDelegate.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The load listener is complete before the bridge and creator are bound next, because the
        // title listener, the Share plugin and the builder all use it.
        if(h5Listener != null){
            mLoadListener.setListener(h5Listener);
        }

        // JSBridge绑定
        bindJSBridge(interceptCallbackManager);

        // webview创建器绑定
        bindWebViewCreator(uiCallback, videoFullscreenCompat);

        // 空白页检测
        webViewDelegate.setBlankPageMonitor(new WDWebView.ExceptionsMonitor() {
            public void notifyMaybeBlankPage(final String url) {
            }
        });

        // jsbridge生命周期绑定
        bindJsWebLifeCycle();
    }

    /**
     * webview创建器绑定
     *
     * @param uiCallback H5ErrorListener的界面回调
     */
    private void bindWebViewCreator(H5ErrorListener.UiCallback uiCallback, WDWebCreator.VideoFullscreenCompat videoFullscreenCompat) {
        // mJSBridge must already be set by bindJSBridge, because the builder takes it here; each
        // call also makes new settings, download, file chooser and error listener objects.
        WDBWebCreator.WDBWebBuilder builder = webViewDelegate.createWebBuilder()
                .setJSBridge(mJSBridge)
                .setWebSettings(new WDBWebSettings(context))
                .setDownloadListener(new DownloadListener(context))
                .setFileChooser(new DefaultFileChooser(context)) // 文件选择处理
                .setErrorListener(new H5ErrorListener(uiCallback)) //出错监听
                .setLoadListener(mLoadListener); //加载监听
        // Fullscreen video support is added only when a compat object is supplied.
        if(videoFullscreenCompat != null){
            builder.setVideoFullscreenCompat(videoFullscreenCompat); // 视频全屏适配
        }
        builder.setLongClickCallback(new DefaultWebViewLongClickListener()); //长按

        // 创建WDWebview
        mWDWebCreator = builder.createWDWeb();

        // The listener is bound to the finished creator after build; the builder already holds the
        // listener, so each now refers to the other.
        mLoadListener.bind(mWDWebCreator);
    }


    /**
     * jsbridge绑定
     */
    private void bindJSBridge(InterceptCallbackManager interceptCallbackManager) {
        // The bridge gets the caller's callback manager and a Share plugin that works through the
        // shared load listener.
        mJSBridge = webViewDelegate.createJSBridge()
                .setCallbackManager(interceptCallbackManager)
                .setTitleChangeListener(new ITitleChangeListener() {
                    @Override
                    public boolean onTitleChange(JSONObject json) {
                        // optString gives an empty string for a missing title, so the change is
                        // refused and the old title stays; for example {"title":"Shop"} sets the
                        // title and returns true.
                        String title = json.optString("title");
                        if(!TextUtils.isEmpty(title)){
                            mLoadListener.setTitle(title);
                            return true;
                        }
                        return false;
                    }
                })
                .addPlugin(new Share(mLoadListener));

    }

    /**
     * jsbridge生命周期绑定
     */
    private void bindJsWebLifeCycle() {
        // Each callback looks up the webviewLifeCycleChange plugin under WDJSBridge at call time,
        // so plugins added or removed later are seen. Resume and pause map to foreground and
        // background, both destroy variants map to onWebDestroy, and onStop does nothing.
        webLifeCycle = new WebLifeCycle() {
            @Override
            public void onResume() {
                IPlugin iPlugin = mJSBridge.getJSBridgeCore().findPlugin("WDJSBridge", "webviewLifeCycleChange");
                // A plugin found under that name but of another type is skipped without error.
                if (iPlugin != null && iPlugin instanceof WebViewLifecyclePlugin) {
                    WebViewLifecyclePlugin webviewLifeCyclePlugin = (WebViewLifecyclePlugin) iPlugin;
                    webviewLifeCyclePlugin.onWebForeground();
                }
            }

            @Override
            public void onPause() {
                IPlugin iPlugin = mJSBridge.getJSBridgeCore().findPlugin("WDJSBridge", "webviewLifeCycleChange");
                if (iPlugin != null && iPlugin instanceof WebViewLifecyclePlugin) {
                    WebViewLifecyclePlugin webviewLifeCyclePlugin = (WebViewLifecyclePlugin) iPlugin;
                    webviewLifeCyclePlugin.onWebBackground();
                }
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onDestroy() {
                IPlugin iPlugin = mJSBridge.getJSBridgeCore().findPlugin("WDJSBridge", "webviewLifeCycleChange");
                if (iPlugin != null && iPlugin instanceof WebViewLifecyclePlugin) {
                    WebViewLifecyclePlugin webviewLifeCyclePlugin = (WebViewLifecyclePlugin) iPlugin;
                    webviewLifeCyclePlugin.onWebDestroy();
                }
            }

            @Override
            public void onDestroy(boolean isAppExit) {
                IPlugin iPlugin = mJSBridge.getJSBridgeCore().findPlugin("WDJSBridge", "webviewLifeCycleChange");
                if (iPlugin != null && iPlugin instanceof WebViewLifecyclePlugin) {
                    WebViewLifecyclePlugin webviewLifeCyclePlugin = (WebViewLifecyclePlugin) iPlugin;
                    webviewLifeCyclePlugin.onWebDestroy();
                }
            }
        };
        // This registers on mWDWebCreator, so it needs bindWebViewCreator to have run first;
        // configWebView calls it last.
        mWDWebCreator.addOtherWebLifeCycle(webLifeCycle);
    }

    public WDBWebViewDelegate getWebViewDelegate() {
        return webViewDelegate;
    }

    public WDBLoadListener getLoadListener() {
        return mLoadListener;
    }

    public UrlCheckInterceptor getUrlInterceptor() {
        return mUrlInterceptor;
    }

    public WDBWebCreator getWDWeb() {
        return mWDWebCreator;
    }

    public WDBJSBridge getJSBridge() {
        return mJSBridge;
    }

    /**
     * 清除webview数据及引用用于回收内存
     */
    public void release(){
        // Needs a completed configWebView, or these getters return null. It stops the load
        // listener, sends destroy with app exit set to true through the creator's lifecycle, and
        // removes the bridge plugins last.
        getLoadListener().onStop();
        getWDWeb().getWebLifeCycle().onDestroy(true);
        getJSBridge().removeAllPlugins();
    }

    /**
     * 添加自定义jsbridge插件
     */
    public void addPlugin(IPlugin plugin){
        // Before configWebView has bound the bridge, a plugin passed here is dropped, not queued.
        if(mJSBridge == null){
            return;
        }
        mJSBridge.addPlugin(plugin);
    }
}
