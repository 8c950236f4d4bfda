/*
 * Holds web container settings gathered through Builder and read back through getters. The Builder
 * starts with defaults: debug off, no additional HTTP headers, WDWebX5.LAUNCH_NORMAL as the launch
 * option and X5 initialization allowed. build copies the builder's current fields into a new
 * Configuration.
 */
package com.qualator.lib.webview;

import android.content.Context;

import androidx.collection.ArrayMap;

import java.util.Map;

public class Configuration {
  /*
   * 包名到web容器身份标识的映射
   */
  private ArrayMap<String, String> mAppIdentifier;
  private String mAppId;
  /*
   * 是否开启debug模式
   */
  private boolean mDebug;
  private WDWebX5.ConfigCallback mConfigCallback;
  private ITbsTraceCallback mTraceCallback;

  private boolean mForbidX5Init;

  private Context mAppContext;

  private boolean mNeedAdditionalHttpHeaders;

  private int mLaunchOption;

  public Configuration(Builder builder) {
    // Holds at most one entry: none if appIdentifier() was never called, since WDWebX5.init merges
    // this map into a ConcurrentHashMap, which refuses null keys and values.
    mAppIdentifier = new ArrayMap<>();
    // Calling appIdentifier with null for either argument also leaves the map empty.
    if (builder.mPackageName != null && builder.mIdentifier != null) {
      this.mAppIdentifier.put(builder.mPackageName, builder.mIdentifier);
    }
    this.mAppId = builder.mAppId;
    this.mDebug = builder.mDebug;
    this.mAppContext = builder.mAppContext;
    this.mNeedAdditionalHttpHeaders = builder.mNeedAdditionalHttpHeaders;
    this.mConfigCallback = builder.mCallback;
    this.mTraceCallback = builder.mTbsTraceCallback;
    this.mLaunchOption = builder.mLaunchOption;
    this.mForbidX5Init = builder.mForbidX5Init;
  }

  public Context getAppContext() {
    return mAppContext;
  }

  /**
   * Returns the internal map itself, not a copy, so a caller's edits change this configuration.
   */
  public Map<String, String> getAppIdentifier() {
    return mAppIdentifier;
  }

  public String getAppId() {
    return mAppId;
  }

  public boolean isDebug() {
    return mDebug;
  }

  public WDWebX5.ConfigCallback getConfigCallback() {
    return mConfigCallback;
  }

  public ITbsTraceCallback getTbsTraceCallback() {
    return mTraceCallback;
  }

  public boolean needAdditionalHttpHeaders() {
    return mNeedAdditionalHttpHeaders;
  }

  public int getLaunchOption() {
    return mLaunchOption;
  }

  public boolean forbidX5Init() {
    return mForbidX5Init;
  }

  public static Builder newBuilder(Context appContext) {
    return new Builder(appContext);
  }

  public static class Builder {
    String mIdentifier;
    String mPackageName;
    String mAppId;
    boolean mDebug = false;
    WDWebX5.ConfigCallback mCallback;
    Context mAppContext;
    ITbsTraceCallback mTbsTraceCallback;
    boolean mNeedAdditionalHttpHeaders = false;
    int mLaunchOption = WDWebX5.LAUNCH_NORMAL;
    boolean mForbidX5Init = false;

    /**
     * The context is stored as given. Passing an Activity rather than the application context
     * keeps that Activity referenced for as long as the configuration lives.
     */
    public Builder(Context context) {
      mAppContext = context;
    }

    public Builder debug(boolean debug) {
      mDebug = debug;
      return this;
    }

    public Builder appId(String appId) {
      mAppId = appId;
      return this;
    }

    /**
     * Only the last pair set is kept, because the configuration stores at most one
     * package-to-identifier entry.
     */
    public Builder appIdentifier(String packageName, String identifier) {
      this.mPackageName = packageName;
      this.mIdentifier = identifier;
      return this;
    }

    public Builder configCallback(WDWebX5.ConfigCallback callback) {
      mCallback = callback;
      return this;
    }

    public Builder tbsTraceCallback(ITbsTraceCallback callback) {
      mTbsTraceCallback = callback;
      return this;
    }

    public Builder additionalHttpHeaders(boolean enable) {
      this.mNeedAdditionalHttpHeaders = enable;
      return this;
    }

    public Builder launchOption(int launchOption) {
      this.mLaunchOption = launchOption;
      return this;
    }

    public Builder forbidX5Init(boolean forbidX5Init) {
      this.mForbidX5Init = forbidX5Init;
      return this;
    }

    /**
     * Each call builds a new Configuration with its own map. The builder can be reused, and later
     * setter calls do not affect configurations already built.
     */
    public Configuration build() {
      return new Configuration(this);
    }
  }
}
