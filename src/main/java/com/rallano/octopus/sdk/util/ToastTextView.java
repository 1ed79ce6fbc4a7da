/*
 * A text view that paints a rounded, nearly opaque dark background behind its text, using the
 * rectangle and corner radius it keeps in its owning ToastView.
 */
package com.rallano.octopus.sdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

class ToastTextView extends TextView {

	final ToastUtils.ToastView toastView;

	ToastTextView(ToastUtils.ToastView toastView, Context context) {
		super(context);
		this.toastView = toastView;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		toastView.rect.left = 0;
		toastView.rect.top = 0;
		toastView.rect.right = w;
		toastView.rect.bottom = h;
		// The radius is a fifth of the shorter side, e.g. 300 by 100 gives 20.
		toastView.radius = w < h ? w / 5.0f : h / 5.0f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		Paint paint = getPaint();
		paint.setColor(0xee141414);
		canvas.drawRoundRect(toastView.rect, toastView.radius, toastView.radius, paint);
		canvas.restore();
		// The background is drawn before the text, so the text lands on top.
		super.onDraw(canvas);
	}
}
