package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tortano.handheldneighbor.EmojiRes;
import com.tortano.handheldneighbor.util.DensityUtil;

/**
 * 表情网格，第i项为emoji_(i+1)
 */
public class EmojiAdapter extends BaseAdapter {

    private static final int[] emojis = {EmojiRes.EmojiDrawable.emoji_1, EmojiRes.EmojiDrawable.emoji_2,
            EmojiRes.EmojiDrawable.emoji_3, EmojiRes.EmojiDrawable.emoji_4, EmojiRes.EmojiDrawable.emoji_5,
            EmojiRes.EmojiDrawable.emoji_6, EmojiRes.EmojiDrawable.emoji_7, EmojiRes.EmojiDrawable.emoji_8};

    private Context context;

    public EmojiAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return emojis.length;
    }

    @Override
    public Object getItem(int position) {
        return emojis[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(context, 36)));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        imageView.setImageResource(emojis[position]);
        return imageView;
    }
}
