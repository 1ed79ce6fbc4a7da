// Stand-in for the Cocos2d-x game engine's Cocos2dxGLSurfaceView (see the class comment).
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for the Cocos2d-x game engine's Cocos2dxGLSurfaceView (org.cocos2dx.lib), holding only
 * what the SDK's Cocos hook (CocosEngine) uses: the private field mCocos2dxRenderer, which the hook
 * swaps by reflection together with GLSurfaceView.mRenderer. The renderer is created here and
 * setRenderer is not called, so no GL thread runs until a real engine does so. As in the engine,
 * the view hands its size to the renderer.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private Cocos2dxRenderer mCocos2dxRenderer;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        mCocos2dxRenderer = new Cocos2dxRenderer();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCocos2dxRenderer.setScreenWidthAndHeight(w, h);
    }
}
