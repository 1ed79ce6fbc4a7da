/*
 * Maps four named text colors (normal, highlight, warning, link) to ARGB ints. XML attributes can
 * override them, and callers look them up by short name.
 */
package com.rallano.octopus.sdk.style.widget;

import android.graphics.Color;

import org.xml.sax.Attributes;

import com.rallano.octopus.sdk.ui.util.UiUtils;

/**
 * 文字颜色样式
 */
public class ColorStyle {
	private int normalColor = Color.BLACK;
	private int highlightColor = Color.GREEN;
	private int warningColor = Color.RED;
	private int linkColor = Color.BLUE;
	
	public void parse(Attributes attributes) {
		int num = attributes.getLength();
		for(int i = 0; i < num; i++) {
			String name = attributes.getQName(i);
			String value = attributes.getValue(i);
			
			// The value is parsed before the name is checked, so any attribute whose value yields
			// -2 is skipped whatever its name. An unknown name is dropped even when its color
			// parses.
			int color = UiUtils.parseColor(value);
			if(color != -2) {
				if("color_normal".equalsIgnoreCase(name)) {
					normalColor = color;
				} else if("color_highlight".equalsIgnoreCase(name)){
					highlightColor = color;
				} else if("color_warning".equalsIgnoreCase(name)) {
					warningColor = color;
				} else if("color_link".equalsIgnoreCase(name)) {
					linkColor = color;
				}
			}
			
		}
	}
	
	/**
	 * Unlike parse, this lookup is case-sensitive. getColor("link") gives the link color, but
	 * getColor("Link"), null or any other name falls back to the normal color.
	 */
	public int getColor(String name) {
		if("normal".equals(name)) {
			return normalColor;
		} else if("highlight".equals(name)) {
			return highlightColor;
		} else if("warning".equals(name)) {
			return warningColor;
		} else if("link".equals(name)) {
			return linkColor;
		} else {
			return normalColor;
		}
	}
}
