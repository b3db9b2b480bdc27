/*
 * Shows the current user's neighbor messages. onCreate first fills the list from rows cached
 * locally under that user's id, then asks the server for the list. messageHandler receives each
 * reply, stops the swipe spinners, stores the rows and hands them to the adapter. Loading more
 * sends the msg_id of the last shown row as the paging cursor.
 */
package com.tortano.handheldneighbor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.adapter.NeighborMessageAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.NeighborMessage;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tortano.handheldneighbor.view.MySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_message)
public class NeighborMessageActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, MySwipeRefreshLayout.OnLoadListener {

	@ViewInject(R.id.lv_neighbor_message)
	private ListView messageList;
	@ViewInject(R.id.srl_message_list)
	private MySwipeRefreshLayout refreshLayout;

	private NeighborMessageAdapter adapter;

	/**
	 * Shared by onCreate, the handler and itemClick; the handler assigns it to adapter.messages,
	 * so a tapped position indexes the same row that is on screen.
	 */
	List<NeighborMessage> messages;

	@Event(type = AdapterView.OnItemClickListener.class, value = R.id.lv_neighbor_message)
	private void itemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, PostsDetailsActivity.class);
		intent.putExtra("album_id", messages.get(position).album_id);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTitleIcons();
		// A DbException here leaves messages null and the adapter unset, and the list stays empty
		// until the handler builds the adapter from the server reply.
		try {
			messages = DatabaseManager.db.selector(NeighborMessage.class)
					.where("self_user_id", "=", MyApplication.appConfig.userInfo.userId).findAll();
			if (messages != null) {
				adapter = new NeighborMessageAdapter(messages, this);
				messageList.setAdapter(adapter);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Passing null instead of a msg_id requests the list with no paging cursor; the reply
		// arrives through messageHandler.
		ServerApi.fetchMessageList(this, null, messageHandler);
		refreshLayout.setOnLoadListener(this);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setRefreshing(true);
		hideTitleIcons();
		centerText.setText("邻居留言");
		leftText.setText("返回");
		rightText.setText("");
	}

	@Event(R.id.title_lefttv)
	private void onback(View v) {
		finish();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh only stops its own spinner; no request is sent from here.
		if (refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onLoadMore() {
		loadMore();
	}

	public void loadMore() {
		// The cursor is the msg_id of the last row in the adapter's list, and with no rows nothing
		// is requested.
		if (adapter.messages.size() > 0) {
			ServerApi.fetchMessageList(this,
					adapter.messages.get(adapter.messages.size() - 1).msg_id,
					messageHandler);
		}
	}

	@SuppressWarnings("unchecked")
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Both spinners are stopped before the data is checked, so an empty page still ends
			// the loading state.
			case 123:
				if (refreshLayout.isLoading()) {
					refreshLayout.setLoading(false);
				}
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
				// With arg1 of 0, a non-empty page replaces messages outright and is written with
				// saveOrUpdate, so cached rows are updated rather than duplicated.
				if (msg.arg1 == 0) {
					ArrayList<NeighborMessage> page = (ArrayList<NeighborMessage>) msg.obj;
					if (page != null && page.size() > 0) {
						messages = page;
						try {
							for (NeighborMessage note : messages) {
								LogUtils.logObject(this, "Id:" + note.userid+"\tname" + note.user_nickname);
							}
							DatabaseManager.db.saveOrUpdate(messages);
						} catch (DbException e) {
							e.printStackTrace();
						}
					} else {
						ToastUtils.getInstance(NeighborMessageActivity.this)
								.showToast(getString(R.string.no_hava_more));
						// Leaving here skips the adapter update, so the rows already on screen
						// stay, and messages still holds them.
						break;
					}
				} else {
					// Any other arg1 appends the page to the existing rows, and an empty page
					// leaves them unchanged; nothing is saved on this path.
					if (messages == null) {
						messages = new ArrayList<NeighborMessage>();
					}
					ArrayList<NeighborMessage> news = (ArrayList<NeighborMessage>) msg.obj;
					if (news != null && news.size() > 0) {
						messages.addAll(news);
					}
				}
				if (adapter == null) {
					adapter = new NeighborMessageAdapter(messages,
							NeighborMessageActivity.this);
					messageList.setAdapter(adapter);
				} else {
					adapter.messages = messages;
					adapter.notifyDataSetChanged();
				}
				break;
			// The error path shows msg.obj as text, so the sender must put a non-null object
			// there.
			case 124:
				ToastUtils.getInstance(NeighborMessageActivity.this).showToast(
						msg.obj.toString());
				if (refreshLayout.isLoading()) {
					refreshLayout.setLoading(false);
				}
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
				break;
			}
		}
	};
}
