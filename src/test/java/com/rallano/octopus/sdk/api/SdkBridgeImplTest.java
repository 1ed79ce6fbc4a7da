/*
 * Drives SdkBridgeImpl as a host app would, inside a Robolectric activity whose content view is a
 * Cocos2dxGLSurfaceView, against a LocalApiServer. Every callback becomes a text event in one
 * shared list: engine state, script lifecycle, script lists, logs, UI readiness, saves and
 * feedback. await pumps the main looper until an event with the wanted prefix appears, then
 * consumes it. setUp resets the request singletons and points the API base at a fresh server.
 * tearDown destroys the bridge and drains the looper before stopping the server.
 */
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
import android.widget.ImageView;
import android.widget.TextView;

import com.rallano.octopus.api.IOnScriptRunningStateListener;
import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.bridge.JNIBridge;
import com.rallano.octopus.sdk.core.net.RequestManager;
import com.rallano.octopus.sdk.operation2.OperationFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
public class SdkBridgeImplTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A CopyOnWriteArrayList lets callbacks on other threads add events while the test thread
     * streams over the list.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();
    final IOnScriptRunningStateListener running = new IOnScriptRunningStateListener() {
        public void onScriptStart(ScriptEntry e) { events.add("start"); }
        public void onScriptFinished(ScriptEntry e, int reason) { events.add("finish " + reason); }
        public void onScriptError(ScriptEntry e, String msg) { events.add("error " + msg); }
        // Window moves are not asserted, so they are not recorded.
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
        // The request singletons keep the first test's Application; each test starts as a new process.
        for (Class<?> c : new Class<?>[] {RequestManager.class, OperationFactory.class}) {
            // Both classes must keep a static field named instance. Renaming it makes
            // getDeclaredField throw and fails every test here.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        data = tmp.newFolder("srv");
        server = LocalApiServer.start(0, data);
        System.setProperty("octopus.api.base", server.getBaseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        game = new Cocos2dxGLSurfaceView(activity);
        activity.setContentView(game);
        // Drains the work that activity setup and setContentView posted to the main looper before
        // the bridge is created.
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
        // This allows 20 s of wall time. The loop just stops waiting, and the assert below reports
        // the timeout.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Main-looper work only runs when idled, so callbacks posted to the main thread depend
            // on this pump.
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the first event starting with prefix and removes it. */
    String await(String prefix) throws InterruptedException {
        idleUntil(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
        String e = events.stream().filter(x -> x.startsWith(prefix)).findFirst().get();
        // Removing the matched event lets a second await with the same prefix find the next one,
        // as the feedback test does for states 2 and then 3.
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
        // The first argument receives engine states, and the test expects state 0 once start
        // succeeds.
        bridge.start(state -> events.add("engine " + state), null, false);
        assertEquals("engine 0", await("engine"));
    }

    /** A script folder saved as script 7 of app "Game", prepared for the views. */
    File prepare(boolean settings) throws Exception {
        File dir = tmp.newFolder();
        // An endless loop keeps the script running until something stops it.
        write(dir, "main.lua", "while true do end");
        write(dir, "script_des.xml", "<LinearLayout><TextView text=\"Auto Farm\"/><ImageView src=\"banner.png\"/></LinearLayout>");
        new File(dir, "resource").mkdir();
        // An 8x8 PNG gives the ImageView in script_des.xml a real file under resource/ to decode.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "resource/banner.png"));
        if (settings) {
            write(dir, "script_setting.xml", "<LinearLayout><InputBox name=\"speed\" text=\"10\"/></LinearLayout>");
        }
        bridge.initUI(activity);
        // The entry is stored under id 7, which prepareScriptViews then looks up by the string
        // "7".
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
        // The chained assignment sets screen, appVersion and sdkVersion to "0".
        e.screen = e.appVersion = e.sdkVersion = "0";
        e.state = 1;
        e.scriptDir = dir.getAbsolutePath();
        return e;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        // Searches depth first and returns the first view of the type. The loop condition ends at
        // once for views that are not groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void initChecksSdkUpdateOnceADay() throws Exception {
        bridge.init("key1");
        // The update check is asynchronous, and its body must carry the init key as ch.
        idleUntil(() -> !server.received("/sdkapk.update").isEmpty());
        assertTrue(server.received("/sdkapk.update").get(0).contains("\"ch\":\"key1\""));
        // A second bridge calling init must not send another request. The 300 ms sleep gives a
        // stray request time to arrive before the count is checked.
        new SdkBridgeImpl(activity).init("key1");
        idle();
        Thread.sleep(300);
        assertEquals(1, server.received("/sdkapk.update").size());
    }

    @Test
    public void startHooksTheGameViewAndEnablesTheEngine() throws Exception {
        assertFalse(bridge.isEngineEnable());
        startEngine();
        assertTrue(bridge.isEngineEnable());
    }

    @Test
    public void runAndStopScriptReportToTheListener() throws Exception {
        startEngine();
        bridge.setScriptRunningStateListener(running);
        bridge.setScriptConfig(entry(prepare(false)));
        bridge.runScript();
        await("start");
        assertTrue(bridge.isScriptRunning());
        bridge.stopScript();
        // stopScript reports finish reason 2, the same reason destroy produces in the last test.
        assertEquals("finish 2", await("finish"));
        assertFalse(bridge.isScriptRunning());
    }

    @Test
    public void listenKeyEventIsHandedToTheEngine() throws Exception {
        // JNIBridge's static listenKeyEvent flag is read by reflection, and its change only shows
        // after the main looper is drained.
        Field flag = JNIBridge.class.getDeclaredField("listenKeyEvent");
        flag.setAccessible(true);
        bridge.startListenKeyEvent();
        idle();
        assertTrue(flag.getBoolean(null));
        bridge.stopListenKeyEvent();
        idle();
        assertFalse(flag.getBoolean(null));
    }

    @Test
    public void logListenerGetsTheErrorLine() throws Exception {
        bridge.addLogListener((level, tag, text) -> events.add("log " + level + " " + text));
        bridge.runScript();
        // runScript before init and start logs an error at level 16 with this exact text.
        assertEquals("log 16 引擎未初始化,请调用init/start方法。", await("log"));
    }

    @Test
    public void screenshotDrawsTheGameView() throws Exception {
        // screenshot returns null before the engine starts, and afterwards a bitmap the size of
        // the game view.
        assertNull(bridge.screenshot());
        startEngine();
        Bitmap shot = bridge.screenshot();
        assertEquals(game.getWidth(), shot.getWidth());
        assertEquals(game.getHeight(), shot.getHeight());
    }

    @Test
    public void loadScriptListAsksTheServerWithTheInitKey() throws Exception {
        write(data, "scripts.json", "[{\"scriptId\":11,\"scriptName\":\"Farm\",\"appName\":\"com.demo.game\","
                + "\"screen\":\"0\",\"appVersion\":\"0\",\"sdkVersion\":\"0\"}]");
        bridge.init("key1");
        idle();
        bridge.initUI(activity);
        // The app name matches the appName in scripts.json, and the request must carry the key
        // given to init as ch.
        bridge.loadScriptList("com.demo.game", "", scripts);
        assertEquals("script 11 Farm", await("script"));
        assertTrue(server.received("/script.list").get(0).contains("\"ch\":\"key1\""));
    }

    @Test
    public void updateScriptEntryIsListedForItsApp() throws Exception {
        bridge.initUI(activity);
        // An entry saved locally is listed for its appName "Game" even though the server has no
        // scripts.json here.
        assertTrue(bridge.updateScriptEntry(entry(tmp.newFolder())));
        bridge.loadScriptList("Game", "", scripts);
        // The trailing space keeps the prefix from matching a longer id such as 70.
        assertEquals("script 7 Farm", await("script 7 "));
    }

    @Test
    public void prepareScriptViewsBuildsTheThreeViews() throws Exception {
        prepare(true);
        assertEquals("Auto Farm", find(bridge.getIntroductionView(), TextView.class).getText().toString());
        ImageView image = find(bridge.getIntroductionView(), ImageView.class);
        // The banner image loads asynchronously, so the test waits for its drawable.
        idleUntil(() -> image.getDrawable() != null);
        assertNotNull(find(bridge.getConfigSettingsView(), EditText.class));
        assertNotNull(bridge.getFeedbackView());
        assertTrue(bridge.hasConfigSettingsView());
        // An unknown id reports false and clears the views built before.
        bridge.prepareScriptViews("8", 480, 800, ok -> events.add("ui " + ok)); // no such script
        assertEquals("ui false", await("ui"));
        assertNull(bridge.getIntroductionView());
    }

    @Test
    public void noSettingsFileMeansNoConfigSettingsView() throws Exception {
        prepare(false);
        assertFalse(bridge.hasConfigSettingsView());
        // Without script_setting.xml, the settings view is a placeholder TextView and
        // hasConfigSettingsView is false.
        assertEquals("暂无设置", find(bridge.getConfigSettingsView(), TextView.class).getText().toString());
    }

    @Test
    public void saveConfigsWritesTheValueFileAndResetRestoresTheDefault() throws Exception {
        File dir = prepare(true);
        EditText speed = find(bridge.getConfigSettingsView(), EditText.class);
        speed.setText("42");
        bridge.saveConfigs(ok -> events.add("saved " + ok));
        assertEquals("saved true", await("saved"));
        // Values are saved to main.value next to main.lua as name=value lines.
        assertEquals("speed=42", new String(Files.readAllBytes(new File(dir, "main.value").toPath()), "UTF-8").trim());
        bridge.resetConfigs(ok -> events.add("reset " + ok));
        assertEquals("reset true", await("reset"));
        // reset puts the default from script_setting.xml back into the same EditText.
        assertEquals("10", speed.getText().toString());
    }

    @Test
    public void commitFeedbackSendsItAndReportsAccepted() throws Exception {
        prepare(false);
        bridge.commitFeedback("too slow", "qq123", null, state -> events.add("feedback " + state));
        // Feedback reports state 2 and then state 3, and they are awaited in that order.
        assertEquals("feedback 2", await("feedback"));
        assertEquals("feedback 3", await("feedback"));
        String body = server.received("/question.upload").get(0);
        assertTrue(body.contains("too slow") && body.contains("qq123"));
    }

    @Test
    public void retinaUploadsWatchedFilesUntilStoppedOrDestroyed() throws Exception {
        String dir = tmp.newFolder("watch").getAbsolutePath();
        File a = write(new File(dir), "a.dat", "AAA");
        bridge.initRetina();
        bridge.startRetina(dir);
        idleUntil(() -> !a.exists());
        assertEquals("AAA", server.received("/retina.upload").get(0));
        // By this point there has been exactly one config request.
        assertEquals(1, server.received("/retina.config").size());
        // Started again after stop / stopAll: the new watcher uploads at once.
        File b = write(new File(dir), "b.dat", "BBB");
        bridge.stopRetina(dir);
        bridge.startRetina(dir);
        idleUntil(() -> !b.exists());
        File c = write(new File(dir), "c.dat", "CCC");
        bridge.stopAllRetina();
        bridge.startRetina(dir);
        idleUntil(() -> !c.exists());
        File d = write(new File(dir), "d.dat", "DDD");
        bridge.destroyRetina();
        // After destroyRetina, startRetina must not upload: d.dat still exists once the looper is
        // drained and 300 ms have passed.
        bridge.startRetina(dir);
        idle();
        Thread.sleep(300);
        assertTrue(d.exists());
    }

    @Test
    public void destroyStopsTheScriptAndTheEngine() throws Exception {
        startEngine();
        bridge.setScriptRunningStateListener(running);
        bridge.setScriptConfig(entry(prepare(false)));
        bridge.runScript();
        await("start");
        // destroy alone stops the running script with finish reason 2 and disables the engine.
        bridge.destroy();
        assertEquals("finish 2", await("finish"));
        assertFalse(bridge.isEngineEnable());
        assertFalse(bridge.isScriptRunning());
    }
}
