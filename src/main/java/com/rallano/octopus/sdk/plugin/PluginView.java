/*
 * Shows a plugin's view in a draggable floating overlay window and remembers the window's position
 * per script directory in shared preferences. Touches reach the plugin view until a move passes
 * the touch slop; the container then takes the gesture and shifts the window by each
 * raw-coordinate step. attach() restores the saved position and adds the window, detach() removes
 * it and saves the position, and moveTo only acts while attached.
 */
package com.rallano.octopus.sdk.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.lib.log.Logger;
import com.rallano.octopus.sdk.util.PrefKeyUtil;

public class PluginView extends FrameLayout {
    private final int touchSlop;
    private final String positionKey;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private boolean attached;
    private float lastX, lastY;

    public PluginView(Context context, ScriptEntry scriptEntry, View pluginView) {
        super(context);
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Falls back to 8 pixels if the platform reports no positive slop.
        this.touchSlop = slop > 0 ? slop : 8;
        Logger.debug("TouchSlop:" + this.touchSlop);

        // Same key as the plugin's optimized-dex directory, so each script directory keeps its own
        // position.
        positionKey = PrefKeyUtil.keyOf(scriptEntry.scriptDir);
        addView(pluginView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // NOT_FOCUSABLE keeps key input with other windows, and NOT_TOUCH_MODAL lets touches
        // outside this window pass to the windows behind it.
        layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // With top-left gravity, x and y are pixel offsets from the screen's top-left corner.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // take over the gesture once it moves beyond the touch slop, so the window can be dragged
                int distance = distance(lastX, lastY, event.getRawX(), event.getRawY());
                // E.g. down at (100,100) with slop 8, then a move to (110,100): distance 10
                // exceeds 8, so the gesture is taken and the last point is reset to (110,100), and
                // later drag steps count from there.
                if (distance > touchSlop) {
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // E.g. window at x 50, last raw x 110, new raw x 120: dx is 10 and the window
                // moves to x 60.
                int dx = (int)(event.getRawX() - lastX);
                int dy = (int)(event.getRawY() - lastY);
                lastX = event.getRawX();
                lastY = event.getRawY();
                moveTo(layoutParams.x + dx, layoutParams.y + dy);
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void attach() {
        if (!attached) {
            try {
                Point point = loadPosition();
                layoutParams.x = point.x;
                layoutParams.y = point.y;
                windowManager.addView(this, layoutParams);
                // Set only after addView succeeds, so a failed add leaves the view detached and
                // attach can be tried again.
                attached = true;
            }catch(Exception e) {
                Logger.error(e);
            }
        }
    }

    public void moveTo(int x, int y) {
        if (attached) {
            try {
                layoutParams.x = x;
                layoutParams.y = y;
                windowManager.updateViewLayout(this, layoutParams);
            }catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    public void detach() {
        if (attached) {
            try {
                // Cleared before removeView, so if removal throws the view still counts as
                // detached and the position is not saved.
                attached = false;
                windowManager.removeView(this);
                savePosition();
            }catch(Exception e) {
                Logger.error(e);
            }
        }
    }

    private void savePosition() {
        try {
            Context ctx = getContext();
            SharedPreferences sp = ctx.getSharedPreferences("octopus_plugin_positions", Context.MODE_PRIVATE);
            // Stored as text such as "60,100", which loadPosition splits on the comma.
            sp.edit().putString(positionKey, layoutParams.x + "," + layoutParams.y).apply();
        }catch (Exception e) {
            Logger.error(e);
        }
    }

    private Point loadPosition() {
        Point result = new Point();
        try {
            Context ctx = getContext();
            SharedPreferences sp = ctx.getSharedPreferences("octopus_plugin_positions", Context.MODE_PRIVATE);
            // Falls back to (0,0) when nothing is stored, when the value does not have exactly two
            // parts, or when a part fails to parse.
            String pos = sp.getString(positionKey, null);
            if (!TextUtils.isEmpty(pos)) {
                String pair[] = pos.split(",");
                int x = 0, y = 0;
                if (pair.length == 2) {
                    x = Integer.parseInt(pair[0]);
                    y = Integer.parseInt(pair[1]);
                }
                result.set(x, y);
            }
        }catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    private static int distance(float x1, float y1, float x2, float y2) {
        // Euclidean distance truncated to an int, e.g. (100,100) to (106,108) gives 10.
        return (int)(Math.sqrt(((x1-x2) * (x1-x2) + (y1-y2) * (y1-y2))));
    }
}
