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
		// 0 (DOWN) shows pressed; 1 (UP) and 3 (CANCEL) restore normal; MOVE changes nothing.
		switch (event.getAction()) {
		case 0:
			this.owner.button.setBackgroundDrawable(this.owner.pressDrawable);
			break;
		case 1:
		case 3:
			this.owner.button.setBackgroundDrawable(this.owner.normalDrawable);
			break;
		case 2:
		}
		// Returning false lets the button handle the event, so clicks still fire.
		return false;
	}
}
