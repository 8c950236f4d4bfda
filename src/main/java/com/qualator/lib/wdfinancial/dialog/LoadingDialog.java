/*
 * Re-exports the parent dialog under this package; the constructor is private, so instances come
 * only from create.
 */
package com.qualator.lib.wdfinancial.dialog;

import android.content.Context;

/**
 * 加载框, 即 webview.dialog.LoadingDialog
 */

public class LoadingDialog extends webview.dialog.LoadingDialog {

    private LoadingDialog(Context context) {
        super(context);
    }

    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }
}
