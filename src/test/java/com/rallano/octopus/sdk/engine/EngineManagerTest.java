/*
 * Drives EngineManager end to end under Robolectric. Each test starts the engine in a fresh
 * activity, feeds it Lua scripts written to temporary folders, and checks the listener events,
 * engine queries, dialogs, crash uploads and stat uploads that follow. Every callback becomes a
 * short string in events, and waitUntil and await poll that list while idling the main looper, so
 * work the manager posts to the main thread runs during the wait. The manager is a singleton
 * shared by all tests, so tearDown releases it and stops any local API server after each test.
 */
package com.rallano.octopus.sdk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.rallano.octopus.api.IOnEngineStartListener;
import com.rallano.octopus.api.IOnScriptRunningStateListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.crash.CrashReporter;
import com.rallano.octopus.sdk.db.dao.StatStore;
import com.rallano.octopus.sdk.stat.StatReporter;
import com.rallano.octopus.sdk.stat.model.StatRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import localserver.LocalApiServer;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class EngineManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Written from engine and script threads as well as the test thread, hence the copy-on-write
     * list. Each entry starts with a fixed word (engine, start, finish, error, moved) that await
     * matches on.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();
    final EngineManager manager = EngineManager.getInstance();
    Activity activity;
    LocalApiServer server;

    /**
     * Turns each script callback into an event string; for example, a script that ends with reason
     * 2 becomes "finish 2".
     */
    final IOnScriptRunningStateListener listener = new IOnScriptRunningStateListener() {
        public void onScriptStart(ScriptEntry entry) {
            events.add("start");
        }

        public void onScriptFinished(ScriptEntry entry, int reason) {
            events.add("finish " + reason);
        }

        public void onScriptError(ScriptEntry entry, String message) {
            events.add("error " + message);
        }

        public void onWindowMoved(int x, int y) {
            events.add("moved " + x + "," + y);
        }
    };

    @After
    public void tearDown() {
        manager.release();
        if (server != null) {
            server.stop();
        }
    }

    /** Waits up to 20 s, idling the main looper, until done holds. */
    void waitUntil(BooleanSupplier done) throws InterruptedException {
        // This never fails on timeout, so callers assert the condition themselves afterwards, as
        // the crash test does after waiting for the file to vanish.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs whatever the manager posted to the main looper; the sleep then gives background
            // threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The first event starting with prefix, waiting for it. */
    String await(String prefix) throws InterruptedException {
        waitUntil(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
        // On timeout this returns "none in" followed by the whole list, so a failing assertEquals
        // shows every event seen.
        return events.stream().filter(e -> e.startsWith(prefix)).findFirst().orElse("none in " + events);
    }

    /** Starts the engine in an activity with or without the game's view; returns the view. */
    View startEngine(boolean game) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = game ? new Cocos2dxGLSurfaceView(activity) : new View(activity);
        activity.setContentView(view);
        // Idling after setContentView lets the view be laid out before init, so the engine finds
        // it in the activity and disp reports its real size.
        shadowOf(Looper.getMainLooper()).idle();
        manager.init(activity, "key");
        manager.setRunningStateListener(listener);
        // The callback records "engine " plus the state, which is 0 with the game's view and 2
        // with a plain View, as the first two tests check.
        manager.start(new IOnEngineStartListener() {
            public void onEngineStarted(int state) {
                events.add("engine " + state);
            }
        }, null, false);
        // Blocks until that callback has fired, so once startEngine returns the engine has already
        // answered.
        await("engine ");
        return view;
    }

    ScriptEntry script(String lua) throws Exception {
        File dir = tmp.newFolder();
        // The first Lua line sets a global dir to the folder inside a long-bracket string, so the
        // path is taken literally; the dialog test writes its result file there.
        String text = "dir = [[" + dir.getAbsolutePath() + "]]\n" + lua;
        Files.write(new File(dir, "main.lua").toPath(), text.getBytes("UTF-8"));
        ScriptEntry entry = new ScriptEntry();
        // Id 7 is also the script id of the stat line in the last test.
        entry.scriptId = 7;
        entry.appName = "Game";
        entry.pkgName = "com.game";
        entry.scriptDir = dir.getAbsolutePath();
        return entry;
    }

    void startServer() {
        // The server serves files from the temporary root and records what it receives, and the
        // property points the SDK's API calls at it.
        server = LocalApiServer.start(0, tmp.getRoot());
        System.setProperty("octopus.api.base", server.getBaseUrl());
    }

    List<String> awaitReceived(String path) throws InterruptedException {
        // Waits for the first request on path; if none arrives before the timeout, the empty list
        // makes the caller's get(0) fail.
        waitUntil(() -> !server.received(path).isEmpty());
        return server.received(path);
    }

    static String rows(StatStore store) {
        StringBuilder b = new StringBuilder();
        for (StatRecord r : store.queryAll()) {
            b.append(r.data).append('\n');
        }
        return b.toString();
    }

    @Test
    public void startWithoutGameViewFailsAndPostsCrashFiles() throws Exception {
        startServer();
        // The crash file is planted in the reporter's crash directory before the engine starts, so
        // starting is what finds and posts it.
        File crash = new File(new CrashReporter(RuntimeEnvironment.getApplication()).getCrashDir(),
                "1.stacktrace");
        Files.write(crash.toPath(), "native-boom".getBytes("UTF-8"));
        startEngine(false);
        // Only the start callback fired, with state 2, because a plain View is not the game's
        // view.
        assertEquals("[engine 2]", events.toString());
        assertFalse(manager.isEngineReady());
        assertTrue(awaitReceived("/log.collect").get(0).contains("native-boom"));
        // The file is deleted only after the upload, so the test waits for it instead of asserting
        // at once.
        waitUntil(() -> !crash.exists());
        assertFalse(crash.exists());
    }

    @Test
    public void startWithGameViewHooksItAndAnswersCommands() throws Exception {
        View view = startEngine(true);
        assertEquals("[engine 0]", events.toString());
        assertTrue(manager.isEngineReady());
        // disp answers the view's width and height followed by 32 and 1; an unknown command gives
        // null.
        assertEquals("result " + view.getWidth() + " " + view.getHeight() + " 32 1", manager.queryEngine("disp"));
        assertNull(manager.queryEngine("unknown"));
        File map = tmp.newFile();
        // cap fills the given file with a frame capture; with the stub bridge, the mapping makes
        // it width*height*4 bytes, four per pixel.
        assertEquals("result 0", manager.queryEngine("cap 1 " + map + " find x 0"));
        assertEquals(view.getWidth() * view.getHeight() * 4, map.length());
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land-mdpi")
    public void scriptToastsMovesWindowMirroredInLandscapeAndFinishes() throws Exception {
        startEngine(true);
        manager.setScriptConfig(script("toast('hi')\nmoveWindow(25, 50)\n"));
        manager.runCurrentScript();
        assertEquals("finish 0", await("finish"));
        // 470x320: x = 50% of 470, y = 320 - 25% of 320
        assertEquals("moved 235,240", await("moved"));
        // The start event must come before finish 0 in the list.
        assertTrue(events.indexOf("start") < events.indexOf("finish 0"));
    }

    @Test
    public void stopEndsLoopingScriptWithReasonTwoAndConfigIsRefusedMeanwhile() throws Exception {
        startEngine(true);
        final List<String> logs = new CopyOnWriteArrayList<String>();
        // Each log is recorded as its level and text, so the refusal below shows as level 16
        // followed by the message.
        manager.setLogListener((level, tag, text) -> logs.add(level + " " + text));
        manager.setScriptConfig(script("while true do end"));
        manager.runCurrentScript();
        // Waiting for start ensures the loop is running before a second config is tried.
        await("start");
        assertTrue(manager.isScriptRunning());
        // A new config is refused while a script runs: the listener gets an error event, and the
        // same text is logged.
        manager.setScriptConfig(script("print(1)"));
        assertEquals("error 脚本已经在运行。", await("error"));
        assertTrue(logs.contains("16 脚本已经在运行。"));
        manager.stopCurrentScript();
        // A stopped script reports reason 2, unlike the 0 of a script that ends by itself.
        assertEquals("finish 2", await("finish"));
        assertFalse(manager.isScriptRunning());
    }

    @Test
    public void luaErrorGivesScriptError() throws Exception {
        startEngine(true);
        manager.setScriptConfig(script("error('boom')"));
        manager.runCurrentScript();
        // The listener gets a fixed error text rather than the Lua message, and no normal finish.
        assertEquals("error 工具异常停止", await("error"));
        assertFalse(events.contains("finish 0"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dialogGivesThePressedButtonsNameToTheScript() throws Exception {
        startEngine(true);
        // The script shows the dialog dlg.xml, blocks in waitDialog, and writes the returned
        // button name to dir/result.
        ScriptEntry entry = script("showDialog('dlg')\nlocal f = io.open(dir .. '/result', 'w')\n"
                + "f:write(waitDialog())\nf:close()\n");
        Files.write(new File(entry.scriptDir, "dlg.xml").toPath(),
                "<LinearLayout><Button name='yes' text='Yes'/><Button name='no' text='No'/><LinearLayout/></LinearLayout>".getBytes("UTF-8"));
        manager.setScriptConfig(entry);
        manager.runCurrentScript();
        // The dialog is added as a window through the activity's WindowManager, and the shadow
        // lists those window views.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        final View[] button = new View[2];
        waitUntil(() -> {
            for (View root : windows.getViews()) {
                // A Button's name becomes its view tag, so the No button is found by tag "no"; its
                // window root is kept for the width check.
                button[0] = root.findViewWithTag("no");
                if (button[0] != null) {
                    button[1] = root;
                    return true;
                }
            }
            return false;
        });
        // No widget after the last LinearLayout: the page can't submit and gets 400 dp (density 2).
        assertEquals(800, button[1].getLayoutParams().width);
        // The click releases waitDialog with "no", which the script writes out before finishing
        // with 0.
        button[0].performClick();
        assertEquals("finish 0", await("finish"));
        assertEquals("no", new String(Files.readAllBytes(new File(entry.scriptDir, "result").toPath()), "UTF-8"));
    }

    @Test
    public void statLineIsStoredAndUploadedWithACurrentScript() throws Exception {
        startServer();
        // A fresh reporter: its upload gate (one upload per 8 minutes) is kept per instance.
        Field instance = StatReporter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        StatStore store = new StatStore(app);
        manager.init(app, "key");
        // The id, action and result are each followed by a backtick, and the null adds nothing
        // after the last one.
        StatReporter.addStat("7", "run", "ok", null);
        manager.release(); // stops StatMonitor, which writes the buffer to the database
        // rows ends each record with a newline, so this matches a record whose data ends in
        // 7`run`ok`.
        assertTrue(rows(store).contains("7`run`ok`\n"));
        // release tore the manager down, so it is initialised again before a current script can be
        // set.
        manager.init(app, "key");
        // The upload is only tested with a current script set; an empty script is enough for that.
        manager.setScriptConfig(script(""));
        StatReporter.getInstance(app).flush(); // StatMonitor's periodic step
        // In the upload body, the newline after the record arrives escaped as a backslash followed
        // by n.
        assertTrue(awaitReceived("/stat.upload").get(0).contains("7`run`ok`\\n"));
        // Uploaded records are removed from the database after a delay, which the test waits out.
        waitUntil(() -> !rows(store).contains("7`run`ok`"));
        assertFalse(rows(store).contains("7`run`ok`"));
    }
}
