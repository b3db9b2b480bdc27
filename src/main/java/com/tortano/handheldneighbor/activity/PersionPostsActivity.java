/*
 * Shows one user's posts, with reply controls; the user id comes from the "userid" extra.
 * fetchUserPosts results arrive in postsHandler, where handleResult merges the page into posts and
 * writes new or changed posts to the database. If any were written, it requests their comments.
 * When the comment reply arrives it is saved, and updateAdapter fills in missing like states from
 * the database and redraws. Load-more sends the album_id of the last shown post as the paging
 * cursor.
 */
package com.tortano.handheldneighbor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.adapter.PostsAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.Album;
import com.tortano.handheldneighbor.model.Comment;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tortano.handheldneighbor.view.MySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_persion_postslist)
public class PersionPostsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

	@ViewInject(R.id.lv_postslist)
	private ListView listView;
	@ViewInject(R.id.et_reply)
	private EditText replyInput;// 评论框
	@ViewInject(R.id.srl_postslist)
	private MySwipeRefreshLayout refreshLayout;
	@ViewInject(R.id.bt_send_reply)
	private Button sendButton;
	@ViewInject(R.id.iv_face)
	private ImageView faceIcon;
	@ViewInject(R.id.gv_faces)
	private GridView faceGrid;

	private List<Album> posts;
	private ArrayList<Comment> replies;// 帖子的评论
	private PostsAdapter adapter;
	private String userId;

	@Event(R.id.title_lefttv)
	private void onBack(View view) {
		finish();
	}
	
	@Event(type=View.OnClickListener.class,value=R.id.tv_realse_new_postss)
	private void onRelease(View view){
		LogUtils.logObject(this,"login_bg-releasePosts-activity");
		Intent intent = new Intent(PersionPostsActivity.this, ReleaseActivity.class);
		intent.putExtra("community","180");
		startActivity(intent);
	} 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = getIntent().getStringExtra("userid");
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setOnLoadListener(loadMoreListener);
		hideTitleIcons();
		leftText.setText("返回");
		centerText.setText("好邻居主页");
		rightText.setText("");
		// Returning false passes the touch on to the list, so scrolling still works while the
		// reply box loses focus.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				replyInput.clearFocus();
				return false;
			}
		});
		ServerApi.fetchUserPosts(this, null, userId, postsHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		replyInput.clearFocus();
	}

	@Override
	public void onRefresh() {
		if (!refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(true);
		}
		ServerApi.fetchUserPosts(this, null, userId, postsHandler);
	}

	Handler postsHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Post pages go to handleResult only after both spinners have stopped.
			case 122:
				if (refreshLayout.isLoading()) {
					refreshLayout.setLoading(false);
				}
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
				handleResult(msg);
				break;
			case 116:
			case 121:
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
				if (refreshLayout.isLoading()) {
					refreshLayout.setLoading(false);
				}
				ToastUtils.getInstance(PersionPostsActivity.this).showToast(
						msg.obj.toString());
				break;
			case 115:// 评论列表获取成功
				// Comment rows are saved with saveOrUpdate before the redraw, and a running
				// refresh also shows a success toast here.
				replies = (ArrayList<Comment>) msg.obj;
				if (refreshLayout.isRefreshing()) {
					ToastUtils.getInstance(PersionPostsActivity.this)
							.showToast(getString(R.string.refresh_successful));
					refreshLayout.setRefreshing(false);
				}
				if (refreshLayout.isLoading()) {
					refreshLayout.setLoading(false);
				}
				try {
					DatabaseManager.db.saveOrUpdate(replies);
				} catch (DbException e) {
					e.printStackTrace();
				}
				updateAdapter();
				break;
			}
		}
	};

	@SuppressWarnings("unchecked")
	private void handleResult(Message msg) {
		// An arg1 of 0 replaces posts with the page, even an empty one. Any other value appends a
		// non-empty page, and an empty page only shows the no-more toast.
		if (msg.arg1 == 0) {
			posts = (ArrayList<Album>) msg.obj;

		} else {
			ArrayList<Album> page = (ArrayList<Album>) msg.obj;
			if (null != page && page.size() >= 1) {
				if (posts != null) {
					posts.addAll(page);
				}
			} else {
				ToastUtils.getInstance(PersionPostsActivity.this).showToast(
						getString(R.string.no_hava_more));
				return;
			}
		}
		if (posts == null || posts.size() == 0) {
			return;
		}
		StringBuffer buffer = new StringBuffer();
		try {
			for (Album post : posts) {
				// A post is written and queued for a comment fetch when it has no stored row, when
				// its version_code differs from the stored one, or when its is_like is null.
				// Example: if only posts 5 and 9 qualify, buffer becomes "5,9," and the trailing
				// comma is cut to give "5,9".
				Album existed = DatabaseManager.db
						.selector(Album.class)
						.where("album_id", "=", post.album_id)
						.findFirst();
				if (existed==null||!existed.version_code.equals(post.version_code)||post.is_like==null) {
					DatabaseManager.db.saveOrUpdate(post);// 存在版本号更新依然原样覆盖，此处需要存在更新，不存在插入
					buffer.append(post.album_id).append(",");
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// A length above 1 means at least one id was queued. Otherwise nothing changed, and the
		// list is redrawn from memory with a success toast.
		if (buffer.length() > 1) {
			buffer.setLength(buffer.length() - 1);
			ServerApi.fetchPostComments(this, buffer.toString(), postsHandler);
		} else {
			updateAdapter();
			refreshLayout.setRefreshing(false);
			ToastUtils.getInstance(PersionPostsActivity.this).showToast(
					getString(R.string.refresh_successful));
		}
	}

	public void updateAdapter() {
		try {
			for (Album post : posts) {
				if (post.is_like == null) {
					// Posts with a null is_like were saved in handleResult, so a stored row is
					// expected here; a null stored is_like becomes "0".
					Album stored = DatabaseManager.db
							.selector(Album.class)
							.where("album_id", "=", post.album_id)
							.findFirst();
					post.is_like = stored.is_like == null?"0":stored.is_like;
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (adapter == null) {
			adapter = new PostsAdapter(posts, this, replyInput, sendButton,
					faceIcon, faceGrid);
			listView.setAdapter(adapter);
		} else {
			// The adapter gets its own copy, so later changes to posts don't reach it until the
			// next updateAdapter.
			adapter.posts = new ArrayList<Album>();
			adapter.posts.addAll(posts);
			adapter.notifyDataSetChanged();
		}
	}

	public MySwipeRefreshLayout.OnLoadListener loadMoreListener = new MySwipeRefreshLayout.OnLoadListener() {

		@Override
		public void onLoadMore() {
			// With no posts shown there is no cursor, so only the loading spinner is stopped.
			if (adapter.posts == null || adapter.posts.size() < 1) {
				if (refreshLayout.isLoading()) {
					refreshLayout.setLoading(false);
				}
				return;
			} else {
				ServerApi.fetchUserPosts(PersionPostsActivity.this,
						adapter.posts.get(adapter.posts.size() - 1).album_id,
						userId, postsHandler);
			}
		}
	};

}
