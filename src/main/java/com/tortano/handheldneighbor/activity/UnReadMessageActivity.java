package com.tortano.handheldneighbor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.model.MessageGroup;
import com.tortano.handheldneighbor.model.PagedData;
import com.tortano.handheldneighbor.model.UnreadMessage;
import com.tortano.handheldneighbor.util.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 未读消息：按发送者分组，点击一组进入与该发送者的聊天。
 * extra "is_community" 为 true 时显示小区消息，否则显示私信（type "1"）。
 */
@ContentView(R.layout.activity_unread_message)
public class UnReadMessageActivity extends BaseActivity {

    @ViewInject(R.id.lv_unread_message)
    private ListView groupList;

    private boolean isCommunity;
    private List<MessageGroup> groups = new ArrayList<>();

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 143:
                    showGroups((List<UnreadMessage>) msg.obj);
                    break;
                case 144:
                    ToastUtils.getInstance(UnReadMessageActivity.this).showToast(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * 按发送者分组，组的顺序为各发送者第一条消息的顺序
     */
    private void showGroups(List<UnreadMessage> messages) {
        Map<String, MessageGroup> bySender = new LinkedHashMap<>();
        for (UnreadMessage message : messages) {
            if (isCommunity == "1".equals(message.type)) {
                continue;
            }
            MessageGroup group = bySender.get(message.sender_userid);
            if (group == null) {
                group = new MessageGroup();
                group.groupTitle = message.sender_nickname;
                group.messages = new ArrayList<>();
                bySender.put(message.sender_userid, group);
            }
            group.messages.add(message);
            group.content = message.content;
            group.subtitle = group.messages.size() + "条新消息";
        }
        groups = new ArrayList<>(bySender.values());
        adapter.notifyDataSetChanged();
    }

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(UnReadMessageActivity.this, R.layout.item_unread_group, null);
            }
            MessageGroup group = groups.get(position);
            ((TextView) convertView.findViewById(R.id.tv_group_title)).setText(group.groupTitle);
            ((TextView) convertView.findViewById(R.id.tv_group_subtitle)).setText(group.subtitle);
            ((TextView) convertView.findViewById(R.id.tv_group_content)).setText(group.content);
            return convertView;
        }
    };

    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.lv_unread_message)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UnreadMessage first = groups.get(position).messages.get(0);
        // 聊天页从"user"取对方的昵称和头像
        PagedData sender = new PagedData();
        sender.nickname = first.sender_nickname;
        sender.head = first.sender_head;
        Intent intent = new Intent(this, LeShareTalkActivity.class);
        intent.putExtra("user", sender);
        intent.putExtra("userid", first.sender_userid);
        intent.putExtra("is_community", isCommunity);
        startActivity(intent);
    }

    @Event(R.id.title_lefttv)
    private void onBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCommunity = getIntent().getBooleanExtra("is_community", false);
        hideTitleIcons();
        leftText.setText("返回");
        centerText.setText("未读消息");
        rightText.setText("");
        groupList.setAdapter(adapter);
        groupList.setEmptyView(findViewById(R.id.tv_unread_empty));
        ServerApi.fetchLeshareUnreadMessages(this, handler);
    }
}
