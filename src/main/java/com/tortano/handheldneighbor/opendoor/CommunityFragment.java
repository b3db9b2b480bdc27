package com.tortano.handheldneighbor.opendoor;

import android.view.View;
import android.widget.TextView;

import com.blzx.luoanda.R;

/**
 * 小区选择列表
 */
public class CommunityFragment {

    /**
     * item_community_select的行
     */
    public static class ViewHolder {
        public TextView nameText;

        public ViewHolder(View root) {
            nameText = (TextView) root.findViewById(R.id.tv_com_name);
        }
    }
}
