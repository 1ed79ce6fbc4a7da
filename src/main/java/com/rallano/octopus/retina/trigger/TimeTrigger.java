/*
 * Fires once the time since the last upload, stored under lastUploadTime in RetinaPrefs, reaches
 * an interval that refresh loads in seconds and keeps in milliseconds. Before refresh the interval
 * is Long.MAX_VALUE, so shouldUpload returns false.
 */
package com.rallano.octopus.retina.trigger;

import android.content.Context;

import com.rallano.octopus.retina.prefs.RetinaPrefs;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

/**
 * 时间触发器
 */
public class TimeTrigger implements UploadTrigger {

    private final Context appContext;
    private volatile long intervalThreshold = Long.MAX_VALUE;

    public TimeTrigger(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public boolean shouldUpload() {
        long lastTime = RetinaPrefs.getLong(appContext, "lastUploadTime");
        // Both values are wall-clock milliseconds; a timeUploadTrigger of 300 gives 300000, so an
        // upload is due five minutes after lastUploadTime.
        long interval = System.currentTimeMillis() - lastTime;
        ConsoleLogger.debug("Retina upload trigger, time offset: " + interval);
        return interval >= intervalThreshold;
    }

    @Override
    public void refresh(Context cxt) {
        intervalThreshold = RetinaPrefs.getInt(cxt, "timeUploadTrigger") * 1000L; // second
        ConsoleLogger.debug("Retina upload trigger, new time upload:" + intervalThreshold);
    }
}
