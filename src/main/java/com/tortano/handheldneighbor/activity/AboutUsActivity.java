/*
 * Shows a title-less about screen whose version line joins two string resources, and closes when
 * the back image is tapped.
 */
package com.tortano.handheldneighbor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.blzx.luoanda.R;

/**
 * 版本信息
 */
public class AboutUsActivity extends Activity implements View.OnClickListener {
	/**
	 * 后退
	 */
	private ImageView backButton;
	/**
	 *版本信息
	 */
	private TextView versionText;

	private void initViews () {
		backButton = (ImageView) findViewById(R.id.iv_back);
		versionText = (TextView) findViewById(R.id.tv_version);
		// The shown version is the about_us_version string followed by the app's version (app_verson).
		versionText.setText(getString(R.string.about_us_version)+getString(R.string.app_verson));
	}

	@Override
	public void onClick(View v) {
		// The activity is registered only as the back image's listener, so any click it receives
		// ends the screen.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which Android requires for window feature requests.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_us);
		initViews ();

		backButton.setOnClickListener(this);
	}
}
