package com.tortano.handheldneighbor.opendoor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

/**
 * MainActivity页面的基类，视图由xUtils按@ContentView注入
 */
public class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return x.view().inject(this, inflater, container);
    }

    /**
     * 页面切换到前台时调用
     */
    public void onPageShown() {
        refreshTitle();
    }

    /**
     * 刷新标题栏，子类按需重写
     */
    public void refreshTitle() {
    }
}
