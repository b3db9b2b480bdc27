/*
 * Shows an error page whose message comes from the "msg" extra of the launching intent, with a
 * back control that closes it.
 */
package com.tortano.handheldneighbor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.blzx.luoanda.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_error)
public class ErrorActivity extends BaseActivity {

	@ViewInject(R.id.tv_msg)
	TextView messageText;

	@Event(R.id.iv_back)
	private void onBack (View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTitleIcons();
		leftText.setText("返回");
		centerText.setText("错误");
		rightText.setText("");
		Intent intent = getIntent();

		// Without an intent or a "msg" extra, tv_msg keeps the text it has from the layout.
		if (intent != null) {
			String msg = intent.getStringExtra("msg");

			if (msg != null) {
				messageText.setText(msg);
			}
		}
	}
}
