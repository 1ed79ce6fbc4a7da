package com.rallano.octopus.api.pub.listener;

public interface OnConfigResetListener {

    void onConfigReseted(boolean success);
}
