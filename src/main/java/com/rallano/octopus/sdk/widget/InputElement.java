/*
 * Builds a bordered text input for a form: values from InputBoxStyle are applied first, then XML
 * attributes override them. The initial "text" is remembered so restoreState can put it back.
 * getValue returns whatever is currently typed.
 */
package com.rallano.octopus.sdk.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.InputType;
import android.view.View;

import org.xml.sax.Attributes;

import com.rallano.octopus.sdk.style.widget.InputBoxStyle;
import com.rallano.octopus.sdk.style.widget.StyleManager;

public class InputElement extends XmlViewBuilder implements FormItem {
	/**
	 * The initial text from the "text" attribute; it stays null when the attribute is absent.
	 */
	private String text;
	private InputBoxStyle style;
	private BorderedEditText input;

	public InputElement(Context context, Attributes attributes) {
		super(attributes);

		style = StyleManager.getInstance().getStyles().inputBoxStyle;
		input = new BorderedEditText(context);
		applyStyle();
		parseAttributes();
	}

	private void applyStyle() {
		input.setBorderColor(style.borderColor);
		input.setBorderWidth(style.borderWidth);
		input.setBackgroundColor(style.backgroundColor);
		input.setTextSize(style.textSize);
		input.setTextColor(style.textColor);
		input.setHintTextColor(style.hintColor);
	}

	@TargetApi(3)
	public void parseAttributes() {
		int len = attributes.getLength();
		for (int i = 0; i < len; i++) {
			String qName = attributes.getQName(i);
			String value = attributes.getValue(i);
			if ("text".equalsIgnoreCase(qName)) {
				input.setText(value);
				this.text = value;
			} else if ("type".equalsIgnoreCase(qName)) {
				applyInputType(value);
			} else if ("hint".equalsIgnoreCase(qName)) {
				input.setHint(value);
			} else {
				applyAttribute(input, qName, value);
			}
		}
	}

	private void applyInputType(String typeStr) {
		// 1 is the fallback when the value is not an integer. Only "0" switches to the numeric
		// input class; any other value leaves the input type unchanged. Example: "abc" fails to
		// parse, type stays 1, and nothing changes.
		int type = 1;
		try {
			type = Integer.valueOf(typeStr);
		} catch (Exception e) {
		}
		if (type == 0) {
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}

	@Override
	public View createView() {
		return input;
	}

	@Override
	public String getValue() {
		return input.getText().toString();
	}

	@Override
	public void restoreState() {
		input.setText(this.text);
	}

	@Override
	public String getName() {
		return nameValue;
	}
}
