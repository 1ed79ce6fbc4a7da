package com.rallano.octopus.sdk.engine.api;

import com.rallano.octopus.sdk.engine.ActivityListener;

/**
 * 作用: 用于监听Cocos2dx和Unity的OpenGL
 */
public interface RenderHookListener extends ActivityListener.ActivityStateListener {


    /**
     * 作用:尝试截图
     *
     * @param uiFlag 0:先初始化mmap再截图, 其他:直接截图
     */
    void tryCapture(int id, String file, String func, String params, int uiFlag);

    /**
     * This releases the mapping that tryCapture created for the same file when uiFlag was 0.
     */
    void closeScript(String file);

    int getScreenWidth();

    int getScreenHeight();

}
