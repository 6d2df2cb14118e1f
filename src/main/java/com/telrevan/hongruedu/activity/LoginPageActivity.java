/*
 * Validates the phone number and password typed on the login screen and posts them to the server.
 * On a "true" status it stores the returned profile fields in the "Login" preferences, closes
 * every activity ActivityUtil tracks and opens MainActivity. onCreate inflates the layout and
 * calls initToolbar, which only delegates to initViews to bind the fields and listeners. Back,
 * whether from the icon or the hardware key, only finishes this page when other tracked activities
 * exist; otherwise it goes through exitApp's two-press confirmation. The forgot-password link
 * opens RegisterPageActivity in reset mode.
 */
package com.telrevan.hongruedu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.utils.ActivityUtil;
import com.telrevan.hongruedu.utils.PreferenceHelper;
import com.telrevan.hongruedu.utils.StringUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * Use:登录页面
 */
public class LoginPageActivity extends BaseActivity {

	private TextInputEditText etMobile;//手机号
	private TextInputEditText etPassword;//密码

	private String mobile = "";//手机号
	private String password = "";//密码


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_page);
		initToolbar();
	}

	@Override
	public void initToolbar() {
		initViews();
	}

	@Override
	public void initViews() {
		super.initViews();

		etMobile = $(R.id.et_mobile);
		etPassword = $(R.id.et_password);

		$(R.id.iv_toback).setOnClickListener(v -> {
			// When this is the only activity ActivityUtil tracks, finishing would leave nothing
			// open, so the tap goes through the two-press exit instead.
			if(ActivityUtil.getAppManager().getActivityCount() != 1){
				finish();
			}else {
				exitApp();
			}
		});
		$(R.id.btn_login).setOnClickListener(v -> {
			mobile = etMobile.getText().toString().trim();
			password = etPassword.getText().toString().trim();
			// The checks run in order: non-empty phone, phone format, non-empty password, then at
			// least six characters. The first failure shows its message and stops, so only input
			// that passes all four reaches requestLogin; for example a valid phone with "abc12"
			// fails on length.
			if(!StringUtils.isEmpty(mobile)){
				if(!StringUtils.isPhone(mobile)){
					showShortSnackBar(getResources().getString(R.string.right_phone));
					return;
				}else if(StringUtils.isEmpty(password)){
					showShortSnackBar(getResources().getString(R.string.input_pwd));
					return;
				}else if(password.length()<6){
					showShortSnackBar(getResources().getString(R.string.pwd_rules));
					return;
				}else {
					requestLogin();//网络请求
				}
			}else {
				showShortSnackBar(getResources().getString(R.string.phone_notnull));
			}
		});
		$(R.id.tv_forget_password).setOnClickListener(v -> { //点击忘记密码
			Bundle bundle = new Bundle();
			bundle.putString("title",getResources().getString(R.string.reset_pwd));
			// RegisterPageActivity reads this flag to pick the reset-password endpoint and to skip
			// opening WriteInformationActivity afterwards.
			bundle.putBoolean("register",false);//设置为false为重置密码，true为注册页
			moveToNextPage(RegisterPageActivity.class,bundle);
		});
	}

	/**
	 * 请求服务器登录
	 */
	private void requestLogin() {
		showWaitDialog(getResources().getString(R.string.logining));
		RequestParams params = new RequestParams();
		params.put("mobile",etMobile.getText().toString().trim());
		params.put("pwd",etPassword.getText().toString().trim());
		Post("http://203.0.113.42/api/index.php/app/user/Login", params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dismissWaitDialog();
				showShortSnackBar(getResources().getString(R.string.quest_fail));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				dismissWaitDialog();
				JSONObject object = JSON.parseObject(responseString);
				// The server message is shown whatever the status; only a "true" status goes on to
				// store the profile.
				showShortSnackBar(object.getString("message"));
				if(object.getString("status").equals("true")){
					JSONObject obj = JSON.parseObject(object.getString("data"));//取得data下的多有key
					PreferenceHelper.write(mContext, "Login", "token", obj.getString("token"));
					PreferenceHelper.write(mContext, "Login", "school", obj.getString("school"));
					PreferenceHelper.write(mContext, "Login", "username", obj.getString("username"));
					PreferenceHelper.write(mContext, "Login", "head_img", obj.getString("head_img"));
					PreferenceHelper.write(mContext, "Login", "major", obj.getString("major"));
					PreferenceHelper.write(mContext, "Login", "qq", obj.getString("qq"));
					PreferenceHelper.write(mContext, "Login", "mobile", obj.getString("mobile"));
					PreferenceHelper.write(mContext, "Login", "examination_major", obj.getString("examination_major"));
					// An empty examination_major or "-" marks the profile as incomplete and stores
					// is_activation "0"; any other value stores "1".
					if(StringUtils.isEmpty(obj.getString("examination_major")) || obj.getString("examination_major").equals("-")){
						//主要表示未填写完善个人信息
						PreferenceHelper.write(mContext, "Login", "is_activation","0");
					}else {
						PreferenceHelper.write(mContext, "Login", "is_activation","1");
					}
					// Closing all tracked activities first means MainActivity starts without this
					// login page or earlier pages behind it.
					ActivityUtil.getAppManager().finishAllActivity();
					moveToNextPage(MainActivity.class,Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}
			}
		});
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("TAG"," KeyCode=========================" + event.getKeyCode());
		boolean onkeyDown;
		// The back key is consumed here only while this is the sole tracked activity; otherwise
		// normal handling applies.
		if (ActivityUtil.getAppManager().getActivityCount() == 1 && keyCode== KeyEvent.KEYCODE_BACK) {
			exitApp();
			onkeyDown = true;
		}else {
			onkeyDown = super.onKeyDown(keyCode, event);
		}
		return onkeyDown;
	}

	private long mExitTime; //上次点击的时间
	public void exitApp() {
		// mExitTime starts at 0, so the first press always only shows the toast and records the
		// time. A second press within 2000 ms of that finishes the page and ends the process.
		if(System.currentTimeMillis() - mExitTime > 2000) {
			Toast.makeText(LoginPageActivity.this,R.string.sure_exit,Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			finish();
			System.exit(0);
		}
	}
}
