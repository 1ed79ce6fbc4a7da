package com.rallano.octopus.sdk.engine;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.WindowManager;

import com.rallano.octopus.api.ICustomInfoGettable;
import com.rallano.octopus.api.ILogListener;
import com.rallano.octopus.api.IOnEngineStartListener;
import com.rallano.octopus.api.IOnScriptRunningStateListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.config.AppConfig;
import com.rallano.octopus.sdk.bridge.JNIBridge;
import com.rallano.octopus.sdk.engine2.HookBase;
import com.rallano.octopus.sdk.engine2.EngineFactory;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.pump.PumpMessage;
import com.rallano.octopus.sdk.lib.pump.MessagePump;
import com.rallano.octopus.sdk.lib.pump.MessageListener;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.stat.StatReporter;
import com.rallano.octopus.sdk.stat.StatMonitor;
import com.rallano.octopus.sdk.util.DeviceUtils;
import com.rallano.octopus.sdk.util.SystemUtil;
import com.rallano.octopus.sdk.util.ToastUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Singleton that owns the engine hook, caches one ScriptRunner per script directory and turns
 * event-bus events into engine, script and device actions.
 */
public class EngineManager implements ActivityListener.ActivityStateListener, MessageListener {
    private static volatile EngineManager instance;
    private HookBase engine;
    private Context context;
    /**
     * Static, so init() runs its body only once per process until release() resets it.
     */
    private static boolean initialized;

    private boolean inBackground = false;

    private IOnScriptRunningStateListener runningStateListener;

    private ICustomInfoGettable customInfoGetter;
    private ScriptRunner currentRunner;
    /**
     * Keyed by scriptDir. Runners are reused across calls, so their running flag and ids persist.
     * The map is emptied only by release().
     */
    private HashMap<String,ScriptRunner> scriptRunners = new HashMap<String, ScriptRunner>();

    private final ActivityListener lifecycleHelper = new ActivityListener();

    /**
     * Constructed only once through getInstance(), so each event type is registered a single time.
     */
    private EngineManager(){
        MessagePump.getInstance().register(PumpMessage.MessageType.SCRIPT_ENV_INIT_SUCCESS, this);
        MessagePump.getInstance().register(PumpMessage.MessageType.SCRIPT_ENV_INIT_SERVICE_ERROR, this);
        MessagePump.getInstance().register(PumpMessage.MessageType.RUN_SCRIPT, this);
        MessagePump.getInstance().register(PumpMessage.MessageType.STOP_SCRIPT, this);
        MessagePump.getInstance().register(PumpMessage.MessageType.TOSAT_MESSAGE, this);
        MessagePump.getInstance().register(PumpMessage.MessageType.RUN_APP, this);
        MessagePump.getInstance().register(PumpMessage.MessageType.KILL_APP, this);
        MessagePump.getInstance().register(PumpMessage.MessageType.KEEP_SCREEN, this);
        MessagePump.getInstance().register(PumpMessage.MessageType.MOVE_WINDOW, this);
        MessagePump.getInstance().register(PumpMessage.MessageType.VIBRATE, this);
        MessagePump.getInstance().register(PumpMessage.MessageType.SHOW_DIALOG, this);
    }

    public static EngineManager getInstance(){
        if(instance == null){
            synchronized (EngineManager.class) {
                if(instance == null){
                    instance = new EngineManager();
                }
            }
        }
        return instance;
    }

    public Context getContext(){
        return context;
    }

    public void setRunningStateListener(
            IOnScriptRunningStateListener runningStateListener) {
        this.runningStateListener = runningStateListener;
    }

    public ScriptEntry getCurrentEntry(){
        return (currentRunner != null) ? currentRunner.getEntry() : null;
    }

    /**
     * Must run before start(), because start() hands the context to EngineFactory. The "init_engine"
     * stat brackets setup with "0" and "1". The lifecycle listener added here only feeds
     * onStarted/onStopped stats until the engine start settles.
     */
    public synchronized void init(Context context,String key){
        if(initialized)return;
        initialized = true;
        AppConfig.appId = key;
        this.context = context;
        StatMonitor.start(context);
        StatReporter.addStat("init_engine", "0", null, null);


        lifecycleHelper.startListening();
        lifecycleHelper.addListener(this);

        ConsoleLogger.debug("build_time=" + DeviceUtils.getBuildTime(this.context));
        StatReporter.addStat("init_engine", "1", null, null);
    }

    /**
     * 引擎是否已经ready
     */
    public boolean isEngineReady(){
        return engine != null && engine.isReady();
    }

    /**
     * 当前的脚本是否在运行
     */
    public boolean isScriptRunning(){
        return currentRunner != null && currentRunner.isRunning();
    }

    private IOnEngineStartListener engineStartListener;

    /**
     * Result codes sent to the listener: 0 means started, 2 means failed. If no ready engine
     * exists, the result arrives later through SCRIPT_ENV_INIT_SUCCESS or
     * SCRIPT_ENV_INIT_SERVICE_ERROR in onMessage.
     */
    public synchronized void start(IOnEngineStartListener listener,ICustomInfoGettable customInfoGetter,boolean showUI){
        StatReporter.addStat("start_engine", "0", null, null);
        this.engineStartListener = listener;
        this.customInfoGetter = customInfoGetter;

        // Already ready: report success at once. The app lifecycle stats stop here, as they do
        // after an asynchronous start.
        if(engine != null && engine.isReady()){
            if(listener != null){
                try {
                    listener.onEngineStarted(0);
                } catch (RemoteException e) {
                    ConsoleLogger.error(e);
                }
            }

            lifecycleHelper.removeListener(this);

            return;
        }


        // Release an engine that exists but isn't ready before it is replaced, so two hooks are
        // never alive at once.
        if(engine != null){
            engine.release();
            engine = null;
        }

        HookBase tmpEngine = EngineFactory.createEngine(context);

        if(tmpEngine == null){
            ConsoleLogger.warn("Engine create failed, null!");
            StatReporter.addStat("start_engine", "-1", "engine_is_null", null);

            lifecycleHelper.removeListener(this);

            if(listener != null){
                try {
                    listener.onEngineStarted(2);
                } catch (RemoteException e) {
                    ConsoleLogger.error(e);
                }
            }

            return;
        }

        tmpEngine.start();
        // Assigned only after start(), so isEngineReady() stays false until the new hook itself
        // reports ready.
        engine = tmpEngine;
    }


    /**
     * Scripts are stopped before the native bridge is destroyed. Any Error thrown during native
     * teardown is ignored so the rest of the cleanup still runs.
     */
    public synchronized void release(){
        initialized = false;
        stopAllScripts();

        JNIBridge.setIsListenKeyEvent(false);

        try {
            JNIBridge.destroy();

        } catch (Error ex) {
        }

        lifecycleHelper.stopListening();

        StatMonitor.stopMonitor();

        currentRunner = null;

        runningStateListener = null;
        scriptRunners.clear();
        engineStartListener = null;
        customInfoGetter = null;
        initialized = false;

        // The field is cleared before releasing, so readers that copy engine locally see null
        // rather than a hook being torn down.
        HookBase tmpEngine = engine;
        engine = null;

        if(tmpEngine != null){
            tmpEngine.release();
        }

        LogDispatcher.getInstance().clearListeners();
    }

    public void setScriptConfig(ScriptEntry entry) {
        ConsoleLogger.debug("setScriptConfig:" + entry);

        // When a runner for this scriptDir is cached, it is reused with the entry it was created
        // with. Other fields of the new entry are not applied.
        if (entry != null && !TextUtils.isEmpty(entry.scriptDir)) {
            // The current runner is not switched while it is running.
            if (currentRunner == null || !currentRunner.isRunning()) {
                StatReporter.addStat("script_loading",String.valueOf(entry.scriptId),null,null);

                ScriptRunner scriptRunner = scriptRunners.get(entry.scriptDir);

                if (scriptRunner != null) {
                    currentRunner = scriptRunner;
                } else {
                    currentRunner = new ScriptRunner(context, entry);

                    scriptRunners.put(entry.scriptDir, currentRunner);
                }
            } else {
                notifyScriptError(entry, runningStateListener, "脚本已经在运行。");
                ConsoleLogger.error("脚本已经在运行。");
            }
        } else {
            notifyScriptError(entry, runningStateListener, "脚本不存在。");
            ConsoleLogger.error("脚本不存在。");
        }
    }

    private void notifyScriptError(ScriptEntry entry,
                                   IOnScriptRunningStateListener listener,String message) {
        if (listener != null) {
            try {
                listener.onScriptError(entry, message);
            } catch (RemoteException e) {
                ConsoleLogger.error(e);
            }
        }
    }

    public synchronized void runCurrentScript() {
        if (!isEngineReady()) {//engine.isReady()
            notifyScriptError(null, runningStateListener, "引擎未初始化,请调用init/start方法。");
            ConsoleLogger.error("引擎未初始化,请调用init/start方法。");
        } else if(currentRunner != null){
            currentRunner.run(this.runningStateListener, getScreenRotation());
        } else {
            notifyScriptError(null, runningStateListener, "未设置脚本,请先调用setScriptConfig来设置脚本。");
            ConsoleLogger.error("未设置脚本,请先调用setScriptConfig来设置脚本。");
        }

    }

    /**
     * Runs the entry with its own listener without changing currentRunner, so runCurrentScript and
     * stopCurrentScript don't affect it.
     */
    public synchronized void runScript(ScriptEntry entry,
                                       IOnScriptRunningStateListener listener) {
        if (!isEngineReady()) {//engine.isReady()
            notifyScriptError(entry, listener, "引擎未初始化,请调用init/start方法。");
            ConsoleLogger.error("引擎未初始化,请调用init/start方法。");
        } else if (entry == null || TextUtils.isEmpty(entry.scriptDir)) {
            notifyScriptError(entry, listener, "脚本不存在。");
            ConsoleLogger.error("脚本不存在。");
        } else {
            ScriptRunner scriptRunner = this.scriptRunners
                    .get(entry.scriptDir);

            if (scriptRunner == null) {
                scriptRunner = new ScriptRunner(context, entry);

                this.scriptRunners.put(entry.scriptDir, scriptRunner);
            }

            scriptRunner.run(listener, this.getScreenRotation());
        }
    }

    private int getScreenRotation() {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Display rotation value in the range 0..3 (Surface.ROTATION_*).
        return windowManager.getDefaultDisplay().getRotation();
    }

    public void stopCurrentScript() {
        // Also stops the MessageBox that SHOW_DIALOG opens for the current script.
        MessageBox.stop();
        if (currentRunner != null) {
            currentRunner.stop();
        }
    }

    public void stopScript(ScriptEntry entry) {
        if (entry == null) {
            ConsoleLogger.error("script entry is null.");

            return;
        }

        if (TextUtils.isEmpty(entry.scriptDir)) {
            ConsoleLogger.error("scriptDir is null.");

            return;
        }

        ScriptRunner scriptRunner = this.scriptRunners.get(entry.scriptDir);

        if (scriptRunner != null) {
            scriptRunner.stop();
        }
    }

    /**
     * Runners stay cached after stopping and can be run again.
     */
    public void stopAllScripts() {
        for (ScriptRunner sr : this.scriptRunners.values()) {
            if (sr != null)
                sr.stop();
        }
    }

    /**
     * Events that read the bundle need a non-null one. Bundle.getInt returns 0 for a missing key.
     */
    @Override
    public void onMessage(PumpMessage event, Bundle bundle) {
        PumpMessage.MessageType type = event.type;
        if(PumpMessage.MessageType.SCRIPT_ENV_INIT_SUCCESS.equals(type)) {

            if(engineStartListener != null){
                try {
                    engineStartListener.onEngineStarted(0);
                } catch (RemoteException e) {
                    ConsoleLogger.error(e);
                }
            }

            // Local copy, because release() may null the field from another thread.
            HookBase readyEngine = engine;
            if(readyEngine != null && readyEngine.isReady()){
                // The hook follows activity lifecycle only once it is ready. This manager stops
                // listening because its stats phase is over.
                lifecycleHelper.addListener(readyEngine);
                readyEngine.activate();
            }

            lifecycleHelper.removeListener(this);

            StatReporter.addStat("start_engine", "1", null, null);
        } else if (PumpMessage.MessageType.SCRIPT_ENV_INIT_SERVICE_ERROR
                .equals(type)) {

            if (engineStartListener != null) {
                try {
                    engineStartListener.onEngineStarted(2);
                } catch (RemoteException e) {
                    ConsoleLogger.error(e);
                }
            }

            lifecycleHelper.removeListener(this);
        } else if (PumpMessage.MessageType.RUN_SCRIPT.equals(type)) {
            ConsoleLogger.debug("receive run script !!");

            if (currentRunner != null) {
                // A missing key gives run id 0.
                currentRunner.setRunId(bundle.getInt("key_id"));
            }

            runCurrentScript();
        } else if(PumpMessage.MessageType.STOP_SCRIPT.equals(type)){
            ConsoleLogger.debug("receive stop script !!");

            if (currentRunner != null) {
                // A missing key gives 0, which ScriptRunner.stop() replaces with 8.
                currentRunner.setStopId(bundle.getInt("key_id"));
            }

            TaskExecutor.post(new Runnable() {
                @Override
                public void run() {
                    stopCurrentScript();
                }
            });
        } else if(PumpMessage.MessageType.TOSAT_MESSAGE.equals(type)){
            ConsoleLogger.debug("receive toast message");

            String message = bundle.getString("toast_msg");

            showToast(message);
        } else if(PumpMessage.MessageType.RUN_APP.equals(type)){
            ConsoleLogger.debug("receive run app");

            String pkgName = bundle.getString("pkg");
            String actName = bundle.getString("activity");

            SystemUtil.launchApp(context, pkgName, actName);
        } else if(PumpMessage.MessageType.KILL_APP.equals(type)){
            ConsoleLogger.debug("receive kill app");

            int pid = bundle.getInt("pid");

            SystemUtil.killProcess(context, pid, true);
        } else if(PumpMessage.MessageType.KEEP_SCREEN.equals(type)){
            ConsoleLogger.debug("receive keepScreen=" + bundle.getInt("on_off"));

            DeviceUtils.setKeepScreen(context, bundle.getInt("on_off"));
        } else if(PumpMessage.MessageType.MOVE_WINDOW.equals(type)){
            ConsoleLogger.debug("receive moveWindow");

            if(currentRunner != null){
                // move_x and move_y are percentages of the screen (0..100).
                int x = bundle.getInt("move_x");
                int y = bundle.getInt("move_y");
                int dst_x = 0;
                int dst_y = 0;
                Point winsize = SystemUtil.getScreenSize(context);

                ConsoleLogger.debug("receive moveWindow point = (%d,%d)", winsize.x, winsize.y);
                if(winsize.x > winsize.y) {
                    ConsoleLogger.debug("window is landscape");

                    // In landscape the percentages are swapped and the vertical offset is mirrored.
                    int offset = (int)((float)x / 100.0f * winsize.y);
                    // Example: a 1920x1080 screen with x=25, y=50 gives offset 270, dst_x 960 and
                    // dst_y 1080-270=810.
                    dst_x = (int)(winsize.x * ((float)y / 100.0f));
                    dst_y = winsize.y - offset;
                } else {
                    ConsoleLogger.debug("window is portrait");

                    // Example: a 1080x1920 screen with x=25, y=50 gives dst_x 270 and dst_y 960.
                    dst_x = (int)((float)x / 100.0f * winsize.x);
                    dst_y = (int)(winsize.y * ((float)y / 100.0f));
                }

                ConsoleLogger.debug("window move to [%d,%d]",dst_x,dst_y);
                currentRunner.notifyWindowMoved(dst_x,dst_y);
            }
        } else if (PumpMessage.MessageType.VIBRATE.equals(type)) {
            ConsoleLogger.debug("receive vibrate");
            int vTime = bundle.getInt("v_time");
            SystemUtil.vibrate(context, vTime);
        } else if (PumpMessage.MessageType.SHOW_DIALOG.equals(type)) {
            ScriptEntry entry = getCurrentEntry();
            if (null != entry) {
                String layoutPath = bundle.getString("dialog_layout_path");
                ConsoleLogger.debug("receive show dialog,layout = %s", layoutPath);
                StringBuffer sb = new StringBuffer();
                // Example: layout "main" resolves to scriptDir + "/main.xml". A null layout
                // appends the text "null".
                sb.append(entry.scriptDir).append(File.separator).append(layoutPath).append(".xml");


                final String layoutFile = sb.toString();
                TaskExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        MessageBox.getInstance().show(context, layoutFile);
                    }
                });
            }
        }
    }



    private void showToast(String message) {
        ToastUtils.show(context, message);
    }

    public HookBase getEngine(){
        return engine;
    }

    public ScriptRunner getCurrentRunner(){
        return currentRunner;
    }

    /**
     * Returns null when no getter is set or the remote call fails.
     */
    public Bundle getCustomInfo(){
        ICustomInfoGettable getter = customInfoGetter;
        if(getter != null){
            try {
                return getter.getCustomInfo();
            } catch (RemoteException e) {
                ConsoleLogger.error(e);
            }
        }
        return null;
    }

    /**
     * Listeners accumulate. They are cleared only by release().
     */
    public void setLogListener(ILogListener listener){
        LogDispatcher.getInstance().addListener(listener);
    }

    public String queryEngine(String cmd) {
        HookBase currentEngine = engine;
        if(currentEngine != null){
            return currentEngine.query(cmd);
        }
        return null;
    }

    @Override
    public void onStarted() {
        // Records the foreground transition only after a background transition has been recorded,
        // so each change is logged once.
        if(inBackground){
            StatReporter.addStat("start_engine", "a_st", "1", null);
            inBackground = false;
        }
    }

    @Override
    public void onStopped() {
        // The first stop after a start records "0" and arms the next onStarted record.
        if(!inBackground){
            StatReporter.addStat("start_engine", "a_st", "0", null);
            inBackground = true;
        }
    }

    @Override
    public void onResumed() {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onDestroyed() {

    }
}
