/*
 * A scrollable host for a parsed form page that shows either the built content or a centered
 * message. It forwards submit, reset, button lookup and the submit check to the LayoutParser it
 * was created with. With a null parser, those calls do nothing, return null or return false.
 */
package com.rallano.octopus.sdk.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import com.rallano.octopus.sdk.ui.layout.LayoutParser;
import com.rallano.octopus.sdk.style.widget.StyleManager;
import com.rallano.octopus.sdk.style.widget.TextStyles;
import com.rallano.octopus.sdk.ui.util.UiUtils;

public class ScrollContainer extends ScrollView {
	/**
	 * Cleared by setContent; showText leaves it as it is.
	 */
	private boolean empty = true;
	private LayoutParser callback;

	public ScrollContainer(Context context, LayoutParser builder) {
		super(context);
		callback = builder;
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	/**
	 * Any exception from saveValues propagates to the caller.
	 */
	public void submit(String persistPath) throws Exception {
		if (callback != null) {
			callback.saveValues(persistPath);
		}
	}

	public void reset() {
		if (callback != null) {
			callback.restoreValues();
		}
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setContent(View view) {
		// A ScrollView takes only one direct child, so the previous content or message is removed
		// first, here and in showText.
		removeAllViews();

		LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.LEFT;
		// Side margins of 20 dp, converted to pixels.
		params.leftMargin = UiUtils.dp2px(20.0F);
		params.rightMargin = UiUtils.dp2px(20.0F);
		addView(view, params);
		empty = false;
	}

	public void showText(String text) {
		removeAllViews();

		LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		TextView label = new TextView(getContext());
		label.setGravity(Gravity.CENTER);
		label.setText(text);

		TextStyles style = StyleManager.getInstance().getStyles().textStyles;
		label.setTextColor(style.getTextColor("normal"));
		label.setTextSize(style.getTextSize("m"));

		addView(label, params);
	}

	public List<ButtonItem> getButtonLists() {
		return (null != callback ? callback.getButtons() : null);
	}

	public boolean canSubmit() {
		return (null != callback ? callback.hasWidgets() : false);
	}
}
