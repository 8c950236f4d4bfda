// Stand-in for the buyer app's share dialog: lists the share channels; the one the user picks is
// reported to the listener.
package com.jalnelix.android.wdb.share.view;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class ShareDialog {

    private final AlertDialog dialog;

    public interface OnShareListener {
        void onShare(int type);
    }

    public static class ShareItem {
        public final int type;

        ShareItem(int type) {
            this.type = type;
        }
    }

    public static ShareItem getShareItem(int type) {
        return new ShareItem(type);
    }

    public ShareDialog(Context context, final ShareItem[] items, final OnShareListener listener, int style) {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = "channel " + items[i].type;
        }
        dialog = new AlertDialog.Builder(context)
                .setItems(names, (d, which) -> listener.onShare(items[which].type)).create();
    }

    public void show() {
        dialog.show();
    }
}
