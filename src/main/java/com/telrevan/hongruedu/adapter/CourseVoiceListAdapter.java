/*
 * Lists audio courses by their test_name using the item_course_voice row layout; clicks are
 * reported by position through the base adapter's listener.
 */
package com.telrevan.hongruedu.adapter;

import android.content.Context;

import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.bean.Voice;

import java.util.ArrayList;

/**
 * Use:音频课程列表
 */
public class CourseVoiceListAdapter extends BaseTitleAdapter<Voice> {

    public CourseVoiceListAdapter(Context context, ArrayList<Voice> list) {
        super(context, list, R.layout.item_course_voice);
    }

    @Override
    protected String getTitle(Voice item) {
        return item.getTest_name();
    }
}
