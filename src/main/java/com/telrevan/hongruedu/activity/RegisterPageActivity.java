/*
 * One screen serves both registration and password reset, chosen by the "register" extra (true by
 * default), and an optional "title" extra replaces the page title. The user asks for a
 * verification code, which starts a 60-second countdown on the get-code text, then submits phone,
 * password and code to the Register or ForgetPassword endpoint according to that flag. On a "true"
 * status the phone and password are stored in the "Login" preferences; registration then opens
 * WriteInformationActivity, and both modes finish this page. isGetCode is set by the code-request
 * response and read on the next get-code tap.
 */
package com.telrevan.hongruedu.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.utils.L;
import com.telrevan.hongruedu.utils.PreferenceHelper;
import com.telrevan.hongruedu.utils.StringUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * Use:注册
 */
public class RegisterPageActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvGetCode;//获取验证码
	private TextView tvTitle;

	private TextInputEditText etMobile;//手机号
	private TextInputEditText etPassword;//密码
	private TextInputEditText etIndentifyCode;//验证码

	private Button btn;

	private TimeCount time;//设置倒计时

	private String mobile;//手机号
	private String password;//密码
	private String indentifyCode;//验证码

	private String title;
	/**
	 * Becomes true only when a code request answers with status "1"; later get-code taps read it
	 * to lock the phone field.
	 */
	private boolean isGetCode = false;

	/**
	 * True selects the Register endpoint and the follow-up to WriteInformationActivity; false
	 * selects ForgetPassword. It stays true when no extra is given.
	 */
	private boolean register = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_page);
		initToolbar();
	}

	private void setListener() {
		tvGetCode.setOnClickListener(this);
		btn.setOnClickListener(this);
	}

	@Override
	public void initViews() {
		super.initViews();

		etMobile = $(R.id.et_mobile);
		etPassword = $(R.id.et_password);
		etIndentifyCode = $(R.id.et_indentify_code);

		tvGetCode = $(R.id.tv_getCode);
		tvTitle = $(R.id.tv_title);
		$(R.id.iv_toback).setOnClickListener(v -> finish());
		btn = $(R.id.btn_login);
	}

	@Override
	public void initToolbar() {
		initViews();
		// Extras are null when the page is started without a bundle. The title is guarded here,
		// and the try below catches the NullPointerException from getBoolean, which leaves
		// register true.
		if(getIntent().getExtras() != null)
			title = getIntent().getExtras().getString("title");
		if(!StringUtils.isEmpty(title)) tvTitle.setText(title);
		try {
			register = getIntent().getExtras().getBoolean("register",true );
		} catch (Exception e) {
			e.printStackTrace();
		}
		setListener();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_login://验证填写信息，如果没有问题，则提交注册
				password = etPassword.getText().toString().trim();
				indentifyCode = etIndentifyCode.getText().toString().trim();
				mobile = etMobile.getText().toString().trim();

				// Same checks as the login page, followed by two more: the password may hold only
				// ASCII letters and digits, and the code must be non-empty. For example "abc 123"
				// passes the length check but fails the pattern because of the space.
				if (!StringUtils.isEmpty(mobile)) {
					if (!StringUtils.isPhone(mobile)) {
						showShortSnackBar(getResources().getString(R.string.right_phone));
						return;
					} else if (StringUtils.isEmpty(password)) {
						showShortSnackBar(getResources().getString(R.string.input_pwd));
						return;
					} else if (password.length() < 6) {
						showShortSnackBar(getResources().getString(R.string.pwd_rules));
						return;
					} else if (!password.matches("[a-zA-Z0-9]*")) {
						showShortSnackBar("您设置的密码中包含非法字符");
						return;
					} else if(StringUtils.isEmpty(indentifyCode)) {
						showShortSnackBar("一定要输入验证码哦！！");
						return;
					} else {
						requestRegister(mobile, password, indentifyCode);
					}
				} else {
					showShortSnackBar(getResources().getString(R.string.phone_notnull));
				}
				break;
			case R.id.tv_getCode://获取验证码
				mobile = etMobile.getText().toString().trim();
				if (!StringUtils.isEmpty(mobile)) {
					if (!StringUtils.isPhone(mobile)) {
						showShortSnackBar(getResources().getString(R.string.right_phone));
						return;
					} else {
						// isGetCode changes only in the asynchronous response, so the lock
						// reflects the previous request; on the first tap the field stays enabled
						// even if that request then succeeds.
						if (isGetCode) {
							etMobile.setEnabled(false);
						} else {
							etMobile.setEnabled(true);
						}
						getCodeMenthod(mobile);
					}
				} else {
					showShortSnackBar(getResources().getString(R.string.phone_notnull));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 提交注册
	 */
	private void requestRegister(String mobile, String password,String indentifyCode) {

		RequestParams params = new RequestParams();
		params.put("mobile",mobile);
		params.put("pwd",password);
		params.put("code",indentifyCode);


		Post((register ? "http://203.0.113.42/api/index.php/app/user/Register" :
				"http://203.0.113.42/api/index.php/app/user/ForgetPassword"), params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				L.e(responseString);
				showShortSnackBar(getResources().getString(R.string.quest_fail));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				L.e(responseString);
				JSONObject object = JSON.parseObject(responseString);
				showShortSnackBar(object.getString("message"));
				// The stored mobile and password are the arguments passed in, that is, the trimmed
				// values validated in onClick.
				if(object.getString("status").equals("true")){
					PreferenceHelper.write(mContext,"Login","mobile",mobile);
					PreferenceHelper.write(mContext,"Login","password",password);

					// Only registration goes on to WriteInformationActivity; in reset mode the
					// page simply closes.
					if(register)
						moveToNextPage(WriteInformationActivity.class);
					finish();
				}
			}
		});
	}

	/**
	 * 倒计时，技术完成后可以再次获取验证码
	 * @param mobile
	 */
	private void getCodeMenthod(String mobile) {
		if (StringUtils.isEmpty(mobile))
			return;
		//倒计时
		if (time != null) {
			time.cancel();
		}
		time = new TimeCount(60000, 1000);//设置两个系数，总共的时间和回调的时间，单位毫秒
		time.start();

		//请求网络获取验证码
		sendRequestCode(mobile);
	}
	/**
	 * 发送验证码请求
	 * @param mobile
	 */
	private void sendRequestCode(String mobile) {
		RequestParams params = new RequestParams();
		params.put("mobile",mobile);

		Post("http://203.0.113.42/api/index.php/app/user/GetVerifyCode", params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				showShortSnackBar(getResources().getString(R.string.quest_fail));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				L.e(responseString);
				JSONObject object = JSON.parseObject(responseString);
				showShortSnackBar(object.getString("message"));
				// This response marks success with "1", unlike the "true" status checked for login
				// and registration.
				if(object.getString("status").equals("1")) isGetCode = true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so that it does not keep updating the views of a destroyed activity.
		if (time != null) time.cancel();
	}

	/**
	 * 倒计时
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {//计时完毕时触发
			// When the countdown ends, the text changes and the view becomes clickable again, so a
			// new code can be requested.
			tvGetCode.setText("重新发送");
			tvGetCode.setClickable(true);
			time.cancel();
		}

		@Override
		public void onTick(long millisUntilFinished) {//计时过程显示
			// While counting down, get-code cannot be clicked and shows whole seconds left by
			// integer division; for example 45300 ms left shows "重新获取(45s)".
			tvGetCode.setClickable(false);
			tvGetCode.setText("重新获取(" + millisUntilFinished / 1000 + "s)");
		}
	}

}
