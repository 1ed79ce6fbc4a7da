/*
 * Loads a plugin class from an APK in a script entry's directory, runs it in a context that serves
 * that APK's resources and classes, and shows its view as a floating window. The constructor loads
 * the plugin and builds its view once. start() opens a daemon channel, calls onStart, attaches the
 * view and reports the start; stop() undoes these steps and reports the finish. The plugin calls
 * back through IPluginCallback to send daemon commands, run or stop scripts, move its window or
 * ask to be closed.
 */
package com.rallano.octopus.sdk.plugin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.rallano.octopus.api.IOnScriptRunningStateListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.bridge.DaemonProxy;
import com.rallano.octopus.sdk.engine.EngineManager;
import com.rallano.octopus.sdk.lib.log.Logger;
import com.rallano.octopus.sdk.plugin.apk.IPlugin;
import com.rallano.octopus.sdk.plugin.apk.IPluginCallback;
import com.rallano.octopus.sdk.util.FileUtil;
import com.rallano.octopus.sdk.util.PrefKeyUtil;
import com.rallano.octopus.sdk.util.ResourceLoader;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;

public class PluginHost implements IPluginCallback {
    private final Context context;
    private final ScriptEntry scriptEntry;
    /**
     * Null when loading failed; every use below checks for that, so a broken plugin only makes
     * start report an error.
     */
    private final IPlugin plugin;
    /**
     * Null if there is no plugin or the plugin supplies no view.
     */
    private final PluginView pluginView;
    /**
     * Volatile so isRunning can read it without taking the lock that start and stop hold.
     */
    private volatile boolean running;
    private IOnScriptRunningStateListener stateListener;
    /**
     * Exists only between start and stop; a new channel is made on each start.
     */
    private DaemonProxy daemonChannel;

    public PluginHost(final Context context, final ScriptEntry model) {
        this.context = context;
        this.scriptEntry = model;
        // Must run before createPluginView, which takes its view from the loaded plugin.
        this.plugin = initPlugin();
        this.pluginView = createPluginView();
    }

    private IPlugin initPlugin() {
        Logger.debug("Plugin, initPlugin:" + scriptEntry);
        IPlugin plugin = null;
        if (scriptEntry != null) {
            if (!TextUtils.isEmpty(scriptEntry.scriptDir) && !TextUtils.isEmpty(scriptEntry.pluginClass)) {
                String scriptDir = scriptEntry.scriptDir;
                String apkPath = findApkPath(scriptDir);
                Logger.debug("Plugin, initPlugin apkPath:" + apkPath);
                if (!TextUtils.isEmpty(apkPath)) {
                    try {
                        Resources res = ResourceLoader.loadResources(context, apkPath);
                        Logger.debug("Plugin, initPlugin Resources:" + res);
                        if (res != null) {
                            // Each script directory gets its own optimized-dex directory under the
                            // cache, named by its preference key.
                            String key = PrefKeyUtil.keyOf(scriptDir);
                            File optDir = new File(context.getCacheDir(), key);
                            optDir.mkdirs();
                            FileUtil.prepareDir(optDir.getAbsolutePath());
                            // With the host's class loader as parent, shared types such as IPlugin
                            // and ScriptEntry resolve to the host's copies, which is what lets the
                            // cast to IPlugin succeed.
                            DexClassLoader cl = new DexClassLoader(apkPath, optDir.getAbsolutePath(), null, context.getClassLoader());
                            Context ctx = new PluginContext(context, cl, res);
                            Class<?> cls = cl.loadClass(scriptEntry.pluginClass);
                            // The plugin class needs a public constructor taking (Context,
                            // ScriptEntry, IPluginCallback); it receives the plugin context and
                            // this host as its callback.
                            Constructor<?> ctor = cls.getConstructor(Context.class, ScriptEntry.class, IPluginCallback.class);
                            plugin = (IPlugin) ctor.newInstance(ctx, scriptEntry, this);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        }
        return plugin;
    }

    private PluginView createPluginView() {
        PluginView pv = null;
        if (plugin != null) {
            View pluginView = plugin.getView();
            if (pluginView != null) {
                pv = new PluginView(context, scriptEntry, pluginView);
            }
        }
        return pv;
    }

    public ScriptEntry getScriptEntry() {
        return scriptEntry;
    }

    public boolean isRunning() {
        return this.running;
    }

    public synchronized void start(final IOnScriptRunningStateListener listener) {
        Logger.debug("Plugin, start:" + plugin);
        // A repeated start only reports the start again; the stored listener is not replaced.
        if (running) {
            notifyStarted(listener);
        } else if (plugin == null) {
            notifyError(listener, "插件不存在");
        } else {
            // Created before onStart so the plugin can already send daemon commands from it; start
            // and sendCommandToDaemon share this object's lock, which is reentrant on the same
            // thread.
            daemonChannel = new DaemonProxy();
            plugin.onStart();
            // Set before attachView, which does nothing unless running is true.
            running = true;
            attachView();
            stateListener = listener;
            notifyStarted(listener);
        }
    }

    public synchronized void stop() {
        if (running) {
            running = false;
            EngineManager.getInstance().stopScript(scriptEntry);
            if (plugin != null) {
                plugin.onStop();
            }
            detachView();
            // The field is cleared before close, so requests made after stop get null instead of
            // reaching a closed channel.
            final DaemonProxy daemon = daemonChannel;
            daemonChannel = null;
            if (daemon != null) {
                daemon.close();
            }
            // Reports finish with code 0 to the listener from the start call that launched the
            // plugin, then drops it.
            notifyFinished(stateListener);
            stateListener = null;
        }
    }

    public void attachView() {
        // Showing the window is refused while stopped, so callers may call this at any time.
        if (pluginView != null && running) {
            pluginView.attach();
        }
    }

    public void detachView() {
        if (pluginView != null) {
            pluginView.detach();
        }
    }

    //----- IPluginCallback -----

    @Override
    public synchronized String sendCommandToDaemon(String body) {
        // Returns null whenever the plugin is not running, since no channel exists then.
        String result = null;
        DaemonProxy channel = daemonChannel;
        if (channel != null) {
            result = channel.request(body);
        }
        return result;
    }

    @Override
    public void runScript(final ScriptEntry model, final IOnScriptRunningStateListener listener) {
        EngineManager.getInstance().runScript(model, listener);
        EngineManager.getInstance().addStateListener(listener);
    }

    @Override
    public void stopScript(ScriptEntry model) {
        EngineManager.getInstance().stopScript(model);
    }

    @Override
    public void onWindowMoved(int x, int y) {
        // Coordinates are absolute window positions; PluginView ignores them while detached.
        if (pluginView != null) {
            pluginView.moveTo(x, y);
        }
    }

    @Override
    public void onClose() {
        // Only asks the engine manager to close this entry; no teardown happens here.
        EngineManager.getInstance().closePlugin(scriptEntry);
    }

    // ----- notify -----

    private void notifyStarted(final IOnScriptRunningStateListener listener) {
        // A RemoteException from the listener is logged and swallowed, so a failed listener cannot
        // interrupt start or stop.
        if (listener != null) {
            try {
                listener.onScriptStart(scriptEntry);
            } catch (RemoteException e) {
                Logger.error(e);
            }
        }
    }

    private void notifyError(final IOnScriptRunningStateListener listener, final String error) {
        if (listener != null) {
            try {
                listener.onScriptError(scriptEntry, error);
            } catch (RemoteException e) {
                Logger.error(e);
            }
        }
    }

    private void notifyFinished(final IOnScriptRunningStateListener listener) {
        if (listener != null) {
            try {
                listener.onScriptFinished(scriptEntry, 0);
            } catch (RemoteException e) {
                Logger.error(e);
            }
        }
    }

    private static String findApkPath(final String dir) {
        // Returns the first listed file ending in .apk, or null if there is none; listing order
        // decides among several APKs.
        String result = null;
        if (TextUtils.isEmpty(dir)) {
            Logger.error("plugin dir is empty.");
        } else {
            // listFiles gives null when the path is not a readable directory, which leaves the
            // result null.
            File[] files = new File(dir).listFiles();
            if (files != null) {
                for(File file : files) {
                    if (file != null) {
                        result = file.getAbsolutePath();
                        if (!TextUtils.isEmpty(result) && result.endsWith(".apk")) {
                            break;
                        }
                    }
                    // Reached only for non-matching entries; e.g. listing a.txt then p.apk sets
                    // the result to a.txt, clears it, then stops on p.apk.
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Wraps the host context but hands out the APK's resources, assets and class loader, so plugin
     * code that inflates layouts or reads resources sees its own APK.
     */
    private class PluginContext extends ContextWrapper {
        private final ClassLoader classLoader;
        private final Resources resources;
        /**
         * Zero lets selectDefaultTheme pick the default theme for the app's target SDK the first
         * time the theme is requested.
         */
        private int themeResId = 0;
        private Resources.Theme theme;
        private LayoutInflater inflater;

        public PluginContext(final Context context, final ClassLoader classLoader, final Resources resources) {
            super(context);
            this.classLoader = classLoader;
            this.resources = resources;
        }

        @Override
        public AssetManager getAssets() {
            return resources.getAssets();
        }

        @Override
        public ClassLoader getClassLoader() {
            return classLoader;
        }

        @Override
        public Resources getResources() {
            return resources;
        }

        @Override
        public int getThemeResId() {
            return themeResId;
        }

        @Override
        public Resources.Theme getTheme() {
            if (theme == null) {
                themeResId = Resources.selectDefaultTheme(themeResId, getApplicationInfo().targetSdkVersion);
                theme = resources.newTheme();
                theme.applyStyle(themeResId, true);
            }
            return theme;
        }

        @Override
        public Object getSystemService(String name) {
            if (LAYOUT_INFLATER_SERVICE.equals(name)) {
                if (inflater == null) {
                    // Cloned into this context so that inflated views look up resources and
                    // classes through the plugin; it is cached after the first request.
                    inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
                }
                return inflater;
            }
            return getBaseContext().getSystemService(name);
        }
    }
}
