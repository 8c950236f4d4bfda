// Stand-in for the maker's API client (Thor): each call is an HTTP POST (okhttp) of the request
// as JSON to <base>/<scope>/<name>/<version>, where <base> is "thorBaseUrl" of the local settings
// file (default http://localhost:8080). The reply {"status":{"code","message","description"},
// "result":...} reaches the callback on the main thread: the result as the callback's type (as
// JSON text for String or an untyped callback), or a ThorException for a non-zero code.
package com.jalnelix.android.lib.protocol.thor;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.qualator.configcenter.ConfigCenter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ThorManager {

    private static final ThorManager INSTANCE = new ThorManager();
    private final OkHttpClient client = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static ThorManager getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class[]{service}, (proxy, method, args) -> {
            ThorApi api = method.getAnnotation(ThorApi.class);
            if (api == null) {
                return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
            }
            ThorBuilder builder = ThorBuilder.newThorBuilder().setScope(api.scope()).setName(api.name())
                    .setVersion(api.version());
            ThorCallback callback = null;
            for (Object arg : args == null ? new Object[0] : args) {
                if (arg instanceof ThorCallback) {
                    callback = (ThorCallback) arg;
                } else {
                    builder.setRequest(arg);
                }
            }
            executeAPIAsync(builder, callback);
            return null;
        });
    }

    public void executeAPIAsync(ThorBuilder builder, final ThorCallback callback) {
        String base = ConfigCenter.getInstance().getConfigSync("thorBaseUrl", String.class);
        String url = (base == null ? "http://localhost:8080" : base) + "/" + builder.scope + "/"
                + builder.name + "/" + builder.version;
        String body = builder.request == null ? "{}" : JSON.toJSONString(builder.request);
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, new ThorException(-1, e.getMessage(), url));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        fail(callback, new ThorException(r.code(), r.message(), url));
                        return;
                    }
                    JSONObject reply = JSON.parseObject(r.body().string());
                    JSONObject status = reply.getJSONObject("status");
                    int code = status == null ? 0 : status.getIntValue("code");
                    String message = status == null ? null : status.getString("message");
                    String description = status == null ? null : status.getString("description");
                    if (code != 0) {
                        fail(callback, new ThorException(code, message, description));
                        return;
                    }
                    Object result = convert(reply.get("result"), callback);
                    if (callback != null) {
                        main.post(() -> callback.onSuccess(new ThorStatus(code, message, description), result));
                    }
                } catch (Exception e) {
                    fail(callback, new ThorException(-1, e.getMessage(), url));
                }
            }
        });
    }

    private Object convert(Object result, ThorCallback callback) {
        Type type = callback == null ? null : callback.getClass().getGenericSuperclass();
        type = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
        if (result == null) {
            return null;
        }
        if (type == Object.class || type == String.class) {
            return result instanceof String ? result : JSON.toJSONString(result);
        }
        return JSON.parseObject(JSON.toJSONString(result), type);
    }

    private void fail(ThorCallback callback, ThorException e) {
        if (callback != null) {
            main.post(() -> callback.onFailure(e));
        }
    }
}
