// Stand-in for the maker's icon-font view: a text view showing the glyph given as an HTML entity.
package com.jalnelix.android.lib.vicon;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class VIcon extends AppCompatTextView {

    public VIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** data: e.g. "&#xe72e;". */
    public void setIconData(String data) {
        setText(Html.fromHtml(data));
    }
}
