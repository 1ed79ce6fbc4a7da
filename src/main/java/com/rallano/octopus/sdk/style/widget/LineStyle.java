/*
 * Holds the height, color and item width of a divider line. The constructor sets defaults that
 * parse may override.
 */
package com.rallano.octopus.sdk.style.widget;

import android.graphics.Color;

import com.rallano.octopus.sdk.ui.util.UiUtils;

import org.xml.sax.Attributes;

public class LineStyle {

	/** 分割线的像素高度 */
	public int height;
	/** 分割线的颜色 */
	public int color;
	/** 分割线文字项的宽度（像素） */
	public int itemWidth;
	
	public LineStyle() {
		height = 1;
		color = Color.parseColor("#eeeeee");
		itemWidth = 10;
	}
	
	public void parse(Attributes attrs) {
		int num = attrs.getLength();
		for (int i = 0; i < num; i++) {
			String name = attrs.getQName(i);
			String value = attrs.getValue(i);
			
			// Height and item width are taken as plain ints with no dp conversion and must be
			// above zero. For example, height="2" sets 2, while any value that parseInt returns as
			// 0 or less keeps 1.
			if ("height".equalsIgnoreCase(name)) {
				int size = UiUtils.parseInt(value);
				if (size > 0) {
					this.height = size;
				}				
			} else if ("color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.color = color;
				}				
			} else if ("item_width".equalsIgnoreCase(name)) {
				int width = UiUtils.parseInt(value);
				if (width > 0) {
					this.itemWidth = width;
				}
			}
		}
	}
}
