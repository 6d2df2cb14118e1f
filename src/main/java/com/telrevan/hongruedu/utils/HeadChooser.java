/*
 * Shows a full-width drop-down under an anchor view, offering camera and photo choices, and closes
 * it on request. One static field holds the window, so only one is tracked at a time.
 */
package com.telrevan.hongruedu.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.telrevan.hongruedu.R;

/**
 * Use:选择头像来源（拍照/相册）的弹出窗
 */
public class HeadChooser {

    private static PopupWindow window;

    public static void showPulldownWindow(Context context, View anchor, View.OnClickListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.head_chooser, null);
        // Both choices share one listener, which must tell them apart by view id, camera or photo;
        // tapping a choice does not close the window here.
        view.findViewById(R.id.camera).setOnClickListener(listener);
        view.findViewById(R.id.photo).setOnClickListener(listener);
        // Focusable, and with outside touch enabled, a tap outside the window or Back closes it.
        window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        window.showAsDropDown(anchor);
    }

    public static void DissmissWindow() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        // Cleared even when the window was already hidden, so the static field never keeps a
        // closed window or its context.
        window = null;
    }
}
