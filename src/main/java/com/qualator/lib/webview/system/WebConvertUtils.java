/*
 * Converts between system android.webkit types and their com.tencent.smtt X5 equivalents, so
 * SysWebViewClient and SysWebChromeClient can feed one API from the other. Web resource responses
 * are converted in both directions by building a new object from the old one's fields. A version
 * check on Lollipop decides whether the status, reason and headers are carried over. Every other
 * method returns an anonymous X5 interface that forwards each call to the wrapped system object at
 * call time. No state is copied, and the wrapper reflects any later change in the source.
 */
package com.qualator.lib.webview.system;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceResponse;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;

import java.util.Map;

public class WebConvertUtils {

    /**
     * Builds a system response from an X5 one; a null input gives a null result.
     */
    public static WebResourceResponse convertWebResourceResponse(com.tencent.smtt.export.external.interfaces.WebResourceResponse wdWebResourceResponse) {
        if (wdWebResourceResponse == null) {
            return null;
        }
        // Below Lollipop the system class offers only the mime type, encoding and data
        // constructor, so the status, reason and headers are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusCode = wdWebResourceResponse.getStatusCode();
            String reasonPhrase = wdWebResourceResponse.getReasonPhrase();
            // The system constructor rejects status codes outside 100–599 and in the 300–399
            // redirect range, so those codes are replaced by 200. For example, 302 and 99 become
            // 200, while 404 and 204 pass unchanged.
            if (statusCode < 100 || statusCode > 599 || (statusCode > 299 && statusCode < 400)) {
                statusCode = 200;
            }
            // The system constructor also rejects a null or blank phrase, so a fixed ASCII phrase
            // is substituted.
            if (reasonPhrase == null || reasonPhrase.trim().isEmpty()) {
                reasonPhrase = "unknown reason!";
            }
            // Any character above 127 replaces the whole phrase, because only ASCII is accepted.
            // After a replacement the loop keeps scanning the substitute, which is pure ASCII and
            // changes nothing. For example, a phrase with an accented letter becomes the
            // substitute, while "Not Found" is kept.
            for (int i = 0; i < reasonPhrase.length(); i++) {
                char c = reasonPhrase.charAt(i);
                if (c > 127) {
                    reasonPhrase = "unknown reason!";
                }
            }
            return new WebResourceResponse(wdWebResourceResponse.getMimeType(),
                    wdWebResourceResponse.getEncoding(),
                    statusCode,
                    reasonPhrase,
                    wdWebResourceResponse.getResponseHeaders(),
                    wdWebResourceResponse.getData());
        } else {
            return new WebResourceResponse(wdWebResourceResponse.getMimeType(),
                    wdWebResourceResponse.getEncoding(),
                    wdWebResourceResponse.getData());
        }
    }

    /**
     * Works in the reverse direction, copying the system response's fields into an X5 response
     * with no status or reason checks. The values reach the delegate exactly as the system
     * reported them, and a null input gives a null result.
     */
    public static com.tencent.smtt.export.external.interfaces.WebResourceResponse convertWebResourceResponse(WebResourceResponse sysWebResourceResponse) {
        if (sysWebResourceResponse == null) {
            return null;
        }
        // The same Lollipop split applies: older versions carry only the mime type, encoding and
        // data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new com.tencent.smtt.export.external.interfaces.WebResourceResponse(
                    sysWebResourceResponse.getMimeType(),
                    sysWebResourceResponse.getEncoding(),
                    sysWebResourceResponse.getStatusCode(),
                    sysWebResourceResponse.getReasonPhrase(),
                    sysWebResourceResponse.getResponseHeaders(),
                    sysWebResourceResponse.getData());
        } else {
            return new com.tencent.smtt.export.external.interfaces.WebResourceResponse(
                    sysWebResourceResponse.getMimeType(),
                    sysWebResourceResponse.getEncoding(),
                    sysWebResourceResponse.getData());
        }
    }

    /**
     * Returns a live view of the system request. Each getter reads from the request at call time,
     * so the URL, redirect flag and headers seen by the delegate are the system's own.
     */
    public static WebResourceRequest convertWebResourceRequest(final android.webkit.WebResourceRequest sysWebResourceRequest) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return sysWebResourceRequest.getUrl();
            }

            @Override
            public boolean isForMainFrame() {
                return sysWebResourceRequest.isForMainFrame();
            }

            @Override
            public boolean isRedirect() {
                return sysWebResourceRequest.isRedirect();
            }

            @Override
            public boolean hasGesture() {
                return sysWebResourceRequest.hasGesture();
            }

            @Override
            public String getMethod() {
                return sysWebResourceRequest.getMethod();
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return sysWebResourceRequest.getRequestHeaders();
            }
        };
    }

    /**
     * Exposes only the error code and description of the system error, read at call time.
     */
    public static WebResourceError convertWebResourceError(final android.webkit.WebResourceError sysWebResourceError) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return sysWebResourceError.getErrorCode();
            }

            @Override
            public CharSequence getDescription() {
                return sysWebResourceError.getDescription();
            }
        };
    }

    /**
     * The delegate's proceed or cancel is passed straight to the system handler. This is what lets
     * SysWebViewClient skip the default SSL handling.
     */
    public static SslErrorHandler convertSslErrorHandler(final android.webkit.SslErrorHandler sysSslErrorHandler) {
        return new SslErrorHandler() {
            @Override
            public void proceed() {
                sysSslErrorHandler.proceed();
            }

            @Override
            public void cancel() {
                sysSslErrorHandler.cancel();
            }
        };
    }

    /**
     * All five accessors forward to the system SslError. addError also changes the wrapped system
     * object, so any change is visible on both sides.
     */
    public static SslError convertSslError(final android.net.http.SslError sysSslError) {
        return new SslError() {
            @Override
            public SslCertificate getCertificate() {
                return sysSslError.getCertificate();
            }

            @Override
            public boolean addError(int error) {
                return sysSslError.addError(error);
            }

            @Override
            public boolean hasError(int error) {
                return sysSslError.hasError(error);
            }

            @Override
            public int getPrimaryError() {
                return sysSslError.getPrimaryError();
            }

            @Override
            public String getUrl() {
                return sysSslError.getUrl();
            }
        };
    }

    /**
     * Both confirm overloads and cancel forward to the system result, so the delegate's answer
     * completes the page's JavaScript prompt.
     */
    public static JsPromptResult convertJsPromptResult(final android.webkit.JsPromptResult sysJsPromptResult) {
        return new JsPromptResult() {
            @Override
            public void confirm(String result) {
                sysJsPromptResult.confirm(result);
            }

            @Override
            public void cancel() {
                sysJsPromptResult.cancel();
            }

            @Override
            public void confirm() {
                sysJsPromptResult.confirm();
            }
        };
    }

    public static ConsoleMessage convertConsoleMessage(final android.webkit.ConsoleMessage sysConsoleMessage) {
        return new ConsoleMessage() {
            @Override
            public MessageLevel messageLevel() {
                // Each system level is matched to the X5 level of the same name; any level not
                // listed falls back to DEBUG.
                if (sysConsoleMessage.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.DEBUG) {
                    return MessageLevel.DEBUG;
                } else if (sysConsoleMessage.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.ERROR) {
                    return MessageLevel.ERROR;
                } else if (sysConsoleMessage.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.LOG) {
                    return MessageLevel.LOG;
                } else if (sysConsoleMessage.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.TIP) {
                    return MessageLevel.TIP;
                } else if (sysConsoleMessage.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.WARNING) {
                    return MessageLevel.WARNING;
                } else {
                    return MessageLevel.DEBUG;
                }
            }

            @Override
            public String message() {
                return sysConsoleMessage.message();
            }

            @Override
            public String sourceId() {
                return sysConsoleMessage.sourceId();
            }

            @Override
            public int lineNumber() {
                return sysConsoleMessage.lineNumber();
            }
        };
    }

    /**
     * The delegate's invoke(origin, allow, retain) is forwarded unchanged to answer the system
     * geolocation prompt.
     */
    public static GeolocationPermissionsCallback convertGeolocationPermissionsCallback(final GeolocationPermissions.Callback sysCallback) {
        return new GeolocationPermissionsCallback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                sysCallback.invoke(origin, allow, retain);
            }
        };
    }

    /**
     * The method is generic over the value type, so the same wrapper serves the single-Uri file
     * chooser callbacks and the Uri[] one. The value is passed through unchanged.
     */
    public static <T> ValueCallback<T> convertValueCallback(final android.webkit.ValueCallback<T> sysValueCallback) {
        return new ValueCallback<T>() {
            @Override
            public void onReceiveValue(T t) {
                sysValueCallback.onReceiveValue(t);
            }
        };
    }

    /**
     * Wraps the system chooser parameters; createIntent returns the intent the system object
     * builds from them.
     */
    public static WebChromeClient.FileChooserParams convertFileChooserParams(final android.webkit.WebChromeClient.FileChooserParams sysFileChooserParams) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return sysFileChooserParams.getMode();
            }

            @Override
            public String[] getAcceptTypes() {
                return sysFileChooserParams.getAcceptTypes();
            }

            @Override
            public boolean isCaptureEnabled() {
                return sysFileChooserParams.isCaptureEnabled();
            }

            @Override
            public CharSequence getTitle() {
                return sysFileChooserParams.getTitle();
            }

            @Override
            public String getFilenameHint() {
                return sysFileChooserParams.getFilenameHint();
            }

            @Override
            public Intent createIntent() {
                return sysFileChooserParams.createIntent();
            }
        };
    }

    /**
     * Lets a video-capable delegate tell the system web view that the custom view shown through
     * onShowCustomView has been hidden.
     */
    public static IX5WebChromeClient.CustomViewCallback convertCustomViewCallback(final android.webkit.WebChromeClient.CustomViewCallback callback) {
        return new IX5WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                callback.onCustomViewHidden();
            }
        };
    }

}
