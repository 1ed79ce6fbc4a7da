package com.rallano.octopus.api.pub.listener;

public interface OnUIPreparedListener {

    void onUIPrepared(boolean success);
}
