/*
 * Common base for the app's screens. Each screen registers itself in the ActivityUtil stack when
 * created and leaves it when destroyed, and the first screen created sets up the shared
 * ImageLoader. Subclasses get typed view lookup, page navigation, a snackbar helper, a reusable
 * blocking wait dialog, and Post, which the fragments also reach through their host. In the shown
 * screens, a subclass sets its layout, then calls initToolbar, which goes on to initViews.
 */
package com.telrevan.hongruedu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.telrevan.hongruedu.utils.ActivityUtil;
import com.telrevan.hongruedu.utils.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Use:所有页面的基类
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Points at this same activity, kept as an Activity so that helpers needing either a context
     * or an activity can share one field.
     */
    protected Activity mContext;
    protected View rootView;
    protected ProgressDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Paired with removeActivity in onDestroy, so the stack holds only screens that are not
        // yet destroyed.
        ActivityUtil.getAppManager().addActivity(this);
        // ImageLoader is a process-wide singleton, so this check lets only the first screen run
        // init.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.getAppManager().removeActivity(this);
    }

    /**
     * Generic so callers can assign without a cast; the type is checked only at the assignment, so
     * a wrong target type throws ClassCastException there.
     */
    public <T extends View> T $(int id) {
        return findViewById(id);
    }

    public abstract void initToolbar();

    public void initViews() {
    }

    public Context getContext() {
        return mContext;
    }

    public void moveToNextPage(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void moveToNextPage(Class<?> cls, Bundle bundle) {
        startActivity(new Intent(this, cls).putExtras(bundle));
    }

    public void moveToNextPage(Class<?> cls, int flags) {
        startActivity(new Intent(this, cls).addFlags(flags));
    }

    public void showShortSnackBar(String msg) {
        // Anchored on the window's content view, so it works with any layout set by
        // setContentView.
        Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT).show();
    }

    public void showWaitDialog() {
        showWaitDialog("请稍候…");
    }

    public void showWaitDialog(String msg) {
        // Created once and then reused, so later calls only change the message. It is not
        // cancelable, so the user cannot back out of it and only dismissWaitDialog closes it.
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(this);
            waitDialog.setCancelable(false);
        }
        waitDialog.setMessage(msg);
        waitDialog.show();
    }

    public void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * POST 请求；设置了 http.proxyHost / http.proxyPort 时经由该代理
     */
    public void Post(String url, RequestParams params, TextHttpResponseHandler handler) {
        // A new client is made for each request. When http.proxyHost is set, the request goes
        // through that proxy. If http.proxyPort is unset the port is 80, and a non-numeric port
        // makes parseInt throw before anything is sent.
        AsyncHttpClient client = new AsyncHttpClient();
        String proxyHost = System.getProperty("http.proxyHost");
        if (!StringUtils.isEmpty(proxyHost)) {
            client.setProxy(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
        }
        // Passing this ties the request to this activity's context.
        client.post(this, url, params, handler);
    }
}
