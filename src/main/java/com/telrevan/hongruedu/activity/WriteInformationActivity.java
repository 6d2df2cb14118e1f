/*
 * Collects the four profile fields after registration. It posts them, along with the mobile and
 * password already stored in the "Login" preferences, to the same modify endpoint that
 * EditActivity uses. The server's message is always shown. Only a "true" status opens the login
 * screen and closes this one.
 */
package com.telrevan.hongruedu.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.utils.PreferenceHelper;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * Use:注册后完善个人信息，完成后去登录
 */
public class WriteInformationActivity extends BaseActivity {

    private EditText username, school, major, qq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_information);
        initToolbar();
    }

    @Override
    public void initToolbar() {
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        username = $(R.id.et_username);
        school = $(R.id.et_school);
        major = $(R.id.et_major);
        qq = $(R.id.et_qq);
        $(R.id.btn_submit).setOnClickListener(v -> requestSubmit());
    }

    private void requestSubmit() {
        RequestParams params = new RequestParams();
        // The account is identified by mobile and password rather than by a token.
        params.put("mobile", PreferenceHelper.readString(mContext, "Login", "mobile"));
        params.put("pwd", PreferenceHelper.readString(mContext, "Login", "password"));
        params.put("username", username.getText().toString().trim());
        params.put("school", school.getText().toString().trim());
        params.put("major", major.getText().toString().trim());
        params.put("qq", qq.getText().toString().trim());
        Post("http://203.0.113.10/hrjy/index.php/app/user/ModifiedInformation", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showShortSnackBar(getString(R.string.quest_fail));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject object = JSON.parseObject(responseString);
                showShortSnackBar(object.getString("message"));
                // On any other status nothing is stored and the fields stay filled, so the user
                // can submit again.
                if (object.getString("status").equals("true")) {
                    moveToNextPage(LoginPageActivity.class);
                    finish();
                }
            }
        });
    }
}
