/*
 * Base activity that the other screens extend. On creation it injects the annotated title-bar
 * views, opens the app's private preferences file, hides the support action bar, registers itself
 * in ActivityStack, and pops itself again on destroy. Subclasses use preferences and the injected
 * views only after calling super.onCreate. The hide helpers skip any view that stayed null.
 * clearUserData wipes preferences except the login fields and the first-run marker, empties the
 * in-memory key list, drops each table named in TableNames, and then drops the database.
 */
package com.tortano.handheldneighbor.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.TableNames;
import com.tortano.handheldneighbor.util.ActivityStack;
import com.tortano.handheldneighbor.util.LogUtils;

import java.lang.reflect.Field;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class BaseActivity extends AppCompatActivity {
    /**
     * Title-bar views filled by x.view().inject in onCreate. They may stay null when a subclass
     * layout lacks the id, which is why the hide helpers check each one.
     */
    @ViewInject(R.id.rl_appbar)
    public RelativeLayout titleBar;
    @ViewInject(R.id.title_leftiv_user)
    public ImageView leftIcon;
    @ViewInject(R.id.title_rightiv_community)
    public ImageView rightIcon;

    @ViewInject(R.id.title_lefttv)
    public TextView leftText;
    @ViewInject(R.id.title_centertv)
    public TextView centerText;
    @ViewInject(R.id.title_righttv)
    public TextView rightText;

    @ViewInject(R.id.iv_more_community)
    public ImageView moreCommunityIcon;

    /**
     * Captured in onCreate from getSupportActionBar, which returns null when the theme has no
     * action bar, so hideActionBar checks it first.
     */
    private android.support.v7.app.ActionBar actionBar;

    /**
     * Opened in onCreate from the app_config_file preferences only if it is still null.
     */
    public SharedPreferences preferences;

    public void hideTitleTexts() {
        if (leftText != null) {
            leftText.setVisibility(View.GONE);
        }
        if (rightText != null) {
            rightText.setVisibility(View.GONE);
        }
    }

    public void hideTitleIcons() {
        if (leftIcon != null) {
            leftIcon.setVisibility(View.GONE);
        }
        if (rightIcon != null) {
            rightIcon.setVisibility(View.GONE);
        }
    }

    public void hideActionBar() {
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void clearUserData() {

        // The phone, password and login flag are read before clear() so the same commit can write
        // them back. A missing login flag is read as true here.
        String userPhone = preferences.getString(getString(R.string.sp_save_userphone), "");
        String password = preferences.getString(getString(R.string.sp_save_password), "");
        boolean isLogin = preferences.getBoolean(getString(R.string.sp_save_islogin), true);

        // The first-run key is rewritten with the current app_verson, so WelcomeActivity still
        // treats this version as already seen and skips the guide.
        preferences.edit().clear()
                .putString(getString(R.string.sp_save_first_run), getString(R.string.app_verson))

                //保存登录信息
                .putString(getString(R.string.sp_save_userphone), userPhone)//手机号
                .putString(getString(R.string.sp_save_password), password)//登录密码
                .putBoolean(getString(R.string.sp_save_islogin), isLogin)//是否已经登录
                .commit();
        /**
         * 清除内存中的钥匙记录
         */
        if(null != MiaodouKeyAgent.keyList ){
            MiaodouKeyAgent.keyList.clear();
        }

        /**
         *  清除数据库中的数据表
         */
        Field[] fields = TableNames.class.getDeclaredFields();
        // Each declared field of TableNames is read as a static value and used as a table name. A
        // failure on one table is logged and the loop moves on to the next.
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                String tableName = field.get(null).toString();
                DatabaseManager.db.execNonQuery("DROP TABLE " + tableName + " ;");
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logObject(this, "删除异常<--------------------------");
            }
        }
        // Runs after the per-table drops; a DbException here is only printed.
        try {
            DatabaseManager.db.dropDb();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before anything reads the annotated fields, so subclasses can use them
        // once super.onCreate returns.
        x.view().inject(this);
        actionBar = getSupportActionBar();
        if (preferences == null) {
            preferences = getSharedPreferences(getString(R.string.app_config_file), MODE_PRIVATE);
        }
        hideActionBar();
        // Pushed on every creation and popped in onDestroy, so ActivityStack tracks each live
        // instance.
        ActivityStack.getInstance().pushActivity(this);
        setTitleColor(getResources().getColor(R.color.brown_titlebar));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().popActivity(this);
    }
}
