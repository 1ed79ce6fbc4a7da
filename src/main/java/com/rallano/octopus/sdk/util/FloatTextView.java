/*
 * Text view for FloatToast that paints a dark translucent rounded rectangle under its text; it
 * stores the rectangle and corner radius in fields of its owning FloatToastView, so they follow
 * the view's current size.
 */
package com.rallano.octopus.sdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * FloatToast 使用的文字视图，绘制圆角背景
 */
class FloatTextView extends TextView {

    final FloatToast.FloatToastView owner;
    
    FloatTextView(FloatToast.FloatToastView owner, Context context) {
        super(context);
        this.owner = owner;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        owner.backgroundRect.left = 0f;
        owner.backgroundRect.top = 0f;
        owner.backgroundRect.right = w;
        owner.backgroundRect.bottom = h;
        // The radius is a fifth of the shorter side, so a 300x100 view gets corner radius 20.
        owner.cornerRadius = w < h ? w / 5f : h / 5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is drawn first with the text paint, and super.onDraw then draws the text
        // on top of it.
        canvas.save();
        Paint paint = getPaint();
        int smoke = 0xEE141414;
        paint.setColor(smoke);
        canvas.drawRoundRect(owner.backgroundRect, owner.cornerRadius, owner.cornerRadius, paint);
        canvas.restore();
        super.onDraw(canvas);
    }
}
