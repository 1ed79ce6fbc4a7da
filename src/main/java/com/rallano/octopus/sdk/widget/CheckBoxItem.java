/*
 * A checkbox form item built from XML attributes. Its value is "1" or "0", and restoreState resets
 * it to the initial value the attributes gave. The inner CheckBoxView owns the checked flag and
 * swaps its image between the style's checked and unchecked drawables. A click anywhere on the row
 * toggles it.
 */
package com.rallano.octopus.sdk.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallano.octopus.sdk.style.widget.CheckBoxStyle;
import com.rallano.octopus.sdk.style.widget.StyleManager;
import com.rallano.octopus.sdk.ui.util.UiUtils;

import org.xml.sax.Attributes;

public class CheckBoxItem extends XmlViewBuilder implements FormItem {
	private CheckBoxView checkBoxView;
	/**
	 * Stays null when there is no "value" attribute; restoreState then unchecks the box, because
	 * "1".equals(null) is false.
	 */
	private String defaultValue;

	public CheckBoxItem(Context context, Attributes attrs) {
		super(attrs);

		CheckBoxStyle style = StyleManager.getInstance().getStyles().checkBoxStyle;
		this.checkBoxView = new CheckBoxView(context, style);
		parseAttributes();
	}

	public void parseAttributes() {
		for (int i = 0; i < this.attributes.getLength(); i++) {
			String localName = this.attributes.getQName(i);
			String attrValue = this.attributes.getValue(i);

			if ("label".equalsIgnoreCase(localName)) {
				this.checkBoxView.setLabel(attrValue);
			} else if ("value".equalsIgnoreCase(localName)) {
				// Only the exact number 1 checks the box; "2", "0", "" or "abc" all leave it
				// unchecked.
				int value = UiUtils.parseInt(attrValue);
				this.checkBoxView.setChecked(value == 1);
				// Taken from the view after setting it, so it is always stored as "1" or "0".
				this.defaultValue = (this.checkBoxView.isChecked() ? "1" : "0");
			} else {
				applyAttribute(this.checkBoxView, localName, attrValue);
			}
		}
	}

	/**
	 * Changes only the current state; restoreState still goes back to defaultValue.
	 */
	public void setChecked(boolean checked) {
		this.checkBoxView.setChecked(checked);
	}

	@Override
	public View createView() {
		return this.checkBoxView;
	}

	@Override
	public String getValue() {
		return this.checkBoxView.isChecked() ? "1" : "0";
	}

	@Override
	public void restoreState() {
		this.checkBoxView.setChecked("1".equals(this.defaultValue));
	}

	@Override
	public String getName() {
		return this.nameValue;
	}

	/**
	 * This inner class holds the checked state; the image is only a mirror of it.
	 */
	class CheckBoxView extends LinearLayout implements View.OnClickListener {
		private CheckBoxStyle style;
		private ImageView imageView;
		private TextView labelView;
		/**
		 * Starts false. The constructor sets no image, so the image area stays blank until
		 * setChecked is called or the row is clicked.
		 */
		private boolean checked;

		public CheckBoxView(Context context, CheckBoxStyle checkBoxStyle) {
			super(context);
			this.style = checkBoxStyle;

			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER);
			buildContent();
			setOnClickListener(this);
		}

		private void buildContent() {
			this.imageView = new ImageView(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Replaces the WRAP_CONTENT size with the fixed size the style gives for the check
			// image.
			layoutParams.width = this.style.getCheckedWidth();
			layoutParams.height = this.style.getCheckedHeight();
			addView(this.imageView, layoutParams);

			this.labelView = new TextView(getContext());
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The style's spacing becomes the gap between the image and the label.
			labelParams.leftMargin = this.style.spacing;
			this.labelView.setTextColor(this.style.labelColor);
			this.labelView.setTextSize(this.style.labelSize);
			addView(this.labelView, labelParams);
		}

		public void setLabel(String label) {
			this.labelView.setText(label);
		}

		public void setChecked(boolean checked) {
			if (checked) {
				this.imageView.setImageDrawable(this.style.checkedDrawable);
			} else {
				this.imageView.setImageDrawable(this.style.uncheckedDrawable);
			}
			this.checked = checked;
		}

		public boolean isChecked() {
			return this.checked;
		}

		@Override
		public void onClick(View v) {
			// The flag is flipped first; setChecked then stores the same value again and updates
			// the image to match.
			this.checked = (!this.checked);
			setChecked(this.checked);
		}
	}
}
