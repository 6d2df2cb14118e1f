/*
 * Shows the start screen, or sends the user straight to MainActivity when a login token is already
 * saved. Otherwise it offers register and login buttons that open their own screens. onCreate sets
 * the inflated layout before initViews, so the `$` lookups can find the buttons. Pressing Back
 * here ends the whole process.
 */
package com.telrevan.hongruedu.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.utils.ActivityUtil;
import com.telrevan.hongruedu.utils.PreferenceHelper;
import com.telrevan.hongruedu.utils.StringUtils;

public class StartPageActivity extends BaseActivity {

    private View main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main = LayoutInflater.from(this).inflate(R.layout.activity_start_page, null);
        setContentView(main);
        initViews();
    }

    @Override
    public void initToolbar() {

    }

    @Override
    public void initViews() {
        super.initViews();
        // A non-empty "token" in the "Login" preferences counts as signed in.
        if (!StringUtils.isEmpty(PreferenceHelper.readString(mContext, "Login", "token"))) {
            moveToNextPage(MainActivity.class);
            finish();
        }
        $(R.id.btn_register).setOnClickListener(v -> moveToNextPage(RegisterPageActivity.class));
        $(R.id.btn_login).setOnClickListener(v -> moveToNextPage(LoginPageActivity.class));
        ActivityUtil.getAppManager().finishActivity(MainActivity.class);
    }

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        Log.e("TAG", " KeyCode=========================" + event.getKeyCode());
        boolean flag = true;
        // Back finishes this screen and then calls System.exit(0). Any other key goes to the
        // default handling, and that result is returned.
        switch (KeyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                System.exit(0);
                return true;
            default:
                flag = super.onKeyDown(KeyCode, event);
                break;
        }
        return flag;
    }
}
