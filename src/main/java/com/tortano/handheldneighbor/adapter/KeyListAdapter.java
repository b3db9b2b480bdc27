/*
 * Shows virtual door keys (MDVirtualKey) in a list, pairing each with the LockKey at the same
 * index to show its name, community and expiry. Tapping a row's button opens a popup, placed below
 * or above the icon depending on screen space, offering rename or share. Rename sends the new name
 * through ServerApi.modifyKeyName. Share opens a day/hour/minute picker dialog whose choice
 * becomes a yyyyMMddHHmmss expiry passed to ServerApi.shareToWechat. Both calls answer through
 * resultHandler, which reloads keys from the database after a rename and sends a WeChat webpage
 * message after a share.
 */
package com.tortano.handheldneighbor.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.activity.MainActivity;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.LockKey;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LoadingDialog;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.NumberPickerUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;

public class KeyListAdapter extends BaseAdapter {
    /**
     * One label per remaining day of the key, at most seven, rebuilt by getDayLabels each time the
     * share dialog opens.
     */
    private String[] dayLabels;
    /**
     * Picker index i stands for i * 10 minutes, so index 3 gives 30.
     */
    private String[] minuteLabels;// 分钟间隔

    /**
     * Created anew in each showExpiryDialog call and changed later by ValueChangeListener, so they
     * always refer to the dialog opened most recently.
     */
    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    /**
     * These hold picker indices, not clock values; the OK handler in showExpiryDialog turns them
     * into a time.
     */
    private int selectedDayOffset = 0;
    private int selectedHour = 0;
    private int selectedMinute = 0;

    /**
     * keys and keyInfos are matched by position: getView and showExpiryDialog index both lists
     * with the same position, so keyInfos must be at least as long as keys.
     */
    public ArrayList<MDVirtualKey> keys;
    public List<LockKey> keyInfos;

    Activity activity;

    private String[] remainingHourLabels;// 当天剩余的小时数
    private String[] hourLabels;// 一天的小时

    /**
     * keyInfos is only set when the activity is a MainActivity, and it then refers to that
     * activity's lockList object itself; for any other activity it stays null and getCount reports
     * 0.
     */
    public KeyListAdapter(ArrayList<MDVirtualKey> keys, Activity activity) {
        super();
        this.keys = keys;
        this.activity = activity;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity.lockList != null) {
                keyInfos = mainActivity.lockList;
            } else {
                keyInfos = new ArrayList<>();
            }
        }
    }

    @Override
    public int getCount() {
        // A null list on either side empties the view instead of letting getView fail.
        return keys != null && keyInfos != null ? keys.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return keys == null ? null : keys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        KeyViewHolder holder;
        View view = null;
        MDVirtualKey data = keys.get(position);
        // Read at the same index as the virtual key; the two lists must stay aligned.
        final LockKey keyInfo = keyInfos.get(position);
        // Rows are recycled: a new row is inflated only when there is no convertView, and its
        // holder travels in the view tag.
        if (convertView == null) {
            view = View.inflate(activity, R.layout.item_keylist, null);
            holder = new KeyViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (KeyViewHolder) convertView.getTag();
        }

        final ImageView keyIcon = holder.keyIcon;

        holder.titleView.setText(data.name);
        String date = data.time;
        holder.communityView.setText(keyInfo.communityName);
        // The first eight characters of time are read as a four-digit year, two-digit month and
        // two-digit day; a shorter string throws StringIndexOutOfBoundsException.
        holder.dateView.setText(date.substring(0, 4) + "年" + date.substring(4, 6) + "月" + date.substring(6, 8) + "日");

        // One listener instance handles the row button and both popup items (it registers itself
        // on them below), so the pop field created on the first click is the one dismissed by the
        // item clicks.
        holder.showButton.setOnClickListener(new View.OnClickListener() {
            private PopupWindow pop;

            @Override
            public void onClick(View clicked) {
                switch (clicked.getId()) {
                    case R.id.ll_key_show:
                        View contentView = View.inflate(activity, R.layout.pop_key_show, null);
                        pop = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, true);

                        contentView.findViewById(R.id.tv_pop_rename).setOnClickListener(this);
                        contentView.findViewById(R.id.tv_pop_share).setOnClickListener(this);

                        pop.setTouchable(true);
                        pop.setOutsideTouchable(true);
                        pop.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.transparent)));
                        // Measuring with UNSPECIFIED gives the popup a measured height before it
                        // is shown; both the placement test below and showPopupWindow depend on
                        // that height.
                        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        LogUtils.logObject(this, "view.getHeight:" + contentView.getMeasuredHeight() + "getDownHeight()" + getDownHeight(keyIcon));
                        // If the space under the icon is more than the popup height plus 120 px,
                        // the popup drops down under the icon, which turns to 90 degrees;
                        // otherwise it sits above the icon, which turns to -90. Either way,
                        // dismissing the popup rotates the icon back to 0.
                        if (getDownHeight(keyIcon) > contentView.getMeasuredHeight() + 120) {
                            rotateView(keyIcon, 0, 90);
                            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    rotateViewBack(keyIcon, 90, 0);
                                }
                            });
                            pop.showAsDropDown(keyIcon);
                        } else {
                            LogUtils.logObject(this, "left--login_bg");
                            rotateViewBack(keyIcon, 0, -90);
                            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    rotateView(keyIcon, -90, 0);
                                }
                            });
                            showPopupWindow(keyIcon, pop);
                        }
                        break;

                    case R.id.tv_pop_rename:
                        pop.dismiss();
                        showRenameDialog(position);
                        break;
                    case R.id.tv_pop_share:
                        pop.dismiss();
                        showExpiryDialog(position);
                        break;
                    default:
                        break;
                }
            }

        });

        long now = System.currentTimeMillis();
        // deadline is compared to the current time in epoch milliseconds; at or past it the row
        // and its button are disabled and the key's expire field is set to "2".
        if (keyInfo.deadline - now <= 0) {
            holder.background.setEnabled(false);
            holder.showButton.setEnabled(false);
            keyInfo.expire = "2";
            LogUtils.logObject(this, "deadline--------------");
        } else {
            holder.background.setEnabled(true);
            holder.showButton.setEnabled(true);
            // Both values are truncated: 30 hours left gives days 1 and the text 还剩1天; 5 hours
            // gives days 0 and 还剩5小时. With under one hour left, or more than seven days, the
            // formatted date set above stays.
            long discrepancy = keyInfo.deadline - now;
            long hours = discrepancy / (60 * 60 * 1000);
            long days = hours / 24;// 有效天数

            if (days != 0 && days <= 7) {// 7天内
                holder.dateView.setText("还剩" + days + "天");
            } else if (days == 0 && hours != 0) {
                holder.dateView.setText("还剩" + hours + "小时");// 0天
            }
        }
        return view;
    }


    /**
     * Shared by all three pickers and told apart by view id; it stores each new index in the
     * matching selected field.
     */
    private final class ValueChangeListener implements android.widget.NumberPicker.OnValueChangeListener {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            switch (picker.getId()) {
                case R.id.numberpicker:
                    selectedDayOffset = newVal;
                    // Any day after today offers all 24 hour labels; today offers only the
                    // remaining hours. The range is shrunk before the shorter array is set, and
                    // the longer array is set before the range grows, because NumberPicker rejects
                    // a displayed array shorter than its range.
                    if (newVal != 0) {
                        hourPicker.setDisplayedValues(hourLabels);
                        hourPicker.setMinValue(0);
                        hourPicker.setMaxValue(hourLabels.length - 1);
                        hourPicker.setValue(0);
                    } else {
                        hourPicker.setMaxValue(remainingHourLabels.length - 1);
                        hourPicker.setDisplayedValues(remainingHourLabels);
                        hourPicker.setMinValue(0);
                        hourPicker.setValue(0);
                    }
                    // setValue does not notify the listener, so keep the selected hour in step
                    selectedHour = 0;
                    break;

                case R.id.numberpicker_h:
                    selectedHour = newVal;
                    break;
                case R.id.numberpicker_m:
                    selectedMinute = newVal;
                    break;
            }
        }
    }

    /**
     * The selections are reset to 0 to match the pickers, which also start at index 0.
     */
    private void showExpiryDialog(int position) {
        selectedDayOffset = 0;
        selectedHour = 0;
        selectedMinute = 0;

        final LockKey keyInfo = keyInfos.get(position);
        dayLabels = getDayLabels(keyInfo);
        // A null result means the key has already expired (a toast has been shown) or building the
        // labels failed, and no dialog opens.
        if (dayLabels == null) {
            return;
        }

        hourLabels = new String[]{"1点", "2点", "3点", "4点", "5点", "6点", "7点", "8点", "9点", "10点",
                "11点", "12点", "13点", "14点", "15点", "16点", "17点", "18点", "19点",
                "20点", "21点", "22点", "23点", "24点"};

        // At 15:xx this gives 9 labels, 16点 through 24点; index i means i + 1 hours from now.
        remainingHourLabels = getRemainingHourLabels();// 24小时减去当前小时,显示当天剩余的小时数

        minuteLabels = new String[]{"0分", "10分", "20分", "30分", "40分", "50分"};

        // The content view is set on the window only after show, at the end of this method.
        final android.support.v7.app.AlertDialog enterDialog = new android.support.v7.app.AlertDialog.Builder(activity, R.style.Dialog_Fullscreen).create();
        View pickerView = View.inflate(activity, R.layout.dialog_numberpick, null);

        dayPicker = (NumberPicker) pickerView.findViewById(R.id.numberpicker);
        hourPicker = (NumberPicker) pickerView.findViewById(R.id.numberpicker_h);
        minutePicker = (NumberPicker) pickerView.findViewById(R.id.numberpicker_m);

        Button dialogbtOk = (Button) pickerView.findViewById(R.id.bt_ok);
        Button dialogbtCancle = (Button) pickerView.findViewById(R.id.bt_cancle);

        dialogbtOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                long sysTime = System.currentTimeMillis();
                // Today: add index + 1 hours to now and take the date and hour from that. For
                // example, at 15:40 with hour index 0 and minute index 3 this gives 16:40,
                // formatted to the hour, then "30" and "00" for seconds. The minute digits come
                // from the picker, not from the current time.
                if (selectedDayOffset == 0) {// 0是当天
                    sysTime += 60 * 60 * 1000 * (selectedHour + 1);
                    ServerApi.shareToWechat(activity, keyInfo.lock_id + "", keyInfo.keyName,
                            (DateFormat.format("yyyyMMddHH", sysTime).toString())
                                    + (selectedMinute == 0 ? "00" : 10 * selectedMinute) + "00", resultHandler);
                } else {
                    // The day moves by whole 24-hour steps from now. The hour is index + 1 padded
                    // to two digits, so index 8 gives "09" and index 9 gives "10"; index 23
                    // ("24点") gives "00" of the next day.
                    int hour = (selectedHour + 1) % 24;
                    // Int arithmetic stays within range: at most 7 days is 604,800,000 ms, which
                    // is below 2,147,483,647. Hour index 23 adds one more day, so day offset 2
                    // with index 23 moves the date three days ahead.
                    sysTime += 60 * 60 * 1000 * 24 * (selectedDayOffset + (selectedHour + 1) / 24);
                    ServerApi.shareToWechat(activity, keyInfo.lock_id + "", keyInfo.keyName,
                            (DateFormat.format("yyyyMMdd", sysTime).toString()) +
                                    (hour < 10 ? "0" + hour : hour)
                                    + (selectedMinute == 0 ? "00" : 10 * selectedMinute) + "00",
                            resultHandler);
                }
                // The loading dialog stays up until resultHandler gets the share result (153 or
                // 154) and dismisses it.
                if (enterDialog != null) {
                    enterDialog.dismiss();
                    LoadingDialog.showDialog(activity, "正在分享");
                }
            }
        });

        dialogbtCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (enterDialog != null) {
                    enterDialog.dismiss();
                }

            }
        });
        ValueChangeListener valueChange = new ValueChangeListener();
        dayPicker.setOnValueChangedListener(valueChange);
        hourPicker.setOnValueChangedListener(valueChange);
        minutePicker.setOnValueChangedListener(valueChange);

        // The hour picker starts with the remaining-hour labels because the day picker starts at
        // index 0, which is today.
        NumberPickerUtils.setupPickers(activity, new NumberPicker[]{dayPicker, hourPicker, minutePicker},
                new String[][]{dayLabels, remainingHourLabels, minuteLabels});

        enterDialog.show();

        enterDialog.getWindow().setContentView(pickerView);

    }

    /**
     * Turns the view about its centre over 300 ms. fillAfter keeps the final angle, so the icon
     * stays turned until the reverse animation runs when the popup is dismissed.
     */
    private void rotateView(View view, float from, float to) {
        Animation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setFillAfter(true);

        view.startAnimation(animation);
    }

    private String[] getDayLabels(LockKey keyInfo) {
        String[] labels = null;
        try {
            // Days left as a fraction, capped at 7. For example, 2.3 days gives 3 labels, exactly
            // 2.0 gives 2, and 10 days gives 7.
            double daysLeft = (keyInfo.deadline - System.currentTimeMillis()) / (60 * 60 * 1000 * 24.0);
            if (daysLeft > 7) {
                daysLeft = 7;
            }
            String[] allDayLabels = new String[7];// 七天
            allDayLabels[0] = "今天";
            allDayLabels[1] = "明天";
            allDayLabels[2] = "后天";
            // An expired key (zero or negative days left) yields null and a toast, which stops
            // showExpiryDialog.
            if (daysLeft <= 0) {
                ToastUtils.getInstance(activity).showToast(activity.getString(R.string.key_is_invalid));
                return null;
            }
            // Rounds up, so any part of a day counts as a full selectable day.
            int num = daysLeft - (int) daysLeft != 0 ? (int) daysLeft + 1 : (int) daysLeft;
            labels = new String[num];
            // Indices 3 to 6 get month-day labels for now + i days; the first three keep their
            // fixed words.
            for (int i = 0; i < allDayLabels.length; i++) {
                if (i > 2)
                    allDayLabels[i] = DateFormat.format("MM月dd日", System.currentTimeMillis() + i * (24 * 60 * 60 * 1000))
                            .toString();
            }
            for (int i = 0; i < labels.length; i++) {
                labels[i] = allDayLabels[i];
            }
            return labels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return labels;
    }

    /**
     * Names are trimmed and must be non-empty. The key is found by pid in keyInfos.
     */
    private void showRenameDialog(final int position) {
        View editView = View.inflate(activity, R.layout.dialog_rename, null);

        final Dialog enterDialog = new android.support.v7.app.AlertDialog.Builder(activity, R.style.Dialog_Fullscreen).setView(editView).create();

        final EditText keyNameView = (EditText) editView.findViewById(R.id.et_rename);

        Button dialogbtOk = (Button) editView.findViewById(R.id.bt_enter);
        Button dialogbtCancle = (Button) editView.findViewById(R.id.bt_cancle);

        dialogbtOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String newName = keyNameView.getText().toString().trim();
                if (TextUtils.isEmpty(newName)) {
                    ToastUtils.getInstance(activity).showToast(activity.getString(R.string.key_name_cannot_empty));
                } else {
                    // The LockKey sent to the server is found by the pid of the virtual key at
                    // this position, not by indexing keyInfos directly.
                    ServerApi.modifyKeyName(activity, findKeyByPid(keys.get(position).pid), newName, resultHandler);
                    enterDialog.dismiss();
                    // resultHandler dismisses the loading dialog on either result code, 167 or
                    // 168.
                    LoadingDialog.showDialog(activity, "修改中");
                }
            }
        });

        dialogbtCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enterDialog.dismiss();

            }
        });
        enterDialog.show();
    }

    private void rotateViewBack(View view, float from, float to) {
        final Animation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * HH runs from 00 to 23, so the size is 1 to 24. At 00:xx this gives all 24 labels, 1点 through
     * 24点.
     */
    private String[] getRemainingHourLabels() {
        CharSequence time = DateFormat.format("HH", System.currentTimeMillis());
        int size = 24 - Integer.parseInt(time.toString());
        if (size < 0 || size > 24) {
            return null;
        }
        String[] hourLabels = new String[size];
        for (int i = 0; i < hourLabels.length; i++) {
            hourLabels[i] = Integer.parseInt(time.toString()) + i + 1 + "点";
        }
        return hourLabels;
    }

    /**
     * Returns the pixels between the view's top edge and the bottom of the default display. For
     * example, a display height of 1920 with the view's top at y 1500 gives 420.
     */
    public int getDownHeight(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        int height = wm.getDefaultDisplay().getHeight();

        LogUtils.logObject(this, "height:" + height + " location:" + location[1]);
        LogUtils.logObject(this, height - location[1] + "");
        return height - location[1];

    }

    /**
     * Looks in keyInfos. Returns null when no pid matches.
     */
    public LockKey findKeyByPid(String pid) {
        // Linear scan that returns the first match.
        for (LockKey keyInfo : keyInfos) {
            if (keyInfo.pid.equals(pid)) {
                return keyInfo;
            }
        }
        return null;
    }

    public class KeyViewHolder {
        TextView dateView;
        TextView titleView;
        ViewGroup showButton;
        ImageView keyIcon;
        TextView communityView;
        LinearLayout background;

        public KeyViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.tv_title);
            dateView = (TextView) view.findViewById(R.id.tv_date);
            showButton = (ViewGroup) view.findViewById(R.id.ll_key_show);
            keyIcon = (ImageView) view.findViewById(R.id.iv_key_show);
            communityView = (TextView) view.findViewById(R.id.tv_community_name);
            background = (LinearLayout) view.findViewById(R.id.ll_bg);
        }
    }

    /**
     * Reloads the current user's keys ordered by lock_id and rebuilds keys from them, so positions
     * stay aligned. The result is also published to MiaodouKeyAgent.keyList. An empty result
     * resets all three lists to empty, and a DbException leaves the previous lists in place.
     */
    public void reloadKeys() {
        try {
            keyInfos = DatabaseManager.db.selector(LockKey.class).where("userId", "=", MyApplication.appConfig.userInfo.userId).orderBy("lock_id")
                    .findAll();
            if (keyInfos != null && keyInfos.size() > 0) {
                keys = LockKey.getMDVirtualKeys(activity, keyInfos);
                MiaodouKeyAgent.keyList = keys;
                notifyDataSetChanged();
            } else {
                keyInfos = new ArrayList<>();
                MiaodouKeyAgent.keyList = new ArrayList<>();
                keys = new ArrayList<>();
                notifyDataSetChanged();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Places the popup so that its bottom edge meets the top of root. For example, root at y 800
     * with content 300 px tall puts the popup at y 500. It uses the measured height, so the
     * content must be measured before this call.
     */
    public void showPopupWindow(View root, final PopupWindow pop) {

        int[] location = new int[2];
        root.getLocationOnScreen(location);// 在屏幕中显示的位置
        LogUtils.logObject(this, "location:" + location[1] + " pop.getHeight():" + pop.getHeight() + "  ContentView.getHeight():"
                + pop.getContentView().getMeasuredHeight());
        pop.showAtLocation(root,
                Gravity.NO_GRAVITY,
                location[0],// x坐标位置
                location[1] - pop.getContentView().getMeasuredHeight()// y坐标位置
        );
    }

    /**
     * Receives the ServerApi results. 153 carries an ArrayMap with key_url, key_name and key_time;
     * 154 and 168 carry a message whose text is shown as a toast.
     */
    Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 167:// 修改钥匙名称
                    ToastUtils.getInstance(activity).showToast(activity.getString(R.string.modify_key_name_successful));
                    // The list is reloaded from the database so the new name appears, and the
                    // loading dialog is dismissed afterwards.
                    reloadKeys();
                    LoadingDialog.dismissDialog();
                    break;
                case 153:// 分享
                    LoadingDialog.dismissDialog();
                    WXWebpageObject webpage = new WXWebpageObject();
                    android.support.v4.util.ArrayMap result = (android.support.v4.util.ArrayMap) msg.obj;
                    webpage.webpageUrl = (String) result.get("key_url");
                    WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
                    mediaMessage.title = activity.getString(R.string.wx_msg_content);
                    String time = (String) result.get("key_time");
                    // key_time is read as 14 digits, split 4-2-2-2-2-2 into year, month, day,
                    // hour, minute and second, the same layout the share dialog builds.
                    mediaMessage.description = (String) result.get("key_name") + "的访客钥匙，有效期至:" + time.substring(0, 4) + "年"
                            + time.substring(4, 6) + "月" + time.substring(6, 8) + "日" + time.substring(8, 10) + "时" + time.substring(10, 12)
                            + "分" + time.substring(12, 14) + "秒";
                    Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon);
                    // The app icon is sent as the message thumbnail, as bytes.
                    mediaMessage.thumbData = ImageUtils.bitmapToBytes(thumb);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current milliseconds make each request's transaction string distinct.
                    req.transaction = "webpage" + System.currentTimeMillis();
                    req.message = mediaMessage;
                    MyApplication.wxApi.sendReq(req);
                    break;
                case 154:// 分享失败
                case 168:// 修改名称失败
                    LoadingDialog.dismissDialog();
                    ToastUtils.getInstance(activity).showToast(msg.obj.toString());
                    break;
            }
        }

    };
}
