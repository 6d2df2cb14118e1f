/*
 * Chained builder over AlertDialog. Each setter returns this, show builds and displays the dialog,
 * and dismiss closes the last one shown. Each button hands its listener this MessageBox, so a
 * handler can reach the dialog it came from.
 */
package com.telrevan.hongruedu.widgets;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Use:提示框，最多两个按钮
 */
public class MessageBox {

    public interface onClickListener {
        void onClick(MessageBox msgbox);
    }

    private final AlertDialog.Builder builder;
    /**
     * Null until show is called, so dismiss before show does nothing.
     */
    private AlertDialog dialog;

    public MessageBox(Activity activity) {
        builder = new AlertDialog.Builder(activity);
    }

    public MessageBox setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public MessageBox setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public MessageBox setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public MessageBox setButton1(String text, onClickListener listener) {
        // The platform closes the dialog after either button is clicked, so listeners need not
        // call dismiss.
        builder.setPositiveButton(text, (d, which) -> listener.onClick(this));
        return this;
    }

    public MessageBox setButton2(String text, onClickListener listener) {
        builder.setNegativeButton(text, (d, which) -> listener.onClick(this));
        return this;
    }

    public void show() {
        dialog = builder.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
