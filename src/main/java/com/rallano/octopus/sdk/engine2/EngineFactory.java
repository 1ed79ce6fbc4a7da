package com.rallano.octopus.sdk.engine2;

import android.content.Context;

import com.rallano.octopus.sdk.engine.api.cocos.CocosEngine;
import com.rallano.octopus.sdk.unity.UnityHook;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

/**
 * 作用:引擎工厂
 */
public class EngineFactory {

    /**
     * Cocos2d-x is probed first, so it wins when both engines are present. This returns null when
     * neither class exists, and each missing class is logged as an error.
     */
    public static HookBase createEngine(Context context) {
        Class<?> clazz = null;
        HookBase engine = null;
        try {
            clazz = Class.forName("org.cocos2dx.lib.Cocos2dxGLSurfaceView");
        } catch (ClassNotFoundException e) {
            ConsoleLogger.error(e);
        }
        if (clazz != null) {
            ConsoleLogger.debug("new Cocos2dxEngine(context)");
            engine = new CocosEngine(context);
        } else {
            try {
                clazz = Class.forName("com.unity3d.player.UnityPlayer");
            } catch (ClassNotFoundException e) {
                ConsoleLogger.error(e);
            }
            if (clazz != null) {
                engine = new UnityHook(context);
            }
        }
        return engine;
    }
}
