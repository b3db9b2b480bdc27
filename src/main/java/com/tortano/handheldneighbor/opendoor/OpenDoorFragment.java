/*
 * Runs the door-opening screen. It shows the SDK's key list under a banner pager header, and when
 * a key is tapped it opens a full-screen dialog and asks MiaodouKeyAgent to open the door. The SDK
 * callbacks (findAvaliableKey, scaningDevices, onComplete, onError) update that dialog, save and
 * upload an OpenDoorRecord, and then ask the server again for the community's data. Server answers
 * come back through handler, keyed by message code. showOpenDialog builds the dialog views and the
 * surprise that showOpenResult later reuses, so it has to run first for a result to appear.
 */
package com.tortano.handheldneighbor.opendoor;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.activity.MainActivity;
import com.tortano.handheldneighbor.activity.WebActivity;
import com.tortano.handheldneighbor.adapter.CommunityPickerPopup;
import com.tortano.handheldneighbor.adapter.KeyListAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.AdItem;
import com.tortano.handheldneighbor.model.LockKey;
import com.tortano.handheldneighbor.model.OpenDoorRecord;
import com.tortano.handheldneighbor.model.Surprise;
import com.tortano.handheldneighbor.util.DensityUtil;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ScreenUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tortano.handheldneighbor.view.ScrollViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_open_door)
public class OpenDoorFragment extends BaseFragment implements MDActionListener {

    @ViewInject(R.id.lv_key)
    private ListView keyListView;
    @ViewInject(R.id.srl_keylist)
    private SwipeRefreshLayout refreshLayout;
    private AlertDialog dialog;
    private View dialogView;
    private ImageView stateImage;
    private TextView lockNameView;
    private ImageView contentImage;
    private ImageView closeImage;
    private LinearLayout rootLayout;
    MainActivity activity;
    /**
     * Communities delivered by message 147; initCommunities reads "communityid" and "cname" from
     * each element.
     */
    public JSONArray keyArray;
    /**
     * 开门状态：1 开门中，2 失败，3 成功
     */
    private String openStatus = "1";

    /**
     * Created with the looper of the constructing thread. Message codes come from the ServerApi
     * calls that receive this handler, except code 0, which showOpenResult posts itself.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 155:
                    // Code 155 carries an ArrayList<Surprise>.
                    saveSurprises(msg);
                    break;
                case 109:
                    ToastUtils.getInstance(getActivity()).showToast(activity.getString(R.string.get_key_list_successful));
                    // Code 109 means the key-list refresh succeeded: rebuild the rows and stop the
                    // pull-to-refresh spinner.
                    keyAdapter.reloadKeys();
                    refreshLayout.setRefreshing(false);
                    break;
                case 110:
                    // Code 110 carries an error text in msg.obj.
                    ToastUtils.getInstance(getActivity()).showToast(msg.obj.toString());
                    refreshLayout.setRefreshing(false);
                    break;
                case 0:
                    // Code 0 is the delayed auto-close that showOpenResult posts 3000 ms after a
                    // result.
                    dismissListener.onClick(null);
                    break;
                case 147:
                    keyArray = (JSONArray) msg.obj;
                    initCommunities();
                    break;
                case 149:
                    // Code 149 fills the pager from stored ads, and code 150 empties it.
                    loadLocalKeys();
                    break;
                case 150:
                    keyPager.setAdapterRec(new ArrayList<>());
                    break;
            }
        }
    };

    /**
     * Closes the dialog only if one exists. The handler calls it with a null view.
     */
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };
    private KeyListAdapter keyAdapter;
    private ScrollViewPager keyPager;
    /**
     * Created by a tap or by a scan, then filled by onComplete or onError. Only onError clears it
     * after saving, so after a success the next attempt reuses the same object and overwrites its
     * fields.
     */
    private OpenDoorRecord openRecord;
    MediaPlayer player;

    /**
     * Reads stored AdItem rows with position "1" into the pager. If the query throws, ads stays
     * null and null is handed to the pager.
     */
    private void loadLocalKeys() {
        List<AdItem> ads = null;
        try {
            ads = DatabaseManager.db.selector(AdItem.class).where("position", "=", "1").findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        keyPager.setAdapterRec(ads);
    }

    /**
     * 根据当前开锁小区向服务器请求数据
     */
    private void syncCommunityKeys() {
        // The id saved for the lock community decides the requests. If it is empty, nothing is
        // fetched.
        String communityId = activity.preferences.getString(activity.getString(R.string.sp_save_open_lock_community), "");
        activity.preferences.getString(activity.getString(R.string.sp_save_surprised_community), "");
        activity.preferences.getString(activity.getString(R.string.sp_save_surprised_userid), "");
        if (!TextUtils.isEmpty(communityId)) {
            // Banners for positions "1" and "2" plus top posts; their answers arrive later through
            // handler.
            ServerApi.fetchBanners(activity, communityId, "1", handler);
            ServerApi.fetchBanners(activity, communityId, "2", handler);
            ServerApi.fetchCommunityTopPosts(activity, communityId, handler);
        }
        // Clears the pager right away, so it stays blank until a response fills it.
        keyPager.setAdapterRec(new ArrayList<>());
    }

    /**
     * 从服务器获取到神秘信息后，先删除该小区的旧记录，再保存到本地
     *
     * @param msg
     */
    private void saveSurprises(Message msg) {
        // Expects at least one element, because get(0) throws on an empty list.
        ArrayList<Surprise> surprises = (ArrayList<Surprise>) msg.obj;
        Surprise first = surprises.get(0);
        // Deletes old rows only for the first element's community.
        WhereBuilder delete = WhereBuilder.b("community", "=", first.community);
        try {
            DatabaseManager.db.delete(Surprise.class, delete);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // When the first element's rtype is null, the old rows are still deleted but nothing new
        // is saved.
        if (first.rtype != null) {
            try {
                for (Surprise item : surprises) {
                    LogUtils.logObject(this, "login_bg save 'surprised' " + item.index);
                    DatabaseManager.db.saveOrUpdate(item);
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开门结束后，按小区重新向服务器请求数据
     *
     * @param key
     */
    private void syncAfterOpen(MDVirtualKey key) {
        // A null key comes from findAvaliableKey's invalid-key path.
        String communityId = activity.preferences.getString(activity.getString(R.string.sp_save_open_lock_community), "");
        // Without a key, the saved lock community gets banner position "1" and top posts. With a
        // key, the LockKey found by pid picks the community and only banners are fetched.
        if (key == null) {
            if (!TextUtils.isEmpty(communityId)) {
                ServerApi.fetchBanners(activity, communityId, "1", handler);
                ServerApi.fetchCommunityTopPosts(activity, communityId, handler);
            }
        } else {
            LockKey lockKey = null;
            try {
                lockKey = DatabaseManager.db.selector(LockKey.class).where("pid", "=", key.pid).findFirst();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the lookup fails or finds nothing, no request is made.
            if (lockKey != null) {
                ServerApi.fetchBanners(activity, lockKey.communityid, "1", handler);
            }
        }
    }

    /**
     * Restores shake sensing from the preference (default true) that showOpenDialog turned off. It
     * does nothing visible unless showOpenDialog has inflated dialogView.
     */
    private void showOpenResult(String lockName, boolean openSuccess) {
        activity.needSensor = activity.preferences.getBoolean(getString(R.string.sp_switch_yaoyiyao), true);
        if (dialogView != null) {
            if (dialog != null) {
                dialog.show();
            }

            // On success it shows the lock name. On failure only the icon and background change,
            // and the name view keeps whatever it had.
            if (openSuccess) {
                stateImage.setImageResource(R.drawable.open_successful);
                rootLayout.setBackgroundColor(getResources().getColor(R.color.open_successful));
                if (lockNameView != null) {
                    lockNameView.setText(lockName);
                    lockNameView.setVisibility(View.VISIBLE);
                }
            } else {
                stateImage.setImageResource(R.drawable.open_fail);
                rootLayout.setBackgroundColor(getResources().getColor(R.color.open_fail));
            }
            if (closeImage != null) {
                closeImage.setVisibility(View.VISIBLE);
                closeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses whatever dialog the field holds at click time.
                        dialog.dismiss();
                    }
                });
            }
            // The dialog closes itself after 3 s when there is no surprise, or when
            // surprise.visiable is "1". Otherwise it stays open until the close icon is tapped.
            // removeMessages keeps only one pending close.
            if (surprise == null) {
                contentImage.setImageResource(R.drawable.opensurprise);
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 3000);
            } else {
                if ("1".equals(surprise.visiable)) {
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 3000);
                }
            }
        }
    }

    /**
     * Opens the door for the tapped key. The outcome arrives later through the MDActionListener
     * callbacks.
     */
    @Event(value = R.id.lv_key, type = AdapterView.OnItemClickListener.class)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtils.logObject(this, "------------------");
        if (position == 0) {
            return;//头部的ViewPager不是钥匙
        }
        // Row 0 is the pager header, so row 3 maps to index 2 in both MiaodouKeyAgent.keyList and
        // keyAdapter.keyInfos. Both lists are read at the same index.
        MDVirtualKey key = MiaodouKeyAgent.keyList.get(position - 1);//由于头部是一个ViewPager
        LockKey lockKey = keyAdapter.keyInfos.get(position - 1);
        // A key whose expire is "2" is only logged and never sent to the SDK.
        if ("2".equals(lockKey.expire)) {
            LogUtils.logObject(this, lockKey.keyId);
        } else {
            openStatus = "1";
            // The dialog is shown before openDoor, so the callbacks can fill in the views it
            // creates.
            showOpenDialog(lockKey, key.community);
            if (openRecord == null) {
                openRecord = new OpenDoorRecord();
            }
            openRecord.startTime = System.currentTimeMillis() + "";
            openRecord.lockName = key.name;
            MiaodouKeyAgent.openDoor(key);
        }
    }

    @Override
    public void onPageShown() {
        if (activity != null) {
            if (activity.rightIcon != null) {
                resetTitleBar();
            }
            if (activity.moreCommunityIcon != null) {
                activity.moreCommunityIcon.setVisibility(View.GONE);
            }
        }
    }

    public void resetTitleBar() {
        // The right icon opens the community picker, and the right text is hidden if it is
        // showing.
        activity.rightIcon.setOnClickListener(new CommunityPickerPopup((MainActivity) getActivity()));
        activity.rightIcon.setVisibility(View.VISIBLE);
        if (activity.rightText.isShown()) {
            activity.rightText.setVisibility(View.GONE);
        }
        activity.centerText.setText("开门");

    }

    /**
     * 获取并初始化小区名
     */
    public void initCommunities() {
        if (keyArray != null && keyArray.length() > 0) {
            //获得第一个，作为当前小区
            try {
                if (MyApplication.currentCommunityId == null || "".equals(MyApplication.currentCommunityId)) {
                    MyApplication.currentCommunityId = keyArray.getJSONObject(0).getString("communityid");
                    activity.preferences.edit().putString("current_community_name", keyArray.getJSONObject(0).getString("cname")).commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < keyArray.length(); i++) {
                try {
                    JSONObject json = keyArray.getJSONObject(i);
                    String communityId = json.getString("communityid");
                    json.getString("cname");
                    LockKey lockKey = DatabaseManager.db.selector(LockKey.class).where("communityid", "=", communityId).findFirst();
                    //本地存在该小区的钥匙
                    if (lockKey != null) {
                        String community = lockKey.community;
                        String userId = lockKey.userId;
                        // 发送同步请求
                        ServerApi.fetchSurpriseAds(activity, community, userId, handler);
                    }
                } catch (JSONException | DbException e) {
                    e.printStackTrace();
                }

            }

        }


    }


    /**
     * 播放指定音乐
     *
     * @param context 上下文
     * @param resId   音乐的资源ID
     */
    public void playSound(Context context, int resId) {
        boolean needMusic = activity.preferences.getBoolean(getString(R.string.sp_switch_music), true);

        if (needMusic) {
            if (player != null) {
                player.release();
            }
            player = MediaPlayer.create(context, resId);
            player.start();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        keyPager = new ScrollViewPager(getActivity());
        // The header is half the screen width tall: on a 1080 px wide screen it is 540 px.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (ScreenUtils.getScreenWidth(getContext()) * (0.5)));
        keyPager.setLayoutParams(params);

        activity = ((MainActivity) getActivity());
        // The header is added before setAdapter, which older Android versions require for ListView
        // headers.
        keyListView.addHeaderView(keyPager);
        // The adapter is built on the SDK's own keyList, cast to ArrayList.
        keyAdapter = new KeyListAdapter((ArrayList<MDVirtualKey>) MiaodouKeyAgent.keyList, getActivity());
        keyListView.setAdapter(keyAdapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh fetches keys, and the answer comes back as message 109 or 110.
                ServerApi.fetchKeyList(getActivity(), handler);
            }
        });
        resetTitleBar();

        syncCommunityKeys();
        ServerApi.fetchMyCommunity(activity, handler);
    }

    /**
     * Found by showOpenDialog for the lock's community; showOpenResult reads it to decide whether
     * to auto-close.
     */
    private Surprise surprise;

    public void showOpenDialog(LockKey key, String communityID) {
        // Turns off shake sensing while the dialog is up. It also closes any earlier dialog and
        // cancels its pending auto-close, so an old timer cannot close the new dialog.
        activity.needSensor = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        handler.removeMessages(0);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.Dialog_Fullscreen);
        // A fresh view is inflated on every call, and the view fields are rebound to it.
        dialogView = View.inflate(getActivity(), R.layout.dialog_surprised, null);
        lockNameView = (TextView) dialogView.findViewById(R.id.tv_lock_name);
        stateImage = (ImageView) dialogView.findViewById(R.id.iv_lock_state);
        contentImage = (ImageView) dialogView.findViewById(R.id.iv_content);
        rootLayout = (LinearLayout) dialogView.findViewById(R.id.ll_root);
        closeImage = (ImageView) dialogView.findViewById(R.id.iv_close);

        View v = dialogView.findViewById(R.id.rl_image_content);
        ViewGroup.LayoutParams params = v.getLayoutParams();
        int surpriseWidth = ScreenUtils.getScreenWidth(activity);
        params.width = surpriseWidth;
        // The image area is screen width by (width − 60 dp). At density 3 on a 1080 px screen that
        // is 1080 × 900 px.
        params.height = surpriseWidth - DensityUtil.dp2px(activity, 60);
        dialogBuilder.setView(dialogView);
        try {
            surprise = DatabaseManager.db.selector(Surprise.class).where("community", "=", communityID).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (surprise != null) {
            //图片类型，加载网络图片
            if ("I".equals(surprise.rtype)) {
                x.image().bind(contentImage, surprise.img_url_v2, ImageUtils.surpriseOptions);
            }
            //**********链接为空*********
            if (TextUtils.isEmpty(surprise.curl) || "null".equals(surprise.curl)) {


            } else {//**********链接不为空，点击打开网页，带上userid、token、key_id、open_status*********
                // Copied into a final local, so a later showOpenDialog that replaces the surprise
                // field does not change this click target.
                final Surprise currentSurprise = surprise;
                contentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, WebActivity.class);
                        // key is null on the scan path, so key_id becomes empty.
                        String url = currentSurprise.curl + "&userid=" + MyApplication.appConfig.userInfo.userId + "&token=" + MyApplication.appConfig.userInfo.token + "&key_id=" + (key != null ? key.lock_id : "") + "&open_status=" + openStatus;
                        LogUtils.logObject(this, "url ::" + currentSurprise.curl);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                });
            }

        }
        dialog = dialogBuilder.create();
        // Not cancelable: only the close icon, the auto-close, or a new showOpenDialog closes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Searches the adapter's keys in order and returns the lock_id of the first key with a
     * matching pid, or "" if none matches.
     */
    public String findLockId(String pid) {
        for (LockKey key : keyAdapter.keyInfos) {
            if (key.pid.equals(pid)) {
                return key.lock_id;
            }
        }
        return "";
    }

    @Override
    public void findAvaliableKey(MDVirtualKey key) {
        Log.i("Zhang", "findAvaliableKey");
        openStatus = "1";
        // An invalid key is reported as an error with a null key. onError therefore saves no
        // record and syncs by the saved community.
        if (key.invalid) {
            onError(0, 0, null);
        } else {
            LogUtils.logObject(this, "login_bg openDoor");
            MiaodouKeyAgent.openDoor(key);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the SDK and drops pending auto-close messages.
        MiaodouKeyAgent.unregisterMiaodouAgent();
        handler.removeMessages(0);
        handler.removeMessages(1);
    }

    /**
     * The two-argument error callback is ignored; only the keyed variant below reacts.
     */
    @Override
    public void onError(int action, int errorCode) {
    }

    @Override
    public void onError(int action, int errorCode, MDVirtualKey key) {
        LogUtils.log("onError" + "\t" + "action" + action + "\t" + "errorCode" + errorCode);
        showOpenResult("", false);
        openStatus = "2";

        if (openRecord != null && key != null) {
            openRecord.endTime = System.currentTimeMillis() + "";
            openRecord.errorCode = errorCode;
            openRecord.openResult = 0;
            openRecord.lockName = key.name;
            openRecord.uuid = UUID.randomUUID().toString();
            openRecord.userPhone = MyApplication.appConfig.userInfo.tel;
            openRecord.keyId = findLockId(key.pid);
            openRecord.pid = key.pid;

            try {
                DatabaseManager.db.save(openRecord);
                ServerApi.uploadOpenDoorRecords(getActivity());
                openRecord = null;
            } catch (DbException e) {
                e.printStackTrace();
            }

        }
        // 重新请求当前小区的数据
        syncAfterOpen(key);
    }

    @Override
    public void onComplete(int action, MDVirtualKey key) {
        LogUtils.logObject(this, "onComplete");
        // The locally stored key name is preferred over the SDK name for display.
        LockKey lockKey = LockKey.getMiaoDouLockKey(key);
        openStatus = "3";

        showOpenResult(lockKey != null ? lockKey.keyName : key.name, true);
        //0失败，1成功
        if (openRecord != null) {
            openRecord.lockName = key.name;
            openRecord.endTime = System.currentTimeMillis() + "";
            // Successful records carry errorCode 8888 and openResult 1.
            openRecord.errorCode = 8888;
            openRecord.openResult = 1;
            openRecord.uuid = UUID.randomUUID().toString();
            openRecord.userPhone = MyApplication.appConfig.userInfo.tel;
            openRecord.keyId = findLockId(key.pid);
            openRecord.pid = key.pid;

            try {
                LogUtils.log("login_bg save");
                DatabaseManager.db.save(openRecord);
                LogUtils.log("end save");
                ServerApi.uploadOpenDoorRecords(getActivity());
            } catch (DbException e) {
                e.printStackTrace();
            }
            // Calls show again on the dialog showOpenResult just displayed. This line runs only
            // when a record existed.
            dialog.show();
        }
        playSound(activity, R.raw.door);

        syncAfterOpen(key);

    }

    @Override
    public void onDisconnect() {
        Log.i("Zhang", "onDisconnect");
    }

    @Override
    public void onOpendoorGetSurpirsed(List<BigSurprise> surprise) {
    }

    @Override
    public void scaningDevices() {
        Log.i("Zhang", "scaningDevices" + "<-------------------------------------------------");
        if (openRecord == null) {
            openRecord = new OpenDoorRecord();
        }
        openRecord.startTime = System.currentTimeMillis() + "";
        String communityId = activity.preferences.getString(activity.getString(R.string.sp_save_surprised_community), null);
        showOpenDialog(null, communityId);
    }


}
