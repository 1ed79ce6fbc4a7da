package com.rallano.octopus.api.pub.listener;

public interface OnFeedbackStateListener {

    /**
     * @param state 1 no text, 2 sent, 3 accepted, 4 failed
     */
    void onFeedbackStateChanged(int state);
}
