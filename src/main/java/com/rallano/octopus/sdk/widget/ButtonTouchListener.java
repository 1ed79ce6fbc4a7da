/*
 * Switches the owning ButtonItem's button between its pressed and normal backgrounds as touch
 * events arrive.
 */
package com.rallano.octopus.sdk.widget;

import android.view.MotionEvent;
import android.view.View;

class ButtonTouchListener implements View.OnTouchListener {
	final ButtonItem owner;

	ButtonTouchListener(ButtonItem buttonItem) {
		this.owner = buttonItem;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// DOWN shows pressed; UP and CANCEL restore normal; MOVE changes nothing.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.owner.button.setBackgroundDrawable(this.owner.pressDrawable);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			this.owner.button.setBackgroundDrawable(this.owner.normalDrawable);
			break;
		case MotionEvent.ACTION_MOVE:
		}
		// Returning false leaves the event unconsumed, so the button's own click handling still
		// runs.
		return false;
	}
}
