/*
 * Bridges Application activity lifecycle callbacks to listeners whose methods take no Activity.
 * startListening finds the Application through EngineManager's context and registers;
 * stopListening unregisters the same Application. Callbacks arrive for every activity of the app,
 * so listeners cannot tell which activity moved. When activity A opens B, they see paused,
 * started, resumed, then stopped. Created and save-state events are dropped.
 */
package com.rallano.octopus.sdk.engine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the host application's activity lifecycle and forwards each started, resumed, paused,
 * stopped and destroyed callback to every added ActivityStateListener.
 */
public class ActivityListener implements Application.ActivityLifecycleCallbacks {

    public interface ActivityStateListener {
        void onStarted();

        void onResumed();

        void onPaused();

        void onStopped();

        void onDestroyed();
    }

    /**
     * Copy-on-write lets a listener add or remove listeners during a callback without
     * ConcurrentModificationException; each loop walks the list as it was when it began.
     */
    private final CopyOnWriteArrayList<ActivityStateListener> listeners = new CopyOnWriteArrayList<ActivityStateListener>();
    /**
     * Remembered so stopListening unregisters from the same Application; null while not
     * registered.
     */
    private Application application;

    public ActivityListener() {
    }

    /**
     * Registers on the application of EngineManager's context.
     */
    public void startListening() {
        Context appContext = EngineManager.getInstance().getContext().getApplicationContext();
        // If the application context is not an Application, nothing is registered and listeners
        // never fire.
        if (appContext instanceof Application) {
            application = (Application) appContext;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void stopListening() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
            application = null;
        }
    }

    public void addListener(ActivityStateListener listener) {
        // addIfAbsent keeps one entry per listener, so adding the same one twice still gets it one
        // call per event.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ActivityStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Not forwarded: ActivityStateListener has no matching method.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityStateListener listener : listeners) {
            listener.onStarted();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityStateListener listener : listeners) {
            listener.onResumed();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityStateListener listener : listeners) {
            listener.onPaused();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityStateListener listener : listeners) {
            listener.onStopped();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityStateListener listener : listeners) {
            listener.onDestroyed();
        }
    }
}
