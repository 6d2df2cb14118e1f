/*
 * FrameLayout for use in XML layouts; it adds only the attribute-set constructor and measures like
 * a plain FrameLayout.
 */
package com.telrevan.hongruedu.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RatioFrameLayout extends FrameLayout {

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
