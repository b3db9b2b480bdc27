/*
 * Launch screen that decides where the user goes next. If the stored first-run string differs from
 * app_verson, it shows the guide pager and start button. Otherwise, if a login is saved, it calls
 * ServerApi.loginUser with the stored phone, password and push client id. If neither applies, it
 * posts code 101 after two seconds. Every outcome goes through the shared handler: 101 opens
 * LoginActivity, 102, 109 and 110 open MainActivity, 100 calls ServerApi.fetchKeyList, and 800
 * reveals the guide views.
 */
package com.tortano.handheldneighbor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.igexin.sdk.PushManager;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity {

    @ViewInject(R.id.vp_welcome)
    private ViewPager welcomePager;

    @ViewInject(R.id.tv_start_use)
    private TextView startButton;

    @ViewInject(R.id.rg_dian_s)
    private RadioGroup guideIndicator;
    /**
     * Handler of the guide's start button. It records the current version as the first-run marker
     * so later launches skip the guide. It then either logs in with the saved credentials or posts
     * 101 after one second. The button is disabled in both branches so a second tap cannot start a
     * second login or navigation.
     */
    @Event(R.id.tv_start_use)
    private void startUse(View view) {

        preferences.edit().putString(getString(R.string.sp_save_first_run), getString(R.string.app_verson)).commit();

        //检查本地是否有登录信息
        if (preferences.getBoolean(getString(R.string.sp_save_islogin), false)) {
            // ServerApi reports back through the handler passed here; handleMessage reacts to
            // codes 100, 101, 102, 109, 110 and 800.
            ServerApi.loginUser(WelcomeActivity.this, preferences.getString(getString(R.string.sp_save_userphone), ""),
                    preferences.getString(getString(R.string.sp_save_password), ""), PushManager.getInstance().getClientid(WelcomeActivity.this), handler);
            ToastUtils.getInstance(WelcomeActivity.this).showToast(getString(R.string.loginning));
            startButton.setEnabled(false);
        } else {
            startButton.setEnabled(false);
            handler.sendEmptyMessageDelayed(101, 1000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化个推
        PushManager.getInstance().initialize(this.getApplicationContext());

        //隐藏actionbar
        hideActionBar();

        //首次运行显示引导页
        if (!getString(R.string.app_verson).equals(preferences.getString(getString(R.string.sp_save_first_run), ""))) {
            // Any mismatch with the stored marker counts as first run, including a fresh install
            // where the lookup returns the empty default. The pager, indicator and button only
            // become visible once message 800 is handled.
            welcomePager.setAdapter(guideAdapter);
            handler.sendEmptyMessage(showGuideWhat);
        }
        //获取登录信息
        else if (preferences.getBoolean(getString(R.string.sp_save_islogin), false))
        {
            // Same auto-login call as in startUse, made without waiting for a tap.
            ServerApi.loginUser(WelcomeActivity.this, preferences.getString(getString(R.string.sp_save_userphone), ""),
                    preferences.getString(getString(R.string.sp_save_password), ""), PushManager.getInstance().getClientid(WelcomeActivity.this), handler);
        }
        else
        {
            // No saved login: the login screen opens after 2000 ms via message 101.
            handler.sendEmptyMessageDelayed(101, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed 101 from onCreate or startUse, so LoginActivity is not started
        // after this screen is gone.
        handler.removeMessages(101);
    }


    /**
     * Compile-time constant, which lets it serve as a case label in handleMessage.
     */
    private final int showGuideWhat = 800;
    /**
     * Created in a field initializer on the UI thread, so it uses the main looper and every branch
     * can touch views and start activities.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtils.logObject(this, "msg.what:" + msg.what);
            switch (msg.what) {
                case 100://拉取钥匙
                    //拉取秘钥
                    ServerApi.fetchKeyList(WelcomeActivity.this, handler);
                    break;
                case 102://跳转主界面
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 101: // 跳转登录
                    //跳转登录界面
                    Intent loginIntent = new Intent(WelcomeActivity.this, LoginActivity.class);

                    // A non-null msg.obj is shown as a toast before leaving, so the sender can
                    // explain why login is needed.
                    if (null != msg.obj) {
                        ToastUtils.getInstance(WelcomeActivity.this).showToast(msg.obj.toString());
                    }

                    startActivity(loginIntent);
                    finish();
                    break;
                // 109 and 110 take the same path as 102: open MainActivity and finish this screen.
                case 109:
                case 110:
                    //跳转主页面
                    Intent mainIntent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(mainIntent);
                    finish();
                    break;
                case showGuideWhat:
                    welcomePager.setVisibility(View.VISIBLE);
                    guideIndicator.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Guide images in page order; their count is the number of pager pages.
     */
    int[] guideImages = {R.drawable.guide1, R.drawable.guide2, R.drawable.guide3, R.drawable.guide4};

    /**
     * Builds a fresh ImageView per page and removes it in destroyItem. isViewFromObject works
     * because instantiateItem returns the view itself as the page key.
     */
    private PagerAdapter guideAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            LogUtils.logObject(this, "adapter getCount : " + guideImages.length);
            return guideImages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View imageView = new ImageView(WelcomeActivity.this);
            if (imageView == null) {
                imageView = new ImageView(WelcomeActivity.this);
            }
            imageView.setBackgroundResource(guideImages[position]);
            container.addView(imageView);
            LogUtils.logObject(this, "instantiateItem position " + position);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };


}
