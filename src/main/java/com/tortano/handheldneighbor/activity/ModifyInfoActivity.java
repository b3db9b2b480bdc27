/*
 * Edits one profile field, chosen by the launching Intent: a sex extra alone shows the two icons,
 * and a nickname extra alone shows the text field. submit sends the change through
 * ServerApi.updateUserInfo with the handler. On message 135 the activity returns the new value
 * under result code 506 for sex or 505 for nickname and finishes. On message 136 it shows the
 * error text and stays open.
 */
package com.tortano.handheldneighbor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LoadingDialog;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_modify_info)
public class ModifyInfoActivity extends BaseActivity {
    @ViewInject(R.id.iv_man)
    private ImageView manIcon;
    @ViewInject(R.id.iv_wuman)
    private ImageView womanIcon;
    @ViewInject(R.id.et_modify_name)
    private EditText nameEdit;
    @ViewInject(R.id.ll_sex)
    private LinearLayout sexLayout;

    /**
     * "0" selects the woman icon and "1" the man icon. The selected icon marks the choice.
     */
    String sex;
    String nickname;
    /**
     * Decided once in onCreate; it picks both the submit path and the result returned. It stays
     * false when both extras or neither are given, so submit then treats the page as a nickname
     * edit.
     */
    boolean modifySex = false;
    /**
     * The caller tells the two edits apart by these result codes, not by the extras.
     */
    final int resultNickname = 505;
    final int resultSex = 506;


    @Event(R.id.toolbar_back_textview)
    private void onback(View view){
        finish();
    }

    @Event(R.id.iv_man)
    private void selectMan(View view) {
        // onCreate passes null as the view, which works because the view is never read.
        if ("0".equals(sex))
            sex = "1";
        sex = "1";
        womanIcon.setSelected(false);
        manIcon.setSelected(true);
    }

    @Event(R.id.iv_wuman)
    private void selectWuMan(View view) {
        if ("1".equals(sex))
            sex = "0";
        sex = "0";
        manIcon.setSelected(false);
        womanIcon.setSelected(true);

    }

    @Event(R.id.toolbar_right_textview)
    private void submit(View view){
        // A sex edit sends only sex. A nickname edit sends the trimmed name plus sex, which
        // onCreate leaves null on that path. When a check fails, nothing is sent and no loading
        // dialog is shown.
        if (modifySex){
            if (sex.equals("0") || sex.equals("1")){
                ServerApi.updateUserInfo(this, MyApplication.currentCommunityId, null, null, sex, null,
                        null, handler);

            }else{
                ToastUtils.getInstance(this).showToast("请选择性别");
                return;
            }
        }else {
            final String newNickname = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(newNickname)){
                ToastUtils.getInstance(this).showToast("昵称不能为空");
                return;
            }
            ServerApi.updateUserInfo(this, MyApplication.currentCommunityId, newNickname, null, sex, null,
                    null, handler);
        }

        // Shown only after a request was sent; both handler cases close it.
        LoadingDialog.showDialog(this,"请稍等...");

    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 135:
                    Intent data = new Intent();
                    if (modifySex){
                        data.putExtra("sex", sex);
                        setResult(resultSex, data);
                    }else {
                        // The name is read again from the field when the reply arrives, so it is
                        // what was typed at submit unless it was edited in between.
                        data.putExtra("nickname", nameEdit.getText().toString().trim());
                        setResult(resultNickname, data);
                    }
                    LoadingDialog.dismissDialog();
                    finish();
                    break;
                case 136:
                    // A null msg.obj falls back to a generic failure text.
                    ToastUtils.getInstance(ModifyInfoActivity.this).showToast(msg.obj == null ? "修改失败" : msg.obj.toString());
                    LoadingDialog.dialog.dismiss();
                    LoadingDialog.dismissDialog();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        leftText.setText("返回");
        rightText.setText("提交");
        // Both icons start unselected, so neither looks selected if the sex extra is not "0" or "1".
        manIcon.setSelected(false);
        womanIcon.setSelected(false);

        Intent intent = getIntent();
        if (intent != null){
            String nicknameExtra = intent.getStringExtra("nickname");
            String sexExtra = intent.getStringExtra("sex");
            // Exactly one of the two extras must be present; with both or neither, no branch runs
            // and the layout's own visibility stays.
            if (nicknameExtra == null && sexExtra != null){
                centerText.setText("性别");
                modifySex = true;
                LogUtils.logObject(this,"sex : " + sexExtra);
                sex = sexExtra;
                // A sex extra other than "0" or "1" leaves both icons unselected while sex keeps
                // that value, and submit then asks the user to choose.
                if (sexExtra.equals("0")){
                    selectWuMan(null);
                }else if (sexExtra.equals("1")){
                    selectMan(null);
                }
                sexLayout.setVisibility(View.VISIBLE);
                nameEdit.setVisibility(View.GONE);
            }else if (nicknameExtra != null && sexExtra == null){
                centerText.setText("昵称");
                modifySex = false;
                nickname = nicknameExtra;
                sexLayout.setVisibility(View.GONE);
                nameEdit.setVisibility(View.VISIBLE);
                nameEdit.setText(nicknameExtra);
            }
        }
    }


}
