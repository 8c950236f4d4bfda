/*
 * Routes messages between an H5 page and native plugins in both directions. handle parses incoming
 * data with Protocol and then takes one of two paths. If the data is a result, it completes a
 * pending native-to-H5 call stored in CALLBACKS. Otherwise it dispatches the request to a plugin
 * from the PluginManager and answers through a JSCallback that writes JavaScript back through the
 * ILoader. callH5 sends requests the other way under a counter-based callback id, and callPlugin
 * reuses the request path without any page. The failCallbackWrap helpers let plugins report
 * failures whether or not their callback accepts extra JSON.
 */
package com.qualator.lib.wdjsbridge.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.qualator.lib.wdjsbridge.callback.ActivityPluginCallback;
import com.qualator.lib.wdjsbridge.callback.CallbackWrapper;
import com.qualator.lib.wdjsbridge.interfaces.IActivityPlugin;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IExtCallback;
import com.qualator.lib.wdjsbridge.interfaces.ILoader;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;
import com.qualator.lib.wdjsbridge.model.BridgeParam;
import com.qualator.lib.wdjsbridge.model.ParamData;
import com.qualator.lib.wdjsbridge.model.Status;
import com.qualator.lib.wdjsbridge.plugin.AppInfoPlugin;
import com.qualator.lib.wdjsbridge.plugin.ChooseImagePlugin;
import com.qualator.lib.wdjsbridge.plugin.ClipboardPlugin;
import com.qualator.lib.wdjsbridge.plugin.DevicePlugin;
import com.qualator.lib.wdjsbridge.plugin.LoadingPlugin;
import com.qualator.lib.wdjsbridge.plugin.MediaFileUploadPlugin;
import com.qualator.lib.wdjsbridge.plugin.OuterLinkPlugin;
import com.qualator.lib.wdjsbridge.plugin.PluginManager;
import com.qualator.lib.wdjsbridge.plugin.ScreenPlugin;
import com.qualator.lib.wdjsbridge.plugin.StoragePlugin;
import com.qualator.lib.wdjsbridge.plugin.ToastPlugin;
import com.qualator.lib.wdjsbridge.plugin.UnimplementedPlugin;
import com.qualator.lib.wdjsbridge.plugin.UploadImagePlugin;
import com.qualator.lib.wdjsbridge.plugin.VersionPlugin;
import com.qualator.lib.wdjsbridge.plugin.WebViewLifecyclePlugin;
import com.qualator.lib.wdjsbridge.security.ISecurityCheck;
import com.qualator.lib.wdjsbridge.security.SecurityCheckUtil;
import com.qualator.lib.wdjsbridge.trace.ITrace;
import com.qualator.lib.wdjsbridge.trace.TraceUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSBridge
 */

public class JSBridge {

	public static final String TAG = "JSBridge";

	/**
	 * KDJSBridge2/{版本号}
	 *
	 * @return 用于标识 JSBridge 版本
	 */
	public static String userAgentField() {
		// The version depends only on the device SDK level: at JELLY_BEAN_MR1 or higher the field
		// reads KDJSBridge2/1.1.0, otherwise KDJSBridge2/1.0.0.
		return "KDJSBridge2/" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "1.1.0" : "1.0.0");
	}

	public static JSBridge create(Context context) {
		// Logging of the registered plugin names is on by default.
		return create(context, true);
	}

	public static JSBridge create(Context context, boolean isLogEnabled) {
		return new JSBridge(context, isLogEnabled);
	}

	/**
	 * Every failCallbackWrap overload ignores a null callback, so plugins may call these without
	 * checking first.
	 */
	public static void failCallbackWrap(ICallback callback, String errMsg) {
		if (null == callback) {
			return;
		}
		callback.onFail(errMsg);
	}

	public static void failCallbackWrap(ICallback callback, int errCode, String errMsg) {
		if (null == callback) {
			return;
		}
		// Only an IExtCallback can carry the error code, sent as {"code": errCode}; a plain
		// ICallback receives just the message. If put throws, onFail is still called with the
		// object as it stands, so the failure is always reported.
		if (callback instanceof IExtCallback) {
			JSONObject prm = new JSONObject();
			try {
				prm.put("code", errCode);
				((IExtCallback) callback).onFail(prm, errMsg);
			} catch (JSONException e) {
				e.printStackTrace();
				((IExtCallback) callback).onFail(prm, errMsg);
			}
		} else {
			callback.onFail(errMsg);
		}
	}

	public static void failCallbackWrap(ICallback callback, JSONObject param, String errMsg) {
		if (null == callback) {
			return;
		}
		if (callback instanceof IExtCallback) {
			((IExtCallback) callback).onFail(param, errMsg);
		} else {
			callback.onFail(errMsg);
		}
	}

	/**
	 * Works like the int overload but merges the code into the caller's param. A null param is
	 * replaced by a new object; otherwise the caller's object is changed in place by adding the
	 * code key.
	 */
	public static void failCallbackWrap(ICallback callback, int errCode, JSONObject param, String errMsg) {
		if (null == callback) {
			return;
		}
		if (callback instanceof IExtCallback) {
			if (param == null) {
				param = new JSONObject();
			}
			try {
				param.put("code", errCode);
				((IExtCallback) callback).onFail(param, errMsg);
			} catch (JSONException e) {
				e.printStackTrace();
				((IExtCallback) callback).onFail(param, errMsg);
			}
		} else {
			callback.onFail(errMsg);
		}
	}

	private final PluginManager pluginManager;

	private ITrace mTrace;

	private ISecurityCheck mSecurityCheck;

	// Activity.onActivityResult() 回调
	private ActivityPluginCallback mAPCallback;

	/**
	 * Holds pending native-to-H5 calls keyed by the callback id that callH5 sends. Each entry is
	 * removed the first time handleResult sees a matching result, so an id answered twice only
	 * fires once. An entry whose page never answers is never removed.
	 */
	private final Map<String, ICallback> CALLBACKS = new HashMap<String, ICallback>();

	/**
	 * The counter is only ever incremented, so each callH5 call on this instance gets a fresh id.
	 */
	private long mCallH5Count;

	/**
	 * Built-in plugins are registered first, then those from JSBridgeGlobal, then those
	 * MainCollector creates by reflection. MediaFileUploadPlugin receives this bridge itself,
	 * while it is still being constructed.
	 */
	private JSBridge(Context context, boolean isLogEnabled) {
		this.pluginManager = new PluginManager();
		pluginManager.add(new UnimplementedPlugin());
		pluginManager.add(new AppInfoPlugin(context));
		pluginManager.add(new DevicePlugin(context));
		pluginManager.add(new ClipboardPlugin(context));
		pluginManager.add(new LoadingPlugin(context));
		pluginManager.add(new ScreenPlugin(context));
		pluginManager.add(new OuterLinkPlugin(context));
		pluginManager.add(new StoragePlugin(context));
		pluginManager.add(new ToastPlugin(context));
		pluginManager.add(new VersionPlugin());
		pluginManager.add(new ChooseImagePlugin(context));
		pluginManager.add(new UploadImagePlugin(context));
		pluginManager.add(new MediaFileUploadPlugin(context, this));
		pluginManager.add(new WebViewLifecyclePlugin());
		List<IPlugin> list = JSBridgeGlobal.getInstance().getGlobalPluginList();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				pluginManager.add(list.get(i));
			}
		}
		//继续添加自动收集的插件
		List<IPlugin> pluginList = MainCollector.getAllExportPluginInMain(context);
		// getAllExportPluginInMain always returns a list, possibly empty, so no null check is
		// needed here.
		for (int i = 0; i < pluginList.size(); i++) {
			pluginManager.add(pluginList.get(i));
		}

		if (!isLogEnabled) {
			return;
		}
		// Only when logging is enabled, each registered plugin name is logged and counted.
		final Iterator<String> names = pluginManager.names();
		Log.i(TAG, ">>==========================WDJSBridge预置插件 Start==========================<<");
		int pluginCount = 0;
		while (names.hasNext()) {
			Log.i(TAG, names.next());
			pluginCount ++ ;
		}
		Log.i(TAG, String.format("总共预置了%s个插件" , pluginCount));
		Log.i(TAG, ">>==========================WDJSBridge预置插件 End============================<<");
	}


	public JSBridge setTrace(ITrace trace) {
		this.mTrace = trace;
		return this;
	}

	public JSBridge setSecurityCheck(ISecurityCheck mSecurityCheck) {
		this.mSecurityCheck = mSecurityCheck;
		return this;
	}

	public JSBridge addPlugin(IPlugin plugin) {
		this.pluginManager.add(plugin);
		return this;
	}

	public JSBridge removePlugin(IPlugin plugin) {
		this.pluginManager.remove(plugin);
		return this;
	}

	public IPlugin findPlugin(String module, String identifier) {
		return this.pluginManager.find(module, identifier);
	}

	public JSBridge removeAllPlugins() {
		this.pluginManager.clear();
		return this;
	}

	/**
	 * Activity.startActivityForResult() 调用
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the most recent IActivityPlugin dispatched by handleRequest receives results. If
		// the saved callback holds no plugin, it is cleared and later results are dropped.
		if (null == mAPCallback) {
			return;
		}
		IActivityPlugin activityPlugin = mAPCallback.getPlugin();
		if (null != activityPlugin) {
			activityPlugin.onActivityResult(requestCode, resultCode, data);
		} else {
			mAPCallback = null;
		}
	}

	/**
	 * 原生收到H5数据时调用
	 *
	 * @param href         数据Uri（少部分JSSDK会用到）
	 * @param loader       加载器
	 * @param bodyContents 数据正文部分的内容[[[多个String，通过|分组连接]]]
	 */

	public void handle(String href, ILoader loader, String... bodyContents) {
		// The href is wrapped into a small JSON string that serves only as trace payload, both for
		// this call and for the illegal-data trace.
		String hrefJson = String.format("{\"url\":\"%s\"}", href);
		TraceUtil.trace(mTrace, "jsbridge_call", hrefJson);
		// 解析数据
		ParamData paramData = Protocol.parseData(href, bodyContents);
		// Protocol.parseData returns null for data that is not bridge data; such input is traced
		// and logged but gets no callback.
		if (null == paramData) {
			TraceUtil.trace(mTrace, "jsbridge_call_illegal", hrefJson);
			Log.w(TAG, "not bridge data");
			return;
		}

		// 回调(原生 -> H5)还是请求(H5 -> 原生)
		if (Protocol.isResultData(paramData.identifier)) {
			// A result identifier marks an answer to an earlier callH5 call, which is matched
			// against CALLBACKS. Anything else is a request from the page and gets a JSCallback
			// bound to this loader for the reply.
			TraceUtil.trace(mTrace, "jsbridge_handle_native_h5", paramData.toString());
			handleResult(paramData);
		} else {
			TraceUtil.trace(mTrace, "jsbridge_handle_h5_native", paramData.toString());
			handleRequest(paramData, new JSCallback(paramData, loader, mTrace));
		}
	}

	/**
	 * 原生收到H5数据时调用
	 *
	 * @param baseUrl        当前H5 Url，用于安全校验
	 * @param href           数据Uri（少部分JSSDK会用到）
	 * @param loader         加载器
	 * @param bodyContents   数据正文部分的内容[[[多个String，通过|分组连接]]]
	 */
	public void handle(String baseUrl, String href, ILoader loader, String... bodyContents) {
		// The security check against the page URL runs before any parsing. On rejection only a
		// trace is written, and the page gets no reply.
		if (!SecurityCheckUtil.isLegalAccess(mSecurityCheck, baseUrl)) {
			String hrefJson = String.format("{\"url\":\"%s\",\"webviewUrl\":\"%s\"}", href, baseUrl);
			TraceUtil.trace(mTrace, "jsbridge_webview_url_illegal", hrefJson);
			return;
		}
		handle(href, loader, bodyContents);
	}

	private void handleResult(ParamData paramData) {
		BridgeParam bridgeParam = paramData.bridgeParam;
		// Without a callback id nothing can be matched, so the result is dropped.
		if (null == bridgeParam || TextUtils.isEmpty(bridgeParam.callbackID)) {
			Log.w(TAG, "callbackID is null, return!");
			return;
		}
		// Using remove rather than get makes each pending callback fire at most once and frees its
		// map entry.
		ICallback callback = CALLBACKS.remove(bridgeParam.callbackID);
		if (null == callback) {
			Log.w(TAG, "not found callback, return!");
			return;
		}
		// 调用回调函数
		if (bridgeParam.status != null && bridgeParam.status.code() != 0) {
			// A status with a non-zero code means the page failed. A missing status or code 0
			// counts as success and passes on the page's param.
			callback.onFail(bridgeParam.status.reason());
		} else {
			callback.onSuccess(paramData.param);
		}
	}

	private void handleRequest(ParamData paramData, ICallback cb) {
		// A missing bridgeParam is replaced by a call action, so the checks below always have an
		// object to write their status into.
		if (paramData.bridgeParam == null) {
			Log.w(TAG, "bridgeParam is null!");
			paramData.bridgeParam = new BridgeParam();
			paramData.bridgeParam.action = Protocol.ACTION_CALL;
		}
		// Each rejection sets a Status on bridgeParam before failing. The JSCallback shares this
		// same ParamData, so its reply carries that status back to the page.
		if (!Protocol.isCallAction(paramData.bridgeParam.action)) {
			paramData.bridgeParam.status = Status.ACTION_UNKNOWN;
			TraceUtil.trace(mTrace, "jsbridge_h5_native_illegal", paramData.toString());
			cb.onFail("jsbridge data illegal, action must be 'call'");
			return;
		}
		if (TextUtils.isEmpty(paramData.module) || TextUtils.isEmpty(paramData.identifier) || null == paramData.param) {
			paramData.bridgeParam.status = Status.PARAM_MISSING;
			TraceUtil.trace(mTrace, "jsbridge_h5_native_illegal", paramData.toString());
			cb.onFail("jsbridge data illegal, param missing");
			return;
		}
		// WDJSBridge.isMethodExist is answered here rather than by a plugin: it reports whether a
		// plugin is registered for the module and identifier given in param.
		if ("WDJSBridge".equals(paramData.module) && "isMethodExist".equals(paramData.identifier)) {
			paramData.bridgeParam.status = Status.OK;
			TraceUtil.trace(mTrace, "jsbridge_h5_native_ok", paramData.toString());

			String module = paramData.param.optString("module");
			String identifier = paramData.param.optString("identifier");
			// The key method is accepted as an alias for identifier. For example,
			// {"module":"x","method":"y"} looks up x/y and replies {"exist":1} if a plugin is
			// registered, else {"exist":0}.
			if (TextUtils.isEmpty(identifier)) {
				identifier = paramData.param.optString("method");
			}
			if (TextUtils.isEmpty(module) || TextUtils.isEmpty(identifier)) {
				cb.onFail("module and identifier can not be null");
				return;
			}
			IPlugin plugin = this.pluginManager.find(module, identifier);

			JSONObject ret = new JSONObject();
			try {
				ret.put("exist", plugin == null ? 0 : 1);
				cb.onSuccess(ret);
			} catch (JSONException e) {
				cb.onFail(null);
			}

			return;
		}
		// Ordinary requests go to the plugin registered for their module and identifier; if none
		// is found, the status becomes UNSUPPORTED_FEATURE.
		IPlugin plugin = this.pluginManager.find(paramData.module, paramData.identifier);
		if (plugin == null) {
			paramData.bridgeParam.status = Status.UNSUPPORTED_FEATURE;
			TraceUtil.trace(mTrace, "jsbridge_h5_native_fail", paramData.toString());
			cb.onFail("not found plugin");
			return;
		}
		paramData.bridgeParam.status = Status.OK;
		TraceUtil.trace(mTrace, "jsbridge_h5_native_ok", paramData.toString());

		// Activity plugins get a wrapping ActivityPluginCallback, which is also kept in
		// mAPCallback so onActivityResult can reach the plugin later. Each new dispatch of this
		// kind replaces the earlier one.
		if (plugin instanceof IActivityPlugin) {
			mAPCallback = new ActivityPluginCallback((IActivityPlugin) plugin, cb);
			plugin.handle(paramData.identifier, paramData.param, mAPCallback);
		} else {
			plugin.handle(paramData.identifier, paramData.param, cb);
		}
	}


	/**
	 * Sends the call under the module name h5.
	 */
	public void callH5(String fnFullName, JSONObject param, ILoader loader, ICallback cb) {
		callH5("h5", fnFullName, param, loader, cb);
	}

	/**
	 * 从客户端主动调用H5方法
	 *
	 * @param module     模块名
	 * @param identifier 方法名
	 * @param param      参数
	 * @param loader     加载器
	 * @param cb         回调
	 */
	public void callH5(String module, String identifier, JSONObject param, ILoader loader, ICallback cb) {
		// Unlike handle, this method throws IllegalArgumentException for bad arguments instead of
		// reporting them to a callback.
		if (TextUtils.isEmpty(module)) {
			throw new IllegalArgumentException("module cannot null");
		}
		if (TextUtils.isEmpty(identifier)) {
			throw new IllegalArgumentException("identifier cannot null");
		}
		if (null == loader) {
			throw new IllegalArgumentException("loader cannot null");
		}
		ParamData paramData = new ParamData();
		paramData.module = module;
		paramData.identifier = identifier;
		paramData.param = param != null ? param : new JSONObject();

		TraceUtil.trace(mTrace, "jsbridge_call_h5", paramData.toString());

		// Pre-increment makes the first id 1, the second 2, and so on. The same id goes into the
		// generated data so the page's answer can be matched in handleResult.
		String callbackId = String.valueOf(++mCallH5Count);
		// The wrapper is stored under the id until a result carrying that id arrives.
		CALLBACKS.put(callbackId, new CallbackWrapper(paramData, cb, mTrace, true));
		// The request is delivered by loading a javascript: URL that calls
		// KDJSBridge2.FN_handleRequest with the generated data as a single-quoted string argument.
		loader.loadUrl(String.format("javascript:KDJSBridge2.FN_handleRequest('%s');", Protocol.generateData(module, identifier, param, callbackId)));
	}

	/**
	 * 直接调用插件
	 *
	 * @param module     模块名
	 * @param identifier 方法名
	 * @param param      参数
	 * @param cb         回调
	 */
	public void callPlugin(String module, String identifier, JSONObject param, ICallback cb) {
		// Runs a plugin directly from native code through the same validation and dispatch as page
		// requests, with no loader involved.
		if (TextUtils.isEmpty(module)) {
			throw new IllegalArgumentException("module cannot null");
		}
		if (TextUtils.isEmpty(identifier)) {
			throw new IllegalArgumentException("identifier cannot null");
		}
		ParamData paramData = new ParamData();
		paramData.module = module;
		paramData.identifier = identifier;
		paramData.param = param != null ? param : new JSONObject();

		TraceUtil.trace(mTrace, "jsbridge_call_plugin", paramData.toString());

		// The wrapper is built with false here, where callH5 passes true, and it is never stored
		// in CALLBACKS.
		ICallback wrapperCb = new CallbackWrapper(paramData, cb, mTrace, false);
		handleRequest(paramData, wrapperCb);
	}

}
