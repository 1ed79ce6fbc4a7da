package com.rallano.octopus.api;

import android.os.RemoteException;

public interface ILogListener {

    void onLog(int level, String tag, String text) throws RemoteException;
}
