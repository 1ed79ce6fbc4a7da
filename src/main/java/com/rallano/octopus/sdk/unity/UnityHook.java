/*
 * Finds the UnityPlayer view in the host app and, when found, sets HookBase's wrapper to a
 * CommandCallback. That callback's RenderHookListener captures through JNIBridge. initEngine
 * returns 0 on success and 4 when either the Unity class or its view is absent. Capture sizes come
 * live from that view.
 */
package com.rallano.octopus.sdk.unity;

import android.content.Context;
import android.view.View;

import com.rallano.octopus.sdk.bridge.JNIBridge;
import com.rallano.octopus.sdk.engine.api.CommandCallback;
import com.rallano.octopus.sdk.engine.api.RenderHookListener;
import com.rallano.octopus.sdk.engine2.HookBase;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

/**
 * 作用:用于Unity的引擎
 */
public class UnityHook extends HookBase<View> {

    public UnityHook(Context context) {
        super(context);
    }

    /**
     * 在应用视图中查找 UnityPlayer: 找不到返回4, 否则返回0
     */
    @Override
    protected int initEngine() {
        View view;
        try {
            // Looked up by name at run time so this class loads without Unity on the classpath;
            // the raw Class cast fits findView's generic parameter.
            view = findView((Class) Class.forName("com.unity3d.player.UnityPlayer"));
        } catch (ClassNotFoundException e) {
            ConsoleLogger.error(e);
            // A missing class and a missing view both give 4, but only the missing class is logged
            // as an error.
            return 4;
        }
        if (view == null) {
            ConsoleLogger.debug("No UnityPlayer found");
            return 4;
        }
        // wrapper is assigned only on success, so a result of 4 leaves it unchanged.
        wrapper = new CommandCallback(new UnityRenderListener(view));
        return 0;
    }

    /**
     * Captures through the native mapping, sized from the Unity view; lifecycle calls do nothing.
     */
    static class UnityRenderListener implements RenderHookListener {

        private final View view;

        UnityRenderListener(View view) {
            this.view = view;
        }

        @Override
        public void tryCapture(int id, String file, String func, String params, int uiFlag) {
            // With uiFlag 0 the script file is mapped at the view's size first, and capture runs
            // only if initScriptMmap returns 0. For example, a 1080x1920 view calls
            // initScriptMmap(1080,1920,file). Any other uiFlag captures without mapping.
            if (uiFlag == 0) {
                if (JNIBridge.initScriptMmap(getScreenWidth(), getScreenHeight(), file) == 0) {
                    JNIBridge.captureImageGL(file, func, params);
                }
            } else {
                JNIBridge.captureImageGL(file, func, params);
            }
        }

        @Override
        public void closeScript(String file) {
            JNIBridge.closeScriptMmap(file);
        }

        @Override
        public int getScreenWidth() {
            // Read live on each call, so these follow the view's current layout and are 0 before
            // layout.
            return view.getWidth();
        }

        @Override
        public int getScreenHeight() {
            return view.getHeight();
        }

        /**
         * Lifecycle events have no effect on Unity capture.
         */
        @Override
        public void onStarted() {
        }

        @Override
        public void onResumed() {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onDestroyed() {
        }
    }
}
