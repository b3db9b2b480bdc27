/*
 * Prepares three NumberPickers in one call. Each gets its divider replaced through reflection, its
 * first child made unfocusable, and its range set to index into a string array shown as labels.
 */
package com.tortano.handheldneighbor.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class NumberPickerUtils {
	public static void setDividerDrawable(Context context,
			NumberPicker picker, Drawable divider) {
		// Searches the declared fields for mSelectionDivider and sets it to the given drawable;
		// errors are printed, and the loop stops after the first match.
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					pf.set(picker, divider);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setupPickers(Context context, NumberPicker[] pickers,
			String[][] data) {
		// The alpha byte is zero, so the divider drawable is fully transparent.
		int color = 0xffffff;
		setDividerDrawable(context, pickers[0], new ColorDrawable(color));
		pickers[0].getChildAt(0).setFocusable(false);

		setDividerDrawable(context, pickers[1], new ColorDrawable(color));
		pickers[1].getChildAt(0).setFocusable(false);

		setDividerDrawable(context, pickers[2], new ColorDrawable(color));
		pickers[2].getChildAt(0).setFocusable(false);

		// Each picker covers indices 0 to length minus 1 of its array and starts at the first
		// entry, showing the strings instead of numbers. The pickers and data arrays each need at
		// least three entries.
		pickers[0].setMaxValue(data[0].length - 1);
		pickers[0].setMinValue(0);
		pickers[0].setValue(0);
		pickers[0].setDisplayedValues(data[0]);

		pickers[1].setMinValue(0);
		pickers[1].setMaxValue(data[1].length - 1);
		pickers[1].setValue(0);
		pickers[1].setDisplayedValues(data[1]);

		pickers[2].setMinValue(0);
		pickers[2].setMaxValue(data[2].length - 1);
		pickers[2].setValue(0);
		pickers[2].setDisplayedValues(data[2]);
	}
}
