package com.rallano.octopus.sdk.engine.api.cocos;

import com.rallano.octopus.sdk.bridge.JNIBridge;
import com.rallano.octopus.sdk.engine.api.RenderHookListener;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxRenderer;

/**
 * 作用:OpenGL 钩子,用于拦截Cocos2dx的OpenGL生命周期,从而截图获取图片信息
 */
public class HookedRenderer extends Cocos2dxRenderer implements RenderHookListener {

    /**
     * Every renderer callback is forwarded to original so the game keeps its own behaviour. Screen
     * size is read from original, not from this instance's inherited state.
     */
    private final Cocos2dxRenderer original;

    public HookedRenderer(Cocos2dxRenderer original) {
        this.original = original;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        original.onSurfaceCreated(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        original.onSurfaceChanged(gl, width, height);
        ConsoleLogger.debug("onSurfaceChanged: width:" + width + "height:" + height);
    }

    @Override
    public void handleActionDown(int id, float x, float y) {
        original.handleActionDown(id, x, y);
    }

    @Override
    public void handleActionUp(int id, float x, float y) {
        original.handleActionUp(id, x, y);
    }

    @Override
    public void handleActionCancel(int[] id, float[] x, float[] y) {
        original.handleActionCancel(id, x, y);
    }

    @Override
    public void handleActionMove(int[] id, float[] x, float[] y) {
        original.handleActionMove(id, x, y);
    }

    @Override
    public void handleKeyDown(int keyCode) {
        original.handleKeyDown(keyCode);
    }

    @Override
    public void handleOnPause() {
        original.handleOnPause();
    }

    @Override
    public void handleOnResume() {
        original.handleOnResume();
    }

    @Override
    public void handleInsertText(String insertText) {
        original.handleInsertText(insertText);
    }

    @Override
    public void handleDeleteBackward() {
        original.handleDeleteBackward();
    }

    @Override
    public String getContentText() {
        return original.getContentText();
    }

    @Override
    public void setScreenWidthAndHeight(int surfaceWidth, int surfaceHeight) {
        original.setScreenWidthAndHeight(surfaceWidth, surfaceHeight);
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        // Called after the original draw on the GL thread, so the native hook sees a completed
        // frame every frame.
        original.onDrawFrame(gl);
        // 每帧绘制之后调用native的readpixels钩子
        JNIBridge.hookReadpixels();
    }

    /**
     * 作用:Cocos2dx引擎的截屏操作
     */
    @Override
    public void tryCapture(int id, String file, String func, String params, int uiFlag) {
        ConsoleLogger.debug("tryCapture func:" + func + " params:" + params);
        long start = System.currentTimeMillis();
        // With uiFlag 0, a mapping sized to the current screen is created first, and capture
        // happens only if that returns 0. Any other flag assumes the mapping for file already
        // exists.
        if (uiFlag == 0) {
            // mmap初始化成功后才截图
            if (JNIBridge.initScriptMmap(getScreenWidth(), getScreenHeight(), file) == 0) {
                JNIBridge.captureImageGL(file, func, params);
            }
        } else {
            // mmap如果已经创建,则不用重新创建
            JNIBridge.captureImageGL(file, func, params);
        }
        ConsoleLogger.debug("Cocos2dxHookRender no synchronize tryCapture time=" + (System.currentTimeMillis() - start));
    }

    @Override
    public void closeScript(String file) {
        JNIBridge.closeScriptMmap(file);
    }

    @Override
    public int getScreenWidth() {
        // This returns 0 if the field cannot be read, and that 0 then flows into mapping sizes and
        // display info.
        int width = 0;
        try {
            Field field = Cocos2dxRenderer.class.getDeclaredField("mScreenWidth");
            field.setAccessible(true);
            width = (Integer) field.get(original);
        } catch (Exception e) {
            ConsoleLogger.error(e);
        }
        return width;
    }

    @Override
    public int getScreenHeight() {
        int height = 0;
        try {
            Field field = Cocos2dxRenderer.class.getDeclaredField("mScreenHeight");
            field.setAccessible(true);
            height = (Integer) field.get(original);
        } catch (Exception e) {
            ConsoleLogger.error(e);
        }
        return height;
    }

    /**
     * These are intentionally empty. Activity lifecycle reaches the game through its own view, not
     * through this renderer.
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
