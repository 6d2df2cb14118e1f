/*
 * Lets the user change one profile field. The "type" extra picks the request key, the "content"
 * extra fills the box, and Save posts the trimmed text together with the saved login token. On a
 * "true" status the new value is also written to the "Login" preferences under the same key and
 * handed back to the caller before the screen closes. Any other status leaves the screen open with
 * the server's message shown.
 */
package com.telrevan.hongruedu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.utils.PreferenceHelper;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * Use:修改一项个人信息（姓名、专业、QQ、学校），结果以 "result" 返回
 */
public class EditActivity extends BaseActivity {

    private EditText etContent;
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        initToolbar();
    }

    @Override
    public void initToolbar() {
        ((TextView) $(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        $(R.id.iv_toback).setOnClickListener(v -> finish());
        // The type constants come from UserInformationActivity. The chosen name serves as both the
        // request parameter and the preference key written on success.
        switch (getIntent().getIntExtra("type", 0)) {
            case UserInformationActivity.TYPE_NAME:
                key = "username";
                break;
            case UserInformationActivity.TYPE_MAJOR:
                key = "major";
                break;
            case UserInformationActivity.TYPE_QQ:
                key = "qq";
                break;
            case UserInformationActivity.TYPE_SCHOOL:
                key = "school";
                break;
        }
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        etContent = $(R.id.et_content);
        etContent.setText(getIntent().getStringExtra("content"));
        // The text is trimmed, so leading or trailing spaces never reach the server or the
        // preferences.
        $(R.id.btn_save).setOnClickListener(v -> requestModify(etContent.getText().toString().trim()));
    }

    private void requestModify(String value) {
        RequestParams params = new RequestParams();
        // readString returns "" when no token is saved, so the request still goes out, with an
        // empty token.
        params.put("token", PreferenceHelper.readString(mContext, "Login", "token"));
        params.put(key, value);
        Post("http://203.0.113.10/hrjy/index.php/app/user/ModifiedInformation", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showShortSnackBar(getString(R.string.quest_fail));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject object = JSON.parseObject(responseString);
                showShortSnackBar(object.getString("message"));
                // status is compared as the string "true", not as a boolean.
                if (object.getString("status").equals("true")) {
                    // Keeps the stored profile in step with the server, so other readers of
                    // "Login" see the new value.
                    PreferenceHelper.write(mContext, "Login", key, value);
                    setResult(RESULT_OK, new Intent().putExtra("result", value));
                    finish();
                }
            }
        });
    }
}
