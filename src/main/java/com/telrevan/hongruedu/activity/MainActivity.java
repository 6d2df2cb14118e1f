/*
 * Hosts four tab fragments in R.id.contentPanel, switched by four radio buttons, and keeps one
 * visible by hiding and showing them rather than replacing them. On first creation it creates and
 * adds all four, tagged by class name; after recreation it looks them up by those tags, so they
 * are not added twice. The order of the fragments array (0 ShouYe, 1 ZiXun, 2 ShiPin, 3 Mine) is
 * the index used by onClick, showFragment and lastPosition. Without a stored token it also starts
 * StartPageActivity, and the back key needs two presses within 2000 ms to exit.
 */
package com.telrevan.hongruedu.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.fragment.MineFragment;
import com.telrevan.hongruedu.fragment.ShiPinFragment;
import com.telrevan.hongruedu.fragment.ShouYeFragment;
import com.telrevan.hongruedu.fragment.ZiXunFragment;
import com.telrevan.hongruedu.utils.PreferenceHelper;
import com.telrevan.hongruedu.utils.StringUtils;

/**
 * Use:项目主页面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener{

    private AppCompatRadioButton rbtnShouYe;
    private AppCompatRadioButton rbtnZiXun;
    private AppCompatRadioButton rbtnShiPing;
    private AppCompatRadioButton rbtnMine;

    private Fragment[] fragments = null;
    /**
     * Index into fragments of the fragment now shown; it starts at 0, matching the ShouYe fragment
     * that onCreate shows.
     */
    private int lastPosition;//上一次选择的位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This only starts StartPageActivity and does not finish this activity, so the rest of
        // onCreate still builds the tabs.
        if(StringUtils.isEmpty(PreferenceHelper.readString(mContext, "Login", "token"))) moveToNextPage(StartPageActivity.class);

        setContentView(R.layout.activity_main);

        // After recreation the fragment manager already holds the four fragments under their
        // class-name tags. Reusing them avoids stacking duplicates in the container, and showing
        // the first one again agrees with lastPosition being 0 on the new instance.
        if (savedInstanceState != null) {
            Log.e("qin", "fragment is exist!");
            ShouYeFragment shouYeFragment = (ShouYeFragment) getSupportFragmentManager().findFragmentByTag(ShouYeFragment.class.getName());
            ZiXunFragment ziXunFragment = (ZiXunFragment) getSupportFragmentManager().findFragmentByTag(ZiXunFragment.class.getName());
            ShiPinFragment shiPinFragment = (ShiPinFragment) getSupportFragmentManager().findFragmentByTag(ShiPinFragment.class.getName());
            MineFragment mineFragment = (MineFragment) getSupportFragmentManager().findFragmentByTag(MineFragment.class.getName());
            fragments = new Fragment[]{shouYeFragment, ziXunFragment, shiPinFragment, mineFragment};
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(ziXunFragment)
                    .hide(shiPinFragment)
                    .hide(mineFragment)
                    .show(shouYeFragment)
                    .commit();
        } else {
            Log.e("qin", "fragment isn't exist!");
            ShouYeFragment shouYeFragment = ShouYeFragment.newInstance();
            ZiXunFragment ziXunFragment = ZiXunFragment.newInstance();
            ShiPinFragment shiPinFragment = ShiPinFragment.newInstance();
            MineFragment mineFragment = MineFragment.newInstance();
            fragments = new Fragment[]{shouYeFragment, ziXunFragment, shiPinFragment, mineFragment};
            // Each fragment is added with its class name as its tag so that the restore branch can
            // find it; only index 0 is left visible.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.contentPanel, shouYeFragment, ShouYeFragment.class.getName())
                    .add(R.id.contentPanel, ziXunFragment, ZiXunFragment.class.getName())
                    .add(R.id.contentPanel, shiPinFragment, ShiPinFragment.class.getName())
                    .add(R.id.contentPanel, mineFragment, MineFragment.class.getName())
                    .hide(ziXunFragment)
                    .hide(shiPinFragment)
                    .hide(mineFragment)
                    .show(shouYeFragment)
                    .commit();
        }
        initToolbar();
    }

    @Override
    public void initToolbar() {
        initViews();
        setListener();
    }

    @Override
    public void initViews() {
        super.initViews();

        rbtnShouYe = $(R.id.rbtn_shouye);
        rbtnZiXun = $(R.id.rbtn_zixun);
        rbtnShiPing = $(R.id.rbtn_shiping);
        rbtnMine = $(R.id.rbtn_mine);

        rbtnMine.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }

    public void setListener(){
        rbtnShouYe.setOnClickListener(this);
        rbtnZiXun.setOnClickListener(this);
        rbtnShiPing.setOnClickListener(this);
        rbtnMine.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case checks only its own button and shows the fragment at the index matching that
        // tab's place in the fragments array.
        switch (v.getId()) {
            case R.id.rbtn_shouye:
                setButtonChecked(rbtnShouYe);
                showFragment(0);
                break;
            case R.id.rbtn_zixun:
                setButtonChecked(rbtnZiXun);
                showFragment(1);
                break;
            case R.id.rbtn_shiping:
                setButtonChecked(rbtnShiPing);
                showFragment(2);
                break;
            case R.id.rbtn_mine:
                setButtonChecked(rbtnMine);
                showFragment(3);
                break;
            default:
                break;
        }
    }

    public void showFragment (int location){
        // Tapping the current tab does nothing. Otherwise, for example with lastPosition 0 and
        // location 2, ShouYe is hidden, ShiPin is shown and lastPosition becomes 2.
        if (location != lastPosition) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(fragments[lastPosition])
                    .show(fragments[location])
                    .commit();
            lastPosition = location;/*隐藏上一次显示的碎片*/
        }
    }

    private void setButtonChecked(AppCompatRadioButton view) {
        // All four are cleared before the given one is checked, so only that button ends up
        // checked.
        rbtnShouYe.setChecked(false);
        rbtnZiXun.setChecked(false);
        rbtnShiPing.setChecked(false);
        rbtnMine.setChecked(false);
        view.setChecked(true);
    }

    private long mExitTime; /*上次点击的时间*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("TAG"," KeyCode=========================" + event.getKeyCode());
        boolean onKeyDown;
        // Every back press is consumed. mExitTime starts at 0, so the first press only toasts; a
        // second press within 2000 ms finishes the activity and ends the process.
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            if(System.currentTimeMillis() - mExitTime > 2000) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.sure_exit), Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            onKeyDown = true;
        } else {
            onKeyDown = super.onKeyDown(keyCode, event);
        }
        return onKeyDown;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
