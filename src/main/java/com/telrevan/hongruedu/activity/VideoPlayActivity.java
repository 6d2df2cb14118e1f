/*
 * Plays the "url" extra full screen in a PLVideoView, with a toolbar that a touch shows or hides
 * and that hides itself after 3 seconds. onCreate sets the window flags before setContentView, and
 * initToolbar reads the intent extras before initViews uses them. initViews starts playback and
 * posts the "video_id" to a play-count endpoint. An error shows a dialog that can only close the
 * screen, and completion offers replay or close. onDestroy stops playback.
 */
package com.telrevan.hongruedu.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.utils.L;
import com.telrevan.hongruedu.widgets.MediaController;
import com.telrevan.hongruedu.widgets.MessageBox;
import com.telrevan.hongruedu.widgets.RatioFrameLayout;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoView;

import org.apache.http.Header;

public class VideoPlayActivity extends BaseActivity implements PLMediaPlayer.OnErrorListener, PLMediaPlayer.OnCompletionListener {

    private MediaController mediaController;
    private VideoView videoView;
    private String url;
    private RatioFrameLayout toolBar;
    private String video_id = "";

    /**
     * These are the controller and player the screen actually drives.
     */
    private MediaController mMediaController;
    private PLVideoView mVideoView;
    private View loadingView;

    private ViewGroup.LayoutParams mVideoViewLayoutParams;
    private boolean needResume;
    private boolean playing;
    private int mVideoRotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView. FLAG_KEEP_SCREEN_ON stops the
        // display from sleeping during playback.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rootView = getLayoutInflater().inflate(R.layout.activity_video_play, null);
        setContentView(rootView);
        initToolbar();
    }

    @Override
    public void initToolbar() {
        // url and video_id are stored before initViews, because it passes url to the player and
        // video_id to the play-count request.
        setTitle(getIntent().getStringExtra("title"));
        url = getIntent().getStringExtra("url");
        video_id = getIntent().getStringExtra("video_id");
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        toolBar = $(R.id.rfl_toolbar);
        mVideoView = $(R.id.PLVideoView);
        mVideoView.setVideoPath(url);//去设置播放的文件
        mMediaController = new MediaController(this,false,false);
        mVideoView.setMediaController(mMediaController);//设置控制面板
        // Created on the UI thread and captured by the touch listener, so every hide timer runs on
        // this one handler.
        Handler handler = new Handler();
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Flips the toolbar's visibility. When it becomes visible, any pending hide is
                // cleared and a new one is posted for 3000 ms, so each new tap restarts the
                // countdown.
                toolBar.setVisibility(toolBar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                if (toolBar.getVisibility() == View.VISIBLE) {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toolBar.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
                // Returning false leaves the touch unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
        loadingView = findViewById(R.id.LoadingView);
        // The player shows this view while it buffers.
        mVideoView.setBufferingIndicator(loadingView);
        mVideoView.setDisplayAspectRatio(2);
        // 设置错误监听
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnVideoSizeChangedListener(new PLMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height) {
                // The screen switches to landscape only when the video is wider than tall.
                // Otherwise the orientation is left as it is.
                if (width>height)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横向
            }
        });
        // Playback starts first, then the play-count request goes out whether or not playback
        // later succeeds.
        mVideoView.start();
        requestSeeNum(video_id);
    }

    @Override
    public boolean onError(PLMediaPlayer plMediaPlayer, int errorCode) {
        // Shows a dialog that cannot be cancelled, and its single button finishes the activity.
        new MessageBox(mContext).setCancelable(false).setTitle(getString(R.string.tishi)).setMessage(getString(R.string.wufabofang)).setButton1(getString(R.string.sure), new MessageBox.onClickListener() {
            @Override
            public void onClick(MessageBox msgbox) {
                mContext.finish();
            }
        }).show();
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the screen is destroyed.
        mVideoView.stopPlayback();
    }

    /**
     * Sends the video id in an "id" field. A failure is ignored and a success is only logged.
     */
    private void requestSeeNum(String video_id) {
        RequestParams params = new RequestParams();
        params.put("id", video_id);
        Post("http://203.0.113.10/hrjy/index.php/app/user/VideoPlayCount", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                L.e(responseString);
            }
        });
    }

    @Override
    public void onCompletion(PLMediaPlayer plMediaPlayer) {
        // The dialog cannot be cancelled. Replay dismisses it and calls start again, while close
        // finishes the activity.
        new MessageBox(mContext).setCancelable(false).setTitle(getString(R.string.tishi)).setMessage(getString(R.string.play_finish)).setButton1(getString(R.string.replay), new MessageBox.onClickListener() {
            @Override
            public void onClick(MessageBox msgbox) {
                msgbox.dismiss();
                mVideoView.start();
            }
        }).setButton2(getString(R.string.close), new MessageBox.onClickListener() {
            @Override
            public void onClick(MessageBox msgbox) {
                mContext.finish();
            }
        }).show();
    }
}
