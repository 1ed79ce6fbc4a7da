package com.rallano.octopus.api.pub.listener;

public interface OnConfigSaveListener {

    void onConfigSaved(boolean success);
}
