/*
 * Home tab. It inflates the shared fragment_title layout and, once the host activity is created,
 * sets the title to the shouye string. It holds no other state, and newInstance is a plain factory
 * that takes no arguments.
 */
package com.telrevan.hongruedu.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrevan.hongruedu.R;

/**
 * 首页
 */
public class ShouYeFragment extends BaseFragment {

    public static ShouYeFragment newInstance() {
        return new ShouYeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_title, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because setTitle finds the title through getView,
        // which is set only after onCreateView returns.
        initToolbar();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        setTitle(getString(R.string.shouye));
    }
}
