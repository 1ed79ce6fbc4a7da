/*
 * The base class for builders that turn one XML element's SAX attributes into a view and its
 * LinearLayout params. Subclasses send each attribute they do not handle to applyAttribute. That
 * method tries each handler in turn until one recognizes the name, compared without regard to
 * case. A handler returns true once it recognizes the name, even if the value is invalid, and that
 * ends the chain.
 */
package com.rallano.octopus.sdk.widget;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.ui.util.UiUtils;

import org.xml.sax.Attributes;

public abstract class XmlViewBuilder {
	protected LinearLayout.LayoutParams layoutParams;
	protected Attributes attributes;
	/**
	 * Set only by parseName, and null when the element has no name attribute.
	 */
	protected String nameValue;

	public XmlViewBuilder(Attributes attrs) {
		this.attributes = attrs;
		// WRAP_CONTENT for both sides; attributes may override it later.
		this.layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Every side gets a 1dp margin by default; this is 0 pixels if UiUtils.initDensity has not
		// run.
		applyDefaultMargin();
	}

	protected void applyDefaultMargin() {
		int base = UiUtils.dp2px(1.0F);
		this.layoutParams.setMargins(base, base, base, base);
	}

	/**
	 * The handlers accept distinct names, so their order only changes how many checks run. A name
	 * no handler knows is ignored silently.
	 */
	protected void applyAttribute(View view, String attrName, String attrValue) {
		if (parseName(attrName, attrValue)) return;
		if (parseSize(attrName, attrValue)) return;
		if (parseBackground(view, attrName, attrValue)) return;
		if (parsePadding(view, attrName, attrValue)) return;
		if (parseMargin(attrName, attrValue)) return;
		if (parseWeight(attrName, attrValue)) return;
		if (parseGravity(attrName, attrValue)) return;
	}

	public boolean parseName(String localName, String attrValue) {
		if ("name".equalsIgnoreCase(localName)) {
			this.nameValue = attrValue;
			return true;
		}
		return false;
	}

	protected boolean parseGravity(String localName, String attrValue) {
		if ("gravity".equalsIgnoreCase(localName)) {
			// Any value other than center is consumed without changing gravity.
			if ("center".equalsIgnoreCase(attrValue))
				this.layoutParams.gravity = Gravity.CENTER;
			return true;
		}
		return false;
	}

	protected boolean parseSize(String localName, String attrValue) {
		if ("width".equalsIgnoreCase(localName)) {
			// fill_parent and match_parent map to the same MATCH_PARENT value.
			if (("fill_parent".equalsIgnoreCase(attrValue)) || ("match_parent".equalsIgnoreCase(attrValue))) {
				this.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			} else if ("wrap_content".equalsIgnoreCase(attrValue)) {
				this.layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			} else {
				// Plain numbers are taken as dp: "100" at density 2 gives 200px. Zero, negative or
				// unparsable values keep the previous width.
				int width = UiUtils.parseInt(attrValue);
				if (width > 0)
					this.layoutParams.width = UiUtils.dp2px(width);
			}
			return true;
		}
		if ("height".equalsIgnoreCase(localName)) {
			if (("fill_parent".equalsIgnoreCase(attrValue)) || ("match_parent".equalsIgnoreCase(attrValue))) {
				this.layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			} else if ("wrap_content".equalsIgnoreCase(attrValue)) {
				this.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			} else {
				int height = UiUtils.parseInt(attrValue);
				if (height > 0)
					this.layoutParams.height = UiUtils.dp2px(height);
			}
			return true;
		}
		return false;
	}

	protected boolean parseWeight(String localName, String attrValue) {
		if ("weight".equalsIgnoreCase(localName)) {
			float weight = UiUtils.parseFloat(attrValue);
			// A weight of zero or less, or one that cannot be parsed, keeps the earlier weight.
			if (weight > 0.0F) {
				this.layoutParams.weight = weight;
				ConsoleLogger.debug("%s weight = " + weight, "octui#");
			}
			return true;
		}
		return false;
	}

	protected boolean parseMargin(String localName, String attrValue) {
		if ("margin".equalsIgnoreCase(localName)) {
			int margin = UiUtils.parseInt(attrValue);
			// A margin of 0 or one that cannot be parsed keeps the current margins, which are the
			// 1dp defaults at first. The per-side attributes below have no such check, so "abc"
			// there sets that side to 0.
			if (margin > 0) {
				int margin_dp = UiUtils.dp2px(margin);
				this.layoutParams.setMargins(margin_dp, margin_dp, margin_dp, margin_dp);
			}
			return true;
		}
		if ("marginTop".equalsIgnoreCase(localName)) {
			this.layoutParams.topMargin = UiUtils.dp2px(UiUtils.parseInt(attrValue));
			return true;
		}
		if ("marginBottom".equalsIgnoreCase(localName)) {
			this.layoutParams.bottomMargin = UiUtils.dp2px(UiUtils.parseInt(attrValue));
			return true;
		}
		if ("marginLeft".equalsIgnoreCase(localName)) {
			this.layoutParams.leftMargin = UiUtils.dp2px(UiUtils.parseInt(attrValue));
			return true;
		}
		if ("marginRight".equalsIgnoreCase(localName)) {
			this.layoutParams.rightMargin = UiUtils.dp2px(UiUtils.parseInt(attrValue));
			return true;
		}
		return false;
	}

	protected boolean parsePadding(View view, String localName, String attrValue) {
		if ("padding".equalsIgnoreCase(localName)) {
			// An unparsable value becomes 0 and clears padding on all four sides.
			int padding_dp = UiUtils.dp2px(UiUtils.parseInt(attrValue));
			view.setPadding(padding_dp, padding_dp, padding_dp, padding_dp);
			return true;
		}
		if ("paddingTop".equalsIgnoreCase(localName)) {
			// The per-side forms read the current padding back, so only one side changes.
			view.setPadding(view.getPaddingLeft(), UiUtils.dp2px(UiUtils.parseInt(attrValue)), view.getPaddingRight(), view.getPaddingBottom());
			return true;
		}
		if ("paddingBottom".equalsIgnoreCase(localName)) {
			view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), UiUtils.dp2px(UiUtils.parseInt(attrValue)));
			return true;
		}
		if ("paddingLeft".equalsIgnoreCase(localName)) {
			view.setPadding(UiUtils.dp2px(UiUtils.parseInt(attrValue)), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
			return true;
		}
		if ("paddingRight".equalsIgnoreCase(localName)) {
			view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), UiUtils.dp2px(UiUtils.parseInt(attrValue)), view.getPaddingBottom());
			return true;
		}
		return false;
	}

	protected boolean parseBackground(View view, String localName, String attrValue) {
		if ("background".equalsIgnoreCase(localName)) {
			int color = UiUtils.parseColor(attrValue);
			// -2 is parseColor's failure value, so an invalid color leaves the background
			// unchanged.
			if (color != -2) {
				view.setBackgroundColor(color);
			}
			return true;
		}
		return false;
	}

	/**
	 * Called to get the built view; the shown subclasses return the one instance made in their
	 * constructor.
	 */
	public abstract View createView();

	/**
	 * Returns the field itself, so the caller and later attribute handlers share one params
	 * object.
	 */
	public LinearLayout.LayoutParams getLayoutParams() {
		return this.layoutParams;
	}
}
