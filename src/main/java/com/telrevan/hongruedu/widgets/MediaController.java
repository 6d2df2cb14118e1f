/*
 * Passes its context and the fast-forward flag to the platform MediaController and adds nothing
 * else.
 */
package com.telrevan.hongruedu.widgets;

import android.content.Context;

/**
 * Use:视频播放控制面板
 */
public class MediaController extends android.widget.MediaController {

    /**
     * @param useFastForward 是否显示快进/快退按钮；第三个参数未用
     */
    public MediaController(Context context, boolean useFastForward, boolean disableProgress) {
        super(context, useFastForward);
    }
}
