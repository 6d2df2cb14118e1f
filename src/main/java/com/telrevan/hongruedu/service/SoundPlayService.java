/*
 * Plays a playlist of Voice items in the background with one MediaPlayer. Commands arrive as start
 * intents carrying an "MSG" code. A new item is prepared asynchronously, and the prepared listener
 * starts it and broadcasts its length. A repeating task broadcasts the position every second while
 * playing, and buffering progress is broadcast as a position. When an item ends, the service
 * either stops or moves on, depending on the loop mode received over the CTL_ACTION broadcast. The
 * receiver, the task and the player are set up in onCreate and torn down in onDestroy.
 */
package com.telrevan.hongruedu.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import com.telrevan.hongruedu.activity.SoundPlayActivity;
import com.telrevan.hongruedu.bean.Voice;
import com.telrevan.hongruedu.utils.L;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Use:音频课程的后台播放。"MSG"：1002 播放列表中的一项，1001 暂停，1004 继续，
 * 1005 上一首，1006 下一首，1007 跳到 "progress" 毫秒；进度、时长与切换以广播告知 SoundPlayActivity
 */
public class SoundPlayService extends Service {

    private static final int REPEAT_NONE = 3;

    /**
     * One player lasts the whole life of the service; play resets it for each new source, and
     * onDestroy releases it.
     */
    private final MediaPlayer player = new MediaPlayer();
    private final Handler handler = new Handler();
    private ArrayList<Voice> voiceList = new ArrayList<>();
    /**
     * Index into voiceList of the item playing; it is sent out in UPDATE_ACTION broadcasts when
     * playback moves on.
     */
    private int current;
    // The screen sends CTL_ACTION before it starts this service, so the first one is missed: start in its mode.
    private int control = REPEAT_NONE;
    /**
     * Length of the current item in ms. It is set when the item is prepared and turns buffering
     * percentages into a position.
     */
    private int duration;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player.isPlaying()) {
                sendBroadcast(new Intent(SoundPlayActivity.MUSIC_CURRENT).putExtra("currentTime", player.getCurrentPosition()));
            }
            // Reposts itself every time, so the check runs each second for the service's whole
            // life but sends only while playing; onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without a "control" extra keeps the current mode.
            control = intent.getIntExtra("control", control);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(controlReceiver, new IntentFilter(SoundPlayActivity.CTL_ACTION));
        player.setOnPreparedListener(mp -> {
            mp.start();
            duration = mp.getDuration();
            sendBroadcast(new Intent(SoundPlayActivity.MUSIC_DURATION).putExtra("duration", duration));
        });
        player.setOnBufferingUpdateListener((mp, percent) ->
                sendBroadcast(new Intent(SoundPlayActivity.MUSIC_SECOND_PROGRESS).putExtra("secondProgress", percent * duration / 100)));
        player.setOnCompletionListener(mp -> {
            // Stops only when the last item ends and the mode is REPEAT_NONE. In any other mode
            // playback wraps past the end, so with three items, finishing item 2 plays item 0.
            if (current + 1 >= voiceList.size() && control == REPEAT_NONE) {
                player.stop();
                return;
            }
            current = (current + 1) % voiceList.size();
            play(voiceList.get(current).getUrl());
            sendBroadcast(new Intent(SoundPlayActivity.UPDATE_ACTION).putExtra("current", current));
        });
        handler.post(progressTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        switch (intent.getIntExtra("MSG", 0)) {
            // There is no break, so after the list is replaced, 1002 falls through into the same
            // code as 1005 and 1006. A missing "voiceList" keeps the old list.
            case 1002:
                ArrayList<Voice> list = intent.getParcelableArrayListExtra("voiceList");
                if (list != null) voiceList = list;
            case 1005:
            case 1006:
                // The caller supplies both the index and the url; a missing "listPosition" keeps
                // the current index.
                current = intent.getIntExtra("listPosition", current);
                play(intent.getStringExtra("url"));
                break;
            case 1001:
                if (player.isPlaying()) player.pause();
                break;
            case 1004:
                player.start();
                break;
            case 1007:
                player.seekTo(intent.getIntExtra("progress", 0));
                // Seeking also resumes playback, even if it was paused.
                player.start();
                break;
        }
        return START_NOT_STICKY;
    }

    private void play(String url) {
        try {
            // reset returns the player to idle so a new source can be set; prepareAsync then leads
            // to the prepared listener set in onCreate.
            player.reset();
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            L.e("无法播放 " + url + "：" + e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressTask);
        unregisterReceiver(controlReceiver);
        // The handler task and the receiver are removed first, then the player is stopped if still
        // playing and released.
        if (player.isPlaying()) player.stop();
        player.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
