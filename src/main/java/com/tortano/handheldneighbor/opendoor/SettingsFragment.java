/*
 * Shows a settings list of four on/off switches followed by an About row, backed by the shared
 * preferences that MainActivity exposes. onViewCreated takes the activity and its preferences,
 * initData builds three parallel lists indexed by row position, and the adapter draws rows from
 * them. Tapping a switch row flips both the stored flag and the cached state at that index, while
 * the last row opens AboutUsActivity. The logout button wipes preferences except a few login
 * fields, drops each table named in TableNames and then the database, and replaces MainActivity
 * with LoginActivity.
 */
package com.tortano.handheldneighbor.opendoor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.activity.AboutUsActivity;
import com.tortano.handheldneighbor.activity.LoginActivity;
import com.tortano.handheldneighbor.activity.MainActivity;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.TableNames;
import com.tortano.handheldneighbor.util.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_settings)
public class SettingsFragment extends BaseFragment {

    @ViewInject(R.id.lv_settings)
    public ListView settingsList;

    /**
     * Holds the name text and state icon of one item_settings row; getView stores it in the row's
     * tag so a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        public View rootView;
        public TextView nameView;
        public ImageView stateIcon;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.nameView = (TextView) rootView.findViewById(R.id.tv_setting_name);
            this.stateIcon = (ImageView) rootView.findViewById(R.id.iv_state);
        }
    }

    private MainActivity mainActivity;
    private SharedPreferences prefs;
    /**
     * titles has one more entry than prefKeys and switchStates: the extra last title is the About
     * row, so index n of the other two lists matches list row n only for rows before the last.
     */
    public ArrayList<String> titles;
    public ArrayList<String> prefKeys;
    public ArrayList<Boolean> switchStates;

    /**
     * Draws row count and text from titles and icon state from switchStates, so it must not be
     * attached before initData has filled them, which onViewCreated ensures by calling initData
     * first.
     */
    BaseAdapter settingsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int position) {
            return titles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_settings, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.nameView.setText(titles.get(position));
            // With five titles the last index is 4, the About row, which has no switch state to
            // show.
            if (position == getCount() - 1) {
                //最后一项不需要状态
                viewHolder.stateIcon.setVisibility(View.GONE);
            } else {
                // The icon's enabled flag carries the on/off state of the switch. A recycled last
                // row comes with the icon hidden.
                viewHolder.stateIcon.setVisibility(View.VISIBLE);
                viewHolder.stateIcon.setEnabled(switchStates.get(position));
            }
            return convertView;
        }
    };

    /**
     * prefs must already be set. Each switch defaults to true when its key is absent, so with no
     * saved settings all four rows show as on.
     */
    private void initData() {
        titles = new ArrayList<>();
        switchStates = new ArrayList<>();
        prefKeys = new ArrayList<>();
        titles.add("消息提醒");//0
        titles.add("声音");//1
        titles.add("震动");//2
        titles.add("摇一摇");//3
        titles.add("关于我们");//4

        prefKeys.add(getString(R.string.sp_switch_push));//0
        prefKeys.add(getString(R.string.sp_switch_music));//1
        prefKeys.add(getString(R.string.sp_switch_zhendong));//2
        prefKeys.add(getString(R.string.sp_switch_yaoyiyao));//3
        switchStates.add(prefs.getBoolean(prefKeys.get(0), true));
        switchStates.add(prefs.getBoolean(prefKeys.get(1), true));
        switchStates.add(prefs.getBoolean(prefKeys.get(2), true));
        switchStates.add(prefs.getBoolean(prefKeys.get(3), true));
    }


    /**
     * Username, password and login flag are read before clear() because clear() discards them;
     * they are written back along with the first-run key set to the app version string. commit()
     * writes synchronously, so the values are stored before loginOut finishes the activity.
     */
    private void clearAllData() {

        String userName = prefs.getString(getString(R.string.sp_save_userphone), "");
        String password = prefs.getString(getString(R.string.sp_save_password), "");
        boolean isLogin = prefs.getBoolean(getString(R.string.sp_save_islogin), true);

        prefs.edit().clear()
                .putString(getString(R.string.sp_save_first_run), getString(R.string.app_verson))
                .putString(getString(R.string.sp_save_userphone), userName)
                .putString(getString(R.string.sp_save_password), password)
                .putBoolean(getString(R.string.sp_save_islogin), isLogin)
                .commit();

        // Each declared field of TableNames is read with get(null), which only works for static
        // fields, and its string is used as a table name. A failed drop is logged and the loop
        // moves on to the next field.
        Field[] fields = TableNames.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                String tbale = field.get(null).toString();
                DatabaseManager.db.execNonQuery("DROP TABLE " + tbale + " ;");
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logObject(this, "删除异常<--------------------------");
            }
        }
        try {
            // Runs after the table loop whether or not every drop succeeded; a failure here is
            // only printed.
            DatabaseManager.db.dropDb();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Event(type = View.OnClickListener.class, value = R.id.btn_login_out)
    private void loginOut(View view) {
        // Data is cleared first, then MainActivity is finished, and LoginActivity is started with
        // it as the context.
        clearAllData();
        mainActivity.finish();
        startActivity(new Intent(mainActivity, LoginActivity.class));
    }

    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.lv_settings)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header views, so the tapped position equals the index into titles and
        // switchStates.
        if (position == settingsAdapter.getCount() - 1) {
            startActivity(new Intent(mainActivity, AboutUsActivity.class));
        } else {
            // Replaces the entry at position with its negation, e.g. true at index 2 becomes false
            // at index 2, keeping the order aligned with prefKeys.
            Boolean switchState = switchStates.get(position);
            switchStates.remove(position);
            switchStates.add(position, !switchState);
            //修改偏好设置,位置和列表一样
            prefs.edit().putBoolean(prefKeys.get(position), !prefs.getBoolean(prefKeys.get(position), true))
                    .apply();
            // Redraws rows so the icon's enabled flag shows the new state.
            settingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides both side texts of MainActivity's title bar while this page is shown.
     */
    @Override
    public void refreshTitle() {
        mainActivity.leftText.setVisibility(View.GONE);
        mainActivity.rightText.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host activity to be a MainActivity; prefs comes from its
        // preferences field.
        mainActivity = ((MainActivity) getActivity());
        prefs = mainActivity.preferences;
        initData();
        settingsList.setAdapter(settingsAdapter);
    }
}
