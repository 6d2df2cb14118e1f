/*
 * Base for the app's fragments. It keeps the host activity from onAttach and passes snackbar
 * messages and POST requests on to it, so every host must be a BaseActivity. View lookups go
 * through the fragment's own view, so $ and setTitle only work after onCreateView has returned a
 * view.
 */
package com.telrevan.hongruedu.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.activity.BaseActivity;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

/**
 * Use:所有碎片的基类，提示与网络请求交给所在的 BaseActivity
 */
public class BaseFragment extends Fragment {

    protected Activity mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set on attach, so it is null before the fragment is attached.
        mContext = (Activity) context;
    }

    public <T extends View> T $(int id) {
        return getView().findViewById(id);
    }

    public void initToolbar() {
    }

    public void initViews() {
    }

    public void setTitle(String title) {
        ((TextView) $(R.id.tv_title)).setText(title);
    }

    public void showShortSnackBar(String msg) {
        ((BaseActivity) mContext).showShortSnackBar(msg);
    }

    public void Post(String url, RequestParams params, TextHttpResponseHandler handler) {
        ((BaseActivity) mContext).Post(url, params, handler);
    }
}
