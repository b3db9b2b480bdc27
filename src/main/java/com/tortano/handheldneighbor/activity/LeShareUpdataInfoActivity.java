/*
 * Lets the user edit their profile. It shows the nickname and avatar passed in the launching
 * intent, then requests the server's user record; a message with what 133 delivers the map that
 * fills sex, birthday and building. Avatar and birthday changes are uploaded with
 * ServerApi.updateUserInfo. Nickname and sex are edited in ModifyInfoActivity and returned as
 * results. All server replies and the background upload thread report through the single handler
 * field, which shows toasts, closes the loading dialog and, on 135, returns a success flag to the
 * caller.
 */
package com.tortano.handheldneighbor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LoadingDialog;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.xutils.common.util.FileUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_update_info)
public class LeShareUpdataInfoActivity extends BaseActivity {

	@ViewInject(R.id.iv_head)
	private ImageView		ivHead;
	@ViewInject(R.id.tv_nickname)
	private TextView		tvNickname;
	@ViewInject(R.id.tv_sex)
	private TextView		tvSex;
	@ViewInject(R.id.tv_birthday)
	private TextView		tvBirthday;
	@ViewInject(R.id.tv_build)
	private TextView		tvBuild;

	/**
	 * Most recently picked avatar image; the compression thread reads this field rather than a
	 * local copy.
	 */
	private File			headFile;
	private String			nickname;
	private String			head;

	private android.support.v4.util.ArrayMap<String, String>	userInfo;

	/**
	 * Date chosen in the birthday dialog, with month kept 1-based (January is 1), unlike
	 * DatePicker's 0-based month. Set when the dialog opens and updated by the picker's change
	 * listener.
	 */
	int						year, month, day;
	private String			sex;
	/**
	 * Birthday as an eight-digit yyyyMMdd string, e.g. 19800101; the dialog reads it back by fixed
	 * substring offsets, so it must stay exactly eight characters.
	 */
	private String			birthday;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		hideTitleIcons();
		leftText.setText( "取消" );
		centerText.setText( "编辑资料" );
		rightText.setVisibility( View.GONE );

		Intent intent = getIntent();
		nickname = intent.getStringExtra( "nickname" );
		head = intent.getStringExtra( "head" );

		if (!TextUtils.isEmpty( nickname )) {
			tvNickname.setText( nickname );
		}

		if (!TextUtils.isEmpty( head )) {
			x.image().bind( ivHead, head, ImageUtils.avatarOptions );
		}

		// Default shown until the server record arrives and fillUserInfo replaces it.
		tvBirthday.setText( "1980" + "年" + "01" + "月" + "01" + "日" );
		birthday = "19800101";

		// The reply is handled by handler; fillUserInfo runs when a message with what 133 carries
		// the user map.
		ServerApi.fetchLeshareUserSimple( this, MyApplication.currentCommunityId, MyApplication.appConfig.userInfo.userId, handler );

	}

	/**
	 * Handles the single-image picker result: shows the chosen file at once, opens the loading
	 * dialog, then uploads either directly or after recompressing on a background thread. The
	 * dialog closes only when handler receives 134, 135 or 136.
	 */
	private void handleImageResult( Intent data ) {
		if (data == null || data.getStringArrayListExtra( "select_result" ) == null) {
			return;
		}

		List<String> paths = data.getStringArrayListExtra( "select_result" );

		// The picker was started with count 1, so only the first path is used.
		headFile = new File( paths.get( 0 ) );
		if (headFile != null) {
			x.image().bind( ivHead, headFile.getPath(), ImageUtils.avatarOptions );
		}

		LoadingDialog.showDialog( this, "正在修改" );

		final String type = headFile == null ? "0" : "1";

		// images larger than 300 KB are compressed into a new file before upload
		if (headFile != null && FileUtil.getFileOrDirSize( headFile ) > 300 * 1024) {

			// Decoding and writing the bitmap run off the main thread; results still reach
			// handler, which was created on the main thread along with the activity.
			new Thread() {
				@Override
				public void run() {
					super.run();

					Bitmap bm = BitmapFactory.decodeFile( headFile.getPath() );

					// Output directory on external storage named after the app; if a plain file
					// occupies that path, it is deleted so the directory can be created.
					File fileDir = new File( Environment.getExternalStorageDirectory().getPath() + "/" + LeShareUpdataInfoActivity.this.getString( R.string.app_name ) + "/updateImage" );
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}
					else {
						if (fileDir.isFile()) {
							fileDir.delete();
							fileDir.mkdirs();
						}
					}

					// Timestamped name so each upload writes a separate file.
					File fileImage = new File( fileDir.getPath() + "/image" + System.currentTimeMillis() + ".jpg" );
					FileOutputStream fos = null;
					try {
						if (!fileImage.exists()) {
							fileImage.createNewFile();
						}
						fos = new FileOutputStream( fileImage );
					}
					catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					// Both creation failures leave fos null; posting 136 shows the failure text
					// and closes the loading dialog instead of leaving it open.
					if (fos == null) {
						handler.obtainMessage( 136, "修改失败" ).sendToTarget();
						return;
					}
					// The bitmap is first reduced by ImageUtils.compressToLimit, then written as
					// JPEG at quality 90.
					ImageUtils.compressToLimit( bm ).compress( Bitmap.CompressFormat.JPEG, 90, fos );
					try {
						fos.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}

					ServerApi.updateUserInfo( LeShareUpdataInfoActivity.this, MyApplication.currentCommunityId, null, null, null, type, fileImage, handler );
				}
			}.start();
		}
		else {
			// Files at or below 300 KB (307,200 bytes) are sent as picked, from the main thread.
			ServerApi.updateUserInfo( this, MyApplication.currentCommunityId, null, "", "", type, headFile, handler );
		}
	}

	@Event( R.id.iv_cancle )
	private void cancle( View v ) {
		finish();
	}

	/**
	 * Copies the server map into the views and fields. Sex codes 0 and 1 map to the two labels;
	 * any other value leaves the label unchanged. birthday is read as epoch milliseconds and kept
	 * in both display and yyyyMMdd form. For example, 0 formats as 19700101 in a UTC time zone. An
	 * empty value or the literal text null falls back to 19800101.
	 */
	private void fillUserInfo() {
		sex = userInfo.get( "sex" );
		if (!TextUtils.isEmpty( sex )) {
			if ("0".equals( sex )) {
				tvSex.setText( "女" );
			}
			else if ("1".equals( sex )) {
				tvSex.setText( "男" );
			}
		}

		String birth = userInfo.get( "birthday" );
		if (!TextUtils.isEmpty( birth ) && !"null".equals( birth )) {
			tvBirthday.setText( DateFormat.format( "yyyy年MM月dd日", Long.parseLong( birth ) ) );
			birthday = DateFormat.format( "yyyyMMdd", Long.parseLong( birth ) ).toString();
		}
		else {
			tvBirthday.setText( "1980" + "年" + "01" + "月" + "01" + "日" );
			birthday = "19800101";
		}

		String buildname = userInfo.get( "build_name" );
		if (!TextUtils.isEmpty( buildname )) {
			tvBuild.setText( buildname );
		}
	}

	/**
	 * Single callback target for server replies and the upload thread: 134 and 136 show msg.obj as
	 * toast text, 133 stores the user map, and 135 reports success.
	 */
	private Handler	handler	= new Handler() {
								@Override
								public void handleMessage( Message msg ) {
									super.handleMessage( msg );
									switch (msg.what) {

										case 134: {
											ToastUtils.getInstance( LeShareUpdataInfoActivity.this ).showToast( msg.obj.toString() );
											LoadingDialog.dismissDialog();
											break;
										}
										case 133: {
											// !-- 用户基本信息 --!
											userInfo = (android.support.v4.util.ArrayMap<String, String>) msg.obj;
											fillUserInfo();
											break;
										}
										case 135: {
											ToastUtils.getInstance( LeShareUpdataInfoActivity.this ).showToast( getString( R.string.update_successful ) );
											// The flag is added to the launching intent itself and
											// returned with result code 0; the activity stays
											// open.
											Intent data = getIntent();
											data.putExtra( "update_state", "update_successful" );
											setResult( 0, data );
											LoadingDialog.dismissDialog();
											break;
										}
										case 136:
											ToastUtils.getInstance( LeShareUpdataInfoActivity.this ).showToast( msg.obj.toString() );
											LoadingDialog.dismissDialog();
											break;
									}
								}
							};

	@Event( R.id.rl_photos )
	private void openPhotosGallay( View view ) {
		// Request code 500 routes the result to handleImageResult; single() with count(1) limits
		// the selection to one image.
		MultiImageSelector.create(this).showCamera( true ).count( 1 ).single().start( this, 500 );
	}

	@Event( R.id.rl_name )
	private void reName( View v ) {
		Intent intent = new Intent( this, ModifyInfoActivity.class );
		intent.putExtra( "nickname", nickname );
		// The new nickname comes back in onActivityResult under request code 501.
		startActivityForResult( intent, 501 );

	}

	@Event( R.id.rl_sex )
	private void reSex( View v ) {
		Intent intent = new Intent( this, ModifyInfoActivity.class );
		intent.putExtra( "sex", sex );
		// The chosen sex code comes back in onActivityResult under request code 502.
		startActivityForResult( intent, 502 );
	}

	/**
	 * Opens a date dialog seeded from birthday. A server update is sent only when OK is pressed,
	 * using the year, month and day fields kept current by the picker listener.
	 */
	@Event( R.id.rl_birthday )
	private void selectBirthday( View v ) {
		final Dialog dialog = new Dialog( this );
		View dialogView = View.inflate( this, R.layout.dialog_select_birthday, null );

		final DatePicker picker = (DatePicker) dialogView.findViewById( R.id.tp_time );
		TextView ok = (TextView) dialogView.findViewById( R.id.tv_ok );
		TextView cancle = (TextView) dialogView.findViewById( R.id.tv_cancle );

		ok.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				dialog.dismiss();

				// Zero-pads month and day: year 1985, month 3, day 7 gives 19850307, while month
				// 11 stays 11.
				birthday = "" + year + (month >= 10 ? month : "0" + month) + (day >= 10 ? day : "0" + day);

				LogUtils.logObject( this, "birthday:\t" + birthday + "\tyear:month:day\t" + year + ":" + month + ":" + day );

				if (!TextUtils.isEmpty( birthday ) && birthday.length() == 8) {
					tvBirthday.setText( birthday.substring( 0, 4 ) + "年" + birthday.substring( 4, 6 ) + "月" + birthday.substring( 6, 8 ) + "日" );
					ServerApi.updateUserInfo( LeShareUpdataInfoActivity.this, MyApplication.currentCommunityId, null, birthday, null, null, null, handler );
				}
			}
		} );
		cancle.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				dialog.dismiss();
			}
		} );
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.setContentView( dialogView );
		int y, m, d;
		if (birthday != null && birthday.length() == 8) {
			y = Integer.parseInt( birthday.substring( 0, 4 ) );
			// DatePicker months start at 0, so 01 becomes 0 here; month is stored back 1-based
			// below.
			m = Integer.parseInt( birthday.substring( 4, 6 ) ) - 1;
			d = Integer.parseInt( birthday.substring( 6, 8 ) );
		}
		else {
			birthday = "19900101";
			y = 1990;
			m = 0;
			d = 1;
		}
		// Seeds the fields, so pressing OK without touching the picker resends the shown date.
		year = y;
		month = m + 1;
		day = d;

		picker.init( y, m, d, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged( DatePicker view, int year, int monthOfYear, int dayOfMonth ) {
				LogUtils.logObject( this, "date:" + year + monthOfYear + dayOfMonth );
				LeShareUpdataInfoActivity.this.year = year;
				LeShareUpdataInfoActivity.this.month = monthOfYear + 1;
				LeShareUpdataInfoActivity.this.day = dayOfMonth;
			}
		} );

		// setCalendarViewShown exists from API 11; it hides the calendar view beside the date
		// fields.
		if (Build.VERSION.SDK_INT >= 11) {
			picker.setCalendarViewShown( false );
		}
		dialog.show();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		switch (requestCode) {
			case 500:
				handleImageResult( data );
				break;
			// Nickname and sex results only update the label and field locally, then post 135 to
			// report success and set the activity result; no server call is made here.
			case 501:
				if (data != null) {
					String nickname = data.getStringExtra( "nickname" );
					if (nickname != null) {
						tvNickname.setText( nickname );
					}
					// Stored even when null, so the next rename opens with no nickname extra.
					this.nickname = nickname;
					handler.sendEmptyMessage( 135 );
				}
				break;
			case 502:
				if (data != null) {
					String sex = data.getStringExtra( "sex" );
					if (sex != null) {
						// Any value other than 0 shows the second label.
						tvSex.setText( sex.equals( "0" ) ? "女" : "男" );
					}
					this.sex = sex;
					handler.sendEmptyMessage( 135 );
				}
				break;
		}
	}

}
