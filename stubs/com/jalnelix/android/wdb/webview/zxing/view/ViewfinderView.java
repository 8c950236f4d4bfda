// Stand-in for the QR scanner's viewfinder, whose camera preview is not in the tree: a plain
// dimmed view filling the capture screen.
package com.jalnelix.android.wdb.webview.zxing.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class ViewfinderView extends View {

    public ViewfinderView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(0x99, 0, 0, 0));
    }
}
