/*
 * Lists videos by title using the item_shi_pin row layout; all row handling and click reporting
 * come from BaseTitleAdapter.
 */
package com.telrevan.hongruedu.adapter;

import android.content.Context;

import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.bean.Video;

import java.util.List;

/**
 * Use:视频列表
 */
public class ShiPinAdapter extends BaseTitleAdapter<Video> {

    public ShiPinAdapter(Context context, List<Video> list) {
        super(context, list, R.layout.item_shi_pin);
    }

    @Override
    protected String getTitle(Video item) {
        return item.getTitle();
    }
}
