package com.tortano.handheldneighbor.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.activity.WebActivity;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.model.AdItem;
import com.tortano.handheldneighbor.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

/**
 * 广告轮播：每页显示一条广告的图片，点击有链接的广告打开网页并上报点击
 */
public class ScrollViewPager extends ViewPager {

    private List<AdItem> ads = new ArrayList<>();

    public ScrollViewPager(Context context) {
        super(context);
    }

    public void setAdapterRec(List<AdItem> adItems) {
        ads = adItems == null ? new ArrayList<AdItem>() : adItems;
        setAdapter(new AdAdapter());
    }

    private void openAd(AdItem ad) {
        Context context = getContext();
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", ad.url);
        context.startActivity(intent);
        // 广告是按开锁小区请求的
        String communityId = context.getSharedPreferences(context.getString(R.string.app_config_file), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.sp_save_open_lock_community), "");
        ServerApi.reportAdClick(context, communityId, ad.resoure_id, ad.strategy_id);
    }

    private class AdAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return ads.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final AdItem ad = ads.get(position);
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            x.image().bind(imageView, ad.image_url, ImageUtils.loadingOptions);
            if (!TextUtils.isEmpty(ad.url)) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAd(ad);
                    }
                });
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
