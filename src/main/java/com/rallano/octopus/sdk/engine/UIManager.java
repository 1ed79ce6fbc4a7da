/*
 * Holds one process-wide set of state for a script's UI and runs the requests around it. prepareUI
 * and saveConfig hand work to TaskExecutor.execute through UIPrepareTask and ConfigSaveTask, which
 * read and fill the package-visible fields here and report back through notifiers given to
 * TaskExecutor.post. requestScripts and checkHostApkUpdate store their listener and send a request
 * with this object as callback; onSuccess or onFailure then routes the reply by request type to
 * that listener. setContext must come first. Size and script directory are also kept in
 * preferences so they can be read back after reset.
 */
package com.rallano.octopus.sdk.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.rallano.octopus.api.pub.listener.OnConfigResetListener;
import com.rallano.octopus.api.pub.listener.OnConfigSaveListener;
import com.rallano.octopus.api.pub.listener.OnFeedbackStateListener;
import com.rallano.octopus.api.pub.listener.OnHostApkUpdateListener;
import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.listener.OnUIPreparedListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.lib.http.callback.RequestListener;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.stat.StatReporter;
import com.rallano.octopus.sdk.core.net.RequestFactory;
import com.rallano.octopus.sdk.core.net.RequestManager;
import com.rallano.octopus.sdk.util.PackageUtils;
import com.rallano.octopus.sdk.script.ScriptRepository;
import com.rallano.octopus.sdk.db.dao.ScriptDao;
import com.rallano.octopus.sdk.ui.util.BitmapUtils;
import com.rallano.octopus.sdk.widget.FeedbackView;
import com.rallano.octopus.sdk.widget.ScrollContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class UIManager implements RequestListener {

    /**
     * Volatile so that the double-checked locking in getInstance gives other threads a fully built
     * instance.
     */
    private static volatile UIManager instance;

    /**
     * Set by setContext. requestScripts and checkHostApkUpdate return early while it is null, and
     * the tasks and DAO calls use it.
     */
    Context context;

    /**
     * Zero means not yet known; getWidth and getHeight then fall back to the values saved by
     * saveSettings.
     */
    int width;

    int height;

    ScrollContainer introView;

    ScrollContainer configView;

    FeedbackView feedbackView;

    private String scriptDir;

    private String scriptPath;

    /**
     * The value file that the config view is inflated with and that ConfigSaveTask submits to.
     * scanScriptDir sets it and reset clears it.
     */
    String valuePath;

    String introPath;

    String configPath;

    OnScriptRequestListener scriptRequestListener;

    private OnHostApkUpdateListener hostApkUpdateListener;

    /**
     * The app label or package name from the last requestScripts. It is the query name for the
     * local fallback, for the follow-up request in onSuccess, and for commitFeedback.
     */
    String scriptName;

    /**
     * Becomes false when the prepared config layout is empty; reset sets it back to true.
     */
    boolean configSettingsViewVisible = true;

    private UIManager() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns at once; UIPrepareTask does the work through TaskExecutor.execute and reports
     * through the listener.
     */
    public void prepareUI(String scriptDir, int width, int height, OnUIPreparedListener listener) {
        TaskExecutor.execute(new UIPrepareTask(this, scriptDir, width, height, listener));
    }

    /**
     * Prepares the UI of the stored script whose id is {@code id}; an unknown id gives an empty
     * directory, so the listener gets false.
     */
    public void prepareScriptViews(String id, int width, int height, OnUIPreparedListener listener) {
        // If several entries carry the same id, the last match wins.
        String dir = null;
        for (ScriptEntry entry : new ScriptDao(context).queryScripts(null)) {
            if (String.valueOf(entry.scriptId).equals(id)) {
                dir = entry.scriptDir;
            }
        }
        prepareUI(dir, width, height, listener);
    }

    public void requestScripts(String packageName, String channel, OnScriptRequestListener listener, String lang) {

        if (context == null) {
            ConsoleLogger.warn("script environment does not init, please invoke init method.");
            return;
        }

        if (listener == null) {
            ConsoleLogger.warn("the listener is null");
            return;
        }
        // Kept so that the reply in onSuccess or onFailure can reach it. A later call replaces it.
        scriptRequestListener = listener;

        PackageManager pm = context.getPackageManager();

        PackageInfo info = PackageUtils.getPackageInfo(context, packageName);

        // There are three cases. An installed package is sent with its label and real version. A
        // non-empty name that is not installed is sent with a fixed version. An empty name loads
        // scripts through ScriptRepository with no request.
        if (info != null) {

            String title;
            if (context.getResources().getConfiguration().locale == Locale.SIMPLIFIED_CHINESE) {
                title = PackageUtils.getAppLabel(info, pm);
            } else {
                title = PackageUtils.getLocalizedAppLabel(context, pm, info, packageName, Locale.SIMPLIFIED_CHINESE);
            }

            StatReporter.addStat("scriptlist_open", title, null, null);
            // Stored before the request so that onSuccess can reuse it for the follow-up lookup by
            // app name.
            scriptName = title;

            RequestManager.getInstance(context).sendRequest(RequestFactory.createScriptListRequest(scriptName, info.packageName, info.versionName, info.versionCode, channel, 0, 200, lang), this);

        } else if (!TextUtils.isEmpty(packageName)) {
            scriptName = packageName;
            // The package name also stands in for the title, with a fixed version name and code.
            RequestManager.getInstance(context).sendRequest(RequestFactory.createScriptListRequest(packageName, packageName, "2.0.0", 10, channel, 0, 200, lang), this);
        } else {
            ScriptRepository.loadScripts(context, scriptRequestListener);
        }

    }

    public boolean saveScript(ScriptEntry entry) {
        ScriptDao dao = new ScriptDao(context);
        return dao.save(entry);
    }


    /**
     * Persists width, height and scriptDir under the "ui_h" preferences, and commit writes them
     * synchronously. It runs after scanScriptDir, so the scriptDir it saves is the current one.
     */
    final synchronized void saveSettings(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ui_h", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("w", width);
        editor.putInt("h", height);
        editor.putString("script_dir", scriptDir);
        editor.commit();
    }

    public static UIManager getInstance() {
        if (instance == null) {
            synchronized (UIManager.class) {
                if (instance == null) {
                    instance = new UIManager();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the last matching file of each kind in the order listFiles returns, and that order is
     * not defined, so a folder with two scripts may give either one. Fields with no match keep
     * their old values, so callers reset first, as UIPrepareTask does.
     */
    synchronized void scanScriptDir(String scriptDir) {

        this.scriptDir = scriptDir;

        File dir = new File(scriptDir);

        if (!dir.exists()) {
            ConsoleLogger.debug("%s scriptDir not exists", "octui#");
            return;
        }
        File[] files = dir.listFiles();

        if (files != null && files.length > 0) {
            for (File f : files) {

                if (f.getName().endsWith(".lua")) {
                    this.scriptPath = f.getAbsolutePath();
                    ConsoleLogger.debug("%s lua script path ==[%s]", "octui#", scriptPath);
                } else if (f.getName().endsWith(".oct")) {
                    this.scriptPath = f.getAbsolutePath();
                    ConsoleLogger.debug("%s oct script path ==[%s]", "octui#", scriptPath);
                } else if (f.getName().equals("script_des.xml")) {
                    this.introPath = f.getAbsolutePath();
                    ConsoleLogger.debug("%s intro ui path ==[%s]", "octui#", introPath);
                } else if (f.getName().equals("script_setting.xml")) {
                    this.configPath = f.getAbsolutePath();
                    ConsoleLogger.debug("%s config ui path ==[%s]", "octui#", configPath);
                } else if (f.getName().endsWith(".value")) {
                    this.valuePath = f.getAbsolutePath();
                    ConsoleLogger.debug("%s value ui path ==[%s]", "octui#", valuePath);
                }

            }

            // Fall back to a ".value" file named after the script
            if (TextUtils.isEmpty(this.valuePath) && !TextUtils.isEmpty(this.scriptPath)) {
                // Strips the four-character extension, so "/s/a.lua" becomes "/s/a.value".
                this.valuePath = this.scriptPath.substring(0, this.scriptPath.length() - 4) + ".value";
                ConsoleLogger.debug("%s value ui path ==[%s]", "octui#", valuePath);
            }

        } else {
            ConsoleLogger.debug("%s scriptDir has no listfiles", "octui#");
        }

    }

    /**
     * Reads the saved width when none is held; returns 0 if nothing was ever saved.
     */
    public int getWidth(Context context) {
        if (this.width == 0) {
            SharedPreferences sp = context.getSharedPreferences("ui_h", Context.MODE_PRIVATE);
            this.width = sp.getInt("w", 0);
        }
        return width;
    }

    public int getHeight(Context context) {
        if (height == 0) {
            SharedPreferences sp = context.getSharedPreferences("ui_h", Context.MODE_PRIVATE);
            this.height = sp.getInt("h", 0);
        }
        return height;
    }

    public ScrollContainer getIntroView() {
        return introView;
    }

    public ScrollContainer getConfigView() {
        return configView;
    }

    public FeedbackView getFeedbackView() {
        return feedbackView;
    }

    public boolean hasConfigSettingsView() {
        ConsoleLogger.debug("UIManager hasConfigSettingsView = " + configSettingsViewVisible);
        return configSettingsViewVisible;
    }

    /**
     * Resolves name under scriptDir's "resource" folder: scriptDir "/sdcard/s1" and "bg.png" give
     * "/sdcard/s1/resource/bg.png". Returns null when either value is empty.
     */
    public synchronized Bitmap readBitmap(Context context, String name, boolean transparentCorners, int radius) {
        Bitmap result = null;
        // After reset scriptDir is null, so the directory saved by saveSettings is used.
        if (TextUtils.isEmpty(scriptDir)) {
            SharedPreferences sp = context.getSharedPreferences("ui_h", Context.MODE_PRIVATE);
            scriptDir = sp.getString("script_dir", "");
        }
        if (!TextUtils.isEmpty(scriptDir) && !TextUtils.isEmpty(name)) {

            StringBuffer buffer = new StringBuffer();
            buffer.append(scriptDir).append(File.separator);
            buffer.append("resource").append(File.separator).append(name);
            ConsoleLogger.debug("%s readBitmap picpath= >>%s", "octui#", buffer.toString());
            result = BitmapUtils.decodeScaledBitmap(buffer.toString(), transparentCorners, radius);

        }
        return result;
    }

    /**
     * Does nothing, and never calls the listener, when no feedback view has been prepared.
     */
    public void sendFeedback(String appName, String content, String contact, OnFeedbackStateListener listener) {
        if (feedbackView != null) {
            feedbackView.submitFeedback(appName, content, contact, listener);
        }
    }

    /**
     * Sends the feedback under the app name kept by requestScripts; the image list is not sent.
     */
    public void commitFeedback(String content, String contact, String imagePathJson, OnFeedbackStateListener listener) {
        sendFeedback(scriptName, content, contact, listener);
    }

    /**
     * The listener hears the result through ConfigSavedNotifier, with false when no UI has been
     * prepared.
     */
    public void saveConfig(OnConfigSaveListener listener) {
        TaskExecutor.execute(new ConfigSaveTask(this, listener));
    }

    /**
     * Calls the listener on the caller's thread: with false when no config view exists, otherwise
     * with true after configView.reset().
     */
    public void resetConfig(OnConfigResetListener listener) {
        boolean done = false;
        if (configView != null) {
            configView.reset();
            done = true;
        }
        if (listener != null) {
            listener.onConfigReseted(done);
        }
    }

    /**
     * Clears everything tied to one prepared script but keeps context, scriptName and the stored
     * listeners.
     */
    final synchronized void reset() {
        introView = null;
        configView = null;
        feedbackView = null;

        width = 0;
        height = 0;
        scriptDir = null;
        scriptPath = null;
        valuePath = null;
        introPath = null;
        configPath = null;
        configSettingsViewVisible = true;
    }

    /**
     * Routes replies by request type: 10001 carries the script list and 10005 the host update
     * JSON. Other types are ignored.
     */
    @Override
    public void onSuccess(HttpRequest request, Bundle data) {

        String jsonString = null;
        switch (request.getType()) {
            case 10001:
                ArrayList<ScriptEntry> list = data.getParcelableArrayList("bundle_script_projects");

                ConsoleLogger.debug("getScriptsFromDao " + (list == null ? 0 : list.size()));

                // A missing or empty list leads to a second lookup by app name rather than an
                // error here.
                if (list != null && list.size() != 0) {
                    ScriptRepository.syncScripts(context, list, scriptRequestListener);
                } else {
                    ScriptRepository.requestScriptsByApp(context, scriptName, scriptRequestListener);
                }

                break;
            case 10005:
                if (data != null) {
                    jsonString = data.getString("getapkupdate_key", null);
                }
                ConsoleLogger.debug("UIManager,onRequestFinished,checkUpdate: " + jsonString);
                // A reply without the "getapkupdate_key" string is reported as error codes -1 and
                // -1.
                if (jsonString != null) {
                    hostApkUpdateListener.onRequestFinished(jsonString);
                } else
                    hostApkUpdateListener.onRequestError(-1, -1);
                break;

            default:
                break;

        }

    }

    @Override
    public void onFailure(HttpRequest request, Bundle data, int errCode, int suberrCode) {
        switch (request.getType()) {
            case 10001:
                // Both error codes are recorded as strings before any fallback runs.
                StatReporter.addStat("script_list_error", String.valueOf(errCode), String.valueOf(suberrCode), null);

                // Fall back to the locally stored script list
                if (scriptRequestListener != null) {

                    // ScriptListLoader queries ScriptDao with scriptName and reports an empty
                    // result as onRequestError.
                    TaskExecutor.execute(new ScriptListLoader(this));
                }
                break;
            case 10005:
                hostApkUpdateListener.onRequestError(errCode, suberrCode);

                break;
            default:
                break;
        }

    }

    public void checkHostApkUpdate(int versionCode, String topic, OnHostApkUpdateListener listener) {

        if (context == null) {
            ConsoleLogger.warn("script environment does not init, please invoke init method...");
            return;
        }

        if (listener == null) {
            ConsoleLogger.warn("the listener is null");
            return;
        }
        // Kept for the type 10005 branches of onSuccess and onFailure; a later call replaces it.
        hostApkUpdateListener = listener;
        RequestManager.getInstance(context).sendRequest(RequestFactory.createHostApkUpdateRequest(versionCode, topic), this);

    }

}
