/*
 * Holds colors and text sizes for a feedback form: the feedback type title, plus a content box
 * with its text, hint, border and background. The constructor sets the defaults, and parse can
 * override any of the seven values from XML attributes.
 */
package com.rallano.octopus.sdk.style.widget;

import android.graphics.Color;

import org.xml.sax.Attributes;

import com.rallano.octopus.sdk.ui.util.UiUtils;

public class FeedbackStyle {

	/** 反馈类型显示字体颜色 */
	public int titleColor;
	/** 内容框中显示的内容文字颜色 */
	public int contentTextColor;
	/** 内容框中默认提示信息的字体颜色*/
	public int contentHintColor;
	/** 内容框的边框颜色 */
	public int contentBorderColor;
	/** 内容框背景色 */
	public int contentBgColor;
	
	/** 反馈类型的字体大小 */
	public float titleTextSize;
	/** 内容框中输入的文字字体大小 */
	public float contentTextSize;
	
	public FeedbackStyle() {
		titleColor = Color.BLACK;
		contentTextColor = Color.BLACK;
		contentHintColor = Color.GRAY;
		contentBorderColor = Color.BLACK;
		contentBgColor = Color.WHITE;
		titleTextSize = 18;
		contentTextSize = 16;
	}
	
	/**
	 * Each attribute name, in any case, maps to exactly one field. Colors are kept only when
	 * parsing does not return -2, and sizes only when they are above zero. For example,
	 * content_text_size="0" leaves the content size at 16, while a title_color that parses to a
	 * real color replaces black. Names that match nothing are skipped.
	 */
	public void parse(Attributes attrs) {
		int num = attrs.getLength();
		for (int i = 0; i < num; i++) {
			String name = attrs.getQName(i);
			String value = attrs.getValue(i);			
			
			if ("title_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.titleColor = color;
				}
			} else if ("content_text_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.contentTextColor = color;
				}
			} else if ("content_hint_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.contentHintColor = color;
				}
			} else if ("content_border_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.contentBorderColor = color;
				}
			} else if ("content_bg_color".equalsIgnoreCase(name)) {
				int color = UiUtils.parseColor(value);
				if (color != -2) {
					this.contentBgColor = color;
				}
			} else if ("title_text_size".equalsIgnoreCase(name)) {
				float size = UiUtils.parseFloat(value);
				if (size > 0) {
					this.titleTextSize = size;
				}
			} else if ("content_text_size".equalsIgnoreCase(name)) {
				float size = UiUtils.parseFloat(value);
				if (size > 0) {
					this.contentTextSize = size;
				}
			}
		}
	}
	
}
