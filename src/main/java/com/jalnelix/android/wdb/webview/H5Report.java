/*
 * Turns a click event that an H5 page left in a cookie into two analytics reports: one sent
 * through ThorManager's collect service and one native click event through WDUT. run delegates to
 * report, which reads the spider_token query parameter of the page URL, finds the cookie named
 * after that token, clears it, then decodes and rewrites its JSON. report adds page and user
 * metadata, sends the collect request, then hands a prebuilt event map to sendNativeCollection,
 * which dispatches on its eventId. The context is held weakly and is used only to update the
 * current page name.
 */
package com.jalnelix.android.wdb.webview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.jalnelix.android.lib.protocol.thor.ThorApi;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.wdb.business.tool.FastJsonUtil;
import com.jalnelix.android.wdb.webview.bean.CollectRequest;
import com.jalnelix.android.wdb.webview.util.WebViewUtil;
import com.jalnelix.login.WdLogin;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.cookie.WDCookieManager;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Export
public class H5Report implements Runnable
{

    /**
     * Sent unchanged as document_ref in the report metadata.
     */
    private final String refer;
    /**
     * Source of the spider_token, shopId, userid and itemId query parameters, the URL whose
     * cookies are read and cleared, and the document_url value.
     */
    private final String url;
    /**
     * Weak, so a pending report does not keep an Activity alive; once the context is collected,
     * only the page-name update is skipped.
     */
    private WeakReference<Context> contextHolder;

    public H5Report(Context context, String refer, String url)
    {
        this.refer = refer;
        this.url = url;
        contextHolder = new WeakReference<>(context);
    }

    /**
     * Lets the report be posted to any executor or thread; report catches every Exception itself,
     * so none reaches the caller.
     */
    @Override
    public void run()
    {
        report();
    }

    /**
     * Each early return below ends silently with nothing sent: no token in the URL, no cookies, or
     * no cookie for that token.
     */
    private void report()
    {
        try
        {
            Uri uri = Uri.parse(url);
            String spiderToken = uri.getQueryParameter("spider_token");
            if (TextUtils.isEmpty(spiderToken))
            {
                return;
            }
            HashMap<String, String> cookies = WebViewUtil.getCookies(url);
            if (cookies == null || cookies.isEmpty())
            {
                return;
            }
            // The cookie name is "__spider__token_" plus the token, e.g. token "abc" reads cookie
            // "__spider__token_abc".
            String tokenIdKey = "__spider__token_" + spiderToken;
            String spiderTokenStr = cookies.get(tokenIdKey);
            if (TextUtils.isEmpty(spiderTokenStr))
            {
                return;
            }

            // 消费完读取到的trace成功事件, 把之前设置的cookie清掉
            Set<String> cookieSet = new HashSet<>();
            cookieSet.add(tokenIdKey);
            // The clear request is issued before the value is decoded, so it has already gone out
            // even if decoding or parsing below throws.
            WDCookieManager.getInstance().clearCookieByUrlAndName(url, cookieSet);
            Log.e("h5-report", "clean cookie:" + tokenIdKey);

            // 解析浏览器传回来的trace事件
            String tokenValue = URLDecoder.decode(spiderTokenStr, "utf-8");
            Log.e("h5-report", "before tokenValue:" + tokenValue);


            JSONObject jsonObject = new JSONObject();
            // The decoded value must be a JSON object; anything else fails here or at keySet and
            // ends in the outer catch.
            JSONObject inputData = JSONObject.parseObject(tokenValue);
            // 处理数据，将prev修改为cur
            for (String key : inputData.keySet())
            {
                // replaceAll treats "prev" as a regex and replaces every occurrence, e.g.
                // "prev_action_args" becomes "cur_action_args", the key read back further down.
                String newKey = key.replaceAll("prev", "cur");
                // 解析value， 如果是json，则把其中嵌套的json序列化为string
                Object value = inputData.get(key);
                // Only one level is flattened: inside a top-level object, nested objects become
                // JSON strings, while arrays and scalars are kept. For example {"x":{"y":1},"z":2}
                // is stored as {"x":"{\"y\":1}","z":2}.
                if (value instanceof JSONObject)
                {
                    JSONObject newObj = new JSONObject();
                    JSONObject argsJsonObj = (JSONObject) value;
                    for (String jsonKey : argsJsonObj.keySet())
                    {
                        Object jsonValue = argsJsonObj.get(jsonKey);
                        if (jsonValue instanceof JSONObject)
                        {
                            jsonValue = jsonValue.toString();
                        }
                        newObj.put(jsonKey, jsonValue);
                    }
                    value = newObj;
                }
                jsonObject.put(newKey, value);
            }
            String curEventJson = jsonObject.toJSONString();
            Log.e("h5-report", "after tokenValue:" + curEventJson);
            JSONObject metaInfo = new JSONObject();
            metaInfo.put("document_url", url);
            metaInfo.put("document_ref", refer);
            metaInfo.put("visitor_id", WDUT.getCUIDSync());
            // A missing __spider__sessionid cookie gives an empty session_id, and buyer_id and
            // seller_id below are empty strings when no user is logged in.
            metaInfo.put("session_id", TextUtils.isEmpty(cookies.get("__spider__sessionid")) ? "" : cookies.get("__spider__sessionid"));
            metaInfo.put("visit_id", "");
            metaInfo.put("buyer_id", WdLogin.getInstance().isLogin() ? WdLogin.getInstance().getUserId() : "");
            metaInfo.put("seller_id", WdLogin.getInstance().isLogin() ? WdLogin.getInstance().getSellerId() : "");
            metaInfo.put("spma", "native");
            metaInfo.put("spmb", "maijiaban");
            metaInfo.put("biz_version", "H5");

            JSONArray reportData = new JSONArray();
            // The rewritten JSON is parsed again into a map so the spider fields below can be
            // added; whether cur_action_args comes back as a Map and JSONObject decides whether
            // the later casts succeed, and a failed cast is caught.
            HashMap<String, Object> signRequestParams = FastJsonUtil.fromJson(curEventJson,
                    new TypeReference<HashMap<String, Object>>()
                    {
                    });
            JSONObject signParams = new JSONObject(signRequestParams);
            signParams.put("type", "spider");
            signParams.put("subtype", "click");
            signParams.put("uuid", "");
            // Epoch milliseconds at report time, sent as a string.
            signParams.put("report_time", String.valueOf(System.currentTimeMillis()));
            reportData.add(signParams);

            CollectRequest collectRequest = new CollectRequest();
            collectRequest.meta = metaInfo;
            collectRequest.data = reportData;

            // Sent asynchronously; a success result is ignored and a failure is only printed, with
            // no retry.
            ThorManager.getInstance().getService(CollectService.class).collect(collectRequest, new ThorCallback()
            {
                @Override
                public void onSuccess(ThorStatus thorStatus, Object o)
                {

                }

                @Override
                public void onFailure(ThorException e)
                {
                    e.printStackTrace();
                }
            });

            // 同时通过WDUT发送一次原生点击埋点
            HashMap<String, Object> eventMap = new HashMap<>();
            // Fixed to 2101 so sendNativeCollection takes its click-event branch.
            eventMap.put("eventId", "2101");
            String arg1 = signParams.get("cur_action_name") == null ? null : signParams.get("cur_action_name").toString();
            // With no action name from the page, arg1 is derived from the URL by case-sensitive
            // substring checks on the whole URL: "...?itemID=42" gives "_item" with itemId 42
            // added to the args, "...?shopId=7" gives "_shop" with shopId 7, and a URL matching
            // neither leaves arg1 empty.
            if (TextUtils.isEmpty(arg1))
            {
                if (!url.contains("itemId") && !url.contains("itemID"))
                {
                    if (url.contains("shopId") || url.contains("userid"))
                    {
                        arg1 = "_shop";
                        try
                        {
                            String id = uri.getQueryParameter("shopId");
                            // If shopId is absent or empty the userid parameter is used instead,
                            // so "...?userid=9" adds shopId 9.
                            id = TextUtils.isEmpty(id) ? uri.getQueryParameter("userid") : id;
                            // A missing or non-map cur_action_args throws here and is ignored;
                            // arg1 keeps its fallback value.
                            Map argsMap = (Map) signParams.get("cur_action_args");
                            argsMap.put("shopId", id);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                else
                {
                    arg1 = "_item";
                    try
                    {
                        String id = uri.getQueryParameter("itemId");
                        id = TextUtils.isEmpty(id) ? uri.getQueryParameter("itemID") : id;
                        Map argsMap = (Map) signParams.get("cur_action_args");
                        argsMap.put("itemId", id);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            eventMap.put("arg1", arg1);
            // Passed on as the same object, including any id added above; sendNativeCollection
            // later casts it to JSONObject.
            eventMap.put("args", signParams.get("cur_action_args"));
            try
            {
                // A cur_spm that is not a String fails the cast and falls back to "maijiaban"; a
                // missing cur_spm stores null, which sendNativeCollection treats as no page name.
                eventMap.put("pageName", (String) signParams.get("cur_spm"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                eventMap.put("pageName", "maijiaban");
            }
            sendNativeCollection(eventMap);
        }
        catch (Exception e)
        {
            // Any Exception in the steps above ends the report; if it happens after the collect
            // call, that request has already been sent.
            e.printStackTrace();
        }
    }

    /**
     * ThorManager.getService supplies the implementation of this interface; the annotation gives
     * the endpoint host, API name, scope and version for the collect call.
     */
    interface CollectService
    {
        @ThorApi(host = "logtake.${env}.example",
                 name = "web/collectnative",
                 scope = "h5collector",
                 version = "3.0")
        void collect(CollectRequest request, ThorCallback callback);
    }

    /**
     * Dispatches on eventId compared as a string: 2001 is dropped, 2101 becomes a WDUT click event
     * and 2201 a generic WDUT event; any other id, or none, does nothing. report only passes 2101.
     */
    private void sendNativeCollection(HashMap<String, Object> eventMap)
    {
        try
        {
            if (eventMap.get("eventId") != null && "2001".equals(eventMap.get("eventId")))
            {
                return;
            }
            if (eventMap.get("eventId") != null && "2101".equals(eventMap.get("eventId")))
            {
                org.json.JSONObject params = new org.json.JSONObject();
                if (eventMap.get("args") != null)
                {
                    JSONObject argsMap = (JSONObject) eventMap.get("args");
                    for (String key : argsMap.keySet())
                    {
                        // getString turns each value into its string form before it is copied into
                        // the click parameters.
                        params.put(key, argsMap.getString(key));
                    }
                }
                // Put after the copied args, so these two tags overwrite any args with the same
                // names.
                params.put("spiderTag", "spider");
                params.put("doubleWrite", "H5");
                if (eventMap.get("pageName") != null)
                {
                    // The page name is updated only when the held context is still alive and is an
                    // Activity; the click is tracked either way.
                    if (contextHolder != null && contextHolder.get() != null && contextHolder.get() instanceof Activity)
                    {
                        WDUT.updatePageName((Activity) contextHolder.get(), String.valueOf(eventMap.get("pageName")));
                    }
                    WDUT.trackClickEvent((String) eventMap.get("arg1"), params);
                }
                else
                {
                    WDUT.trackClickEvent((String) eventMap.get("arg1"), params);
                }
            }
            else if (eventMap.get("eventId") != null && "2201".equals(eventMap.get("eventId")))
            {
                UTEventInfo.Builder builder = UTEventInfo.newBuilder();
                builder.setArg1((String) eventMap.get("arg1"));
                if (eventMap.get("args") != null)
                {
                    JSONObject argsMap = (JSONObject) eventMap.get("args");
                    Map<String, String> argsProperties = new HashMap<>();
                    for (String key : argsMap.keySet())
                    {
                        argsProperties.put(key, argsMap.getString(key));
                    }
                    // Unlike the click branch, spiderTag is "H5" here, and both tags are added
                    // only when args exist.
                    argsProperties.put("spiderTag", "H5");
                    argsProperties.put("doubleWrite", "H5");
                    builder.setArgs(argsProperties);
                }
                // eventId must be a numeric string; in this branch it is "2201", so parsing gives
                // 2201.
                builder.setEventId(Integer.parseInt((String) eventMap.get("eventId")));
                builder.setPage((String) eventMap.get("pageName"));
                WDUT.trackEvent(builder.build());
            }
        }
        catch (Throwable e)
        {
            // Catches Throwable, including ClassCastException from the casts above, so a tracking
            // failure never escapes this method.
            e.printStackTrace();
        }
    }

}
