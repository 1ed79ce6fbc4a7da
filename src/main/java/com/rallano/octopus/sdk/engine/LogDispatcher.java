/*
 * Fans log lines out to ILogListeners held in a process-wide list that stays until clearListeners.
 */
package com.rallano.octopus.sdk.engine;

import android.os.RemoteException;

import com.rallano.octopus.api.ILogListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every console log line (ConsoleLogger's warn and error lines) to each added ILogListener.
 */
public class LogDispatcher {

    /**
     * Created eagerly with the class, so getInstance needs no locking.
     */
    private static final LogDispatcher instance = new LogDispatcher();

    /**
     * Copy-on-write, so dispatch can run while listeners are added or cleared; each dispatch uses
     * the list as it stood at its start.
     */
    private final CopyOnWriteArrayList<ILogListener> listeners = new CopyOnWriteArrayList<ILogListener>();

    public static LogDispatcher getInstance() {
        return instance;
    }

    /**
     * Listeners accumulate until clearListeners().
     */
    public void addListener(ILogListener listener) {
        if (listener != null) {
            // No duplicate check: the same listener added twice gets every line twice.
            listeners.add(listener);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }

    /**
     * A failing listener is skipped; nothing is logged here, since logging would come back here.
     */
    public void dispatch(int level, String tag, String text) {
        for (ILogListener listener : listeners) {
            try {
                listener.onLog(level, tag, text);
            } catch (RemoteException e) {
            }
        }
    }
}
