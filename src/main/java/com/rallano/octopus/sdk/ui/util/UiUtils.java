/*
 * Parses strings into numbers and colors with fixed fallback values, and converts dp values to
 * pixels using a screen density cached by initDensity.
 */
package com.rallano.octopus.sdk.ui.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

public class UiUtils {
	/**
	 * Stays 0 until initDensity runs, so dp2px and halfDp return 0 before then.
	 */
	private static float density;

	public static void initDensity(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Empty, null or unparsable input all return 0, so a caller cannot tell them apart from a real
	 * "0".
	 */
	public static int parseInt(String number) {
		if (!TextUtils.isEmpty(number)) {
			try {
				return Integer.valueOf(number).intValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public static float parseFloat(String number) {
		if (!TextUtils.isEmpty(number)) {
			try {
				return Float.valueOf(number).floatValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0.0f;
	}

	// Returns -2 when the string is empty or not a valid color.
	public static int parseColor(String colorString) {
		if (!TextUtils.isEmpty(colorString)) {
			try {
				// Adding the '#' lets a bare "FF0000" parse the same as "#FF0000".
				if (!colorString.startsWith("#")) colorString = "#" + colorString;
				return Color.parseColor(colorString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -2;
	}

	/**
	 * Half the pixel size of value dp; density 2.0 with value 3 gives 3.0.
	 */
	public static float halfDp(float value) {
		return density * value / 2.0f;
	}

	public static int dp2px(float dp) {
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel; density 1.5
		// with 15dp gives 22.5 + 0.5, which becomes 23.
		return (int) (density * dp + 0.5F);
	}

	/**
	 * Returns {width, height} of the tight bounds of the whole string.
	 */
	public static int[] measureText(TextPaint paint, String string) {
		Rect rect = new Rect();
		paint.getTextBounds(string, 0, string.length(), rect);
		return new int[] { rect.width(), rect.height() };
	}
}
