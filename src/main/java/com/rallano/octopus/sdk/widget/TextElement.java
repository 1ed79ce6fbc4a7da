/*
 * Builds a TextView from XML attributes, starting from the shared TextStyles size "m", color
 * "normal" and left gravity. Fields are public so subclasses such as LinkElement can restyle the
 * same view.
 */
package com.rallano.octopus.sdk.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.xml.sax.Attributes;

import com.rallano.octopus.sdk.style.widget.StyleManager;
import com.rallano.octopus.sdk.style.widget.TextStyles;
import com.rallano.octopus.sdk.ui.util.UiUtils;

public class TextElement extends XmlViewBuilder {
	public TextStyles style;
	public TextView view;

	public TextElement(Context context, Attributes attributes) {
		super(attributes);
		style = StyleManager.getInstance().getStyles().textStyles;
		view = new TextView(context);
		applyStyle();
		parseAttributes();
	}

	public void applyStyle() {
		view.setTextSize(style.getTextSize("m"));
		view.setTextColor(style.getTextColor("normal"));
		view.setGravity(Gravity.LEFT);
	}

	public void parseAttributes() {
		// -2 means no "text_Color" was given. When it is set, the raw color is applied after the
		// loop, so it overrides any "textColor" whatever the attribute order. Example:
		// textColor="link" with text_Color="#FF0000" ends up red.
		int rawColor = -2;
		int len = attributes.getLength();
		for (int i = 0; i < len; i++) {
			String qName = attributes.getQName(i);
			String value = attributes.getValue(i);
			if ("text".equalsIgnoreCase(qName)) {
				view.setText(value);
			} else if ("textSize".equalsIgnoreCase(qName)) {
				view.setTextSize(style.getTextSize(value));
			} else if ("textColor".equalsIgnoreCase(qName)) {
				view.setTextColor(style.getTextColor(value));
			} else if ("text_Color".equalsIgnoreCase(qName)) {
				rawColor = UiUtils.parseColor(value);
			} else {
				applyAttribute(view, qName, value);
			}
		}
		if (rawColor != -2) {
			view.setTextColor(rawColor);
		}
	}

	@Override
	public View createView() {
		return view;
	}
}
