/*
 * A horizontal warning bar with a light background and one warning text view, inflated from its
 * layout and kept hidden until something makes it visible.
 */
package com.jalnelix.android.wdb.webview.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnelix.android.wdb.webview.R;

public class TopSnackBar extends LinearLayout{
    private TextView warningText;

    private AnimationEndListener animationEndListener;

    public TopSnackBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public TopSnackBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.parseColor("#FEF6ED"));
        inflate(getContext(), R.layout.wdb_webview_warning, this);
        warningText = (TextView) findViewById(R.id.tv_webview_warning);
        // Starts as GONE, so it takes no space in its parent until shown.
        setVisibility(GONE);
    }

    private boolean dismissed = false;

    /**
     * Only stores the listener; nothing in this class calls it.
     */
    public void setAnimationEnd(AnimationEndListener animationEndListener){
        this.animationEndListener = animationEndListener;
    }

    public interface AnimationEndListener{
    }
}
