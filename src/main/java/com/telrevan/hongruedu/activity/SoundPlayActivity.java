/*
 * Plays a list of audio items through SoundPlayService and shows its progress on screen. The
 * activity reads the list, start position, type and subject from the intent that launched it. It
 * shows the chosen item's title and image, then drives the service with startService intents: the
 * "MSG" extra selects the command, and "url" and "listPosition" name the track. The service
 * reports back through broadcasts, which PlayerReceiver turns into seek bar, time and title
 * updates. listPosition, url and the isPlaying/isPause pair are shared between the click handlers
 * and that receiver. Each play, previous or next also posts the shown title and login data to the
 * server.
 */
package com.telrevan.hongruedu.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.adapter.CourseVoiceListAdapter;
import com.telrevan.hongruedu.bean.Voice;
import com.telrevan.hongruedu.service.MediaUtil;
import com.telrevan.hongruedu.service.SoundPlayService;
import com.telrevan.hongruedu.utils.L;
import com.telrevan.hongruedu.utils.PreferenceHelper;
import com.telrevan.hongruedu.widgets.MarqueeTextView;
import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * Uses the recycler view, layout manager and swipe layout inherited from BaseRecyclerViewActivity
 * for the track list, and handles clicks on the three transport buttons itself.
 */
public class SoundPlayActivity extends BaseRecyclerViewActivity implements View.OnClickListener {
    ImageView ivBg;
    TextView  tvDuration;
    /**
     * Index into voiceList of the current track. It is changed by list taps, by the wrap-around in
     * previous_music and next_music, and by UPDATE_ACTION broadcasts.
     */
    private       int                       listPosition;
    /**
     * This activity's receiver filter holds only UPDATE_ACTION, MUSIC_CURRENT, MUSIC_DURATION and
     * MUSIC_SECOND_PROGRESS. CTL_ACTION is sent from here rather than received.
     */
    public static final String UPDATE_ACTION          = "com.wwj.action.UPDATE_ACTION";    //更新动作
    public static final String CTL_ACTION             = "com.wwj.action.CTL_ACTION";        //控制动作
    public static final String MUSIC_CURRENT          = "com.wwj.action.MUSIC_CURRENT";    //音乐当前时间改变动作
    public static final String MUSIC_SECOND_PROGRESS  = "com.wwj.action.MUSIC_SECOND_PROGRESS";    //音乐第二进度条
    public static final String MUSIC_DURATION         = "com.wwj.action.MUSIC_DURATION";    //音乐时长改变动作
    public static final String REPEAT_ACTION          = "com.wwj.action.REPEAT_ACTION";    //音乐重复模式
    public static final String SHUFFLE_ACTION         = "com.wwj.action.SHUFFLE_ACTION";    //音乐随机播放模式
    public static final String MUSIC_PLAYING          = "com.wwj.action.MUSIC_PLAYING";

    public View     v1;
    private int     duration;//歌曲总时长
    private int     currentTime;//歌曲当前时间
    private TextView       tvCurrentTime;
    private SeekBar   seekBar;
    private ImageView ivPlayOrPause;
    private ImageView      ivPrevious;
    private ImageView      ivNext;
    private MarqueeTextView     mv_title;//歌曲标题
    private PlayerReceiver  playerReceiver;
    /**
     * isPlaying and isPause decide which command the play/pause button sends. When both are false,
     * a tap on that button does nothing.
     */
    private boolean         isPlaying;//是否在播放
    private boolean         isPause;//是否暂停
    private String          url;//歌曲地址

    private int             secondProgress;//第二播放进度
    /**
     * Set from the "type" extra, with 1 as the default, and sent unchanged with every request from
     * requestPlayNum.
     */
    private int             type = 1;
    private CourseVoiceListAdapter      adapter;
    private ArrayList<Voice>            voiceList;
    private String                      title;
    private int                         flag = 1;
    /**
     * Both bitmaps are decoded once in initViews and swapped onto the play/pause button:
     * bitmapPlaying while audio runs, bitmapPlay after a pause.
     */
    private Bitmap                      bitmapPlay;
    private Bitmap                      bitmapPlaying;
    private LinearLayout                llTime;
    private FrameLayout                 flList;
    private String                      subject;//做题类型
    private AsyncTask                   task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_play);
        initToolbar();
    }

    /**
     * Besides the toolbar, this reads every intent extra, so voiceList, listPosition and url are
     * ready before initViews starts playback through reload().
     */
    @Override
    public void initToolbar() {
        title = getIntent().getStringExtra("title");
        mv_title = $(R.id.mv_title);
        mv_title.setText(title);
        listPosition = getIntent().getIntExtra("position", 0);
        type = getIntent().getIntExtra("type", 1);
        subject = getIntent().getStringExtra("subject");
        // getExtras() and the list are dereferenced directly, so the intent must carry a
        // "voiceList" whose size exceeds "position". Position 0 is used when that extra is absent.
        voiceList = getIntent().getExtras().getParcelableArrayList("voiceList");
        // url has to be set here because play(), reached from initViews through reload(), sends it
        // to the service.
        url = voiceList.get(listPosition).getUrl();
        initViews();

        //Activity与Service以及Activity与BroadcastReceiver之间的关联
        playerReceiver = new PlayerReceiver();
        // The receiver is registered only after initViews has already asked the service to play,
        // and it stays registered until onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(SoundPlayActivity.UPDATE_ACTION);
        filter.addAction(SoundPlayActivity.MUSIC_CURRENT);
        filter.addAction(SoundPlayActivity.MUSIC_DURATION);
        filter.addAction(SoundPlayActivity.MUSIC_SECOND_PROGRESS);
        registerReceiver(playerReceiver, filter);
    }

    @Override
    public void initViews() {
        super.initViews();
        ivBg = $(R.id.iv_bg);
        flList = $(R.id.fl_list);
        seekBar = $(R.id.seekbar);
        llTime = $(R.id.ll_time);
        tvCurrentTime = $(R.id.tv_current_time);
        tvDuration = $(R.id.tv_duration);
        ivPlayOrPause = $(R.id.iv_play_or_pause);
        ivPrevious = $(R.id.iv_previous);
        ivNext = $(R.id.iv_next);
        // Zero padding lets the bar run edge to edge.
        seekBar.setPadding(0, 0, 0, 0);
        // isShown() also checks ancestors, so it is false while flList is GONE. The tap therefore
        // opens a hidden list and closes a shown one.
        $(R.id.iv_list).setOnClickListener(v -> musicListToggle(!mRecyclerView.isShown()));
        Glide.with(this)
                .load(R.mipmap.horses_1149442_340)
                .into(ivBg);
        ivPlayOrPause.setOnClickListener(this);
        ivPrevious.setOnClickListener(this);
        ivNext.setOnClickListener(this);
        isPlaying = true;
        isPause = false;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. The setProgress calls in PlayerReceiver arrive with
                // fromUser false, so position updates are not sent back to the service.
                if (fromUser) {
                    audioTrackChange(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        adapter = new CourseVoiceListAdapter(this, voiceList);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setHasFixedSize(true);
        // A tap closes the list and switches url and listPosition to the tapped item before play()
        // reads them.
        adapter.setOnItemClickLitener(new CourseVoiceListAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                musicListToggle(false);
                listPosition = position;
                url = voiceList.get(position).getUrl();
                // play() sets the title and counts the listen itself.
                play();
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull only clears the spinner; the list keeps its contents.
                mSwipeRefresh.setRefreshing(false);
            }
        });
        bitmapPlaying = BitmapFactory.decodeResource(getResources(), R.mipmap.iconfont_shipin_3);
        bitmapPlay = BitmapFactory.decodeResource(getResources(), R.mipmap.iconfont_shipin_4);
        // reload() starts playback. The wait dialog then stays up until PlayerReceiver receives
        // MUSIC_DURATION.
        reload();
        showWaitDialog();
    }

    @Override
    public void reload() {
        loadSuccess();
        play();
    }

    /**
     * Slides the track list over the player or away from it. Both directions run a 10 ms set that
     * animates the overlay's black alpha between 0x4d and 0x00 and the list's translationY between
     * its measured height and 0. Closing brings the seek bar and time row back only in
     * onAnimationEnd. Opening hides them first and places the list below the view before it slides
     * up.
     */
    private void musicListToggle(boolean show) {
        if (!show) {
            // 0x4d000000 is black at about 30% opacity (77 of 255), matching the value the alpha
            // animator starts from.
            flList.setBackgroundColor(0x4d000000);
            AnimatorSet animatorSet = new AnimatorSet();
            ValueAnimator alphaAnimator = ObjectAnimator.ofInt(0x4d, 0x00);
            // 以动画值作为背景色的 alpha 分量
            alphaAnimator.addUpdateListener(animation -> flList.setBackgroundColor(Color.parseColor("#" + String.format("%02x", (int) animation.getAnimatedValue()) + "000000")));
            alphaAnimator.setDuration(10);
            ValueAnimator transAnimator = ObjectAnimator.ofFloat(mRecyclerView, "translationY", 0f, mRecyclerView.getMeasuredHeight());
            transAnimator.setDuration(10);
            animatorSet.playTogether(alphaAnimator, transAnimator);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    flList.clearAnimation();
                    flList.setVisibility(View.GONE);
                    // Resetting to transparent means the next opening starts from a clear
                    // background.
                    flList.setBackgroundColor(0x00000000);
                    seekBar.setVisibility(View.VISIBLE);
                    llTime.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animatorSet.start();
        } else {
            seekBar.setVisibility(View.GONE);
            llTime.setVisibility(View.GONE);
            flList.setVisibility(View.VISIBLE);
            flList.setBackgroundColor(0x00000000);
            // The list starts one full height below its resting place, so the slide-up covers its
            // own height.
            mRecyclerView.setTranslationY(mRecyclerView.getMeasuredHeight());
            AnimatorSet animatorSet = new AnimatorSet();
            ValueAnimator alphaAnimator = ObjectAnimator.ofInt(0x00, 0x4d);
            // Each frame builds an ARGB string: the value 0x20 formats as "20", giving #20000000,
            // black at about 12.5% opacity. %02x keeps small values two digits wide, so 0x05
            // becomes "05".
            alphaAnimator.addUpdateListener(animation -> flList.setBackgroundColor(Color.parseColor("#" + String.format("%02x", (int) animation.getAnimatedValue()) + "000000")));
            alphaAnimator.setDuration(10);
            ValueAnimator transAnimator = ObjectAnimator.ofFloat(mRecyclerView, "translationY", mRecyclerView.getMeasuredHeight(), 0f);
            transAnimator.setDuration(10);
            animatorSet.playTogether(alphaAnimator, transAnimator);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    flList.clearAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animatorSet.start();
        }
    }

    /**
     * The service intent is built on every click but sent only from the play/pause branch;
     * previous_music and next_music build their own.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, SoundPlayService.class);
        switch (v.getId()) {
            case R.id.iv_previous:
                previous_music();
                break;
            case R.id.iv_play_or_pause:
                // When playing, the button shows bitmapPlay and sends MSG 1001; when paused, it
                // shows bitmapPlaying and sends MSG 1004. Both flags flip so the next tap takes
                // the other branch.
                if (isPlaying) {
                    ivPlayOrPause.setImageBitmap(bitmapPlay);
                    intent.setAction("com.wwj.media.MUSIC_SERVICE");
                    intent.putExtra("MSG", 1001);
                    startService(intent);
                    isPlaying = false;
                    isPause = true;
                } else if (isPause) {
                    ivPlayOrPause.setImageBitmap(bitmapPlaying);
                    intent.setAction("com.wwj.media.MUSIC_SERVICE");
                    intent.putExtra("MSG", 1004);
                    startService(intent);
                    isPause = false;
                    isPlaying = true;
                }
                break;
            case R.id.iv_next:
                next_music();
                break;
        }
    }

    /**
     * Sends the login token, type, major from preferences, subject and the title currently shown
     * in mv_title. Callers must set the title first, as play, previous_music and next_music do.
     * The reply is only logged and failures are ignored, so playback does not wait on this
     * request.
     */
    private void requestPlayNum() {
        RequestParams params = new RequestParams();
        params.put("token", PreferenceHelper.readString(mContext, "Login", "token"));
        params.put("type", type);
        params.put("major", PreferenceHelper.readString(mContext, "Login", "examination_major"));
        params.put("subject", subject);
        params.put("test_name", mv_title.getText().toString().trim());
        Post("http://203.0.113.42/hrjy/index.php/app/Topic/TestQuestions", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                L.e(responseString);
            }
        });
    }

    /**
     * progress is in the same units as the duration the service sent and the seek bar uses as its
     * max. A seek also marks the player as playing, so the pause icon and flags stay consistent
     * with the resumed track.
     */
    public void audioTrackChange(int progress) {
        ivPlayOrPause.setImageBitmap(bitmapPlaying);
        isPause = false;
        isPlaying = true;
        Intent intent = new Intent(this, SoundPlayService.class);
        intent.setAction("com.wwj.media.MUSIC_SERVICE");
        intent.putExtra("url", url);
        intent.putExtra("listPosition", listPosition);
        intent.putExtra("MSG", 1007);
        intent.putExtra("progress", progress);
        startService(intent);
    }

    /**
     * Sent as a broadcast, not a service intent, so it reaches any receiver registered for
     * CTL_ACTION. This activity's own filter does not include that action.
     */
    public void repeat_none() {
        Intent intent = new Intent(CTL_ACTION);
        intent.putExtra("control", 3);
        sendBroadcast(intent);
    }

    /**
     * Steps back one track with wrap-around: with 5 items, position 0 becomes -1, then 4. The
     * title, image and url change before the service is told. requestPlayNum runs last so it sends
     * the new title. An empty list makes get throw.
     */
    public void previous_music() {
        showWaitDialog();
        ivPlayOrPause.setImageBitmap(bitmapPlaying);
        listPosition--;
        if (listPosition < 0) {
            listPosition = voiceList.size() - 1;
        }
        Voice voice = voiceList.get(listPosition);
        mv_title.setText(voice.getTest_name());
        Glide.with(this)
                .load("http://203.0.113.42/hrjy" + voiceList.get(listPosition).getImg())
                .into(ivBg);
        url = voice.getUrl();
        Intent intent = new Intent(this, SoundPlayService.class);
        intent.setAction("com.wwj.media.MUSIC_SERVICE");
        intent.putExtra("url", voice.getUrl());
        intent.putExtra("listPosition", listPosition);
        intent.putExtra("MSG", 1005);
        startService(intent);
        requestPlayNum();
    }

    /**
     * Works like previous_music but forward: with 5 items, position 4 becomes 5, which exceeds 4,
     * so it wraps to 0. It sends MSG 1006 where previous_music sends 1005.
     */
    public void next_music() {
        showWaitDialog();
        ivPlayOrPause.setImageBitmap(bitmapPlaying);
        listPosition++;
        if (listPosition > voiceList.size() - 1) {
            listPosition = 0;
        }
        Voice voice = voiceList.get(listPosition);
        mv_title.setText(voice.getTest_name());
        Glide.with(this)
                .load("http://203.0.113.42/hrjy" + voiceList.get(listPosition).getImg())
                .into(ivBg);
        url = voice.getUrl();
        Intent intent = new Intent(this, SoundPlayService.class);
        intent.setAction("com.wwj.media.MUSIC_SERVICE");
        intent.putExtra("url", voice.getUrl());
        intent.putExtra("listPosition", listPosition);
        intent.putExtra("MSG", 1006);
        startService(intent);
        requestPlayNum();
    }

    /**
     * Starts the track at listPosition from the beginning. Unlike previous_music and next_music,
     * it hands the whole voiceList to the service with MSG 1002. It first broadcasts the
     * CTL_ACTION control through repeat_none. It relies on url already matching listPosition.
     */
    public void play() {
        showWaitDialog();
        repeat_none();
        ivPlayOrPause.setImageBitmap(bitmapPlaying);
        Glide.with(this)
                .load("http://203.0.113.42/hrjy" + voiceList.get(listPosition).getImg())
                .into(ivBg);
        mv_title.setText(voiceList.get(listPosition).getTest_name());
        Intent intent = new Intent(this, SoundPlayService.class);
        intent.setAction("com.wwj.media.MUSIC_SERVICE");
        intent.putExtra("url", url);
        intent.putParcelableArrayListExtra("voiceList", voiceList);
        intent.putExtra("listPosition", listPosition);
        intent.putExtra("MSG", 1002);
        startService(intent);
        requestPlayNum();
    }

    /**
     * The receiver registered in initToolbar is removed here, and stopping the service ends
     * playback together with the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(playerReceiver);
        Intent intent = new Intent(this, SoundPlayService.class);
        stopService(intent);
    }
    
    /**
     * Handles each registered action on the main thread and writes straight to the views and to
     * fields the click handlers also use.
     */
    public class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //音乐正在播放
            if (action.equals(MUSIC_CURRENT)) {
                // The progress and the time label use the service's time unit; a missing extra
                // gives -1.
                currentTime = intent.getIntExtra("currentTime", -1);
                tvCurrentTime.setText(MediaUtil.formatTime(currentTime));
                seekBar.setProgress(currentTime);
            }
            //音乐第二进度条
            else if (action.equals(MUSIC_SECOND_PROGRESS)) {
                try {
                    secondProgress = intent.getIntExtra("secondProgress", -1);
                    seekBar.setSecondaryProgress(secondProgress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //已装载完歌曲
            else if (action.equals(MUSIC_DURATION)) {
                duration = intent.getIntExtra("duration", -1);
                seekBar.setMax(duration);//设置进度条最大值
                tvDuration.setText(MediaUtil.formatTime(duration));
                // The service starts each track once prepared: the button's flags follow its icon.
                isPlaying = true;
                isPause = false;
                // The null check covers the case where no dialog was ever created. Dismissal ends
                // the wait started by play, previous_music or next_music.
                if (waitDialog != null)
                    dismissWaitDialog();
            }
            //音乐播完至下一首
            else if (action.equals(SoundPlayActivity.UPDATE_ACTION)) {
                //获取Intent中的current消息，current代表当前正在播放的歌曲
                int current = intent.getIntExtra("current", -1);
                // Indices past the end are ignored. A negative one, including the -1 default,
                // still replaces listPosition but skips the view update; next_music later turns -1
                // into 0.
                if (current >= voiceList.size()) {
                    return;
                }
                listPosition = current;
                if (listPosition >= 0) {
                    url = voiceList.get(listPosition).getUrl();
                    mv_title.setText(voiceList.get(listPosition).getTest_name());
                    Glide.with(SoundPlayActivity.this)
                            .load("http://203.0.113.42/hrjy" + voiceList.get(listPosition).getImg())
                            .into(ivBg);
                }
                if (listPosition == 0) {
                }
            }
        }
    }
}
