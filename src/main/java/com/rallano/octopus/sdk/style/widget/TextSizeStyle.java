/*
 * Keeps five named text sizes, from s (12) up to xxl (20). XML attributes can override them, and
 * callers look them up by short name.
 */
package com.rallano.octopus.sdk.style.widget;

import org.xml.sax.Attributes;

import com.rallano.octopus.sdk.ui.util.UiUtils;

/**
 * 文字大小样式文件
 */
public class TextSizeStyle{
	private float sizeS = 12;
	private float sizeM = 14;
	private float sizeL = 16;
	private float sizeXl = 18;
	private float sizeXxl = 20;
	
	public void parse(Attributes attributes) {
		int num = attributes.getLength();
		for(int i = 0; i < num; i++) {
			String name = attributes.getQName(i);
			String value = attributes.getValue(i);
			
			// The value is checked before the name, so anything parsed to 0 or less is skipped.
			// For example, size_l="0" keeps 16.
			float size = UiUtils.parseFloat(value);
			if(size <= 0) {
				continue;
			}
			if("size_s".equalsIgnoreCase(name)) {
				sizeS = size;
			} else if("size_m".equalsIgnoreCase(name)){
				sizeM = size;
			} else if("size_l".equalsIgnoreCase(name)) {
				sizeL = size;
			} else if("size_xl".equalsIgnoreCase(name)) {
				sizeXl = size;
			} else if("size_xxl".equalsIgnoreCase(name)) {
				sizeXxl = size;
			}
		}
	}
	
	/**
	 * Matches the short name case-sensitively. Null or any other name, such as "M" or "xs", gives
	 * the medium size, which is 14 unless overridden.
	 */
	public float getSize(String name) {
		if("s".equals(name)) {
			return sizeS;
		} else if("m".equals(name)) {
			return sizeM;
		} else if("l".equals(name)) {
			return sizeL;
		} else if("xl".equals(name)) {
			return sizeXl;
		} else if("xxl".equals(name)) {
			return sizeXxl;
		} else {
			return sizeM;
		}
	}
	
}
