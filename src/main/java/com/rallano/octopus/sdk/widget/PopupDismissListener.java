/*
 * Closes the drop-down popup on any touch the list panel receives, using the popup stored by
 * setPopup, and returns false so the event stays unconsumed.
 */
package com.rallano.octopus.sdk.widget;

import android.view.MotionEvent;
import android.view.View;

class PopupDismissListener implements android.view.View.OnTouchListener {
	final DropList.ListPanel panel;
	final DropList owner;

	PopupDismissListener(DropList.ListPanel listpanel, DropList dropList) {
		panel = listpanel;
		owner = dropList;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionevent) {
		panel.popup.dismiss();
		return false;
	}
}
