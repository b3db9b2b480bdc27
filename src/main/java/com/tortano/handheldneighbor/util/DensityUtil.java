package com.tortano.handheldneighbor.util;

import android.content.Context;

public class DensityUtil {
	/**
	 * dp转px，四舍五入到最近的像素
	 */
	public static int dp2px(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
