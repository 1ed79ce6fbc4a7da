package com.rallano.octopus.api.pub.listener;

public interface OnHostApkUpdateListener {

    void onRequestFinished(String json);

    void onRequestError(int errCode, int subErrCode);
}
