// Stand-in for the buyer app's common dialog: an alert with a title, a text and one button.
package com.jalnelix.android.wdb.business.ui.origin;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class CommonDialog {

    private CharSequence title;
    private CharSequence body;
    private CharSequence buttonText;
    private View.OnClickListener listener;

    public static CommonDialog newInstance() {
        return new CommonDialog();
    }

    public CommonDialog setTitleTextById(Context context, int resId) {
        title = context.getText(resId);
        return this;
    }

    public CommonDialog setBodyTextById(Context context, int resId) {
        body = context.getText(resId);
        return this;
    }

    public CommonDialog setCommonButtonText(String text) {
        buttonText = text;
        return this;
    }

    public CommonDialog setCommonListener(View.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void showDialog(Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(body)
                .setPositiveButton(buttonText, null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }
}
