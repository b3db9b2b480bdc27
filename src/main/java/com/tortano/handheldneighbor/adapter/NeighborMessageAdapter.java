/*
 * Binds a list of neighbor messages to list rows, reusing recycled row views through a ViewHolder
 * kept in each view's tag. Each row shows the sender's avatar (loaded by the xUtils image binder),
 * the nickname, a short text picked from the message type code, and the creation time as a
 * formatted date.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.model.NeighborMessage;
import com.tortano.handheldneighbor.util.ImageUtils;

import java.util.List;

import org.xutils.x;

/**
 * 邻里-邻里消息  列表适配器
 */
public class NeighborMessageAdapter extends BaseAdapter {

	/**
	 * Kept by reference, not copied; every count and position lookup reads this list directly.
	 */
	public List<NeighborMessage> messages;
	public Context context;

	public NeighborMessageAdapter(List<NeighborMessage>list, Context context) {
		this.messages = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it is not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new row is inflated and given a holder; a recycled row already carries its holder
		// in the tag, which skips the view lookups.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_neighbor_message, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NeighborMessage bean = messages.get(position);
		x.image().bind(holder.headImage, bean.user_head, ImageUtils.avatarOptions);

		holder.nickName.setText(bean.user_nickname);

		String contentStr = "";
		// Codes "1" and "3" both give the new-comment text and "2" gives the like text. Any other
		// code leaves the text empty, and a null code throws NullPointerException from the String
		// switch.
		switch (bean.msg_type){
			case "1":
				contentStr = "有新评论";
				break;
			case "2":
				contentStr = "赞一个";
				break;
			case "3":
				contentStr = "有新评论";
				break;
		}

		holder.content.setText(contentStr);

		// ctime is read as milliseconds since the epoch; a non-numeric value throws
		// NumberFormatException.
		holder.time.setText(DateFormat.format("yyyy年MM月dd日 HH时mm分", Long.parseLong(bean.ctime)));
		return convertView;
	}

	public static class ViewHolder {
		public View rootView;
		public TextView nickName;
		public TextView time;
		public TextView content;
		public ImageView headImage;

		public ViewHolder(View view) {
			rootView = view;
			nickName = (TextView) view.findViewById(R.id.tv_nick_name);
			time = (TextView) view.findViewById(R.id.tv_time);
			content = (TextView) view.findViewById(R.id.tv_content);
			headImage = (ImageView) view.findViewById(R.id.iv_head_image);
		}
	}
}
