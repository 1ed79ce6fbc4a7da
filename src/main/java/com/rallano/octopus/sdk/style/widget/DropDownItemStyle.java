/*
 * Describes the look of the entries in a drop-down list: background, text color and size,
 * dividers, padding, size bounds and a tick image. The constructor sets defaults, converting
 * several of them from dp to pixels. parse then replaces some of them from XML attributes;
 * DropListStyle calls it for a DropDownView element.
 */
package com.rallano.octopus.sdk.style.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.rallano.octopus.sdk.ui.util.BitmapUtils;
import com.rallano.octopus.sdk.ui.util.UiUtils;

import org.xml.sax.Attributes;

public class DropDownItemStyle {
	public int bgColor;
	public int itemTextColor;
	public float itemTextSize;
	public int dividerColor;
	public int itemPadding;
	public int dividerHeight;
	public int itemMinHeight;
	public int itemMaxWidth;

	/**
	 * Set only in the constructor. Unlike dividerColor, parse never changes it.
	 */
	public int defaultDividerColor;

	public BitmapDrawable tickDrawable;

	private Context context;

	public DropDownItemStyle(Context context) {
		this.context = context;
		bgColor = Color.LTGRAY;
		itemTextColor = Color.BLACK;
		itemTextSize = 18;
		dividerColor = Color.BLACK;
		// Padding, min height and max width are converted from dp once here. parse does not read
		// them, so they keep these values.
		itemPadding = UiUtils.dp2px(12);
		dividerHeight = UiUtils.dp2px(1);
		itemMinHeight = UiUtils.dp2px(50);
		itemMaxWidth = UiUtils.dp2px(260);

		defaultDividerColor = Color.parseColor("#e0e0e0");
	}

	public void parse(Attributes attrs) {

		int num = attrs.getLength();
		for (int i = 0; i < num; i++) {
			String name = attrs.getQName(i);
			String value = attrs.getValue(i);

			if ("bg_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.bgColor = color;
				}
			} else if ("item_text_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.itemTextColor = color;
				}
			} else if ("item_text_size".equalsIgnoreCase(name)) {
				float size = UiUtils.parseFloat(value);
				if (size > 0) {
					this.itemTextSize = size;
				}
			} else if ("divider_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.dividerColor = color;
				}
			} else if ("divider_height".equalsIgnoreCase(name)) {
				// Unlike the dp defaults above, a parsed divider height is stored as given with no
				// dp conversion. A value of 0 or less keeps the default of 1 dp in pixels.
				int height = UiUtils.parseInt(value);
				if (height > 0) {
					this.dividerHeight = height;
				}
			} else if ("tick_drawable".equalsIgnoreCase(name)) {
				// Loads oct_style/oct_drawable/ plus the attribute value through the Context kept
				// from construction.
				this.tickDrawable = BitmapUtils.loadAssetDrawable(context,
						"oct_style/oct_drawable/" + value);
			}
		}
	}
}
