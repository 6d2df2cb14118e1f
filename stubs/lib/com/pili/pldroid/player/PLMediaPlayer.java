/*
 * Stand-in for the video player library's media player type (the library, which plays through
 * native code, is not served by a registry): the three listener interfaces the app implements,
 * and the player they are handed, which wraps android.media.MediaPlayer.
 */
package com.pili.pldroid.player;

import android.media.MediaPlayer;

public class PLMediaPlayer {

    private final MediaPlayer mediaPlayer;

    public PLMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer mp, int errorCode);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PLMediaPlayer mp, int width, int height);
    }
}
