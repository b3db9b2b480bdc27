package com.tortano.handheldneighbor.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

/**
 * 下拉刷新，列表滑到底部后再上拉则加载更多
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    public interface OnLoadListener {
        void onLoadMore();
    }

    private OnLoadListener onLoadListener;
    private boolean loading;
    private float downY;
    private int touchSlop;

    public MySwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // 上拉的距离超过touchSlop，且列表有内容并已到底部
                if (downY - event.getY() > touchSlop && canLoad()) {
                    setLoading(true);
                    onLoadListener.onLoadMore();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean canLoad() {
        if (onLoadListener == null || loading || isRefreshing()) {
            return false;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AbsListView) {
                AbsListView list = (AbsListView) getChildAt(i);
                return list.getCount() > 0 && list.getLastVisiblePosition() == list.getCount() - 1;
            }
        }
        return false;
    }
}
