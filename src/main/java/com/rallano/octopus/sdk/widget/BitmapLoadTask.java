/*
 * Loads the image for an ImageElement as a Runnable started through TaskExecutor.execute. It asks
 * UIManager.readBitmap for the bitmap, using the element's context, the source string and the
 * width settings. It then wraps itself and the result in a BitmapSetTask, which it hands to
 * TaskExecutor.post.
 */
package com.rallano.octopus.sdk.widget;

import android.graphics.Bitmap;

import com.rallano.octopus.sdk.engine.UIManager;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;

class BitmapLoadTask implements Runnable {
    final ImageElement element;
    final UIManager uiManager;
    final String src;
    /**
     * True only when ImageElement found a positive widthScale; zoomedWidth is then the target
     * width in pixels, otherwise 0.
     */
    final boolean fitWidth;
    final int zoomedWidth;

    BitmapLoadTask(ImageElement element, UIManager uiManager, String src,
            boolean fitWidth, int zoomedWidth) {
        this.element = element;
        this.uiManager = uiManager;
        this.src = src;
        this.fitWidth = fitWidth;
        this.zoomedWidth = zoomedWidth;
    }

    @Override
    public void run() {
        Bitmap bitmap = uiManager.readBitmap(element.context, src, fitWidth,
                zoomedWidth);
        ConsoleLogger.debug("%s octImage bitmap getted=" + bitmap,
                "octui#");
        TaskExecutor.post(new BitmapSetTask(this, bitmap));
    }
}
