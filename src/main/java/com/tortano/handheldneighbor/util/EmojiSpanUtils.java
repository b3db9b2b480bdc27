/*
 * Rewrites a TextView's text so each <:N:> marker becomes an inline image from the emoji_N
 * drawable, scaled to 30%. Markers with no such drawable stay as text. The plain pieces between
 * markers come from splitting on the same pattern and are appended in order.
 */
package com.tortano.handheldneighbor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.tortano.handheldneighbor.EmojiRes;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiSpanUtils {

	/**
	 * Reads a public static int field by name through reflection; any failure, such as a missing
	 * field, yields -1.
	 */
	public static int getStaticIntField(Class<?> cls, String name) {
		int code = -1;
		try {
			Field f = cls.getField(name);
			code = f.getInt(null);
		} catch (Exception e) {
		}
		return code;
	}

	public static void showEmojiText(Context context, TextView tv) {
		Pattern pattern = Pattern.compile("<:\\d+:>");
		String text = tv.getText().toString();
		tv.setText("");
		int start = 0;
		Matcher matcher = pattern.matcher(text);
		int j = 0;
		int k = 0;
		// Splitting drops trailing empty pieces: "a<:3:>b" gives ["a","b"], while "a<:3:>" gives
		// only ["a"].
		String[] split = text.split("<:\\d+:>");
		while (matcher.find(start)) {
			if (k < split.length) {
				tv.append(split[k++]);
			}
			j++;
			String group = matcher.group();
			int index = group.indexOf(":>");
			String digits = group.substring("<:".length(), index);
			int emojiNumber = Integer.parseInt(digits);
			start = matcher.end();
			String imageStr = "emoji_" + emojiNumber;
			int drawableId = getStaticIntField(EmojiRes.EmojiDrawable.class,
					imageStr);
			if (drawableId == -1) {
				tv.append(group);
				continue;
			}

			Bitmap source = BitmapFactory.decodeResource(
					context.getResources(), drawableId);
			float scaleWidth = 0.3f;
			float scaleHeight = 0.3f;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
			Bitmap newBM = Bitmap.createBitmap(source, 0, 0,
					source.getWidth(), source.getHeight(),
					matrix, true);
			ImageSpan imageSpan = new ImageSpan(context, newBM);
			SpannableString ss = new SpannableString(group);
			ss.setSpan(imageSpan, 0, group.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.append(ss);
		}
		// After n markers, the piece following the last one exists only when split has n+1
		// entries. For "a<:3:>b", j is 1 and split has length 2, so "b" is appended.
		if (j == split.length - 1) {
			tv.append(split[j]);
		}
	}

}
