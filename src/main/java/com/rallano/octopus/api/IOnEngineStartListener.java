package com.rallano.octopus.api;

import android.os.RemoteException;

public interface IOnEngineStartListener {

    /**
     * @param state 0 started, 2 failed
     */
    void onEngineStarted(int state) throws RemoteException;
}
