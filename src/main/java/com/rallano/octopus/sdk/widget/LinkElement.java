/*
 * Turns TextElement into a tappable, underlined link. A tap either launches an app through
 * IntentLauncher with the "key" value or opens the "url" web page, and a toast is shown when that
 * fails.
 */
package com.rallano.octopus.sdk.widget;

import android.content.Context;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.xml.sax.Attributes;

import com.rallano.octopus.sdk.util.IntentLauncher;
import com.rallano.octopus.sdk.util.ToastUtils;

public class LinkElement extends TextElement implements View.OnTouchListener {

	@Override
	public void applyStyle() {
		super.applyStyle();
		view.setTextColor(style.getTextColor("link"));
		view.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
		view.getPaint().setAntiAlias(true);// 抗锯齿
		view.setClickable(true);
		view.setFocusable(false);
		view.setPressed(true);
		view.setOnTouchListener(this);
	}
	
	@Override
	public void parseAttributes() {
		super.parseAttributes();
		int len = attributes.getLength();
		for (int i = 0; i < len; i++) {
			String qName = attributes.getQName(i);
			String value = attributes.getValue(i);
			// When both "key" and "url" appear, the later attribute in document order sets the
			// action.
			if ("key".equalsIgnoreCase(qName)) {
				action = actionKey;
				key = value;
			} else if ("url".equalsIgnoreCase(qName)) {
				action = actionUrl;
				url = value;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN triggers the action; other events return false and are not consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (action == actionKey) {
				view.getCurrentTextColor();
				view.setTextColor(style.getTextColor("normal"));

				if (!IntentLauncher.getInstance().launchQq(context, key)) {
					ToastUtils.show(context, "未安装手机QQ,或版本不支持");
				}
				return true;
			} else if (action == actionUrl) {
				view.getCurrentTextColor();
				view.setTextColor(style.getTextColor("normal"));

				if (!IntentLauncher.getInstance().openWebPage(context, url)) {
					ToastUtils.show(context, "打开网页失败");
				}
				return true;
			}
		}

		return false;
	}

	public LinkElement(Context context, Attributes attributes) {
		super(context, attributes);
		// TextElement's constructor already ran the overridden applyStyle and parseAttributes, but
		// before this class's field initializers. Those initializers then reset action, key and
		// url, so both methods run again here with the fields in place.
		this.context = context;
		applyStyle();
		parseAttributes();
	}

	private Context context;

	private final int defaultMode = 0;

	// action codes: 0:url, 1:key, 2:other.
	private int nextCode = defaultMode;
	private final int actionUrl = nextCode++;
	private final int actionKey = nextCode++;
	private final int actionOther = nextCode++;
	private int action = actionUrl;

	private String key = "";
	private String url = "";
}
