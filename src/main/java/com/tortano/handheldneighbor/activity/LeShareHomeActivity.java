/*
 * Shows one user's shared post in a community. onCreate reads the communityId and userId extras
 * and asks ServerApi for that user's detail, handing it messageHandler. The handler stores the
 * PagedData result in shareInfo and fills the views through updateView, and the photo grid's
 * adapter reads the same shareInfo. On the signed-in user's own page a publish button opens
 * ReleaseActivity and restarts this screen after a successful release. Other users' pages offer a
 * greeting through LeShareTalkActivity and sending a badge instead.
 */
package com.tortano.handheldneighbor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.model.PagedData;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.ScreenUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_leshare_home)
public class LeShareHomeActivity extends BaseActivity {

	String communityId, userId;

	@ViewInject(R.id.iv_head_icon)
	private ImageView headIcon;

	@ViewInject(R.id.tv_leshare)
	private TextView leshareText;

	@ViewInject(R.id.tv_nick_name)
	private TextView nickNameText;

	@ViewInject(R.id.tv_rank)
	private TextView rankText;

	@ViewInject(R.id.tv_score)
	private TextView scoreText;

	@ViewInject(R.id.tv_first)
	private TextView firstText;

	@ViewInject(R.id.tv_say_hello)
	private TextView sayHelloText;

	@ViewInject(R.id.tv_gift_badges)
	private TextView giftBadgesText;

	@ViewInject(R.id.tv_release_leshare)
	private TextView releaseButton;

	@ViewInject(R.id.gv_photos)
	private GridView photosGrid;

	private boolean isSelf;

	/**
	 * Code 131 carries the detail as PagedData, 139 marks a sent badge and disables the badge
	 * button, and 132 and 140 carry a text shown as a toast; other codes are ignored.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 131:
					// A null result leaves the screen unchanged, so updateView never runs without
					// data.
					shareInfo = (PagedData) msg.obj;

					if (shareInfo != null) {
						updateView ();
					}
					break;

				case 139:
					ToastUtils.getInstance(LeShareHomeActivity.this).showToast(getString(R.string.gift_badge_successful));
					giftBadgesText.setEnabled(false);
					break;

				case 132:
				case 140:
					ToastUtils.getInstance(LeShareHomeActivity.this).showToast(msg.obj.toString());
					break;

			}
		}
	};

	private PagedData shareInfo;

	/**
	 * The adapter is attached to the grid only in updateView, after shareInfo is non-null, so
	 * getCount can read it; a null picture list counts as zero cells.
	 */
	private BaseAdapter photosAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return shareInfo.enjoy_pic_list == null ? 0 : shareInfo.enjoy_pic_list.size();
		}

		@Override
		public Object getItem(int position) {
			return shareInfo.enjoy_pic_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each cell is a square a third of the screen width less 25 px, e.g. a 1080 px wide
			// screen gives 335 x 335, and the same size is used to scale the loaded pic_zip image.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(ScreenUtils.getScreenWidth(LeShareHomeActivity.this) / 3 - 25, ScreenUtils.getScreenWidth(LeShareHomeActivity.this) / 3 - 25);
			ImageView imageView;

			if (convertView == null) {
				imageView = new ImageView(LeShareHomeActivity.this);
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setLayoutParams(params);
			x.image().bind(imageView, shareInfo.enjoy_pic_list.get(position).pic_zip, ImageUtils.roundedOptions.setSize(ScreenUtils.getScreenWidth(LeShareHomeActivity.this) / 3 - 25, ScreenUtils.getScreenWidth(LeShareHomeActivity.this) / 3 - 25).build());
			return imageView;
		}
	};

	@Event(type = AdapterView.OnItemClickListener.class, value = R.id.gv_photos)
	private void lookImage (AdapterView<?> parent, View v, int position, long id) {
		// "current" is the tapped position and "photos" holds each entry's pic field (not the
		// pic_zip shown in the grid) in the same order, so the index points at the same picture.
		Intent toPhotosIntent = new Intent(this, PhotosActivity.class);
		toPhotosIntent.putExtra("current", position);
		ArrayList<String> photoList = new ArrayList<>();

		for (PagedData.Item photo : shareInfo.enjoy_pic_list) {
			photoList.add(photo.pic);
		}
		toPhotosIntent.putStringArrayListExtra("photos", photoList);
		startActivity(toPhotosIntent);
	}

	private void updateView () {
		leshareText.setText(shareInfo.enjoy_content);
		centerText.setText(shareInfo.nickname);
		x.image().bind(headIcon, shareInfo.head, ImageUtils.avatarOptions);
		nickNameText.setText(shareInfo.nickname);
		rankText.setText("第" + shareInfo.score_rank + "名");
		scoreText.setText(shareInfo.score + "分");
		firstText.setText("第一名: "+shareInfo.highest_score + "分");
		photosGrid.setAdapter(photosAdapter);

		if (shareInfo.enjoy_pic_list != null) {
			int width = ScreenUtils.getScreenWidth(this);

			// With 4 to 6 entries the grid is two rows of a third of the screen width, and with 7
			// to 9 it is the screen width. Any other count keeps the height from the layout.
			switch (shareInfo.enjoy_pic_list.size()) {
				case 4:
				case 5:
				case 6:
					// For a 1080 px wide screen this gives a grid 720 px high.
					int gridHeight = width / 3;
					photosGrid.getLayoutParams().height = gridHeight * 2;
					break;
				case 7:
				case 8:
				case 9:
					photosGrid.getLayoutParams().height = width;
					break;
			}
		}

		// Only the exact value "0" for is_send_badge enables the badge button; any other value,
		// including null, disables it.
		if ("0".equals(shareInfo.is_send_badge)) {
			giftBadgesText.setEnabled(true);
		} else {
			giftBadgesText.setEnabled(false);
		}
	}

	@Event(R.id.iv_back)
	private void onback (View v) {
		finish();
	}

	@Event(R.id.tv_release_leshare)
	private void releaseLeShare (View v) {
		Intent intent = new Intent(this, ReleaseActivity.class);
		intent.putExtra("release", "LeShare");
		intent.putExtra("community", MyApplication.currentCommunityId);
		startActivityForResult(intent, 505);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes, and a result without data, are ignored; only the
		// "release_successful" state triggers a reload.
		if (data != null && requestCode == 505) {
			String result = data.getStringExtra("release_state");

			if ("release_successful".equals(result)) {
				// 发送成功，刷新页面
				finish();
				// Finishing and starting a fresh copy with the same two ids reruns onCreate, which
				// requests the user's detail again.
				Intent forwardIntent = new Intent(this, getClass());
				forwardIntent.putExtra("communityId", communityId);
				forwardIntent.putExtra("userId", userId);
				startActivity(forwardIntent);
			}
		}
	}

	@Event(R.id.tv_gift_badges)
	private void sendBadge (View v) {
		ServerApi.giftBadge(this, communityId, userId, messageHandler);
	}

	@Event(R.id.tv_say_hello)
	private void talk (View v) {
		Intent intent = new Intent(this, LeShareTalkActivity.class);
		// The whole PagedData goes along as "user", which LeShareTalkActivity reads as its
		// receiver, and "userid" becomes its receiverId.
		intent.putExtra("user", shareInfo);
		intent.putExtra("userid", userId);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras holding communityId and userId, because getExtras
		// is used without a null check.
		Bundle extras = getIntent().getExtras();
		communityId = extras.getString("communityId");
		userId = extras.getString("userId");

		hideTitleIcons();

		// On the signed-in user's own page the greeting and badge controls are hidden; on anyone
		// else's page the publish button is hidden.
		isSelf = MyApplication.appConfig.userInfo.userId.equals(userId);

		if (isSelf) {
			sayHelloText.setVisibility(View.GONE);
			giftBadgesText.setVisibility(View.GONE);
		} else {
			releaseButton.setVisibility(View.GONE);
		}

		leftText.setText("返回");
		rightText.setText("");
		centerText.setText("他的乐享");
		ServerApi.fetchLeshareUserDetail(this, communityId, userId, messageHandler);
	}
}
