/*
 * Stand-in for the video player library's view (the library, which plays through native code, is
 * not served by a registry): written from the app's callers. Playing is handed on to
 * android.widget.VideoView; the library's listeners are called from VideoView's and
 * MediaPlayer's own events.
 */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import com.pili.pldroid.player.PLMediaPlayer;

public class PLVideoView extends VideoView {

    private View bufferingIndicator;
    private PLMediaPlayer.OnVideoSizeChangedListener sizeListener;

    public PLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(mp -> {
            if (bufferingIndicator != null) bufferingIndicator.setVisibility(GONE);
            mp.setOnVideoSizeChangedListener((player, width, height) -> {
                if (sizeListener != null) sizeListener.onVideoSizeChanged(new PLMediaPlayer(), width, height);
            });
        });
    }

    /** Shown from here until the video is prepared. */
    public void setBufferingIndicator(View view) {
        bufferingIndicator = view;
        view.setVisibility(VISIBLE);
    }

    /** Kept for the caller; VideoView keeps the video's own aspect ratio. */
    public void setDisplayAspectRatio(int ratio) {
    }

    public void setOnErrorListener(PLMediaPlayer.OnErrorListener listener) {
        setOnErrorListener((MediaPlayer mp, int what, int extra) -> listener.onError(new PLMediaPlayer(), what));
    }

    public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener listener) {
        setOnCompletionListener((MediaPlayer mp) -> listener.onCompletion(new PLMediaPlayer()));
    }

    public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener listener) {
        sizeListener = listener;
    }
}
