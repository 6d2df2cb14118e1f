/*
 * Stand-in for the video player library's media player type (the library, which plays through
 * native code, is not served by a registry): the three listener interfaces the app implements,
 * and the player they are handed (PLVideoView makes one for each event of its MediaPlayer).
 */
package com.pili.pldroid.player;

public class PLMediaPlayer {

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
