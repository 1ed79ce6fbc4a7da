package com.rallano.octopus.retina.trigger;

import android.content.Context;

/**
 * 上传触发器
 */
public interface UploadTrigger {

    /**
     * 是否进行上传
     * @return true表示上传，false表示不上传
     */
    boolean shouldUpload();

    /**
     * 更新阈值
     */
    void refresh(Context cxt);
}
