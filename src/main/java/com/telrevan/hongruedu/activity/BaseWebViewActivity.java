/*
 * Shows a bundled HTML page under a title passed in the intent. onCreate sets the layout, and
 * initToolbar sets the title and back button and then calls initViews, which loads the page.
 */
package com.telrevan.hongruedu.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.telrevan.hongruedu.R;

/**
 * Use:以 "title" 为标题显示第 "position" 个页面（assets/page{position}.html）
 */
public class BaseWebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_web_view);
        initToolbar();
    }

    @Override
    public void initToolbar() {
        ((TextView) $(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        $(R.id.iv_toback).setOnClickListener(v -> finish());
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        WebView webView = $(R.id.webView);
        webView.loadUrl("file:///android_asset/page" + getIntent().getIntExtra("position", 0) + ".html");
    }
}
