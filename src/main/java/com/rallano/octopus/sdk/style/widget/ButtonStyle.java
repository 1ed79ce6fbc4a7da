/*
 * Holds the colors and text size used to draw a button and lets XML attributes override them.
 * Field initializers set the defaults, and parse replaces a value only when its attribute passes
 * the check for that value.
 */
package com.rallano.octopus.sdk.style.widget;

import android.graphics.Color;

import com.rallano.octopus.sdk.ui.util.UiUtils;

import org.xml.sax.Attributes;

public class ButtonStyle {

	/** 按钮正常背景色 */
	public int normalBgColor = Color.parseColor("#FF9600");
	/** 按钮按下背景色 */
	public int pressBgColor = Color.parseColor("#D98000");
	/** 按钮字体颜色 */
	public int textColor = Color.WHITE;
	/** 按钮字体大小 */
	public float textSize = 16.0f;
	
	/**
	 * Attribute names match in any case. A size must parse above zero and a color must not come
	 * back as -2; otherwise the default stays. Unknown attributes are ignored, and a repeated
	 * attribute keeps the last accepted value.
	 */
	public void parse(Attributes attrs) {
		int num = attrs.getLength();
		for (int i = 0; i < num; i++) {
			String name = attrs.getQName(i);
			String value = attrs.getValue(i);
			
			if ("text_size".equalsIgnoreCase(name)) {
				float size = UiUtils.parseFloat(value);
				if (size > 0) {
					this.textSize = size;
				}				
			} else if ("normal_bg_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.normalBgColor = color;
				}				
			} else if ("press_bg_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.pressBgColor = color;
				}
			} else if ("text_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.textColor = color;
				}
			}
		}
	}
}
