/*
 * An EditText that draws a four-line outline over its normal content, using a color and inset set
 * through its setters. It also sets default padding in dp.
 */
package com.rallano.octopus.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;

import com.rallano.octopus.sdk.ui.util.UiUtils;

public class BorderedEditText extends EditText
{
  /**
   * Defaults to 0, so the right and bottom lines sit on the view's last pixel column and row.
   */
  private int borderWidth;
  private Paint borderPaint;

  public BorderedEditText(Context context)
  {
    super(context);

    borderPaint = new Paint();
    // Sets 15dp padding left and right and 3dp top and bottom. These are 0 unless
    // UiUtils.initDensity has run.
    int lr = UiUtils.dp2px(15.0F);
    int tb = UiUtils.dp2px(3.0F);
    setPadding(lr, tb, lr, tb);
  }

  public void setBorderColor(int color) {
    borderPaint.setColor(color);
  }

  public void setBorderWidth(int width) {
    this.borderWidth = width;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    int w = getWidth();
    int h = getHeight();

    // The paint's stroke width is never set, so borderWidth only moves the right and bottom lines
    // inward. For example, width 200 with borderWidth 2 draws the right line at x=198.
    canvas.drawLine(0.0F, 0.0F, w - this.borderWidth, 0.0F, this.borderPaint);
    canvas.drawLine(0.0F, 0.0F, 0.0F, h - this.borderWidth, this.borderPaint);
    canvas.drawLine(w - this.borderWidth, 0.0F, w - this.borderWidth, h - this.borderWidth, this.borderPaint);
    canvas.drawLine(0.0F, h - this.borderWidth, w - this.borderWidth, h - this.borderWidth, this.borderPaint);
  }
}
