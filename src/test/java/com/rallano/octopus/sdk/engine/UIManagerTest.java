/*
 * Tests UIManager's script list requests and its host APK update check against a local API server.
 * The tests write that server's files into the srv folder: scripts.json, host_update.json and
 * files/ as each case needs. Answers arrive through listener callbacks that only append to got,
 * and await idles the main looper until one arrives, then hands back the oldest. UIManager is a
 * singleton: its context is set before each test, and tearDown clears the scriptName it keeps.
 */
package com.rallano.octopus.sdk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.rallano.octopus.api.pub.listener.OnHostApkUpdateListener;
import com.rallano.octopus.api.pub.listener.OnScriptRequestListener;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.db.dao.ScriptDao;
import com.rallano.octopus.sdk.storage.ScriptDirectory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UIManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final UIManager ui = UIManager.getInstance();
    private final List<Object> got = new ArrayList<Object>();
    private final OnScriptRequestListener scripts = new OnScriptRequestListener() {
        public void onRequestFinished(ArrayList<ScriptEntry> list) { got.add(list); }
        public void onRequestError() { got.add("error"); }
    };
    private LocalApiServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("srv");
        server = LocalApiServer.start(0, data);
        System.setProperty("octopus.api.base", server.getBaseUrl());
        ui.setContext(app);
    }

    @After
    public void tearDown() {
        server.stop();
        ui.scriptName = null; // the singleton outlives the test: later tests start without an app label
    }

    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Unlike the engine test's wait, this one fails with "timed out" if the condition does not
        // hold within 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private <T> T await() throws InterruptedException {
        idleUntil(() -> !got.isEmpty());
        // Removes the oldest answer, and the caller's declared type picks the cast, such as an
        // ArrayList of entries or a String.
        return (T) got.remove(0);
    }

    private static void write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static String item(int id, String app, int version) {
        // Builds one server-side JSON entry for scripts.json, named "s" plus the id, with screen,
        // app version and SDK version all "0".
        return "{\"scriptId\":" + id + ",\"scriptName\":\"s" + id + "\",\"appName\":\"" + app
                + "\",\"screen\":\"0\",\"appVersion\":\"0\",\"sdkVersion\":\"0\",\"scriptVersion\":" + version + "}";
    }

    private static ScriptEntry entry(int id, String app, int version) {
        ScriptEntry e = new ScriptEntry();
        e.scriptId = id;
        e.scriptName = "s" + id;
        e.appName = e.pkgName = app;
        // Uses the same fields as item, so stored and served entries match. pkgName equals
        // appName, and state 1 is the value the merge test expects for listed scripts.
        e.screen = e.appVersion = e.sdkVersion = "0";
        e.scriptVersion = version;
        e.state = 1;
        return e;
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The version name is sent to the server in the list request, as the first test checks.
        info.versionName = "1.5";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // This label is what a request matches against a script's appName.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void requestScriptsStoresTheServerListAndAnswersStoredEntries() throws Exception {
        install("com.ui.game", "UiGame");
        write(data, "scripts.json", "[" + item(101, "UiGame", 2) + "," + item(102, "Other", 1) + "]");
        // The package is installed with the label UiGame, so only item 101 is kept, and it comes
        // back with the requested package as its pkgName.
        ui.requestScripts("com.ui.game", "key", scripts, null);
        ArrayList<ScriptEntry> list = await();
        assertEquals(1, list.size());
        assertEquals(101, list.get(0).scriptId);
        assertEquals("com.ui.game", list.get(0).pkgName);
        assertTrue(server.received("/script.list").get(0).contains("\"appVersionName\":\"1.5\""));
    }

    @Test
    public void mergeKeepsTheNewerVersionMarkedUpdatedAndDisablesUnlisted() throws Exception {
        // saveScript reports success; both entries start at version 1.
        assertTrue(ui.saveScript(entry(201, "UiGame2", 1)));
        ui.saveScript(entry(202, "UiGame2", 1));
        write(data, "scripts.json", "[" + item(201, "UiGame2", 2) + "]");
        // UiGame2 is not installed, so the key itself is used as the app name.
        ui.requestScripts("UiGame2", "key", scripts, null);
        ArrayList<ScriptEntry> list = await();
        assertEquals(1, list.size());
        assertEquals(2, list.get(0).scriptVersion);
        // Bit 1 of flags is set on the entry that moved from version 1 to 2.
        assertEquals(1, list.get(0).flags & 1);
        ArrayList<ScriptEntry> stored = new ScriptDao(app).queryScripts("UiGame2");
        assertEquals(2, stored.size());
        for (ScriptEntry e : stored) {
            // Entry 202, absent from the server list, is kept but set to state 0, while 201 stays
            // at 1.
            assertEquals(e.scriptId == 202 ? 0 : 1, e.state);
        }
    }

    @Test
    public void serverFailureAnswersFromTheDatabase() throws Exception {
        install("com.ui.game3", "UiGame3");
        ui.saveScript(entry(301, "UiGame3", 1));
        // Port 1 on localhost refuses the connection, so the request fails and the answer comes
        // from the saved entries.
        System.setProperty("octopus.api.base", "http://127.0.0.1:1");
        ui.requestScripts("com.ui.game3", "key", scripts, null);
        ArrayList<ScriptEntry> list = await();
        assertEquals(1, list.size());
        assertEquals(301, list.get(0).scriptId);
        // A name that is not installed is the lookup key itself, not the last app label.
        ui.saveScript(entry(302, "UiGame3b", 1));
        ui.requestScripts("UiGame3b", "key", scripts, null);
        list = await();
        assertEquals(1, list.size());
        assertEquals(302, list.get(0).scriptId);
    }

    @Test
    public void emptyPackageAnswersLocalScripts() throws Exception {
        // A .lua file in a subfolder of the script directory is what an empty-package request
        // lists.
        File dir = new File(ScriptDirectory.getScriptDirectory(app), "demo");
        write(dir, "farm.lua", "");
        ui.requestScripts("", "key", scripts, null);
        ArrayList<ScriptEntry> list = await();
        assertEquals(1, list.size());
        // The name is the file name without .lua, and scriptDir is its folder.
        assertEquals("farm", list.get(0).scriptName);
        assertEquals(dir.getPath(), list.get(0).scriptDir);
    }

    @Test
    public void checkHostApkUpdateAnswersTheUrlOrTheError() throws Exception {
        OnHostApkUpdateListener l = new OnHostApkUpdateListener() {
            public void onRequestFinished(String url) { got.add(url); }
            public void onRequestError(int status, int type) { got.add(status + "," + type); }
        };
        ui.checkHostApkUpdate(3, "key", l);
        // Without host_update.json, the check fails and reports -1 for both values.
        assertEquals("-1,-1", await());
        write(data, "files/host.apk", "apk");
        write(data, "host_update.json", "{\"file\":\"host.apk\"}");
        ui.checkHostApkUpdate(3, "key", l);
        // The answer is the URL of the file named in host_update.json, under the server's files
        // path.
        assertEquals(server.getBaseUrl() + "/files/host.apk", await());
    }
}
