/*
 * Shows the signed-in user's profile fields and avatar from the "Login" preferences. Tapping a
 * text field opens EditActivity, and tapping the avatar starts a capture or pick, then crop, then
 * upload chain. onResume reloads every view from preferences each time the screen comes back.
 * onActivityResult routes by request code: codes 1 to 5 put the returned "result" into the
 * matching TextView. TAKE_PHOTO and PICK_PHOTO start the crop. CROP uploads the cropped file, and
 * when the server answers status "true" it stores the new head_img path and reloads the avatar.
 */
package com.telrevan.hongruedu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.utils.HeadChooser;
import com.telrevan.hongruedu.utils.L;
import com.telrevan.hongruedu.utils.PreferenceHelper;
import com.telrevan.hongruedu.utils.StringUtils;
import com.telrevan.hongruedu.widgets.RoundImageView;
import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

public class UserInformationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for the avatar chain. They sit well above the edit request codes 1 to 5, so
     * onActivityResult can tell them apart.
     */
    private final int TAKE_PHOTO = 20001;
    private final int PICK_PHOTO = 20002;
    private final int CROP = 20003;
    /**
     * Sent to EditActivity as the "type" extra so it knows which field is being edited.
     */
    public static final int TYPE_NAME = 20004;
    public static final int TYPE_MAJOR = 20005;
    public static final int TYPE_PHONE = 20006;
    public static final int TYPE_QQ = 20007;
    public static final int TYPE_SCHOOL = 20008;
    private TextView tvName, tvSubject, tvPhone, tvQQ, tvSchool;
    private RoundImageView headImg;

    /**
     * Cached copies of the preference values. onResume fills them and onClick passes them to
     * EditActivity as "content".
     */
    private String username, major, mobile, qq, school, head_img;

    //存储拍完照后的图片
    private File tempFile = new File(Environment.getExternalStorageDirectory() + "/hredu/", "tempFile.jpg");
    /**
     * The camera writes its full photo here in the storage root. The crop then writes to tempFile
     * under "hredu", and that cropped file is what gets uploaded.
     */
    private File tempFile2 = new File(Environment.getExternalStorageDirectory(), "tempFile.jpg");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_information);
        // initToolbar only calls initViews here. That binds the TextViews before onResume writes
        // into them.
        initToolbar();
    }

    @Override
    public void initToolbar() {
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        $(R.id.item1).setOnClickListener(this);
        $(R.id.item2).setOnClickListener(this);
        $(R.id.item3).setOnClickListener(this);
        $(R.id.item4).setOnClickListener(this);
        $(R.id.item5).setOnClickListener(this);
        $(R.id.head).setOnClickListener(this);

        tvName = $(R.id.name);
        tvSubject = $(R.id.subject);
        tvPhone = $(R.id.phone);
        tvQQ = $(R.id.qq);
        tvSchool = $(R.id.school);
        headImg = $(R.id.headImg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        username = PreferenceHelper.readString(mContext, "Login", "username");
        major = PreferenceHelper.readString(mContext, "Login", "major");
        mobile = PreferenceHelper.readString(mContext, "Login", "mobile");
        qq = PreferenceHelper.readString(mContext, "Login", "qq");
        school = PreferenceHelper.readString(mContext, "Login", "school");
        head_img = PreferenceHelper.readString(mContext, "Login", "head_img");

        // An empty value shows the "nothing" placeholder in place of a blank field.
        tvName.setText(StringUtils.isEmpty(username) ? getString(R.string.nothing) : username);
        tvSubject.setText(StringUtils.isEmpty(major) ? getString(R.string.nothing) : major);
        tvPhone.setText(StringUtils.isEmpty(mobile) ? getString(R.string.nothing) : mobile);
        // A QQ value of "0" is also treated as unset and shows the placeholder.
        tvQQ.setText(StringUtils.isEmpty(qq) || qq.equals("0") ? getString(R.string.nothing) : qq);
        tvSchool.setText(StringUtils.isEmpty(school) ? getString(R.string.nothing) : school);
        // With no head_img the bundled default icon is loaded. Otherwise the stored path is
        // appended to the server base address, so it must begin with its own slash.
        Glide.with(this).load(StringUtils.isEmpty(head_img) ? R.mipmap.icon_4_01touxiang : "http://203.0.113.10/hrjy" + head_img).into(headImg);
    }

    public void back(View v) {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Built once per click and used only by the edit branches. Each request code equals the
        // item number, and onActivityResult maps that number back to the TextView.
        Intent intent = new Intent(this, EditActivity.class);
        switch (v.getId()) {
            case R.id.item1:
                intent.putExtra("title", getString(R.string.edit_name));
                intent.putExtra("content", username);
                intent.putExtra("type", TYPE_NAME);
                startActivityForResult(intent, 1);
                break;
            case R.id.item2:
                intent.putExtra("title", getString(R.string.edit_major));
                intent.putExtra("content", major);
                intent.putExtra("type", TYPE_MAJOR);
                startActivityForResult(intent, 2);
                break;
            case R.id.item4:
                intent.putExtra("title", getString(R.string.edit_qq));
                intent.putExtra("content", qq);
                intent.putExtra("type", TYPE_QQ);
                startActivityForResult(intent, 4);
                break;
            case R.id.item5:
                intent.putExtra("title", getString(R.string.edit_school));
                intent.putExtra("content", school);
                intent.putExtra("type", TYPE_SCHOOL);
                startActivityForResult(intent, 5);
                break;
            // The camera and photo ids are not registered in initViews. This listener is passed to
            // HeadChooser along with the head view, and the clicks for those ids are handled in
            // this switch.
            case R.id.camera:
                Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera save the full-size image to tempFile2 and not
                // return a small thumbnail in the result.
                intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile2));
                startActivityForResult(intent1, TAKE_PHOTO);//启动相机程序
                break;
            case R.id.photo:
                // Limits the pick to images. The chosen item's Uri comes back through
                // data.getData().
                Intent intent2 = new Intent(Intent.ACTION_PICK, null);
                intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent2, PICK_PHOTO);
                break;
            case R.id.head:
                HeadChooser.showPulldownWindow(getContext(), v, this);
                break;
        }
    }

    /**
     * Dismisses the chooser popup, then asks the system crop activity to turn the image at uri
     * into a square size-by-size JPEG written to tempFile. For example, size 150 gives 150 by 150
     * pixels with aspect 1:1.
     */
    private void startPhotoZoom(Uri uri, int size) {
        HeadChooser.DissmissWindow();
        // Removes the previous crop so the output path starts empty.
        if (tempFile.exists()) {
            tempFile.delete();
        }
        // The "hredu" directory must exist before the crop activity can write its output file
        // there.
        if (!tempFile.getParentFile().exists()) {
            tempFile.getParentFile().mkdirs();
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        // With return-data false the image is not carried in the result intent; it only lands in
        // the EXTRA_OUTPUT file.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CROP);
    }

    private void saveAndUpdate() {
        requestModifiedHeadimg(tempFile);
    }

    //修改头像
    private void requestModifiedHeadimg(File headImgFile) {
        // Builds a multipart request holding the saved token and the image file. If the file is
        // missing, put throws FileNotFoundException, a failure message is shown, and no request is
        // sent.
        RequestParams params = new RequestParams();
        params.put("token", PreferenceHelper.readString(mContext, "Login", "token"));
        try {
            params.put("head_img", headImgFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showShortSnackBar(getString(R.string.quest_fail));
            return;
        }
        Post("http://203.0.113.10/hrjy/index.php/app/user/ModifiedHeadimg", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showShortSnackBar(getString(R.string.quest_fail));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                L.e(responseString);
                // The reply is expected to be JSON with "message", "status" and "data". The
                // message is shown in every case, and "status" is compared as the string "true".
                JSONObject object = JSON.parseObject(responseString);
                showShortSnackBar(object.getString("message"));
                if (object.getString("status").equals("true")) {
                    // "data" holds a nested JSON string, and its "head_img" is the new
                    // server-relative avatar path.
                    JSONObject obj = JSON.parseObject(object.getString("data"));
                    PreferenceHelper.write(mContext, "Login", "head_img", obj.getString("head_img"));
                    // The field is read back from preferences so the view shows what was stored.
                    head_img = PreferenceHelper.readString(mContext, "Login", "head_img");
                    Glide.with(mContext).load(StringUtils.isEmpty(head_img) ? R.mipmap.icon_4_01touxiang : "http://203.0.113.10/hrjy" + head_img).into(headImg);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from any child screen are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Request codes 1 to 5 come from onClick. Each TextView is looked up again by id and
            // given the "result" text returned by EditActivity.
            case 1:
                String result = data.getStringExtra("result");
                TextView tvResult = $(R.id.name);
                tvResult.setText(result);
                break;
            case 2:
                result = data.getStringExtra("result");
                tvResult = $(R.id.subject);
                tvResult.setText(result);
                break;
            case 3:
                result = data.getStringExtra("result");
                tvResult = $(R.id.phone);
                tvResult.setText(result);
                break;
            case 4:
                result = data.getStringExtra("result");
                tvResult = $(R.id.qq);
                tvResult.setText(result);
                break;
            case 5:
                result = data.getStringExtra("result");
                tvResult = $(R.id.school);
                tvResult.setText(result);
                break;
            case TAKE_PHOTO:
                // The camera has already written to tempFile2, so that file is handed to the crop
                // at 150 pixels.
                startPhotoZoom(Uri.fromFile(tempFile2), 150);
                break;
            case PICK_PHOTO:
                // The gallery result carries the picked image's Uri, which is needed to start the
                // crop.
                if (data != null) {
                    startPhotoZoom(data.getData(), 150);
                }
                break;
            case CROP:
                // The crop has written tempFile, which is now uploaded.
                saveAndUpdate();
                break;
        }
    }


}
