package com.rallano.octopus.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rallano.octopus.api.IOnScriptRunningStateListener;
import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.bridge.JNIBridge;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import localserver.LocalApiServer;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each ISdkBridge job, called on SdkBridgeImpl as a host does. */
@RunWith(RobolectricTestRunner.class)
public class FProbeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public org.junit.rules.Stopwatch sw = new org.junit.rules.Stopwatch() {
        protected void finished(long nanos, org.junit.runner.Description d) { System.out.println("TIME " + d.getMethodName() + " " + nanos / 1000000); }
    };
    final List<String> events = new CopyOnWriteArrayList<String>();
    final IOnScriptRunningStateListener running = new IOnScriptRunningStateListener() {
        public void onScriptStart(ScriptEntry e) { events.add("start"); }
        public void onScriptFinished(ScriptEntry e, int reason) { events.add("finish " + reason); }
        public void onScriptError(ScriptEntry e, String msg) { events.add("error " + msg); }
        public void onWindowMoved(int x, int y) { }
    };
    final OnScriptRequestListener scripts = new OnScriptRequestListener() {
        public void onRequestFinished(ArrayList<ScriptEntry> list) {
            for (ScriptEntry e : list) events.add("script " + e.scriptId + " " + e.scriptName);
        }
        public void onRequestError() { events.add("script error"); }
    };
    LocalApiServer server;
    File data;
    Activity activity;
    View game;
    SdkBridgeImpl bridge;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("srv");
        server = LocalApiServer.start(0, data);
        System.setProperty("octopus.api.base", server.getBaseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        game = new Cocos2dxGLSurfaceView(activity);
        activity.setContentView(game);
        idle();
        bridge = new SdkBridgeImpl(activity);
    }

    @After
    public void tearDown() {
        bridge.destroy();
        idle();
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the first event starting with prefix and removes it. */
    String await(String prefix) throws InterruptedException {
        idleUntil(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
        String e = events.stream().filter(x -> x.startsWith(prefix)).findFirst().get();
        events.remove(e);
        return e;
    }

    static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    void startEngine() throws Exception {
        bridge.init("key1");
        bridge.start(state -> events.add("engine " + state), null, false);
        assertEquals("engine 0", await("engine"));
    }

    /** A script folder saved as script 7 of app "Game", prepared for the views. */
    File prepare(boolean settings) throws Exception {
        File dir = tmp.newFolder();
        write(dir, "main.lua", "while true do end");
        write(dir, "script_des.xml", "<LinearLayout><TextView text=\"Auto Farm\"/></LinearLayout>");
        if (settings) {
            write(dir, "script_setting.xml", "<LinearLayout><InputBox name=\"speed\" text=\"10\"/></LinearLayout>");
        }
        bridge.initUI(activity);
        assertTrue(bridge.updateScriptEntry(entry(dir)));
        bridge.prepareScriptViews("7", 480, 800, ok -> events.add("ui " + ok));
        assertEquals("ui true", await("ui"));
        return dir;
    }

    static ScriptEntry entry(File dir) {
        ScriptEntry e = new ScriptEntry();
        e.scriptId = 7;
        e.scriptName = "Farm";
        e.appName = e.pkgName = "Game";
        e.screen = e.appVersion = e.sdkVersion = "0";
        e.state = 1;
        e.scriptDir = dir.getAbsolutePath();
        return e;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void initChecksSdkUpdateOnceADayAndDownloadsIt() throws Exception {
        new File(data, "files").mkdir();
        write(new File(data, "files"), "sdk.apk", "NEWSDK");
        write(data, "sdk_update.json", "{\"update\":1,\"file\":\"sdk.apk\"}");
        new File(activity.getFilesDir(), "octopus").mkdirs(); // where the host keeps the SDK apk
        bridge.init("key1");
        File apk = new File(activity.getFilesDir(), "octopus/octopus_sdk_update.apk");
        idleUntil(apk::exists);
        assertEquals("NEWSDK", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        assertTrue(server.received("/sdkapk.update").get(0).contains("\"ch\":\"key1\""));
        new SdkBridgeImpl(activity).init("key1");
        idle();
        Thread.sleep(300);
        assertEquals(1, server.received("/sdkapk.update").size());
    }
}
