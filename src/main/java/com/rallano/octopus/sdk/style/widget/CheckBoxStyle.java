/*
 * Keeps the label color and size, the spacing and the checked and unchecked images for a check
 * box. The constructor fills them first, then parse overrides them from XML attributes. Images are
 * loaded from the app's assets through the Context given at construction, which parse relies on.
 */
package com.rallano.octopus.sdk.style.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.rallano.octopus.sdk.ui.util.BitmapUtils;
import com.rallano.octopus.sdk.ui.util.UiUtils;

import org.xml.sax.Attributes;

public class CheckBoxStyle {

	public int labelColor;
	public float labelSize;
	
	public BitmapDrawable checkedDrawable;
	public BitmapDrawable uncheckedDrawable;
	
	public int spacing;
	private Context context;
	
	public CheckBoxStyle(Context context) {
		this.context = context;
		labelSize = 14;
		labelColor = 0xff000000;
		// Spacing is converted from 6 dp once here, and parse has no attribute for it, so it keeps
		// this value.
		spacing = UiUtils.dp2px(6);
	}
	
	/**
	 * Returns 0 while no checked image is loaded. Otherwise it passes the intrinsic width through
	 * UiUtils.halfDp and truncates it to int. Only the checked image is measured, here and in
	 * getCheckedHeight.
	 */
	public int getCheckedWidth() {
		return (checkedDrawable == null) ? 0 : (int) UiUtils.halfDp(checkedDrawable.getIntrinsicWidth());
	}
	
	public int getCheckedHeight() {
		return (checkedDrawable == null) ? 0 : (int) UiUtils.halfDp(checkedDrawable.getIntrinsicHeight());
	}
	
	public void parse(Attributes attrs) {
		int num = attrs.getLength();
		for (int i = 0; i < num; i++) {
			String name = attrs.getQName(i);
			String value = attrs.getValue(i);
			
			if ("label_size".equalsIgnoreCase(name)) {
				float size = UiUtils.parseFloat(value);
				if (size > 0) {
					this.labelSize = size;
				}				
			} else if ("label_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.labelColor = color;
				}
			} else if ("checked_drawable".equalsIgnoreCase(name)) {
				// The value is a file name relative to oct_style/oct_drawable/ in the assets, so
				// value box_on.png loads oct_style/oct_drawable/box_on.png. Whatever the loader
				// returns replaces the field.
				this.checkedDrawable = BitmapUtils.loadAssetDrawable(context, "oct_style/oct_drawable/" +  value);
			} else if ("unchecked_drawable".equalsIgnoreCase(name)) {
				this.uncheckedDrawable = BitmapUtils.loadAssetDrawable(context, "oct_style/oct_drawable/" +  value);
			}
		}
	}
}
