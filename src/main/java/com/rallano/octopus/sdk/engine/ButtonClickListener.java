/*
 * Handles a click on any message-box button: it records the clicked view's tag as the box's
 * result, marks the box as answered, removes its window and clears the shared box instance.
 */
package com.rallano.octopus.sdk.engine;

import android.view.View;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

class ButtonClickListener implements View.OnClickListener {

    final MessageBox messageBox;

    ButtonClickListener(MessageBox messageBox) {
        this.messageBox = messageBox;
    }

    @Override
    public void onClick(View view) {
        ConsoleLogger.debug("%s ------buttons click, set mReturned="+this.messageBox.returned, "octui#");
        this.messageBox.returned = true;
        // The tag is cast to String, so a button whose tag is some other type throws
        // ClassCastException here, and a button with no tag gives a null result.
        this.messageBox.result = (String)view.getTag();
        ConsoleLogger.debug("%s messagebox clik return value = "+this.messageBox.result, "octui#");
        this.messageBox.dismiss();
        // Clearing the singleton makes the next MessageBox.getInstance build a new box instead of
        // reusing this dismissed one.
        MessageBox.instance = null;
    }
}
