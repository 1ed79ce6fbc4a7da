/*
 * Builds a LinearLayout container from XML attributes; it is horizontal and vertically centered
 * unless the attributes say otherwise.
 */
package com.rallano.octopus.sdk.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import org.xml.sax.Attributes;

public class LinearElement extends XmlViewBuilder {
	private LinearLayout container;

	public LinearElement(Context context, Attributes attributes) {
		super(attributes);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		parseAttributes();
	}

	public void parseAttributes() {
		int len = attributes.getLength();
		for (int i = 0; i < len; i++) {
			String qName = attributes.getQName(i);
			String value = attributes.getValue(i);
			// Values other than "horizontal" or "vertical" (in any case) keep the current
			// orientation; every other attribute goes to applyAttribute.
			if ("orientation".equalsIgnoreCase(qName)) {
				if ("horizontal".equalsIgnoreCase(value))
					container.setOrientation(LinearLayout.HORIZONTAL);
				else if ("vertical".equalsIgnoreCase(value))
					container.setOrientation(LinearLayout.VERTICAL);
			} else {
				applyAttribute(container, qName, value);
			}
		}
	}

	@Override
	public View createView() {
		return container;
	}
}
