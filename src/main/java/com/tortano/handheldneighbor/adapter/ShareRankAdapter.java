/*
 * Fills a ranking list of ShareUser rows, loading each avatar through the xUtils image loader and
 * showing nickname, score and badges. A recommended row (is_top "1") shows the recommend icon and
 * no rank. Other rows show a medal image for ranks 1 to 3, and the text rank 第N名 for any other
 * rank. Rows are recycled through ShareRankViewHolder kept in the view tag.
 */
package com.tortano.handheldneighbor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.activity.BaseActivity;
import com.tortano.handheldneighbor.model.ShareUser;
import com.tortano.handheldneighbor.util.ImageUtils;

import java.util.List;

import org.xutils.x;

/**
 * 乐分享排行榜adapter
 */
public class ShareRankAdapter extends BaseAdapter {
    public List<ShareUser> items;
    public BaseActivity activity;

    /**
     * The activity must be a BaseActivity; any other Activity throws ClassCastException here.
     */
    public ShareRankAdapter(Activity activity, List<ShareUser> items) {
        this.activity = (BaseActivity) activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        // items must be non-null; the adapter reads this list directly on every call.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ShareRankViewHolder holder;
        // A row is inflated only when there is nothing to recycle; a recycled row brings its
        // holder in the tag.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_leshare, null);
            holder = new ShareRankViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ShareRankViewHolder) convertView.getTag();
        }

        ShareUser data = items.get(position);


        x.image().bind(holder.avatarView, data.head, ImageUtils.avatarOptions);
        holder.nickNameView.setText(data.nickname);
        holder.scoreView.setText("积分:" + data.score);
        holder.badgesView.setText("徽章:" + data.badges);
        // Hidden by default and shown only in the default rank case, so a recycled row does not
        // keep visibility from its previous item.
        holder.rankView.setVisibility(View.GONE);


        // is_top is compared as the string "1". A recommended row hides both the rank icon and the
        // rank text, whatever its rank.
        if("1".equals(data.is_top)) {
            holder.recommendIcon.setVisibility(View.VISIBLE);
            holder.rankIcon.setVisibility(View.GONE);
        }else {
            holder.recommendIcon.setVisibility(View.GONE);

            switch (data.rank) {
                case 1:
                    holder.rankIcon.setImageResource(R.drawable.one);
                    holder.rankIcon.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.rankIcon.setImageResource(R.drawable.two);
                    holder.rankIcon.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    holder.rankIcon.setImageResource(R.drawable.three);
                    holder.rankIcon.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.rankIcon.setVisibility(View.GONE);
                    holder.rankView.setVisibility(View.VISIBLE);
                    break;
            }
        }
        // The text is set on every row even when it stays hidden, so a recycled row never shows a
        // stale rank.
        holder.rankView.setText("第" + data.rank + "名");

        return convertView;
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    public static class ShareRankViewHolder {
        public TextView rankView;
        public ImageView avatarView;
        public TextView nickNameView;
        public TextView scoreView;
        public TextView badgesView;
        public TextView recommendView;
        public ImageView recommendIcon;
        public ImageView rankIcon;
        public View rootView;

        public ShareRankViewHolder(View view) {
            rootView = view;
            rankView = (TextView) rootView.findViewById(R.id.tv_rank);
            avatarView = (ImageView) rootView.findViewById(R.id.iv_headicon);
            nickNameView = (TextView) rootView.findViewById(R.id.tv_nick_name);
            scoreView = (TextView) rootView.findViewById(R.id.tv_score);
            badgesView = (TextView) rootView.findViewById(R.id.tv_badges);
            recommendView = (TextView) rootView.findViewById(R.id.tv_recommend);
            recommendIcon = (ImageView) rootView.findViewById(R.id.iv_recomment);
            rankIcon = (ImageView) rootView.findViewById(R.id.iv_rank);
        }
    }
}
