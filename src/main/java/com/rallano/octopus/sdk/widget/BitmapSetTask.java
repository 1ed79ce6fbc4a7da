/*
 * Applies a bitmap loaded by BitmapLoadTask to the ImageView of that task's ImageElement, which it
 * reaches through the task's element field.
 */
package com.rallano.octopus.sdk.widget;

import android.graphics.Bitmap;

class BitmapSetTask implements Runnable {
    final BitmapLoadTask task;
    final Bitmap bitmap;

    BitmapSetTask(BitmapLoadTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        task.element.image.setImageBitmap(bitmap);
    }
}
