/*
 * Shows messages in a custom toast view, reusing one Toast object across calls. getInstance must
 * run before showToast, since it stores the context and inflates the view whose text showToast
 * sets.
 */
package com.tortano.handheldneighbor.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.blzx.luoanda.R;

public class ToastUtils {
	private static Context context;
	private static Toast toast;
	private static ToastUtils instance;

	private static TextView tv;
	private static View toastView;

	private ToastUtils() {
	}

	/**
	 * Each call replaces the stored context and inflates a fresh view, so the next toast uses the
	 * latest caller.
	 */
	public synchronized static ToastUtils getInstance(Context context) {
		ToastUtils.context = context;
		if (instance == null) {
			instance = new ToastUtils();
		}
		toastView = View.inflate(context, R.layout.toast_view, null);
		tv = (TextView) toastView.findViewById(R.id.tv_msg);
		return instance;
	}

	public void showToast(String msg) {
		if (msg == null) {
			msg = "null";
		}
		final String finalMsg = msg;
		// Activity callers have the toast shown on their UI thread, and other contexts show it on
		// the calling thread. Centering is applied only when the Toast is first created on the
		// Activity path.
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (toast == null) {
						toast = Toast.makeText(context.getApplicationContext(), finalMsg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
					}
					tv.setText(finalMsg);
					toast.setView(toastView);
					toast.show();
				}
			});
		} else {
			if (toast == null) {
				toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
			}
			tv.setText(msg);
			toast.setView(toastView);
			toast.show();
		}
	}
}
