/*
 * Runs the app's main screen. It builds four pages into a list whose order fixes their indexes,
 * makes the open-door page the key agent's action listener, loads stored keys into that agent, and
 * starts an update check once the saved next-check time has passed. onCheckedChanged keeps the
 * radio group and the ViewPager in step and sets the static needSensor flag. The accelerometer
 * listener triggers the open-door dialog and a device scan only while that flag is set, keys exist
 * and page 1 is showing. onStart registers the listener and onStop removes it and clears the flag,
 * so shakes count only while the activity is visible.
 */
package com.tortano.handheldneighbor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.adapter.PagerFragmentAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.LockKey;
import com.tortano.handheldneighbor.opendoor.BaseFragment;
import com.tortano.handheldneighbor.opendoor.OpenDoorFragment;
import com.tortano.handheldneighbor.opendoor.OpenRecordsFragment;
import com.tortano.handheldneighbor.opendoor.SettingsFragment;
import com.tortano.handheldneighbor.opendoor.ShareFragment;
import com.tortano.handheldneighbor.util.ActivityStack;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Hosts four pages in fixed order: records (0), open door (1), settings (2), share (3). The static
 * needSensor flag and currentItem together decide whether a shake opens a door.
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {

    @ViewInject(R.id.vp_content)
    private ViewPager viewPager;

    @ViewInject(R.id.rg_navigation)
    private RadioGroup navigationGroup;

    @ViewInject(R.id.iv_head_image)
    private ImageView headImage;
    /**
     * Static, so any code can read or change it. It is set from the shake preference (default
     * true) in onCreate, in onStart and when the open-door tab is picked. It is cleared on the
     * other tabs, in onStop and after a shake triggers.
     */
    public static boolean needSensor;
    /**
     * Built by initAgentAndFragments. onActivityResult casts index 3 to ShareFragment and the
     * sensor listener expects the open-door page at index 1, so inserting a page shifts both.
     */
    private ArrayList<Fragment> fragments;
    private SensorManager sensorManager;
    private Vibrator vibrator;
    private OpenDoorFragment openDoorFragment;
    @ViewInject(R.id.rb_opendoor)
    public RadioButton openDoorButton;
    /**
     * Stays null when the database read fails; when it is non-empty it is converted into the
     * agent's keyList.
     */
    public List<LockKey> lockList;
    /**
     * Set only by onCheckedChanged; the sensor listener acts only when it is 1.
     */
    public int currentItem;

    /**
     * Only written on the main thread, by onBackPressed and messageHandler, so it needs no
     * locking.
     */
    public boolean exitPending = false;

    /**
     * 显示更新对话框
     */
    private void showUpdateDialog(JSONObject jsonResponse) {
        // Reads "update" first; when it is "0" nothing else is read, so a no-update reply needs no
        // other keys and leaves the next-check time unchanged. A key missing after that throws
        // JSONException, which is caught, so no dialog appears and no next-check time is saved.
        try {
            String updateFlag = jsonResponse.getString("update");
            if (!"0".equals(updateFlag)) {
                String versionName = jsonResponse.getString("ver");
                String updateTip = jsonResponse.getString("update_tip");
                String nextTime = jsonResponse.getString("next_time");
                final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
                View view = View.inflate(this, R.layout.dialog_update, null);
                dialog.setContentView(view);
                TextView tvVersionName = (TextView) view.findViewById(R.id.tv_version_name);
                TextView tvUpdateDetails = (TextView) view.findViewById(R.id.tv_update_details);
                Button bt_left = (Button) view.findViewById(R.id.bt_left);
                Button bt_right = (Button) view.findViewById(R.id.bt_right);
                bt_right.setText("立即去更新");
                bt_right.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tries the market: scheme first and falls back to the store's web page.
                        // resolveActivity returns null when no app can take the Intent, which
                        // keeps startActivity from throwing ActivityNotFoundException. Either way
                        // the dialog is dismissed.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // 前往应用市场更新
                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                ToastUtils.getInstance(MainActivity.this).showToast("天啊，您没安装应用市场，连浏览器也没有，您买个手机干啥子？");
                            }
                        }
                        dialog.dismiss();
                    }
                });
                // 选项：
                // 0.不提示，1.普通提示，2.强制更新
                if ("1".equals(updateFlag)) {
                    // With "1" the left button only dismisses. With "2" it closes every activity,
                    // so the user must update or quit. Any other non-zero flag leaves the left
                    // button's text and click as the layout defines them.
                    bt_left.setText("稍后再说");
                    bt_left.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else if ("2".equals(updateFlag)) {
                    bt_left.setText("退出");
                    bt_left.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ActivityStack.getInstance().finishAllActivities();
                        }
                    });
                }
                tvVersionName.setText("发现新版本" + versionName);
                tvUpdateDetails.setText(updateTip);
                // next_time is in seconds, so "86400" allows the next check 86,400,000 ms from
                // now, one day later. It must be a whole number for parseLong.
                preferences.edit().putLong(getString(R.string.sp_next_checkupdate_time), System.currentTimeMillis() + Long.parseLong(nextTime) * 1000).apply();
                // Back presses and outside taps cannot close it, so a button is the only way out.
                dialog.setCancelable(false);
                dialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 页签改变时视觉效果随之改变
     */
    @Event(value = R.id.rg_navigation, type = RadioGroup.OnCheckedChangeListener.class)
    private void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id outside the four cases keeps item 0, which shows the records page without touching
        // needSensor or the toolbar.
        int item = 0;

        switch (checkedId) {
            case R.id.rb_record:
                item = 0;
                needSensor = false;
                leftText.setVisibility(View.GONE);
                break;
            case R.id.rb_opendoor:
                item = 1;
                leftText.setVisibility(View.GONE);
                // Only the open-door tab can turn shake detection on, and only when the shake
                // switch, default true, is on.
                needSensor = preferences.getBoolean(getString(R.string.sp_switch_yaoyiyao), true);
                break;
            case R.id.rb_setting:
                item = 2;
                needSensor = false;
                // Settings is the only tab that reuses the toolbar, hiding its icons and showing a
                // cancel text and a title; the other tabs only hide the left text.
                hideTitleIcons();
                showSettingsToolbar();
                break;
            case R.id.rb_share:
                item = 3;
                needSensor = false;
                leftText.setVisibility(View.GONE);
                break;
        }

        viewPager.setCurrentItem(item);
        // currentItem is kept for the sensor listener. onPageShown is then called on the chosen
        // page, so each fragment in the list has to be a BaseFragment or the cast throws.
        this.currentItem = item;
        ((BaseFragment) fragments.get(item)).onPageShown();
    }

    private void showSettingsToolbar(){
        leftText.setVisibility(View.VISIBLE);
        leftText.setText("取消");
        centerText.setText("设置");
        rightText.setText("");
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        // With four pages, a limit of 3 keeps every fragment alive, so switching tabs never
        // destroys a page.
        viewPager.setAdapter(new PagerFragmentAdapter(getSupportFragmentManager(), fragments));
        // 设置ViewPager最大缓存的页面个数
        viewPager.setOffscreenPageLimit(3);
    }

    /**
     * Must run before initViewPager, which hands this list to the adapter. The agent's own sensor
     * is switched off while this activity does its own shake detection. openDoorFragment is both
     * the agent's action listener and the page at index 1, so the two must stay the same instance.
     */
    private void initAgentAndFragments() {
        MiaodouKeyAgent.init(this);
        MiaodouKeyAgent.setNeedSensor(false);
        MiaodouKeyAgent.registerBluetooth(this);
        openDoorFragment = new OpenDoorFragment();
        MiaodouKeyAgent.setMDActionListener(openDoorFragment);
        fragments = new ArrayList<Fragment>();
        OpenRecordsFragment recordsFragment = new OpenRecordsFragment();// 操作记录
        SettingsFragment settingsFragment = new SettingsFragment();// 设置
        fragments.add(recordsFragment);
        fragments.add(openDoorFragment);
        fragments.add(settingsFragment);
        fragments.add(new ShareFragment());
    }

    /**
     * GONE, unlike INVISIBLE, also frees the space the tabs took.
     */
    public void setNavigationVisible(boolean visible) {
        if (visible) {
            navigationGroup.setVisibility(View.VISIBLE);
        } else {
            navigationGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the same user photo to the page's head image and to the toolbar's left icon, so both
     * show a new photo once this runs again.
     */
    public void loadHeadImages() {
        x.image().bind(headImage, MyApplication.appConfig.userInfo.photo, ImageUtils.avatarOptions);
        x.image().bind(leftIcon, MyApplication.appConfig.userInfo.photo, ImageUtils.avatarOptions);
    }

    /**
     * handler 消息传递
     */
    Handler messageHandler = new Handler() {
        // Created with no Looper argument while the activity is built, so it runs on the main
        // thread, where dialogs and toasts may be used.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // The 173 message carries the JSONObject from ServerApi.fetchSystemVersion, which
                // onCreate starts. Message 0 is the delayed one posted by onBackPressed.
                case 173:// 检查更新
                    showUpdateDialog((JSONObject) msg.obj);
                    break;
                case 0:
                    exitPending = false;
                    break;
            }

        }

    };

    /**
     * Request code 1100 with update_state equal to "update_successful" refreshes the share page at
     * index 3 and reloads both avatar views. A null Intent or any other state changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1100) {
            if (data != null) {
                Bundle extras = data.getExtras();
                String updateState = extras.getString("update_state");
                if ("update_successful".equals(updateState)) { // 更新成功
                    ((ShareFragment) fragments.get(3)).onRefresh();
                    loadHeadImages();
                }
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within one second quit the app. The first press arms exitPending and posts
        // message 0 with a 1000 ms delay to disarm it.
        if (exitPending){
            ActivityStack.getInstance().finishAllActivities();
        }else {
            exitPending = true;
            ToastUtils.getInstance(this).showToast(getString(R.string.again_click_exit));
            messageHandler.sendEmptyMessageDelayed(0,1000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. Fragments must exist before the pager gets its adapter, and the pager
        // must exist before tab 1 is checked, because the checked-change handler moves the pager
        // and calls onPageShown. needSensor is then read again from the preference, so its value
        // does not depend on that handler.
        super.onCreate(savedInstanceState);
        hideTitleTexts();
        initAgentAndFragments();
        loadKeyList();
        initViewPager();
        leftIcon.setVisibility(View.GONE);
        ((RadioButton) navigationGroup.getChildAt(1)).setChecked(true);// 默认钥匙界面

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // 监听传感器
        needSensor = preferences.getBoolean(getString(R.string.sp_switch_yaoyiyao), true);

        // A stored time of 0, the default when none is saved, is always in the past, so the first
        // launch checks. After that, showUpdateDialog pushes the time forward by next_time
        // seconds.
        long nextCheckTime = preferences.getLong(getString(R.string.sp_next_checkupdate_time), 0);
        if (System.currentTimeMillis() >= nextCheckTime) {
            ServerApi.fetchSystemVersion(MainActivity.this, messageHandler);// 检测更新
        }

    }

    // 实现摇一摇触发钥匙
    public SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Indexes 0, 1 and 2 hold x, y and z in m/s². At rest one axis reads about 9.8 from
            // gravity, so a limit of 19 on any axis needs roughly twice gravity: a reading of 20.5
            // on x triggers, while 15 does not.
            float x = event.values[SensorManager.DATA_X];
            float y = event.values[SensorManager.DATA_Y];
            float z = event.values[SensorManager.DATA_Z];

            if ((Math.abs(x) > 19 || Math.abs(y) > 19 || Math.abs(z) > 19) && needSensor) {
                // Nothing happens without keys, or unless both the pager index and the checked tab
                // point at the open-door page.
                if (MiaodouKeyAgent.keyList != null && MiaodouKeyAgent.keyList.size() > 0) {
                    if (currentItem == 1 && navigationGroup.getCheckedRadioButtonId() == R.id.rb_opendoor) {
                        // 如果开启了震动，则震动
                        if (preferences.getBoolean(getString(R.string.sp_switch_zhendong), true)) {
                            vibrator.vibrate(300);
                        }
                        openDoorFragment.playSound(MainActivity.this, R.raw.shake);
                        LogUtils.logObject(this, "needSensor : " + needSensor + "\tcurrentItem : " + currentItem);
                        // Clearing needSensor keeps the rest of the same shake, which goes on
                        // giving readings over the limit, from opening a second dialog and scan.
                        // It is set again in onStart or when the open-door tab is checked.
                        needSensor = false;
                        // The saved community, or null if none was saved, is passed to the dialog
                        // before the agent starts scanning for devices.
                        final String community = preferences.getString(getString(R.string.sp_save_surprised_community), null);
                        openDoorFragment.showOpenDialog(null, community);
                        MiaodouKeyAgent.scanDevices();

                    }
                }
            }
        }
    };


    @Override
    protected void onDestroy() {
        // Releases the agent's Bluetooth setup from initAgentAndFragments and the accelerometer
        // registration.
        super.onDestroy();
        // 销毁ble相关
        MiaodouKeyAgent.unregisterMiaodouAgent();
        // 取消监听传感器
        sensorManager.unregisterListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    @Override
    protected void onResume() {
        // Each time the activity comes back to the front it returns to the open-door page,
        // whatever tab was left. The index is looked up in the list rather than fixed at 1.
        openDoorButton.setChecked(true);// 默认钥匙界面
        int index = fragments.indexOf(openDoorFragment);
        viewPager.setCurrentItem(index);
        ((BaseFragment) fragments.get(index)).onPageShown();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 加载头像
        loadHeadImages();

        // 监听传感器
        needSensor = preferences.getBoolean(getString(R.string.sp_switch_yaoyiyao), true);
        // Registered on every onStart and removed on every onStop, so readings arrive only while
        // the activity is visible. The flag is refreshed just before, so a changed shake setting
        // takes effect on return.
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is registered again in onStart.
        needSensor = false;
        // Unregistering without a sensor argument removes the listener from every sensor it was
        // registered for.
        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * 从本地数据库中加载钥匙列表
     */
    public void loadKeyList() {
        // Resetting to null first means a DbException, which is swallowed, leaves lockList null,
        // and the agent's keyList is left as it was.
        lockList = null;
        try {
            // Only keys whose userId matches the current user are read, in lock_id order.
            lockList = DatabaseManager.db.selector(LockKey.class).where("userId", "=", MyApplication.appConfig.userInfo.userId).orderBy("lock_id").findAll();
        } catch (DbException e) {
        }

        // An empty result also leaves the agent's keyList untouched, so keys from an earlier load
        // stay in the agent.
        if (lockList != null && lockList.size() > 0) {

            MiaodouKeyAgent.keyList = LockKey.getMDVirtualKeys(this, lockList);

        }

    }
}
