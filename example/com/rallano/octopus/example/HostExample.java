package com.rallano.octopus.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.rallano.octopus.api.IOnScriptRunningStateListener;
import com.rallano.octopus.api.ISdkBridge;
import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.api.SdkBridgeImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalApiServer;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A host example, not a test: a game Activity (Robolectric is the Android host here) holding a
 * stand-in Cocos2d-x view loads the SDK as a host does and drives it through ISdkBridge, printing
 * each result. The SDK talks to the local server from stubs/.
 * <p>
 * {@code mvn -Pexample test -Dexample.scriptDir=DIR -Dexample.watchDir=DIR}: DIR of a script
 * folder (a .lua script, script_des.xml, script_setting.xml ...) and of a folder for retina to
 * watch (its files are uploaded, then deleted). Left empty, a small demo of each is made in a temp
 * folder.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final String APP = "Example Game";
    private static final String SCRIPT_ID = "1";

    /** Results the SDK reports to the listeners, in the order they arrive. */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

    @Test
    public void run() throws Exception {
        File work = Files.createTempDirectory("octopus-example").toFile();
        File scriptDir = folder("example.scriptDir", new File(work, "script"));
        File watchDir = folder("example.watchDir", new File(work, "watch"));
        if (scriptDir.getParentFile().equals(work)) {
            demoScript(scriptDir);
        }
        if (watchDir.getParentFile().equals(work)) {
            write(watchDir, "session.log", "demo session data\n");
        }
        print("script folder: " + scriptDir + ", watched folder: " + watchDir);

        // The maker's server: here the local stand-in, listing the script for APP.
        File data = new File(work, "server");
        data.mkdirs();
        write(data, "scripts.json", "[{\"scriptId\":" + SCRIPT_ID + ",\"scriptName\":\"" + scriptDir.getName()
                + "\",\"appName\":\"" + APP + "\",\"screen\":\"0\",\"appVersion\":\"0\",\"sdkVersion\":\"0\"}]");
        LocalApiServer server = LocalApiServer.start(0, data);
        System.setProperty("octopus.api.base", server.getBaseUrl());
        print("server: " + server.getBaseUrl());

        // The game's Activity with its Cocos2d-x view; the SDK is created with the host's Context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new Cocos2dxGLSurfaceView(activity));
        idle();
        ISdkBridge sdk = new SdkBridgeImpl(activity);

        sdk.init("example-key");
        sdk.start(state -> results.add("engine started: " + state + " (0 started, 2 failed)"), null, false);
        await();
        print("isEngineEnable: " + sdk.isEngineEnable());

        sdk.initUI(activity);
        sdk.loadScriptList(APP, "", new OnScriptRequestListener() {
            public void onRequestFinished(ArrayList<ScriptEntry> list) {
                StringBuilder b = new StringBuilder("script list:");
                for (ScriptEntry e : list) {
                    b.append(" [id ").append(e.scriptId).append(' ').append(e.scriptName).append(" state ")
                            .append(e.state).append(']');
                }
                results.add(b.toString());
            }

            public void onRequestError() {
                results.add("script list: error");
            }
        });
        await();

        // The host has the script in scriptDir: it records the folder on the entry.
        ScriptEntry entry = new ScriptEntry();
        entry.scriptId = Integer.parseInt(SCRIPT_ID);
        entry.scriptName = scriptDir.getName();
        entry.appName = APP;
        entry.pkgName = activity.getPackageName();
        entry.screen = entry.appVersion = entry.sdkVersion = "0";
        entry.state = 1;
        entry.scriptDir = scriptDir.getAbsolutePath();
        print("updateScriptEntry: " + sdk.updateScriptEntry(entry));

        sdk.prepareScriptViews(SCRIPT_ID, 480, 800, ok -> results.add("prepareScriptViews: " + ok));
        await();
        print("introduction view: " + name(sdk.getIntroductionView()) + ", config view: " + name(sdk.getConfigSettingsView())
                + ", feedback view: " + name(sdk.getFeedbackView()) + ", hasConfigSettingsView: " + sdk.hasConfigSettingsView());

        sdk.setScriptRunningStateListener(new IOnScriptRunningStateListener() {
            public void onScriptStart(ScriptEntry e) {
                results.add("script started: " + e.scriptName);
            }

            public void onScriptFinished(ScriptEntry e, int reason) {
                results.add("script finished, reason " + reason + " (0 by itself, 1 button, 2 stopped, 3 forced)");
            }

            public void onScriptError(ScriptEntry e, String message) {
                results.add("script error: " + message);
            }

            public void onWindowMoved(int x, int y) {
                results.add("window moved to " + x + "," + y);
            }
        });
        sdk.setScriptConfig(entry);
        sdk.runScript();
        String run = await();
        Thread.sleep(500);
        idle();
        boolean running = sdk.isScriptRunning();
        print("isScriptRunning: " + running);
        if (running) {
            sdk.stopScript();
        }
        while (run.startsWith("script started") || run.startsWith("window moved")) {
            run = await(); // until it has finished or failed
        }

        sdk.saveConfigs(ok -> results.add("saveConfigs: " + ok));
        await();

        sdk.commitFeedback("The example host works.", "host@example.com", null,
                state -> results.add("feedback state: " + state + " (1 empty, 2 sending, 3 accepted, 4 failed)"));
        if (await().startsWith("feedback state: 2")) {
            await(); // the server's answer
        }

        Bitmap shot = sdk.screenshot();
        print("screenshot: " + (shot == null ? "null" : shot.getWidth() + "x" + shot.getHeight()));

        sdk.initRetina();
        sdk.startRetina(watchDir.getAbsolutePath());
        long end = System.currentTimeMillis() + 10000;
        while (server.received("/retina.upload").isEmpty() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        Thread.sleep(500);
        print("retina: config requests " + server.received("/retina.config").size() + ", files uploaded "
                + server.received("/retina.upload").size());

        sdk.destroy();
        idle();
        print("destroyed, isEngineEnable: " + sdk.isEngineEnable());
        server.stop();
    }

    private static void print(String line) {
        System.out.println("[host] " + line);
    }

    private static String name(View view) {
        return view == null ? "null" : view.getClass().getSimpleName();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (running the main thread) for the next result and prints it. */
    private String await() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        String result = null;
        while (result == null && System.currentTimeMillis() < end) {
            idle();
            result = results.poll(20, TimeUnit.MILLISECONDS);
        }
        print(result == null ? "(no answer)" : result);
        return result == null ? "" : result;
    }

    private static File folder(String property, File demo) {
        String dir = System.getProperty(property, "");
        return dir.trim().isEmpty() ? demo : new File(dir.trim());
    }

    private static void demoScript(File dir) throws Exception {
        write(dir, "demo.lua", "local n = 0\nwhile true do n = n + 1 end\n");
        write(dir, "script_des.xml", "<LinearLayout orientation=\"vertical\">"
                + "<TextView text=\"Demo script: counts until stopped.\" textSize=\"l\"/></LinearLayout>");
        write(dir, "script_setting.xml", "<LinearLayout orientation=\"vertical\">"
                + "<LinearLayout><TextView text=\"Speed\"/><InputBox name=\"speed\" text=\"10\" type=\"0\"/></LinearLayout>"
                + "<CheckBox name=\"auto\" label=\"Auto revive\" value=\"1\"/></LinearLayout>");
    }

    private static void write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }
}
