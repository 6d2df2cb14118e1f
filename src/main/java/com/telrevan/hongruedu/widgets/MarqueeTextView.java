/*
 * TextView that always reports itself as focused. A marquee scrolls only while its view is focused
 * or selected, so text set to ellipsize as a marquee keeps moving.
 */
package com.telrevan.hongruedu.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Use:不需要焦点也一直滚动的跑马灯 TextView
 */
public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
