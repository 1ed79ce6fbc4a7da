/*
 * Builds a horizontal divider line from XML attributes. The line is either a plain View filled
 * with one color or, for style="broken", a StripeView that paints alternating color blocks. Color,
 * height and stripe width fall back to the shared LineStyle. The line's width is the screen width
 * less its side margins, all computed in the constructor, so createView just returns the prepared
 * view.
 */
package com.rallano.octopus.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.xml.sax.Attributes;

import com.rallano.octopus.sdk.engine.UIManager;
import com.rallano.octopus.sdk.style.widget.LineStyle;
import com.rallano.octopus.sdk.style.widget.StyleManager;
import com.rallano.octopus.sdk.ui.util.UiUtils;

public class DividerElement extends XmlViewBuilder {
	private Context context;
	private LineStyle style;
	private View view;

	public DividerElement(Context context, Attributes attributes) {
		super(attributes);

		this.context = context;
		style = StyleManager.getInstance().getStyles().lineStyle;
		
		// Margins start at zero so that sides not set by attributes do not shrink the width
		// computed at the end of parseAttributes.
		layoutParams.setMargins(0, 0, 0, 0);

		// The plain View is the default and must exist before parseAttributes, which may replace
		// it with a StripeView.
		view = new View(this.context);

		parseAttributes();
	}

	public void parseAttributes() {
		int height = 0;

		// the first "style" attribute decides between a solid and a striped line
		int len = attributes.getLength();
		for (int i = 0; i < len; i++) {
			String qName = attributes.getQName(i);
			String value = attributes.getValue(i);
			if ("style".equalsIgnoreCase(qName)) {
				if ("broken".equalsIgnoreCase(value)) {
					view = new StripeView(context);
				}
				break;
			}
		}

		// -2 marks "no color attribute"; after the loop it is replaced by the LineStyle color.
		int color = -2;
		len = attributes.getLength();
		for (int i = 0; i < len; i++) {
			String qName = attributes.getQName(i);
			String value = attributes.getValue(i);
			if ("color".equalsIgnoreCase(qName)) {
				color = UiUtils.parseColor(value);
			} else if ("height".equalsIgnoreCase(qName)) {
				height = UiUtils.parseInt(value);
			} else {
				parseMargin(qName, value);
			}
		}
		if (-2 == color) {
			color = style.color;
		}
		// An explicit height of 0 counts as unset and also takes the style height.
		if (0 == height) {
			height = style.height;
		}

		if (view instanceof StripeView) {
			((StripeView) view).setColors(color, style.itemWidth);
		} else {
			view.setBackgroundColor(color);
		}
		// Margins are read only after the loop has handed every other attribute to parseMargin.
		// Example: a screen width of 1080 with 20 px on each side gives 1040.
		layoutParams.width = UIManager.getInstance().getWidth(context) - layoutParams.leftMargin - layoutParams.rightMargin;
		layoutParams.height = height;
	}

	@Override
	public View createView() {
		return view;
	}

	class StripeView extends View {
		private int stripeWidth;
		private Paint paint;

		public StripeView(Context context) {
			super(context);
			paint = new Paint();
		}

		/**
		 * parseAttributes calls this for every StripeView it creates, so stripeWidth is set before
		 * the view is drawn.
		 */
		public void setColors(int color, int stripeWidth) {
			paint.setAntiAlias(true);
			paint.setColor(color);
			this.stripeWidth = stripeWidth;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int width = getWidth();
			int height = getHeight();
			// Slots of stripeWidth pixels fill the width, and only even slots are painted, leaving
			// gaps between them. Example: width 100 and stripeWidth 10 give count 10 and
			// rectangles at 0-10, 20-30, ..., 80-90. Pixels beyond count * stripeWidth stay
			// unpainted.
			int count = width / stripeWidth;

			for (int i = 0; i < count; i += 2) {
				canvas.drawRect(i * stripeWidth, 0.0F, (i + 1) * stripeWidth, height, paint);
			}
		}
	}
}
