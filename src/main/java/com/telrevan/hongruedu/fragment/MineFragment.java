/*
 * Builds the "mine" profile tab: it shows the stored user name, exam major and avatar, and wires
 * rows for card activation, password change, company info, logout, update check, cache clearing
 * and profile details. Every value shown is read from the "Login" preference group, and it is read
 * again on each resume, so screens that rewrite those preferences are reflected on return. Setup
 * runs as a chain: onActivityCreated, then initToolbar, then initViews, which binds the views,
 * attaches listeners and fills the views once. Network actions post form parameters and handle the
 * JSON reply in text response callbacks. One shared dialog field links the activation and password
 * dialog to the callbacks that close it.
 */
package com.telrevan.hongruedu.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.activity.BaseWebViewActivity;
import com.telrevan.hongruedu.activity.LoginPageActivity;
import com.telrevan.hongruedu.activity.UserInformationActivity;
import com.telrevan.hongruedu.utils.ActivityUtil;
import com.telrevan.hongruedu.utils.DataCleaner;
import com.telrevan.hongruedu.utils.GetVersionUtils;
import com.telrevan.hongruedu.utils.L;
import com.telrevan.hongruedu.utils.PreferenceHelper;
import com.telrevan.hongruedu.utils.StringUtils;
import com.telrevan.hongruedu.widgets.RoundImageView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;

/**
 * 我的
 */
public class MineFragment extends BaseFragment {

    /**
     * Set by newInstance; each call replaces it with the newest fragment.
     */
    private static MineFragment instance = null;
    private TextView tvUserName;
    private RoundImageView headImg;
    private TextView tvProfessional;
    /**
     * Holds the activation or password dialog most recently built by showActivateVipDialog,
     * because the request callbacks close it only after the server reports success. Each new
     * dialog overwrites it, so a callback closes the latest one shown.
     */
    private Dialog dialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with no parent, so the layout is not attached here and its root layout
        // parameters from XML are not applied.
        return inflater.inflate(R.layout.fragment_mine, null);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding starts here and not in onCreateView, so the fragment's view already exists when
        // initViews looks up its children.
        initToolbar();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        // initViews is reached only through this override, so view wiring happens once for each
        // activity creation.
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        tvUserName = $(R.id.tv_username);
        headImg = $(R.id.headImg);
        tvProfessional = $(R.id.tv_professional);

        $(R.id.rll_activate_vip).setOnClickListener(v -> {
            // A stored "1" means the card is already active, and the user only sees a notice. Any
            // other value opens the dialog in activation mode.
            if(PreferenceHelper.readString(mContext, "Login", "is_activation").equals("1")) {
                showShortSnackBar(mContext.getString(R.string.is_vip));
            } else {
                showActivateVipDialog(1);
            }
        });

        $(R.id.changePsw).setOnClickListener(v -> {
            // Mode 2 reuses the activation dialog layout with password labels.
            showActivateVipDialog(2);
        });

        $(R.id.rll_companyInfo).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), BaseWebViewActivity.class);
            intent.putExtra("title", getResources().getString(R.string.companyInfo));
            // The web view activity receives a title plus the fixed position extra 8.
            intent.putExtra("position", 8);
            startActivity(intent);
        });

        $(R.id.exit).setOnClickListener(v -> {
            new AlertDialog.Builder(getActivity())
                    .setMessage("确定退出当前账号吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), LoginPageActivity.class);
                            // The stored login values are wiped before the login screen starts, so
                            // no old token or name survives the logout.
                            PreferenceHelper.clean(mContext, "Login");
                            startActivity(intent);
                            ActivityUtil.getAppManager().finishActivity();
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        });

        $(R.id.version).setOnClickListener(v -> {
            // Disabled so that repeated taps cannot start parallel checks. Each reply branch
            // below, and dialogUpdate, turns it back on.
            v.setEnabled(false);
            requestUpdateVersion();
        });

        $(R.id.clearData).setOnClickListener(v -> {
            try {
                clearData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        $(R.id.information).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), UserInformationActivity.class));
        });
        // Fills the views from preferences right after wiring. onResume repeats this later.
        upDateViews();
    }

    /**
     * @Description 新版本检测
     */
    private void requestUpdateVersion() {
        RequestParams params = new RequestParams();
        // Sends the installed version code so the server can decide whether a newer build exists.
        params.put("version_num", GetVersionUtils.getVersionCode(mContext));
        params.put("system", "android");
        Post("http://203.0.113.1/hrjy/index.php/app/Topic/Version", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                L.e(responseString);
                $(R.id.version).setEnabled(true);
                showShortSnackBar("网络异常，连接失败！！");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                L.e(responseString);
                JSONObject object = JSON.parseObject(responseString);
                if (object.getBoolean("status")) {
                    // An empty or "[]" data field means the server has no newer build.
                    if(StringUtils.isEmpty(object.getString("data")) || object.getString("data").equals("[]")) {
                        $(R.id.version).setEnabled(true);
                        showShortSnackBar("当前已是最新版本!   版本为：" + GetVersionUtils.getVersionName(getActivity()));
                        return;
                    }
                    int versionCode = GetVersionUtils.getVersionCode(getActivity());
                    // The data field is parsed again as JSON, and its "android" entry is parsed
                    // once more to reach version_num and url.
                    JSONObject obj = JSON.parseObject(JSON.parseObject(object.getString("data")).getString("android"));
                    String versionNum = obj.getString("version_num");
                    String newVersionUrl = obj.getString("url");
                    // A dialog appears only when the server number is strictly greater. For
                    // example, with installed code 5, a server value of "6" shows the update
                    // dialog, while "5" or "4" shows the up-to-date notice.
                    if (Integer.parseInt(versionNum) != versionCode && Integer.parseInt(versionNum) > versionCode) {
                        dialogUpdate(newVersionUrl);
                    } else {
                        $(R.id.version).setEnabled(true);
                        showShortSnackBar("当前已是最新版本!   版本为：" + GetVersionUtils.getVersionName(getActivity()));
                    }
                } else {
                    $(R.id.version).setEnabled(true);
                    // When the status is false, the server's own message is shown.
                    showShortSnackBar(object.getString("message"));
                }
            }
        });
    }

    /**
     * 版本更新 dialog
     */
    private void dialogUpdate(final String newVersionUrl) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled, so the user must choose update or cancel.
        builder.setCancelable(false);
        builder.setTitle(R.string.find_new_version);
        builder.setMessage(R.string.is_update);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The download address is opened with ACTION_VIEW, so whichever app handles that
                // URI takes over.
                Uri content_url = Uri.parse(newVersionUrl);
                intent.setData(content_url);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
        // The button is turned on again once the dialog is shown, because show does not wait for
        // the user's choice.
        $(R.id.version).setEnabled(true);
    }

    private void upDateViews() {
        String username = PreferenceHelper.readString(mContext, "Login", "username");
        // The name is chosen in three cases: a stored name is shown as is; no name with a stored
        // token shows the generic username text; no name and no token shows the not-logged-in
        // text.
        tvUserName.setText(StringUtils.isEmpty(username)?mContext.getString(R.string.no_login):username);
        if(!StringUtils.isEmpty(PreferenceHelper.readString(mContext, "Login", "token"))) {
            if(StringUtils.isEmpty(username)) {
                tvUserName.setText(mContext.getString(R.string.username));
            }
        }
        String major = PreferenceHelper.readString(mContext, "Login", "examination_major");
        // The major is placed into a formatted resource string, with "-" standing in when it is
        // empty.
        tvProfessional.setText(getResources().getString(R.string.baokaozhuanye, StringUtils.isEmpty(major)?"-":major));
        String head_img = PreferenceHelper.readString(mContext, "Login", "head_img");
        // The stored head_img value is a path joined onto the server base address; an empty value
        // leaves only the base address.
        ImageLoader.getInstance().displayImage("http://203.0.113.1/hrjy" + head_img, headImg);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every return to this tab, so values changed by activation or the profile
        // screen appear here.
        upDateViews();
    }

    public void clearData() throws Exception {
        // This local dialog hides the shared field, so the request callbacks never touch it.
        final Dialog dialog = new Dialog(getContext(), R.style.MyDialogStyle);
        View view = getLayoutInflater(null).inflate(R.layout.clear_dialog_layout, null);
        TextView content = view.findViewById(R.id.content);
        // Both "OK" and "0K" count as nothing to clear, and the prompt then says so.
        final String size = DataCleaner.getTotalCacheSize(getContext());
        if(!size.equals("OK") && !size.equals("0K")) {
            content.setText("确定要清除" + size + "缓存吗？");
        } else {
            content.setText("亲，没有缓存");
        }
        view.findViewById(R.id.sureBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataCleaner.clearAllCache(getContext());
                // The reported amount is the size measured when the dialog opened, not after
                // clearing.
                showShortSnackBar("成功清除" + size + "缓存");
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        // Only the two buttons can close it, not a touch outside.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showActivateVipDialog(final int type) {
        dialog = new Dialog(getContext(), R.style.MyDialogStyle);
        View view = getLayoutInflater(null).inflate(R.layout.vip_dialog_layout, null);
        TextView dialogTitle = view.findViewById(R.id.dialogTitle);
        final EditText number = view.findViewById(R.id.number);
        final EditText psw = view.findViewById(R.id.psw);
        // Mode 2 reuses both fields: the first takes the old password and the second the new one.
        // Mode 1 switches the first field to plain text for the card number.
        if(type == 2) {
            dialogTitle.setText(R.string.edit_pwd);
            number.setHint(R.string.old_pwd);
            psw.setHint(R.string.new_pwd);
        } else {
            number.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        view.findViewById(R.id.sureBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(type == 2) {
                    String old_pwd = number.getText().toString().trim();
                    String new_pwd = psw.getText().toString().trim();
                    if(StringUtils.isEmpty(old_pwd)) {
                        showShortSnackBar("请输入旧密码！！");
                    } else if(StringUtils.isEmpty(new_pwd)) {
                        showShortSnackBar("请输入新密码！！");
                    } else if(new_pwd.length() < 6) {
                        showShortSnackBar(mContext.getString(R.string.pwd_rules));
                    }else if (!new_pwd.matches("[a-zA-Z0-9]*")) { // 密码只允许字母和数字
                        showShortSnackBar("您输入的新密码中包含非法字符");
                    } else {
                        requestModifyPassword(old_pwd, new_pwd);
                    }
                } else {
                    String member_num = number.getText().toString().trim();
                    String member_pwd = psw.getText().toString().trim();
                    // Card number and card password are only checked for being empty; the server
                    // judges their format.
                    if(StringUtils.isEmpty(member_num)) {
                        showShortSnackBar("请输入会员卡卡号！！");
                    } else if(StringUtils.isEmpty(member_pwd)) {
                        showShortSnackBar("请输入会员卡密码！！");
                    } else {
                        requestActivationMember(member_num, member_pwd);
                    }
                }
            }
        });
        view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * @param member_num
     * @param member_pwd
     * @Description 会员卡激活
     */
    private void requestActivationMember(String member_num, String member_pwd) {
        RequestParams params = new RequestParams();
        // The stored token identifies the user to the activation endpoint.
        params.put("token", PreferenceHelper.readString(mContext, "Login", "token"));
        params.put("member_num", member_num);
        params.put("member_pwd", member_pwd);
        Post("http://203.0.113.1/hrjy/index.php/app/user/ActivationMember", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showShortSnackBar(mContext.getString(R.string.quest_fail));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                L.e(responseString);
                JSONObject object = JSON.parseObject(responseString);
                // The server message is shown whether the request succeeded or failed.
                showShortSnackBar(object.getString("message"));
                // Status is compared here as the text "true", while the version check reads it as
                // a boolean.
                if(object.getString("status").equals("true")) {
                    JSONObject obj = JSON.parseObject(object.getString("data"));
                    PreferenceHelper.write(mContext, "Login", "examination_major", obj.getString("examination_major"));
                    // The activation flag is derived from the returned major: empty or "-" stores
                    // "0", anything else stores "1". That flag decides the branch taken when the
                    // activation row is tapped.
                    if(StringUtils.isEmpty(obj.getString("examination_major")) || obj.getString("examination_major").equals("-")) {
                        PreferenceHelper.write(mContext, "Login", "is_activation", "0");
                    } else {
                        PreferenceHelper.write(mContext, "Login", "is_activation", "1");
                    }
                    // On failure the dialog stays open so the user can correct the card details.
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * 修改密码
     * @param old_pwd
     * @param new_pwd
     */
    private void requestModifyPassword(String old_pwd, String new_pwd) {
        RequestParams params = new RequestParams();
        // The password change is tied to the stored token together with the old password.
        params.put("token", PreferenceHelper.readString(mContext, "Login", "token"));
        params.put("old_pwd", old_pwd);
        params.put("new_pwd", new_pwd);
        Post("http://203.0.113.1/hrjy/index.php/app/user/ModifyPassword", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showShortSnackBar(mContext.getString(R.string.quest_fail));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                L.e(responseString);
                JSONObject object = JSON.parseObject(responseString);
                showShortSnackBar(object.getString("message"));
                if(object.getString("status").equals("true")) {
                    dialog.dismiss();
                    // After a successful change the stored login is wiped, and the login screen
                    // opens with SINGLE_TOP while the host activity finishes, so the user must
                    // sign in again with the new password.
                    PreferenceHelper.clean(mContext, "Login");
                    Intent intent = new Intent(getActivity(), LoginPageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Creates a new fragment on each call and also records it in the static field.
     */
    public static MineFragment newInstance() {
        instance = new MineFragment();
        return instance;
    }
}
