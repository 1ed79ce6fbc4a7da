/*
 * A scrollable feedback form with a description field and a contact field, both BorderedEditText.
 * submitFeedback fills any empty arguments from those fields, sends a question request through
 * RequestManager, and names this view as the callback. Progress goes to the caller's listener as
 * codes: 1 for an empty question, 2 after sending, 3 for an "ok" answer, and 4 for any other
 * answer or a failure.
 */
package com.rallano.octopus.sdk.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rallano.octopus.api.pub.listener.OnFeedbackStateListener;
import com.rallano.octopus.sdk.engine.UIManager;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.http.callback.RequestListener;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.core.net.RequestFactory;
import com.rallano.octopus.sdk.core.net.RequestManager;
import com.rallano.octopus.sdk.style.widget.FeedbackStyle;
import com.rallano.octopus.sdk.ui.util.UiUtils;

public class FeedbackView extends ScrollView implements RequestListener {
	private BorderedEditText contactEditText;
	private BorderedEditText adviseEditText;
	private FeedbackStyle style;
	private LinearLayout container;
	/**
	 * Replaced on each submitFeedback call; the response callbacks notify whichever listener was
	 * set last. It is null before the first submit.
	 */
	private OnFeedbackStateListener listener;

	public FeedbackView(Context context, FeedbackStyle style) {
		super(context);

		this.style = style;
		buildLayout();
	}

	private void buildLayout() {
		this.container = new LinearLayout(getContext());
		// The container is the ScrollView's only child, since a ScrollView holds one direct child.
		this.container.setOrientation(LinearLayout.VERTICAL);
		this.container.addView(getAdviseTitleView());
		this.container.addView(getAdviseEditText());
		this.container.addView(getContactTitleView());
		this.container.addView(getContactEditText());
		addView(this.container);
	}

	private TextView getAdviseTitleView() {
		TextView textView = new TextView(getContext());
		textView.setTextColor(this.style.titleColor);
		textView.setText("意见描述");
		textView.setTextSize(this.style.titleTextSize);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = UiUtils.dp2px(25.0F);
		layoutParams.topMargin = UiUtils.dp2px(5.0F);
		textView.setLayoutParams(layoutParams);
		return textView;
	}

	private EditText getAdviseEditText() {
		this.adviseEditText = new BorderedEditText(getContext());
		this.adviseEditText.setBorderColor(this.style.contentBorderColor);
		// This border value is in raw pixels, not dp.
		this.adviseEditText.setBorderWidth(2);
		// 51 is Gravity.TOP (48) | Gravity.LEFT (3), so typed text starts at the top-left corner.
		this.adviseEditText.setGravity(51);
		this.adviseEditText.setTextColor(this.style.contentTextColor);
		this.adviseEditText.setTextSize(this.style.contentTextSize);
		this.adviseEditText.setHintTextColor(this.style.contentHintColor);
		this.adviseEditText.setHint("使用中遇到问题,可在此反馈,请输入手机型号/系统版本等信息");
		this.adviseEditText.setBackgroundColor(this.style.contentBgColor);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int sideMargin = UiUtils.dp2px(40.0F);
		int verticalMargin = UiUtils.dp2px(20.0F);
		layoutParams.setMargins(sideMargin, verticalMargin, sideMargin, verticalMargin);
		// Fixes the field's height at 30% of the height that UIManager reports for this context,
		// replacing WRAP_CONTENT.
		layoutParams.height = ((int) (UIManager.getInstance().getHeight(this.mContext) * 0.3F));
		this.adviseEditText.setLayoutParams(layoutParams);

		return this.adviseEditText;
	}

	private TextView getContactTitleView() {
		TextView textView = new TextView(getContext());
		textView.setTextColor(this.style.titleColor);
		textView.setTextSize(this.style.titleTextSize);
		textView.setText("联系方式");
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = UiUtils.dp2px(25.0F);
		textView.setLayoutParams(layoutParams);

		return textView;
	}

	private EditText getContactEditText() {
		this.contactEditText = new BorderedEditText(getContext());
		this.contactEditText.setBorderColor(this.style.contentBorderColor);
		this.contactEditText.setBorderWidth(2);
		this.contactEditText.setGravity(51);
		this.contactEditText.setTextColor(this.style.contentTextColor);
		this.contactEditText.setTextSize(this.style.contentTextSize);
		this.contactEditText.setHintTextColor(this.style.contentHintColor);
		this.contactEditText.setHint("留下你的mail方便联系");
		this.contactEditText.setBackgroundColor(this.style.contentBgColor);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int sideMargin = UiUtils.dp2px(40.0F);
		int verticalMargin = UiUtils.dp2px(20.0F);
		layoutParams.setMargins(sideMargin, verticalMargin, sideMargin, verticalMargin);
		this.contactEditText.setLayoutParams(layoutParams);

		return this.contactEditText;
	}

	/**
	 * A non-empty question or email passed in wins; otherwise the field text is used. The debug
	 * log prints the arguments before this fallback. An empty email is still sent.
	 */
	public void submitFeedback(String gameName, String question, String email, OnFeedbackStateListener l) {
		ConsoleLogger.debug("%s feedback commit >> {appname=%s,content=%s,email=%s}", "octui#", gameName, question, email);
		this.listener = l;
		if (TextUtils.isEmpty(question)) {
			question = this.adviseEditText.getText().toString();
			if (TextUtils.isEmpty(question)) {
				// Stops before any request is made, so the listener gets only code 1 and no later
				// callback.
				l.onFeedbackStateChanged(1);
				return;
			}
		}
		if (TextUtils.isEmpty(email))
			email = this.contactEditText.getText().toString();
		HttpRequest request = RequestFactory.createQuestionRequest(gameName, question,
				email);
		RequestManager.getInstance(getContext()).sendRequest(request, this);
		// Reported as soon as the request has been handed to RequestManager, before any response
		// arrives.
		l.onFeedbackStateChanged(2);
	}

	@Override
	public void onSuccess(HttpRequest request, Bundle data) {
		// Only the exact string "ok" counts as success; a missing key gives null and falls through
		// to code 4.
		String answer = data.getString("feedback_key");
		if ("ok".equals(answer)) {
			this.listener.onFeedbackStateChanged(3);

			// Only the description is cleared; the contact field keeps its text for the next
			// submission.
			this.adviseEditText.setText("");
		} else {
			this.listener.onFeedbackStateChanged(4);
		}
	}

	@Override
	public void onFailure(HttpRequest request, Bundle data, int httpCode, int businessCode) {
		this.listener.onFeedbackStateChanged(4);
	}
}
