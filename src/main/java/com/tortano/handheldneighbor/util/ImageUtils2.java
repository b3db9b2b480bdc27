package com.tortano.handheldneighbor.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageUtils2 {
	/**
	 * 把图片压缩为PNG字节
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		return output.toByteArray();
	}
}
