/*
 * Phone-and-password login screen. On creation it restores the saved phone, password and remember
 * flag from preferences. The login button validates the input before calling ServerApi.loginUser.
 * Replies reach loginHandler: a success fetches the key list and saves or clears the stored
 * password according to the checkbox, and a 109 or 110 message opens MainActivity and closes this
 * screen. Two RegisterActivity flows, with the action extra false or true, return credentials that
 * are copied into the fields; the 601 flow also logs in immediately.
 */
package com.tortano.handheldneighbor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.blzx.luoanda.R;
import com.igexin.sdk.PushManager;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.ActivityStack;
import com.tortano.handheldneighbor.util.ToastUtils;

import java.util.regex.Pattern;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView( R.layout.activity_login )
public class LoginActivity extends BaseActivity {

	@ViewInject( R.id.et_username )
	private EditText	etUsername;
	@ViewInject( R.id.et_password )
	private EditText	etPassword;
	@ViewInject( R.id.bt_login )
	private Button		btLogin;
	@ViewInject( R.id.cb_rember_pwd )
	private CheckBox	cbRememberPwd;

	private String				phone;
	private String				password;
	/**
	 * Created once in onCreate from the inherited preferences and reused for each save.
	 */
	private SharedPreferences.Editor prefEditor;

	/**
	 * 101 and 102 show msg.obj, or a default text when it is null, and re-enable the button that
	 * attemptLogin disabled.
	 */
	Handler				loginHandler	= new Handler() {

											@Override
											public void handleMessage( Message msg ) {
												super.handleMessage( msg );
												switch (msg.what) {
													case 101:
													case 102:
														ToastUtils.getInstance( LoginActivity.this ).showToast( msg.obj == null ? "登陆失败" : msg.obj.toString() );
														btLogin.setEnabled( true );
														break;
													case 100: {
														
														// Passes this same handler, so the fetch's replies
														// are handled in this switch.
														ServerApi.fetchKeyList( LoginActivity.this, this);
														// 保存用户账号和密码
														if (cbRememberPwd.isChecked()) {
															// With the box checked, the phone, password and a
															// true flag are saved; the else branch keeps the
															// phone but blanks the password and stores false.
															prefEditor.putString( getString( R.string.sp_save_userphone ), phone ).putString( getString( R.string.sp_save_password ), password ).putBoolean( getString( R.string.sp_save_islogin ), true ).commit();
														}
														else {
															prefEditor.putString( getString( R.string.sp_save_userphone ), phone ).putString( getString( R.string.sp_save_password ), "" ).putBoolean( getString( R.string.sp_save_islogin ), false ).commit();
														}
														
														break;
													}
													case 109:
													case 110:{
														// Finishing removes the login screen from the back
														// stack once the main screen starts.
														startActivity( new Intent( LoginActivity.this, MainActivity.class ) );
														LoginActivity.this.finish();
														btLogin.setEnabled( true );
													}
														break;
												}
											}
										};

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		hideActionBar();
		// clearUserData runs before the fields are refilled; the remember box defaults to checked
		// when no flag has been stored yet.
		prefEditor = preferences.edit(); 
		clearUserData();
		etUsername.setText( preferences.getString( getString( R.string.sp_save_userphone ), "" ) );
		etPassword.setText( preferences.getString( getString( R.string.sp_save_password ), "" ) );
		cbRememberPwd.setChecked( preferences.getBoolean( getString( R.string.sp_save_islogin ), true ) );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows a toast and returns false for empty input or anything other than 1 followed by ten
	 * digits. For example, 13912345678 passes, while 23912345678 and any ten-digit number fail.
	 */
	private boolean isValidPhone( String phone ) {

		boolean valid = false;

		if (TextUtils.isEmpty( phone )) {
			ToastUtils.getInstance( this ).showToast( getString( R.string.userphone_cannot_null ) );
		}
		else if (!Pattern.compile( "^1[0-9]{10}$" ).matcher( phone ).matches()) {
			ToastUtils.getInstance( this ).showToast( getString( R.string.userphone_format_error ) );
		}
		else {
			valid = true;
		}

		return valid;
	}

	private void attemptLogin() {

		phone = etUsername.getText().toString().trim();
		if (isValidPhone(phone)) {
			password = etPassword.getText().toString().trim();
			if (TextUtils.isEmpty( password )) {
				ToastUtils.getInstance( this ).showToast( getString( R.string.password_cannot_null ) );
			}
			else {
				ToastUtils.getInstance( this ).showToast( getString( R.string.loginning ) );
				ServerApi.loginUser( this, phone, password, PushManager.getInstance().getClientid(this), loginHandler );
				// Stays disabled until loginHandler gets a failure or a 109/110 reply, which
				// blocks duplicate submissions.
				btLogin.setEnabled( false );
			}
		}
	}

	@Event( value = { R.id.bt_login, R.id.tv_remomber, R.id.tv_regirst }, type = View.OnClickListener.class )
	private void onClick( View view ) {
		switch (view.getId()) {
			case R.id.bt_login:
				attemptLogin();
				break;
			case R.id.tv_remomber: {
				Intent intent = new Intent( this, RegisterActivity.class );
				intent.putExtra( "action", false );
				// Request codes 600 and 601 tell onActivityResult whether to log in automatically.
				startActivityForResult( intent, 600 );
				break;
			}
			case R.id.tv_regirst: {
				Intent intent = new Intent( this, RegisterActivity.class );
				intent.putExtra( "action", true );
				startActivityForResult( intent, 601 );
				break;
			}
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		if (data != null) {
			String userphone = data.getStringExtra( "userphone" );
			String password = data.getStringExtra( "password" );
			if (requestCode == 601) {
				etUsername.setText( userphone );
				etPassword.setText( password );
				// Simulates a button press, so validation and login run with the returned
				// credentials.
				onClick( btLogin );
			}
			else if (requestCode == 600) {
				etUsername.setText( userphone );
				etPassword.setText( password );
			}
		}
	}

	/**
	 * After the default back action, every activity tracked by ActivityStack is finished; any
	 * exception there is only printed.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		try {
			ActivityStack.getInstance().finishAllActivities();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
