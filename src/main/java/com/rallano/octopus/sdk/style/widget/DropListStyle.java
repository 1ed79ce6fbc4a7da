/*
 * Holds the styling of a drop-down selector: its text color and size, padding, arrow image and the
 * nested DropDownItemStyle for its entries. StyleParser calls parse with the DropList element's
 * own attributes. It then calls parseElement for each unrecognized child element met before the
 * DropList closes.
 */
package com.rallano.octopus.sdk.style.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.rallano.octopus.sdk.ui.util.BitmapUtils;
import com.rallano.octopus.sdk.ui.util.UiUtils;

import org.xml.sax.Attributes;

public class DropListStyle {

	public DropDownItemStyle dropDownStyle;

	public int textColor;
	public float textSize;
	public int padding;
	public BitmapDrawable arrowDrawable;

	private Context context;

	public DropListStyle(Context context) {
		this.context = context;
		textColor = 0xff000000;
		textSize = 14;
		padding = UiUtils.dp2px(5);
		// The nested item style gets the same Context so it can load its tick image from assets
		// too.
		dropDownStyle = new DropDownItemStyle(context);
	}

	public void parse(Attributes attrs) {

		int num = attrs.getLength();
		for (int i = 0; i < num; i++) {
			String name = attrs.getQName(i);
			String value = attrs.getValue(i);

			if ("text_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.textColor = color;
				}
			} else if ("text_size".equalsIgnoreCase(name)) {
				float size = UiUtils.parseFloat(value);
				if (size > 0) {
					this.textSize = size;
				}
			} else if ("arrow_drawable".equalsIgnoreCase(name)) {
				this.arrowDrawable = BitmapUtils.loadAssetDrawable(context,
						"oct_style/oct_drawable/" + value);
			}
		}
	}

	/**
	 * Only a child named DropDownView, in any case, is used; any other name is ignored.
	 */
	public void parseElement(String name, Attributes attrs) {

		if ("DropDownView".equalsIgnoreCase(name)) {
			dropDownStyle.parse(attrs);
		}
	}

	/**
	 * Returns 0 until an arrow image is loaded. Otherwise it passes the intrinsic width through
	 * UiUtils.halfDp and casts it to int, the same rule CheckBoxStyle uses for its image.
	 */
	public int getArrowWidth() {
		return (arrowDrawable == null) ? 0 : (int) UiUtils.halfDp(arrowDrawable.getIntrinsicWidth());
	}
	
	public int getArrowHeight() {
		return (arrowDrawable == null) ? 0 : (int) UiUtils.halfDp(arrowDrawable.getIntrinsicHeight());
	}
}
