/*
 * News tab, built the same way as the home tab: it inflates fragment_title and, once the host
 * activity is created, sets the title to the zixun string.
 */
package com.telrevan.hongruedu.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrevan.hongruedu.R;

/**
 * 资讯
 */
public class ZiXunFragment extends BaseFragment {

    public static ZiXunFragment newInstance() {
        return new ZiXunFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_title, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point getView returns the inflated layout that setTitle needs; called from
        // onCreateView, it would find no view yet.
        initToolbar();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        setTitle(getString(R.string.zixun));
    }
}
