package com.rallano.octopus.retina;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.rallano.octopus.retina.net.operation.ConfigFetcher;
import com.rallano.octopus.retina.net.operation.FileUploader;
import com.rallano.octopus.retina.net.operation.ScriptDownloader;
import com.rallano.octopus.retina.prefs.RetinaPrefs;
import com.rallano.octopus.retina.trigger.FileCountTrigger;
import com.rallano.octopus.retina.trigger.FileSizeTrigger;
import com.rallano.octopus.retina.trigger.TimeTrigger;
import com.rallano.octopus.retina.trigger.UploadTrigger;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.util.PackageUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Retina: watches the folders the host names and uploads their top-level files when a trigger
 * fires. All state lives on one worker HandlerThread; the public methods only post to it.
 */
public class RetinaManager {

    /** Interval between two checks of a watched folder. */
    private static final long CHECK_INTERVAL = 60 * 1000L;

    private static Worker worker;

    public static synchronized void init(Context context) {
        if (worker != null) {
            ConsoleLogger.debug("Retina already inited");
            return;
        }
        final Worker w = new Worker(context);
        worker = w;
        w.post(new Runnable() {
            @Override
            public void run() {
                w.init();
            }
        });
    }

    public static synchronized void start(final String dir) {
        if (worker == null || TextUtils.isEmpty(dir)) {
            ConsoleLogger.warn("Retina start ignored, dir: " + dir);
            return;
        }
        final Worker w = worker;
        w.post(new Runnable() {
            @Override
            public void run() {
                w.start(dir);
            }
        });
    }

    public static synchronized void stop(final String dir) {
        if (worker == null) {
            return;
        }
        final Worker w = worker;
        w.post(new Runnable() {
            @Override
            public void run() {
                w.stop(dir);
            }
        });
    }

    public static synchronized void stopAll() {
        if (worker == null) {
            return;
        }
        final Worker w = worker;
        w.post(new Runnable() {
            @Override
            public void run() {
                w.stopAll();
            }
        });
    }

    /**
     * Stops every watcher and the worker; a later init starts afresh. No-op before init.
     */
    public static synchronized void destroy() {
        if (worker == null) {
            return;
        }
        final Worker w = worker;
        worker = null;
        w.post(new Runnable() {
            @Override
            public void run() {
                w.stopAll();
            }
        });
        w.thread.quitSafely();
    }

    private static class Worker {
        final Context context;
        final HandlerThread thread;
        final Handler handler;
        final HashMap<String, Watcher> watchers = new HashMap<String, Watcher>();

        Worker(Context context) {
            this.context = context;
            thread = new HandlerThread("retina");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        void post(Runnable r) {
            handler.post(r);
        }

        void init() {
            new ConfigFetcher().fetchConfig(context);
            for (Watcher w : watchers.values()) {
                w.refresh();
            }
        }

        void start(String dir) {
            if (watchers.containsKey(dir)) {
                ConsoleLogger.warn("Retina already watching: " + dir);
                return;
            }
            String pkg = context.getPackageName();
            PackageInfo info = PackageUtils.getPackageInfo(context, pkg);
            String versionName = info != null ? info.versionName : "";
            new ScriptDownloader().downloadScript(context, pkg, pkg + ":" + versionName, dir + "/script");

            Watcher w = new Watcher(dir);
            watchers.put(dir, w);
            w.refresh();
            w.run();
        }

        void stop(String dir) {
            Watcher w = watchers.remove(dir);
            if (w != null) {
                handler.removeCallbacks(w);
            }
        }

        void stopAll() {
            for (Watcher w : watchers.values()) {
                handler.removeCallbacks(w);
            }
            watchers.clear();
        }

        /**
         * One watched folder: checked at start and then every interval.
         */
        class Watcher implements Runnable {
            final String dir;
            final UploadTrigger[] triggers;

            Watcher(String dir) {
                this.dir = dir;
                triggers = new UploadTrigger[] {
                        new FileCountTrigger(dir), new FileSizeTrigger(dir), new TimeTrigger(context)
                };
            }

            void refresh() {
                for (UploadTrigger t : triggers) {
                    t.refresh(context);
                }
            }

            @Override
            public void run() {
                check();
                handler.postDelayed(this, CHECK_INTERVAL);
            }

            private void check() {
                boolean fire = false;
                for (UploadTrigger t : triggers) {
                    if (t.shouldUpload()) {
                        fire = true;
                        break;
                    }
                }
                File[] files = new File(dir).listFiles();
                if (!fire || files == null) {
                    return;
                }
                FileUploader uploader = new FileUploader();
                for (File f : files) {
                    if (!f.isFile() || f.length() <= 0) {
                        continue;
                    }
                    Bundle result = uploader.uploadFile(context, f.getAbsolutePath());
                    if (result == null || !result.getBoolean("result")) {
                        ConsoleLogger.warn("Retina upload failed: " + f);
                        break;
                    }
                    f.delete();
                    RetinaPrefs.setLong(context, "lastUploadTime", System.currentTimeMillis());
                }
            }
        }
    }
}
