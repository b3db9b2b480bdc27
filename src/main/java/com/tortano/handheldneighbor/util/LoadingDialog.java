/*
 * Shows one progress dialog at a time through a static reference that dismissDialog closes and
 * clears.
 */
package com.tortano.handheldneighbor.util;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {
	public static ProgressDialog dialog;
	public static String className;

	public static void dismissDialog(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}

	public static void showDialog(Context context,String title){
		dialog = new ProgressDialog(context);
		// Records the simple class name of the context that showed the dialog; each call
		// overwrites the shared dialog reference.
		className = context.getClass().getSimpleName();
		dialog.setTitle(title);
		dialog.setMessage("请稍后...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
}
