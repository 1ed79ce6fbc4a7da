package com.rallano.octopus.api.pub.listener;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;

import java.util.ArrayList;

public interface OnScriptRequestListener {

    void onRequestFinished(ArrayList<ScriptEntry> scripts);

    void onRequestError();
}
