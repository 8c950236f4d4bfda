/*
 * Requests the camera permission on behalf of a caller and reports the answer through its result
 * code, finishing right away when the permission is already held. Context, theme, lifecycle and
 * activity-start calls are forwarded to a PluginPresenter, and finishing or starting other
 * activities is recorded with ActivityStore.
 */
package com.qualator.lib.wdjsbridge.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.vidan.android.navtomain.ActivityStore;
import com.qualator.framework.bundle.PluginPresenter;
import com.yl.lib.privacy_proxy.PrivacyPermissionProxy;

public class CameraPermissionActivity extends AppCompatActivity {
  PluginPresenter presenter = new PluginPresenter(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    presenter.onCreate();
    super.onCreate(savedInstanceState);

    // Below API 23, permissions are granted at install time, so there is nothing to ask.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (checkSelfPermission(Manifest.permission.CAMERA)
          == PackageManager.PERMISSION_DENIED) { // 用户权限被拒绝
        // Request code 10000 must match the check in onRequestPermissionsResult.
        PrivacyPermissionProxy.Proxy.requestPermissions(
            this,
            new String[] {Manifest.permission.CAMERA},
            10000); // 申请相机权限
      } else { // 用户权限允许
        // Finishing without setResult leaves the default result code 0, the same code the result
        // handler below sets for a grant.
        finish();
      }
    } else { // 系统权限允许
      finish();
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Results for any other request code finish the activity without setting a result. An empty
    // grantResults array, as when the request is interrupted, counts as denied.
    if (requestCode == 10000) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // 0 means granted and -1 means denied; these are the raw values of the framework's
        // RESULT_CANCELED and RESULT_OK, so callers must compare against the numbers, not the
        // constants' meanings.
        setResult(0);
      } else {
        setResult(-1);
      }
    }
    finish();
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // The presenter wraps the base context before the activity uses it.
    super.attachBaseContext(presenter.createContext(newBase));
  }

  @Override
  public void finish() {
    super.finish();
    ActivityStore.detectAppTask(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    presenter.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    presenter.onPause();
  }

  @Override
  public void setTheme(int resid) {
    int newResid = presenter.getTheme(resid);
    // A presenter theme of 0 means no override, so the requested theme is kept.
    super.setTheme(newResid != 0 ? newResid : resid);
  }

  @Override
  public void startActivities(Intent[] intents, Bundle options) {
    super.startActivities(intents, options);
    ActivityStore.recordStartNext(this);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    presenter.startActivityForResult(intent);
    super.startActivityForResult(intent, requestCode);
    ActivityStore.recordStartNext(this);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
    presenter.startActivityForResult(intent);
    super.startActivityForResult(intent, requestCode, options);
  }

  @Override
  public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
    // Unlike the other start methods, the start is recorded before the superclass call.
    ActivityStore.recordStartNext(this);
    return super.startActivityIfNeeded(intent, requestCode, options);
  }
}
