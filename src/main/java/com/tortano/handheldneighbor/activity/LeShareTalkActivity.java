/*
 * Runs a one-to-one message thread with receiverId. onCreate loads the stored history from
 * DatabaseManager ordered by publish_time, sets every entry to state 1 and shows it through
 * refreshList, then asks ServerApi for a page with messageHandler as the callback. The handler
 * merges fetched pages into messages, and stopping the scroll at the top requests another page
 * anchored on the first shown id. Text from submit and images picked in the multi-image selector
 * are sent through ServerApi; each successful send is turned into an UnreadMessage by saveMessage,
 * stored and appended. All these paths share messages and talkAdapter, and refreshList keeps the
 * adapter on the current list.
 */
package com.tortano.handheldneighbor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.EmojiRes;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.adapter.EmojiAdapter;
import com.tortano.handheldneighbor.adapter.TalkAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.AppConfig;
import com.tortano.handheldneighbor.model.PagedData;
import com.tortano.handheldneighbor.model.UnreadMessage;
import com.tortano.handheldneighbor.util.EmojiSpanUtils;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 社区的留言板，评论
 */
@ContentView(R.layout.activity_leshare_talk)
public class LeShareTalkActivity extends BaseActivity {
	/**
	 * 要评论的内容
	 */
	private String content;
	/**
	 * 接收者id
	 */
	private String receiverId;
	/**
	 * 用户信息
	 */
	public PagedData receiver;

	/**
	 * Used to hide the soft keyboard when the emoji panel opens or a message is submitted.
	 */
	InputMethodManager inputMethodManager;
	/**
	 * 是否为异社区消息
	 */
	boolean isCommunity;

	@ViewInject(R.id.lv_talk)
	private ListView talkList;

	@ViewInject(R.id.ll_controll_bottom)
	public LinearLayout bottomControls;

	/**
	 * 内容输入框
	 */
	@ViewInject(R.id.et_content)
	private EditText contentEdit;

	private ImageView faceButton;

	private GridView facesGrid;

	/**
	 * Paths of sent images ending in ".jpg"; onDestroy deletes each of these files that still
	 * exists, and the contains check keeps duplicates out.
	 */
	private ArrayList<String> picPaths = new ArrayList<>();

	//记录所有的聊天记录
	private List<UnreadMessage> messages;

	//设置listview数据
	private TalkAdapter talkAdapter;

	/**
	 * 返回顺序颠倒的新列表
	 */
	private ArrayList<UnreadMessage> reverseList (ArrayList<UnreadMessage> originList) {
		// Builds a new list from the last element back, leaving the input untouched; e.g. [a, b,
		// c] gives [c, b, a].
		ArrayList<UnreadMessage> reversedList = new ArrayList<>();

		for (int i = originList.size() - 1; i >= 0; i--) {
			reversedList.add(originList.get(i));
		}
		return reversedList;
	}

	/**
	 * Records a message the current user has just sent. A text reply's bundle has no "pic", so
	 * its p_zip is "".
	 */
	private void saveMessage (Message msg, String sendType) {

		// The sender fields come from the signed-in user and the receiver fields from receiver, so
		// receiver must be non-null; every saved message gets type "1" and state 1.
		UnreadMessage unreadMessage = new UnreadMessage();
		AppConfig.UserInfo senderInfo = MyApplication.appConfig.userInfo;
		unreadMessage.sender_userid = senderInfo.userId;
		unreadMessage.sender_head = senderInfo.photo;
		unreadMessage.sender_nickname = senderInfo.nickname;
		unreadMessage.content = content;
		unreadMessage.receiver_userid = receiverId;
		unreadMessage.receiver_nickname = receiver.nickname;
		unreadMessage.receiver_head = receiver.head;
		unreadMessage.content_type = sendType;
		unreadMessage.type = "1";
		unreadMessage.state = 1;
		Bundle responseBundle = msg.getData();
		unreadMessage.id = responseBundle.getString("msg_id");
		unreadMessage.p_zip = responseBundle.getString("pic", "");

		// An empty p_zip never ends with ".jpg", so only image replies are recorded for deletion.
		if (!picPaths.contains(unreadMessage.p_zip) && unreadMessage.p_zip.endsWith(".jpg")) {
			picPaths.add(unreadMessage.p_zip);
		}
		unreadMessage.publish_time = System.currentTimeMillis();

		try {
			//加入到数据库
			DatabaseManager.db.saveOrUpdate(unreadMessage);
		} catch (DbException e) {
			e.printStackTrace();
		}

		if (messages == null) {
			messages = new ArrayList<>();
			messages.add(unreadMessage);
		} else {
			messages.add(unreadMessage);
		}
		// refreshList creates the adapter for the first message or points the existing one at
		// messages; the extra notify below sits in a catch-all, so a null adapter is ignored.
		refreshList ();
		try {
			talkAdapter.notifyDataSetChanged();
		} catch (Exception e) {

		}
	}

	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Codes 142 and 171 are successful sends saved with content_type "1" and "2", 141 and
			// 146 carry an error text shown as a toast, and 145 carries a fetched page of
			// UnreadMessage.
			switch (msg.what) {
				case 142:
					// 发送成功
					saveMessage(msg, "1");

					// After saveMessage, messages holds at least one entry, so the list scrolls to
					// the newest row.
					if (messages.size() >= 1) {
						talkList.setSelection(messages.size() - 1);
					}
					contentEdit.setText("");
					break;
				case 141:
				case 146:
					// 发送失败，弹出提示信息
					ToastUtils.getInstance(LeShareTalkActivity.this).showToast((String) msg.obj);
					break;

				case 145:
					ArrayList<UnreadMessage> fetchedMessages = (ArrayList<UnreadMessage>) msg.obj;
						// 获取留言板内容成功
					if (fetchedMessages != null && fetchedMessages.size() > 0) {
						fetchedMessages = reverseList(fetchedMessages);
						updateBottomVisibility ();
						// An arg1 of 0 replaces the whole list with the page; any other value puts
						// the page in front of the current messages and selects its last row, e.g.
						// with 20 fetched rows the selection goes to row 19, keeping the earlier
						// rows where they were on screen.
						if (msg.arg1 == 0) {
							messages = fetchedMessages;
							refreshList ();
						} else {
							messages.addAll(0, fetchedMessages);
							refreshList ();
							talkList.setSelection(fetchedMessages.size()-1);
						}

					}

					break;

				case 171:
					saveMessage(msg, "2");

					if (messages.size() > 1) {
						talkList.setSelection(messages.size() - 1);
					}
					contentEdit.setText("");
					break;
			}
		}
	};


	private void initFaces () {
		facesGrid.setAdapter(new EmojiAdapter(this));
		facesGrid.setNumColumns(8);
		facesGrid.setBackgroundColor(Color.TRANSPARENT);
		facesGrid.setHorizontalSpacing(1);
		facesGrid.setVerticalSpacing(1);
		facesGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		facesGrid.setCacheColorHint(0);
		facesGrid.setPadding(3, 0, 3, 0);
		facesGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		facesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Grid position 0 maps to emoji_1, so the drawable looked up by name in
				// EmojiRes.EmojiDrawable and the inserted code "[:1:]" share the same number.
				int emojiNumber = position + 1;
				String resName = "emoji_" + emojiNumber;

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						EmojiSpanUtils.getStaticIntField(EmojiRes.EmojiDrawable.class, resName));
				Matrix matrix=new Matrix();
				matrix.postScale(0.45f,0.45f);  //长和宽放大缩小的比例
				// The scaled copy is 45% of each side, e.g. a 100 x 100 px bitmap becomes 45 x 45
				// px.
				Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
				ImageSpan imageSpan = new ImageSpan(LeShareTalkActivity.this,resizeBmp);
				String emojiStr = "[:" + emojiNumber + ":]";
				SpannableString spannableString = new SpannableString(emojiStr);
				// The span covers the whole code, so the field shows the picture while
				// getText().toString() in submit still yields the "[:n:]" text that is sent.
				spannableString.setSpan(imageSpan, 0, emojiStr.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				contentEdit.getText().insert(contentEdit.getSelectionStart(), spannableString);
			}
		});
	}

	/**
	 * 后退
	 */
	@Event(R.id.iv_back)
	private void onback (View v) {
		finish();
	}

	/**
	 * 社区消息不显示底部栏，否则显示底部栏
	 */
	private void updateBottomVisibility () {
		// With no messages the bar keeps the visibility it already has.
		if (messages != null && messages.size() > 0) {

			if (isCommunity) {
				bottomControls.setVisibility(View.GONE);
			} else {
				bottomControls.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setScrollListener () {
		talkList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				LogUtils.logObject (this, "TalkListScrollState: "+scrollState);

				// Fires each time scrolling stops with the first row in view, passing the id of
				// the adapter's first message as the paging anchor, where the first load in
				// onCreate passed null.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
					ServerApi.fetchPersonTalkList(LeShareTalkActivity.this, talkAdapter.messages.get(0).id, receiverId, messageHandler);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	private void refreshList () {

		// The adapter is created only once a non-empty list exists, and then jumps to the last
		// row; after that it is given the current messages reference, which matters when case 145
		// replaces the list.
		if (talkAdapter == null && messages != null && messages.size() > 0) {
			talkAdapter = new TalkAdapter(messages, this, isCommunity);
			talkList.setAdapter(talkAdapter);
			talkList.setSelection(messages.size()-1);
		} else if (talkAdapter != null && messages != null) {
			talkAdapter.messages = messages;
			talkAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 选择图片
	 */
	@Event(R.id.iv_pic)
	private void shouwpic(View v) {
		// Allows up to 9 images without a camera entry; the chosen paths come back to
		// onActivityResult under request 307 in the "select_result" extra.
		me.nereo.multi_image_selector.MultiImageSelector.create(this).showCamera(false).count(9).multi().start(this, 307);
	}

	/**
	 * EditText submit事件
	 */
	@Event(R.id.btn_submit)
	private void submit(View v) {
		facesGrid.setVisibility(View.GONE);
		inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
		// The trimmed text is kept in content because saveMessage copies it into the stored
		// message once the send succeeds.
		content = contentEdit.getText().toString().trim();

		if (TextUtils.isEmpty(content)) {
			//输入内容为空,弹出提示信息
			ToastUtils.getInstance(LeShareTalkActivity.this).showToast(getString(R.string.send_content_cannot_null));

			return;
		} else {
			ServerApi.sendLeshareText(this, content, receiverId, messageHandler);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 307 && data != null) {

			List<String> resultPaths = data.getStringArrayListExtra("select_result");

			if (resultPaths != null) {
				//可以发送图片
				for (int i = 0; i < resultPaths.size(); i++) {
					// Each picked image is compressed into its own file and sent in a separate
					// request, so picking three images makes three sends.
					File imageSavedPath = ImageUtils.saveCompressedImage(LeShareTalkActivity.this, resultPaths.get(i));
					ServerApi.sendLeshareImage(this, imageSavedPath, receiverId, messageHandler);
				}

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		faceButton = (ImageView) findViewById(R.id.iv_face);
		faceButton.setOnClickListener(new EmojiPanelClickListener());
		facesGrid = (GridView) findViewById(R.id.gv_faces);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initFaces ();

		//只显示后退键
		hideTitleIcons();
		leftText.setText("返回");
		rightText.setVisibility(View.GONE);
		//接收用户信息
		receiver = (PagedData) getIntent().getSerializableExtra("user");
		isCommunity = getIntent().getBooleanExtra("is_community", false);
		receiverId = getIntent().getStringExtra("userid");
		//默认显示
		centerText.setText("社区消息");

		try {
			//获取聊天记录
			messages = DatabaseManager.db.selector(UnreadMessage.class).where("sender_userid", "=", receiverId).or("receiver_userid", "=", receiverId).orderBy("publish_time").findAll();

			//显示当前用户的昵称
			if (messages != null && messages.size() > 0) {
				// The title comes from the first message naming receiverId. Every message gets
				// state 1 before all are saved back.
				for (UnreadMessage message : messages) {
					message.state = 1;
				}
				for (UnreadMessage message : messages) {
					if (message.receiver_userid.equals(receiverId)) {
						centerText.setText(message.receiver_nickname);
						break;
					} else if (message.sender_userid.equals(receiverId)) {
						centerText.setText(message.sender_nickname);
						break;
					}
				}
				DatabaseManager.db.saveOrUpdate(messages);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// refreshList runs before messages defaults to an empty list, so with no stored history
		// the adapter stays uncreated until a message arrives.
		refreshList ();
		setScrollListener ();
		if (messages == null) {
			messages = new ArrayList<>();
		}
		//从服务器获取聊天记录
		ServerApi.fetchPersonTalkList(this, null, receiverId, messageHandler);
		updateBottomVisibility();

		contentEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the input hides the emoji panel, and returning false lets the EditText
				// still handle the touch itself.
				facesGrid.setVisibility(View.GONE);
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Removes every recorded image file still on disk as the screen goes away.
		if (picPaths.size() > 0) {
			for (int i = 0; i < picPaths.size(); i++) {
				File file = new File(picPaths.get(i));

				if (file.exists()) {
					file.delete();
				}
			}
		}
		super.onDestroy();
	}

	class EmojiPanelClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Opening the panel also closes the keyboard, while touching the input closes the
			// panel again.
			facesGrid.setVisibility(View.VISIBLE);
			inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);

		}
	}
}
