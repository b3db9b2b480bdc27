/*
 * Full-screen photo viewer. It takes a list of image addresses from the "photos" extra and a start
 * index from "current", and shows one ImageView per page, loaded through the xUtils image loader
 * with FIT_CENTER scaling. A tap on any photo closes the screen.
 */
package com.tortano.handheldneighbor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.util.LogUtils;

import java.util.ArrayList;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_photos)
public class PhotosActivity extends BaseActivity {

	@ViewInject(R.id.vp_photos)
	private ViewPager photoPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int current = intent.getIntExtra("current", 0);
		LogUtils.logObject(this, "current:\t" + current);
		final ArrayList<String> photos = intent
				.getStringArrayListExtra("photos");
		photoPager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so an identity
				// comparison is enough.
				return view == object;
			}

			@Override
			public int getCount() {
				return photos.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView photoView = new ImageView(PhotosActivity.this);
				photoView.setLayoutParams(new ViewPager.LayoutParams());
				ImageOptions options = new ImageOptions.Builder()
						.setImageScaleType(ImageView.ScaleType.FIT_CENTER).build();
				x.image().bind(photoView,
						photos.get(position).toString(), options);
				photoView.setOnClickListener(closeListener);
				// Each page view is built on demand and removed in destroyItem, so the container
				// only holds the pages the ViewPager keeps alive.
				container.addView(photoView);
				return photoView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

		});
		// An index at or past the end of the list is ignored, and the pager stays on the first
		// photo.
		if (photos.size() > current)
			photoPager.setCurrentItem(current);
	}

	View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
