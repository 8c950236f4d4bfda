// Stand-in for the buyer app's empty/error view: an image, a label and a retry button.
package com.jalnelix.android.wdb.business.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EmptyView extends LinearLayout {

    private final ImageView image;
    private final TextView label;
    private final Button button;

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        image = new ImageView(context);
        label = new TextView(context);
        button = new Button(context);
        button.setVisibility(GONE);
        addView(image);
        addView(label);
        addView(button);
    }

    /** true: the view takes the touches of its whole area (nothing reaches the page below). */
    public void setEmptyArea(boolean emptyArea) {
        setClickable(emptyArea);
    }

    public void setLabelText(String text) {
        label.setText(text);
    }

    public void setImageResource(int resId) {
        image.setImageResource(resId);
    }

    public TextView getButtonView() {
        return button;
    }

    public void setRetryOnClickListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }
}
