/*
 * Builds a Button from XML attributes, styled from the shared button style. It makes two rounded
 * background drawables, and ButtonTouchListener swaps them on touch. The "text" attribute sets the
 * label, other attributes go through the common XmlViewBuilder handlers, and the name attribute
 * becomes the button's tag.
 */
package com.rallano.octopus.sdk.widget;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.rallano.octopus.sdk.style.widget.ButtonStyle;
import com.rallano.octopus.sdk.style.widget.StyleManager;

import org.xml.sax.Attributes;

public class ButtonItem extends XmlViewBuilder {
	private ButtonStyle style;
	/**
	 * This field and the two drawables are package-private so that ButtonTouchListener can read
	 * them.
	 */
	Button button;
	PaintDrawable normalDrawable;
	PaintDrawable pressDrawable;

	public ButtonItem(Context context, Attributes attrs) {
		super(attrs);

		this.style = StyleManager.getInstance().getStyles().buttonStyle;
		this.button = new Button(context);
		this.layoutParams.gravity = Gravity.CENTER;

		// initView must run before applyAttributes. A background attribute then replaces the
		// normal drawable, but only until the first touch, when the listener sets the style
		// drawables again.
		initView();
		applyAttributes();
	}

	private void initView() {
		this.normalDrawable = new PaintDrawable(this.style.normalBgColor);
		this.normalDrawable.setCornerRadius(5.0F);
		this.pressDrawable = new PaintDrawable(this.style.pressBgColor);
		this.pressDrawable.setCornerRadius(5.0F);

		this.button.setTextSize(this.style.textSize);
		this.button.setTextColor(this.style.textColor);
		this.button.setBackgroundDrawable(this.normalDrawable);
		this.button.setGravity(Gravity.CENTER);
		this.button.setOnTouchListener(new ButtonTouchListener(this));
	}

	public void applyAttributes() {
		for (int i = 0; i < this.attributes.getLength(); i++) {
			String localName = this.attributes.getQName(i);
			String attrValue = this.attributes.getValue(i);

			if ("text".equalsIgnoreCase(localName))
				this.button.setText(attrValue);
			else {
				applyAttribute(this.button, localName, attrValue);
			}
		}
		// Set after the loop, so the tag is the parsed name attribute, or null if none was given.
		this.button.setTag(this.nameValue);
	}

	public void setOnClickListener(View.OnClickListener clickListener) {
		this.button.setOnClickListener(clickListener);
	}

	@Override
	public View createView() {
		return this.button;
	}
}
