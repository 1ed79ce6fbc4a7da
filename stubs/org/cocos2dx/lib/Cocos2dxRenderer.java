// Stand-in for the Cocos2d-x game engine's Cocos2dxRenderer (see the class comment).
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the Cocos2d-x game engine's Cocos2dxRenderer (org.cocos2dx.lib), with the members
 * the SDK's HookedRenderer overrides and the private screen size fields it reads by reflection.
 * The real engine hands these calls to its native side; here they draw nothing and only keep the
 * screen size and the entered text.
 */
public class Cocos2dxRenderer implements GLSurfaceView.Renderer {

    private int mScreenWidth;
    private int mScreenHeight;
    private final StringBuilder mText = new StringBuilder();

    public Cocos2dxRenderer() {
    }

    public void setScreenWidthAndHeight(int surfaceWidth, int surfaceHeight) {
        mScreenWidth = surfaceWidth;
        mScreenHeight = surfaceHeight;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    public void handleActionDown(int id, float x, float y) {
    }

    public void handleActionUp(int id, float x, float y) {
    }

    public void handleActionCancel(int[] ids, float[] xs, float[] ys) {
    }

    public void handleActionMove(int[] ids, float[] xs, float[] ys) {
    }

    public void handleKeyDown(int keyCode) {
    }

    public void handleOnPause() {
    }

    public void handleOnResume() {
    }

    public void handleInsertText(String text) {
        mText.append(text);
    }

    public void handleDeleteBackward() {
        if (mText.length() > 0) {
            mText.deleteCharAt(mText.length() - 1);
        }
    }

    public String getContentText() {
        return mText.toString();
    }
}
