/*
 * Extends IPlugin, so such a plugin also declares a module and identifiers like any other.
 */
package com.qualator.lib.wdjsbridge.interfaces;

import android.content.Intent;

/*
 * 需要接收 Activity.onActivityResult() 的插件
 */
public interface IActivityPlugin extends IPlugin {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
