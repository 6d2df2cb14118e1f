/*
 * Shows a two-column grid of videos that a server returns page by page, and opens a player when a
 * video is tapped. Pulling down asks for page 1 again and pulling up asks for the next page. Each
 * time, the refresh listener sets curState and curPage first, then calls reload. reload posts the
 * page request and parses the JSON reply. showData then replaces or extends videoList according to
 * curState. loadNetWorkError ends the spinners and, after a failed or empty load more, steps
 * curPage back.
 */
package com.telrevan.hongruedu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.hongruedu.R;
import com.telrevan.hongruedu.activity.VideoPlayActivity;
import com.telrevan.hongruedu.adapter.ShiPinAdapter;
import com.telrevan.hongruedu.bean.Video;
import com.telrevan.hongruedu.utils.L;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 视频
 */
public class ShiPinFragment extends BaseFragment {

    /**
     * Empty-state view; loadSuccess hides it.
     */
    View internalEmpty = null;
    //最外层布局
    ViewGroup listContainer = null;
    //下拉刷新
    public MaterialRefreshLayout mSwipeRefresh = null;
    private RecyclerView mRecyclerView;
    //有进度条的布局
    View progressContainer = null;

    /**
     * Holds the fragment most recently made by newInstance; each call overwrites it.
     */
    private static ShiPinFragment instance = null;
    /**
     * showData changes this list in place and then notifies the adapter, and the click handler
     * reads items from it by the clicked position.
     */
    private List<Video> videoList;
    private ShiPinAdapter adapter;
    private GridLayoutManager mLayoutManager;

    //当前页数
    private int curPage = 1;
    /**
     * Sent as vlistnum, the number of videos asked for per page.
     */
    private int pageSize = 10;

    //定义当前的状态值
    private static final int STATE_INIT = 0;
    private static final int STATE_REFRESH = 1;
    private static final int STATE_LOAD_MORE = 2;
    /**
     * Written by the refresh listener just before reload and read when the reply arrives. It
     * decides whether a page replaces or extends the list, and whether curPage is rolled back. It
     * stays STATE_INIT only until the first pull.
     */
    private int curState = STATE_INIT;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means the layout's root layout_ attributes are not applied.
        return inflater.inflate(R.layout.fragment_shi_pin, null);
    }

    /**
     * The setup runs as a chain: initToolbar calls initViews, which ends by calling reload, so the
     * first request starts once the views are found.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initToolbar();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        setTitle(mContext.getString(R.string.shiping));
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        internalEmpty = $(R.id.internalEmpty);
        listContainer = $(R.id.listContainer);
        mSwipeRefresh = $(R.id.mSwipeRefresh);
        mRecyclerView = $(R.id.mRecyclerView);
        progressContainer = $(R.id.progressContainer);

        videoList = new ArrayList<Video>();
        //网格布局管理器，第一个参数Context，第二个参数显示列
        mLayoutManager = new GridLayoutManager(mContext, 2);
        adapter = new ShiPinAdapter(getActivity(), videoList);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
        //如果可以确定每个 Item 的高度是固定的，设置这个选项可以提高性能
        mRecyclerView.setHasFixedSize(true);

        // A tap opens the player with the video's title, id and playback URL; a long press does
        // nothing.
        adapter.setOnItemClickLitener(new ShiPinAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
                intent.putExtra("title", videoList.get(position).getTitle());
                intent.putExtra("video_id", videoList.get(position).getId());
                // The playback URL is a fixed server base path with the video's relative file path
                // from getVideo appended.
                intent.putExtra("url", "http://203.0.113.10/hrjy/" + videoList.get(position).getVideo());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        // Turns on pull-up loading, which calls onRefreshLoadMore.
        mSwipeRefresh.setLoadMore(true);
        mSwipeRefresh.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                curState = STATE_REFRESH;
                // A refresh always restarts at page 1, whatever page was reached.
                curPage = 1;
                reload();
            }

            @Override
            public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
                curState = STATE_LOAD_MORE;
                // The page is advanced before the request. For example, with page 3 shown, a
                // pull-up asks for page 4; if that fails, loadNetWorkError steps back to 3.
                curPage++;
                reload();
            }
        });
        // First load: curState is STATE_INIT and curPage is 1.
        reload();

    }

    /**
     * 加载视频数据
     */
    public void reload() {
        //加载网络数据
        RequestParams params = new RequestParams();
        // Pages are numbered from 1.
        params.put("vpage", curPage);
        params.put("vlistnum",pageSize);
        Post("http://203.0.113.10/hrjy/index.php/app/user/getVideo", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                L.e(responseString);
                loadNetWorkError();
                showShortSnackBar(mContext.getString(R.string.quest_fail));
                // Stops the load-more spinner after a network failure.
                mSwipeRefresh.finishRefreshLoadMore();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                L.e(responseString);
                try {
                    // Any exception while parsing or reading fields, such as a malformed reply,
                    // falls to the catch below.
                    JSONObject object = JSON.parseObject(responseString);
                    // Any other status ignores the data: the list on screen stays unchanged and the
                    // server's message is shown.
                    if (object.getString("status").equals("true")) {
                        // The data field is parsed as an array of Video objects.
                        List<Video> list = JSON.parseArray(object.getString("data"), Video.class);
                        showData(list);
                    } else {
                        showShortSnackBar(object.getString("message"));
                        loadNetWorkError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    loadNetWorkError();
                }
            }
        });
    }

    private void showData(List<Video> list) {

        // An empty page adds nothing to the list, and the next load more asks for it again; an
        // empty refresh empties the list. Both spinners stop.
        if (list.size() == 0) {
            if (curState == STATE_REFRESH) {
                videoList.clear();
                adapter.notifyDataSetChanged();
            }
            showShortSnackBar("没有更多数据");
            loadNetWorkError();
        } else {
            // STATE_INIT and STATE_REFRESH replace the whole list; only a refresh also scrolls
            // back to the top. STATE_LOAD_MORE appends, so with 20 videos shown, a 10-item page 3
            // gives 30.
            switch (curState){
                case STATE_INIT:
                    videoList.clear();
                    videoList.addAll(list);
                    break;
                case STATE_REFRESH:
                    videoList.clear();
                    videoList.addAll(list);
                    mRecyclerView.scrollToPosition(0);
                    mSwipeRefresh.finishRefresh();
                    break;
                case STATE_LOAD_MORE:
                    videoList.addAll(list);
                    mSwipeRefresh.finishRefreshLoadMore();
                    break;
            }
            adapter.notifyDataSetChanged();

            // Reached only after a non-empty page, so the grid is shown once at least one video
            // has arrived.
            loadSuccess();
        }

    }

    /**
     * Called after a failure, an error status or an empty page.
     */
    private void loadNetWorkError() {
        if (curState == STATE_LOAD_MORE) curPage--; // the next load more asks for the failed or empty page again
        mSwipeRefresh.finishRefreshing();
    }

    /**
     * Hides the progress and empty views and shows the refresh layout and grid.
     */
    public void loadSuccess() {
        progressContainer.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
        mSwipeRefresh.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
        internalEmpty.setVisibility(View.GONE);
        mSwipeRefresh.finishRefreshing();
    }

    /**
     * Each call makes a new fragment and stores it in instance.
     */
    public static ShiPinFragment newInstance() {
        instance = new ShiPinFragment();
        return instance;
    }


}
