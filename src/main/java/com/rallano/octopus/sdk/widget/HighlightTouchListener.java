/*
 * Gives a drop-down row pressed feedback: touching down paints the row's RelativeLayout with the
 * theme's defaultDividerColor, and lifting or cancelling makes it transparent again.
 */
package com.rallano.octopus.sdk.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

class HighlightTouchListener implements android.view.View.OnTouchListener {
	final DropList.ListPanel panel;
	final RelativeLayout layout;

	HighlightTouchListener(DropList.ListPanel listpanel, RelativeLayout relativelayout) {
		panel = listpanel;
		layout = relativelayout;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionevent) {
		switch (motionevent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			layout.setBackgroundColor(panel.theme.defaultDividerColor);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			layout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			break;
		}
		// Returning false leaves the event unconsumed, so the TextView's own click handling still
		// runs.
		return false;
	}
}
