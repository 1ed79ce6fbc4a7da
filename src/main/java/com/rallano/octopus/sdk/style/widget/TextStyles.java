/*
 * Groups the text size and text color tables and routes the TextSize and TextColor children of a
 * TextView to them; other names are ignored.
 */
package com.rallano.octopus.sdk.style.widget;

import org.xml.sax.Attributes;

/**
 * 文字样式
 */
public class TextStyles {

	public TextSizeStyle textSizes;
	public ColorStyle textColors;
	
	public TextStyles() {
		textSizes = new TextSizeStyle();
		textColors = new ColorStyle();
	}
	
	public void parse(String name, Attributes attributes) {
		if("TextSize".equalsIgnoreCase(name)) {
			textSizes.parse(attributes);
		} else if("TextColor".equalsIgnoreCase(name)) {
			textColors.parse(attributes);
		}
	}
	
	/**
	 * Delegates directly, so an unknown name falls back to the medium size here and to the normal
	 * color in getTextColor.
	 */
	public float getTextSize(String name) {
		return textSizes.getSize(name);
	}
	
	public int getTextColor(String name) {
		return textColors.getColor(name);
	}
}
