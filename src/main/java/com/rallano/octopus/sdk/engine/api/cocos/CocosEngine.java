package com.rallano.octopus.sdk.engine.api.cocos;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.rallano.octopus.sdk.engine2.HookBase;
import com.rallano.octopus.sdk.engine.api.CommandCallback;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

/**
 * 作用:用于Cocos2dx的引擎
 */
public class CocosEngine extends HookBase<Cocos2dxGLSurfaceView> {


    public CocosEngine(Context context) {
        super(context);
    }

    /**
     * 作用:初始化Cocos2dx的引擎
     */
    @Override
    protected int initEngine() {
        ConsoleLogger.debug("start to hook cocos2dx...");
        int ret;
        //在应用视图中查找 Cocos2dxGLSurfaceView
        Cocos2dxGLSurfaceView glView = findView(Cocos2dxGLSurfaceView.class);
        if (glView == null) {
            ConsoleLogger.debug("No Cocos2dxGLSurfaceView found");
            // 4 here corresponds to setUpEnvironment's "cannot find local view" branch.
            ret = 4;
        } else {
            try {
                // The renderer must be replaced in both fields: GLSurfaceView drives mRenderer on
                // the GL thread, and Cocos2dxGLSurfaceView routes its own events through
                // mCocos2dxRenderer. If the second replacement throws, the first stays replaced
                // while 4 is returned.
                Field field = Cocos2dxGLSurfaceView.class.getDeclaredField("mCocos2dxRenderer");
                field.setAccessible(true);
                Cocos2dxRenderer old = (Cocos2dxRenderer) field.get(glView);
                HookedRenderer renderer = new HookedRenderer(old);
                // 设置the OpenGL's renderer 为hooked renderer
                field.set(glView, renderer);
                field = GLSurfaceView.class.getDeclaredField("mRenderer");
                field.setAccessible(true);
                field.set(glView, renderer);
                // wrapper 可以用于截图操作
                wrapper = new CommandCallback(renderer);
                ret = 0;
            } catch (Exception e) {
                ConsoleLogger.error(e);
                ret = 4;
            }
        }
        return ret;
    }




}
