package com.rallano.octopus.sdk.widget;

import android.graphics.Bitmap;

import com.rallano.octopus.sdk.engine.UIManager;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;

/**
 * Reads the bitmap on a background thread. It then posts the result to the UI thread, since views
 * may only be changed there.
 */
class BitmapLoadTask implements Runnable {
    final ImageElement element;
    final UIManager screen;
    final String src;
    final boolean fitWidth;
    final int zoomedWidth;

    BitmapLoadTask(ImageElement elem, UIManager system, String svalue,
            boolean zoomed, int zoomwidth) {
        element = elem;
        screen = system;
        src = svalue;
        fitWidth = zoomed;
        zoomedWidth = zoomwidth;
    }

    @Override
    public void run() {
        Bitmap bitmap = screen.readBitmap(element.context, src, fitWidth,
                zoomedWidth);
        ConsoleLogger.debug("%s octImage bitmap getted=" + bitmap,
                "octui#");
        TaskExecutor.post(new BitmapSetTask(this, bitmap));
    }
}
