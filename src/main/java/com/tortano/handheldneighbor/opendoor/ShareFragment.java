/*
 * Shows the current community's sharing ranking list with the user's own entry as a list header,
 * and lets the user switch community through a popup. onViewCreated loads cached ShareUser rows
 * from the local database and asks ServerApi for fresh data; replies arrive on the handler, which
 * replaces or appends shareList, fills the community popup, copies the user's profile into the app
 * config, or shows an error toast. Pull to refresh calls fetchMyEnjoy, whose reply chains into
 * fetchEnjoyList, and load-more passes the current list size as offset. refreshTitle sets up
 * MainActivity's title bar and reloads when the stored community name differs from the one last
 * shown. shareList, myInfo, communityName and the popup views are fields shared across these
 * callbacks.
 */
package com.tortano.handheldneighbor.opendoor;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.activity.BaseActivity;
import com.tortano.handheldneighbor.activity.LeShareHomeActivity;
import com.tortano.handheldneighbor.activity.LeShareUpdataInfoActivity;
import com.tortano.handheldneighbor.activity.MainActivity;
import com.tortano.handheldneighbor.activity.UnReadMessageActivity;
import com.tortano.handheldneighbor.adapter.ShareRankAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.AppConfig;
import com.tortano.handheldneighbor.model.ShareUser;
import com.tortano.handheldneighbor.util.DensityUtil;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tortano.handheldneighbor.view.MySwipeRefreshLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 描述：乐享 Frag
 */
@ContentView(R.layout.fragment_share)
public class ShareFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, MySwipeRefreshLayout.OnLoadListener {
    @ViewInject(R.id.lv_neighbor)
    private ListView neighborList;//乐享列表
    /**
     * Created on the first refreshList and reused afterwards; after setup its items point at
     * shareList, so appendList can grow the list in place.
     */
    ShareRankAdapter shareAdapter;//乐享adapter
    private View headerView;
    private ProgressBar progressBar;
    private ListView communityList;
    @ViewInject(R.id.tv_have_message)
    private TextView unreadHint;//未读hint
    List<ShareUser> shareList;
    @ViewInject(R.id.srl_userlist)
    private MySwipeRefreshLayout refreshLayout;

    private PopupWindow communityPopup;
    private String communityName;
    private MainActivity mainActivity;

    ShareUser myInfo;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment. msg.what picks the case: 129 carries list data, 147 a JSONArray of
     * communities, 127 the user's own ShareUser, and 128, 130 and 148 carry text for a toast, with
     * 148 also closing the popup first.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 129:
                    // arg1 0 replaces the whole list and rebuilds the header, arg1 1 appends one
                    // page to the existing list.
                    if (msg.arg1 == 0) {
                        shareList = (List<ShareUser>) msg.obj;
                        refreshList();
                    } else if (msg.arg1 == 1) {
                        appendList(msg);
                    }
                    break;
                case 148:
                    progressBar.setVisibility(View.GONE);
                    communityPopup.dismiss();
                    // 继续执行下面的提示
                case 128:
                case 130:
                    ToastUtils.getInstance(getActivity()).showToast(msg.obj.toString());
                    // Both spinners are stopped so neither pull to refresh nor load-more stays
                    // stuck after a reply that carries only text.
                    if (refreshLayout.isLoading()) refreshLayout.setLoading(false);
                    if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                    break;
                case 147: //请求的小区列表返回了
                    showCommunityPicker(msg);
                    progressBar.setVisibility(View.GONE);
                    break;
                case 127://查询单个用户
                    // The user's own profile arrives first and then triggers the list fetch with a
                    // null offset, so a refresh updates the header data before the list. Badge and
                    // score are stored as strings in the app config, then MainActivity reloads its
                    // head images.
                    myInfo = (ShareUser) msg.obj;
                    ServerApi.fetchEnjoyList(getActivity(), MyApplication.currentCommunityId, null, handler);
                    AppConfig.UserInfo userInfo = MyApplication.appConfig.userInfo;
                    userInfo.badge = "" + myInfo.badges;
                    userInfo.nickname = myInfo.nickname;
                    userInfo.photo = myInfo.head;
                    userInfo.score = "" + myInfo.score;
                    mainActivity.loadHeadImages();
                    break;
            }
        }
    };

    @Override
    public void refreshTitle() {
        // This fallback text is shown while no community has been saved. A community stored
        // elsewhere since the page last showed one reloads the list.
        String storedName = mainActivity.preferences.getString("current_community_name", "请选择一个小区");
        mainActivity.rightText.setText(storedName);
        if (!storedName.equals(communityName)) {
            communityName = storedName;
            refreshLayout.setRefreshing(true);
            onRefresh();
        }
        // The hint is shown only when the stored unread_msg value starts with "msg_leshare"; a
        // click opens UnReadMessageActivity, clears the stored value with commit() and hides the
        // hint.
        String unreadString = mainActivity.preferences.getString("unread_msg", "");
        if (unreadString.startsWith("msg_leshare")) {
            unreadHint.setVisibility(View.VISIBLE);
            unreadHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mainActivity, UnReadMessageActivity.class);
                    intent.putExtra("is_community", false);//点击小喇叭进入不是小区消息
                    startActivity(intent);
                    mainActivity.preferences.edit().putString("unread_msg", "").commit();
                    v.setVisibility(View.GONE);
                }
            });
        } else {
            unreadHint.setVisibility(View.GONE);
        }

        // This puts the same stored name on the right text a second time, then makes sure the
        // right text is visible and the right icon is hidden.
        mainActivity.rightText.setText(mainActivity.preferences.getString("current_community_name", "请选择一个小区"));
        if (mainActivity.rightIcon.isShown()) {
            mainActivity.rightIcon.setVisibility(View.GONE);
        }
        if (!mainActivity.rightText.isShown()) {
            mainActivity.rightText.setVisibility(View.VISIBLE);
        }
        mainActivity.centerText.setText("乐享");
        if (mainActivity.moreCommunityIcon != null) {
            mainActivity.moreCommunityIcon.setVisibility(View.VISIBLE);
        }
        // One listener serves both the right text and moreCommunityIcon. Each click builds a new
        // popup view and ProgressBar and overwrites communityList, progressBar and communityPopup,
        // which handler cases 147 and 148 then use, so those replies act on the popup from the
        // latest click.
        View.OnClickListener listen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout popupView = (LinearLayout) View.inflate(mainActivity, R.layout.pop_select_community, null);
                communityList = (ListView) popupView.findViewById(R.id.lv_community_list);
                progressBar = new ProgressBar(getActivity());
                progressBar.setPadding(10, 10, 10, 10);
                popupView.addView(progressBar);
                //请求小区
                ServerApi.fetchMyCommunity(getActivity(), handler);
                // Width is 120 passed through DensityUtil.dp2px; focusable so the popup
                // takes touches and back presses.
                communityPopup = new PopupWindow(popupView, DensityUtil.dp2px(mainActivity, 120), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                communityPopup.setTouchable(true);
                communityPopup.setOutsideTouchable(true);
                communityPopup.setBackgroundDrawable(new ColorDrawable(mainActivity.getResources().getColor(R.color.transparent)));
                communityPopup.showAsDropDown(mainActivity.rightText);
            }
        };
        mainActivity.rightText.setOnClickListener(listen);
        mainActivity.moreCommunityIcon.setOnClickListener(listen);
    }


    /**
     * Reads the user's own row by userid, then the rows with is_top equal to "1" ordered by rank,
     * then the remaining rows ordered by rank, and puts the top rows at the front. A DbException
     * is only printed, leaving whatever fields were already set.
     */
    private void loadData() {
        try {
            myInfo = DatabaseManager.db.selector(ShareUser.class).where("userid", "=", MyApplication.appConfig.userInfo.userId).findFirst();
            List<ShareUser> topShareList = DatabaseManager.db.selector(ShareUser.class).where("community", "=", MyApplication.currentCommunityId).and("is_top", "=", "1").orderBy("rank").findAll();
            shareList = DatabaseManager.db.selector(ShareUser.class).where("community", "=", MyApplication.currentCommunityId).and("is_top", "!=", "1").orderBy("rank").findAll();
            if (topShareList != null) {
                shareList.addAll(0, topShareList);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Nothing is fetched without a current community id. With no cached profile, fetchMyEnjoy
        // is called and its reply chains into the list fetch; with a profile but no list, only the
        // list is fetched; with both, the cache is shown at once and the profile is refreshed.
        if (!TextUtils.isEmpty(MyApplication.currentCommunityId)) {
            if (myInfo == null) {
                ServerApi.fetchMyEnjoy(getActivity(), MyApplication.currentCommunityId, handler);
            } else if (shareList == null) {
                ServerApi.fetchEnjoyList(getActivity(), MyApplication.currentCommunityId, null, handler);
            } else {
                ServerApi.fetchMyEnjoy(getActivity(), MyApplication.currentCommunityId, handler);
                refreshList();
            }
        }
    }


    /**
     * The header is removed and rebuilt on each call so it shows the current myInfo, and the list
     * keeps a single header. The adapter is made once, later given the new list and set again, and
     * then both refresh spinners are stopped.
     */
    private void refreshList() {
        if (headerView != null && neighborList.getHeaderViewsCount() > 0) {
            neighborList.removeHeaderView(headerView);
            buildHeader();
        } else {
            buildHeader();
        }
        if (shareAdapter == null) {
            shareAdapter = new ShareRankAdapter(getActivity(), shareList);
            neighborList.setAdapter(shareAdapter);
        } else {
            shareAdapter.items = shareList;
            shareAdapter.notifyDataSetChanged();
            neighborList.setAdapter(shareAdapter);
        }
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        if (refreshLayout.isLoading()) {
            refreshLayout.setLoading(false);
        }
    }

    /**
     * Reuses the item_leshare row layout for the user's own entry, hiding the more icon and
     * showing the edit link. myInfo must be set before this runs, since its fields are read
     * directly. The edit link starts LeShareUpdataInfoActivity with request code 1100, which
     * onActivityResult checks.
     */
    private void buildHeader() {
        headerView = View.inflate(getActivity(), R.layout.item_leshare, null);
        headerView.findViewById(R.id.iv_more).setVisibility(View.GONE);
        TextView tvEdit = (TextView) headerView.findViewById(R.id.tv_edit);
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LeShareUpdataInfoActivity.class);
                //传入本人信息
                intent.putExtra("nickname", myInfo.nickname);
                intent.putExtra("head", myInfo.head);
                startActivityForResult(intent, 1100);
            }
        });
        tvEdit.setVisibility(View.VISIBLE);
        ImageView ivHeadIcon = (ImageView) headerView.findViewById(R.id.iv_headicon);
        org.xutils.x.image().bind(ivHeadIcon, myInfo.head, ImageUtils.avatarOptions);
        ((TextView) headerView.findViewById(R.id.tv_nick_name)).setText(myInfo.nickname);
        ((TextView) headerView.findViewById(R.id.tv_score)).setText("积分:" + myInfo.score);
        ((TextView) headerView.findViewById(R.id.tv_badges)).setText("徽章:" + myInfo.badges);
        neighborList.addHeaderView(headerView);

    }

    private void showCommunityPicker(Message msg) {

        // msg.obj must be a JSONArray whose objects hold "cname" and "communityid"; rows reuse
        // CommunityFragment's ViewHolder, and getItem returns an empty string for an element that
        // is not a JSON object.
        final JSONArray communities = (JSONArray) msg.obj;
        communityList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return communities.length();
            }

            @Override
            public Object getItem(int position) {
                Object item = "";
                try {
                    item = communities.getJSONObject(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return item;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                CommunityFragment.ViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.item_community_select, null);
                    holder = new CommunityFragment.ViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (CommunityFragment.ViewHolder) convertView.getTag();
                }
                try {
                    holder.nameText.setText(communities.getJSONObject(position).getString("cname"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return convertView;
            }
        });
        communityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String communityId = communities.getJSONObject(position).getString("communityid");
                    String communityName = communities.getJSONObject(position).getString("cname");

                    // The chosen id goes into MyApplication and both id and name into preferences.
                    // Setting this fragment's communityName as well means the next refreshTitle
                    // sees no change and does not reload a second time.
                    MyApplication.currentCommunityId = communityId;
                    ((BaseActivity) getActivity()).preferences.edit().putString("current_communityid", communityId)
                            .putString("current_community_name", communityName).commit();

                    //切换小区的时候自动刷新邻里
                    refreshLayout.setRefreshing(true);
                    mainActivity.rightText.setText(communityName);
                    ShareFragment.this.communityName = communityName;
                    onRefresh();
                    communityPopup.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * A null page means the server has no more rows, so only a toast is shown. Otherwise the page
     * is appended in place to shareList, which the adapter reads; it is dropped when shareList is
     * still null.
     */
    private void appendList(Message msg) {
        List<ShareUser> page = (List<ShareUser>) msg.obj;
        if (refreshLayout.isLoading()) {
            refreshLayout.setLoading(false);
        }
        if (page == null) {
            ToastUtils.getInstance(getActivity()).showToast(getString(R.string.no_hava_more));
        } else {
            if (shareList != null) {
                shareList.addAll(page);
                shareAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Position 0 is the header holding the user's own entry; other rows are shifted by that one
     * header, e.g. row 3 opens shareList.get(2).
     */
    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.lv_neighbor)
    private void onitemclick(AdapterView<?> parent, View view, int position, long id) {
        //进入分享主页
        Intent intent = new Intent(getActivity(), LeShareHomeActivity.class);
        if (position == 0) {
            intent.putExtra("communityId", MyApplication.currentCommunityId);
            intent.putExtra("userId", myInfo.userid);
            startActivity(intent);
        } else {
            intent.putExtra("communityId", MyApplication.currentCommunityId);
            intent.putExtra("userId", shareList.get(position - 1).userid);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1100 from the header's edit link with result "update_successful"
        // triggers a refresh of the list and the top avatar.
        if (requestCode == 1100 && data != null) {
            String result = data.getExtras().getString("update_state");
            if ("update_successful".equals(result)) {
                onRefresh();//更新数据
                mainActivity.loadHeadImages();//更新顶部头像
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadData runs before mainActivity is assigned; handler replies that use mainActivity are
        // delivered later, after it has been set. communityName is read from the stored name so
        // the first refreshTitle reloads only if that name has changed since.
        refreshLayout.setOnLoadListener(this);
        refreshLayout.setOnRefreshListener(this);
        loadData();
        mainActivity = ((MainActivity) getActivity());
        communityName = mainActivity.preferences.getString("current_community_name", "请选择一个小区");
    }

    /**
     * A refresh starts with the profile fetch; its reply, case 127, chains the list fetch with a
     * null offset.
     */
    @Override
    public void onRefresh() {
        ServerApi.fetchMyEnjoy(getActivity(), MyApplication.currentCommunityId, handler);
    }

    /**
     * The offset is the current list size as a string, e.g. 20 items sends "20"; the reply comes
     * back with arg1 1 and is appended.
     */
    @Override
    public void onLoadMore() {
        ServerApi.fetchEnjoyList(getActivity(), MyApplication.currentCommunityId, shareList.size() + "", handler);
    }
}
