/*
 * Takes a software snapshot of the view held by EngineManager's current hook, by drawing it onto a
 * fresh ARGB_8888 Bitmap.
 */
package com.rallano.octopus.sdk.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.rallano.octopus.sdk.engine.EngineManager;
import com.rallano.octopus.sdk.engine2.HookBase;

/**
 * 截取被hook的游戏视图
 */
public class ScreenCapture {

    /**
     * Draws the view the ready hook found into a Bitmap of its size, on the calling thread. Null
     * when no hook is ready.
     */
    public static Bitmap capture() {
        HookBase engine = EngineManager.getInstance().getEngine();
        if (engine == null || !engine.isReady()) {
            return null;
        }
        View view = engine.getView();
        // Four bytes per pixel, e.g. a 1080x1920 view needs 8,294,400 bytes. createBitmap throws
        // IllegalArgumentException when width or height is 0, as before layout.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
