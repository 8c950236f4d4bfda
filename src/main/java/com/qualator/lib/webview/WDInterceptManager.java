/*
 * Process-wide registry of interceptors consulted by the web container. handleUrlLoading asks each
 * URL interceptor in list order and stops at the first one that claims the URL.
 * handleRequestLoading asks each request interceptor in order and returns the first non-null
 * response, and it only considers URLs that WDUrlCheck treats as network URIs. The two register
 * methods append an interceptor, and the InFirst variants insert it at the front so it is asked
 * before every interceptor registered earlier. Interceptors are never removed once registered.
 */
package com.qualator.lib.webview;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.qualator.lib.webview.external.interceptor.UrlLoadingInterceptor;
import com.qualator.lib.webview.external.interceptor.WebRequestInterceptor;
import com.qualator.lib.webview.util.WDUrlCheck;

import java.util.ArrayList;
import java.util.List;

/**
 * 拦截service管理类 包括web请求的拦截、url加载的拦截
 */

public final class WDInterceptManager {
  /**
   * volatile is needed for the double-checked locking in getInstance, so other threads see a fully
   * constructed instance.
   */
  private static volatile WDInterceptManager mInstance = null;

  private List<UrlLoadingInterceptor> mUrlInterceptorList;

  private List<WebRequestInterceptor> mWebRequestInterceptorList;

  private WDInterceptManager() {
    mUrlInterceptorList = new ArrayList<>();
    mWebRequestInterceptorList = new ArrayList<>();
  }

  public static WDInterceptManager getInstance() {
    if (mInstance == null) {
      synchronized (WDInterceptManager.class) {
        if (mInstance == null) {
          mInstance = new WDInterceptManager();
        }
      }
    }
    return mInstance;
  }

  /**
   * 注册UrlLoadingInterceptor拦截器
   *
   * @param interceptor 拦截器
   */
  public void registerUrlInterceptor(UrlLoadingInterceptor interceptor) {
    mUrlInterceptorList.add(interceptor);
  }

  public void registerUrlInterceptorInFirst(UrlLoadingInterceptor interceptor) {
    // A later InFirst call goes ahead of this one, so the most recent front insertion is asked
    // first.
    mUrlInterceptorList.add(0, interceptor);
  }

  /**
   * 注册WebRequestInterceptor拦截器，对网络请求全局生效
   *
   * @param interceptor 拦截器
   */
  public void registerRequestInterceptor(WebRequestInterceptor interceptor) {
    mWebRequestInterceptorList.add(interceptor);
  }

  public void registerRequestInterceptorInFirst(WebRequestInterceptor interceptor) {
    mWebRequestInterceptorList.add(0, interceptor);
  }

  public boolean handleUrlLoading(String url) {
    // An empty or null URL is never offered to interceptors and is reported as not handled.
    if (TextUtils.isEmpty(url)) {
      return false;
    }
    for (UrlLoadingInterceptor interceptor : mUrlInterceptorList) {
      // Null entries are skipped. The first interceptor that returns true ends the search, and the
      // ones after it are not asked.
      if (interceptor != null && interceptor.shouldOverrideUrlLoading(url)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Both lists are only assigned in the constructor, so this amounts to a non-empty check that
   * callers can use to skip request interception entirely.
   */
  public boolean hasGlobalRequestInterceptors() {
    return mWebRequestInterceptorList != null && mWebRequestInterceptorList.size() > 0;
  }

  public WebResourceResponse handleRequestLoading(WebView view, String url) {
    // Returning null for empty or non-network URLs lets the WebView load them itself.
    if (TextUtils.isEmpty(url) || !WDUrlCheck.isNetworkUri(Uri.parse(url))) {
      return null;
    }
    for (WebRequestInterceptor interceptor : mWebRequestInterceptorList) {
      WebResourceResponse response = interceptor.onWebViewRequest(view, url);
      if (response != null) {
        return response;
      }
    }
    return null;
  }

  public WebResourceResponse handleRequestLoading(WebView view, WebResourceRequest request) {
    // Same lookup as the String overload, but interceptors receive the whole request; request and
    // its URL must be non-null, or this line throws.
    if (TextUtils.isEmpty(request.getUrl().toString())
        || !WDUrlCheck.isNetworkUri(request.getUrl())) {
      return null;
    }
    for (WebRequestInterceptor interceptor : mWebRequestInterceptorList) {
      WebResourceResponse response = interceptor.onWebViewRequest(view, request);
      if (response != null) {
        return response;
      }
    }
    return null;
  }
}
