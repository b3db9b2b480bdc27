/*
 * Handles both account registration and password reset by SMS code, in a mode chosen by the
 * boolean "action" intent extra, which defaults to register. checkPhone and checkPassword validate
 * the inputs and store them in fields before each request, and the handler receives each ServerApi
 * result. Success branches return the phone and password to the caller and finish, failure
 * branches re-enable buttons, and message 0 drives a once-per-second countdown on the send-SMS
 * button. The SMS request is signed with an MD5 built from the app id, phone, timestamp and a key
 * from the native library.
 */
package com.tortano.handheldneighbor.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

import java.util.regex.Pattern;

import org.xutils.common.util.MD5;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_register)
public class RegisterActivity extends BaseActivity {

    @ViewInject(R.id.et_phone)
    private EditText phoneInput;
    @ViewInject(R.id.et_password)
    private EditText passwordInput;
    @ViewInject(R.id.et_password_2)
    private EditText confirmPasswordInput;
    @ViewInject(R.id.et_sms_number)
    private EditText smsCodeInput;
    @ViewInject(R.id.tv_send_sms)
    private TextView sendSmsButton;
    @ViewInject(R.id.bt_resetpwd)
    private Button resetPwdButton;
    @ViewInject(R.id.bt_register)
    private Button registerButton;
    @ViewInject(R.id.cb_agree)
    private CheckBox agreeCheckBox;
    @ViewInject(R.id.tv_protocol)
    private TextView protocolView;

    /**
     * Filled by checkPhone and checkPassword; the handler's success branches return phone and
     * password to the caller.
     */
    private String phone, password, confirmPassword, smsCode;
    private boolean isRegisterAction;
    /**
     * Seconds left before another SMS can be requested; set back to 60 when it reaches zero or
     * sending fails.
     */
    int countdown = 60;
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 104 :
                    // No break: after re-enabling register, falls into 106 to show the server text
                    // and re-enable reset.
                    registerButton.setEnabled(true);
                case 106 :
                    ToastUtils.getInstance(RegisterActivity.this).showToast(msg.obj.toString());
                    resetPwdButton.setEnabled(true);
                    break;
                case 103 : {
                    ToastUtils.getInstance(RegisterActivity.this).showToast(getString(R.string.register_successful_msg));
                    Intent intent = new Intent();
                    intent.putExtra("userphone", phone);
                    intent.putExtra("password", password);
                    // Passes the entered phone and password back with result code 0 so the caller
                    // can use them.
                    setResult(0, intent);
                    finish();
                    break;
                }
                case 105 : {
                    ToastUtils.getInstance(RegisterActivity.this).showToast(getString(R.string.reset_pwd_successful));
                    Intent intent = new Intent();
                    intent.putExtra("userphone", phone);
                    intent.putExtra("password", password);
                    setResult(0, intent);
                    finish();
                    break;
                }
                case 107 : {
                    ToastUtils.getInstance(RegisterActivity.this).showToast(getString(R.string.send_sms_successful));
                    // Starts the countdown; the first tick arrives one second later.
                    sendEmptyMessageDelayed(0, 1000);
                    break;
                }
                case 0 : {
                    // Each tick lowers the count and reposts itself: from 60 the label reads 59,
                    // 58 and so on down to 0, and the next tick restores the button's text and
                    // enables it.
                    if (countdown > 0) {
                        countdown --;
                        sendSmsButton.setText(countdown+ getString(R.string.send_sms_after));
                        // Clears any queued tick so only one chain of delayed messages runs at a
                        // time.
                        removeMessages(0);
                        sendEmptyMessageDelayed(0, 1000);
                    } else {
                        countdown = 60;
                        sendSmsButton.setText(getString(R.string.send));
                        sendSmsButton.setEnabled(true);
                    }
                    break;
                }
                case 108 : {
                    // Resets the count and re-enables the button right away so the user can retry.
                    countdown = 60;
                    sendSmsButton.setText(getString(R.string.send));
                    sendSmsButton.setEnabled(true);
                    ToastUtils.getInstance(RegisterActivity.this).showToast(msg.obj.toString());
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        hideActionBar();
        hideTitleIcons();
        hideTitleTexts();
        // A missing extra defaults to register mode; false hides the agreement views and swaps the
        // register button for the reset one.
        isRegisterAction = getIntent().getBooleanExtra("action", true);
        if(!isRegisterAction) {
            centerText.setText("找回密码");
            passwordInput.setHint("请输入新密码");
            agreeCheckBox.setVisibility(View.GONE);
            protocolView.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
            resetPwdButton.setVisibility(View.VISIBLE);
        } else {
            centerText.setText("注册");
        }
    }

    @Event(R.id.tv_send_sms)
    private void onSend(View v){
        if(!checkPhone()) {
            ToastUtils.getInstance(RegisterActivity.this).showToast(getString(R.string.phone_is_error));
            return;
        }
        // Stays disabled until the countdown ends or the send fails.
        sendSmsButton.setEnabled(false);
        // Unix seconds as text: 1234567890123 ms becomes "1234567890".
        String timestamp = ""+(int)(System.currentTimeMillis()/1000);
        String sign = getMd5Key(getAppSignatureMd5());
        // The native key derived from the app signature's MD5 is hashed again together with the
        // app id, phone and timestamp, in that order.
        sign = MD5.md5(getString(R.string.appid)+ phone+ timestamp+ sign);
        ServerApi.sendSmsCode(RegisterActivity.this, phone, isRegisterAction, timestamp, sign, handler);
    }

    @Event(R.id.bt_register)
    private void onRegister(View v) {
        if(!checkPhone()||!checkPassword())
            return;
        // Requires agreement; the register button stays disabled until a 104 reply re-enables it.
        if(agreeCheckBox.isChecked()) {
            smsCode = smsCodeInput.getText().toString().trim();
            ServerApi.registerUser(RegisterActivity.this, phone, password, smsCode, handler);
            ToastUtils.getInstance(RegisterActivity.this).showToast(getString(R.string.please_wait));
            registerButton.setEnabled(false);
        } else {
            ToastUtils.getInstance(RegisterActivity.this).showToast(getString(R.string.read_protocol));
        }
    }

    @Event(R.id.bt_resetpwd)
    private void onResetPwd(View v) {
        if(!checkPhone()||!checkPassword())
            return;
        smsCode = smsCodeInput.getText().toString().trim();
        ToastUtils.getInstance(RegisterActivity.this).showToast(getString(R.string.please_wait));
        ServerApi.resetPassword(RegisterActivity.this, phone, password, smsCode, handler);
        // Re-enabled by the 104 or 106 branch.
        resetPwdButton.setEnabled(false);
    }

    @Event(R.id.tv_protocol)
    private void onReadProtocol(View v) {
        Intent intent = new Intent(RegisterActivity.this, ZhangLianProcotolActivity.class);
        startActivity(intent);
    }

    /**
     * Hashes the character form of the first signing certificate; on NameNotFoundException the
     * initial empty value is returned.
     */
    private String getAppSignatureMd5() {
        String md5 = "";
        /** 得到 app 的签名 */
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(),PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            String signature = signs[0].toCharsString();
            LogUtils.logObject(this, "sign : "+signature);
            md5 = MD5.md5(signature);
            LogUtils.logObject(this, "MD5 : "+md5);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return md5;
    }

    private boolean checkPhone() {
        phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.getInstance(RegisterActivity.this).showToast(getString(R.string.userphone_cannot_null));
            return false;
        }

        // Exactly 11 digits starting with 1, such as "12345678901"; surrounding spaces were
        // already trimmed.
        if (!Pattern.compile("^1[0-9]{10}$").matcher(phone).matches()) {
            ToastUtils.getInstance(RegisterActivity.this).showToast(getString(R.string.phone_is_error));
            return false;
        }
        return true;
    }

    private boolean checkPassword() {
        password = passwordInput.getText().toString().trim();
        confirmPassword = confirmPasswordInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtils.getInstance(RegisterActivity.this).showToast(getString(R.string.pwd_is_enmty));
            return false;
        }

        // matches() needs the whole string to be 6–12 letters or digits, so "abc12" fails on
        // length and "abc 123" on the space.
        if(!Pattern.compile("[a-zA-Z0-9]{6,12}").matcher(password).matches()) {
            ToastUtils.getInstance(RegisterActivity.this).showToast(getString(R.string.pwd_is_error));
            return false;
        }
        // Checked only after the format passes, so a mismatch message never hides a format error.
        if (!password.equals(confirmPassword)) {
            ToastUtils.getInstance(RegisterActivity.this).showToast("两次输入的密码不一致");
            return false;
        }
        return true;
    }

    static {
        // Loads the native library behind getMd5Key when the class is first initialised.
        System.loadLibrary("ZhangLian");
    }

    private native String getMd5Key(String info);
}
