package com.rallano.octopus.sdk.engine2;

import android.os.AsyncTask;

/**
 * 作用:引擎的初始化任务
 */
class InitTask extends AsyncTask<Void, Void, Void> {

    final EngineBase engine;

    InitTask(EngineBase engine) {
        super();
        this.engine = engine;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runInit(params);
    }

    /**
     * This runs on AsyncTask's worker thread, keeping file copies and native loading off the main
     * thread.
     */
    protected Void runInit(Void... unused) {
        //进行执行环境的准备和初始化
        engine.setUpEnvironment();
        return null;
    }
}
