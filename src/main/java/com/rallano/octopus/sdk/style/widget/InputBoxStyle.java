/*
 * Holds the look of a text input box and overrides part of it from XML attributes.
 */
package com.rallano.octopus.sdk.style.widget;

import android.graphics.Color;

import org.xml.sax.Attributes;

import com.rallano.octopus.sdk.ui.util.UiUtils;

public class InputBoxStyle {

	public float textSize;
	public int textColor;
	public int borderColor;
	/**
	 * borderWidth, backgroundColor and hintColor are set only by the constructor, because parse
	 * reads just text_size, text_color and border_color.
	 */
	public int borderWidth;
	public int backgroundColor;
	public int hintColor; // 提示文字的颜色
	
	public InputBoxStyle() {
		textSize = 14;
		textColor = Color.BLACK;
		borderColor = Color.BLACK;
		borderWidth = 2;
		backgroundColor = Color.WHITE;
		hintColor = Color.GRAY;
	}
	
	/**
	 * A size must parse above zero and a color must not parse to -2; otherwise the constructor
	 * value stays. Attribute names match in any case.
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
			} else if ("text_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.textColor = color;
				}
			} else if ("border_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.borderColor = color;
				}
			}
		}
	}	
}
