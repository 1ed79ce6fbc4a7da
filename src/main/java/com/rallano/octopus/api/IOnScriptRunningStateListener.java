package com.rallano.octopus.api;

import android.os.RemoteException;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;

public interface IOnScriptRunningStateListener {

    void onScriptStart(ScriptEntry entry) throws RemoteException;

    /**
     * @param reason 0 finished by itself; 1 stopped (ids 1-3, 7); 2 id 8; 3 id 9
     */
    void onScriptFinished(ScriptEntry entry, int reason) throws RemoteException;

    void onScriptError(ScriptEntry entry, String message) throws RemoteException;

    void onWindowMoved(int x, int y) throws RemoteException;
}
