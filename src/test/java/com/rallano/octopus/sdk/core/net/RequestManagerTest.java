/*
 * Sends real HttpRequests through RequestManager to a LocalApiServer that serves JSON files from a
 * temp folder, then checks the parsed result bundles. send registers a listener and pumps the main
 * looper until a success or failure adds one entry to results. Each call therefore returns the
 * bundle for exactly that request, or null on failure. Each test writes its response file before
 * start launches the server, and the singletons are reset before every test.
 */
package com.rallano.octopus.sdk.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.rallano.octopus.api.ApiConfig;
import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.lib.http.callback.RequestListener;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.operation2.OperationFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
public class RequestManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private LocalApiServer server;
    private final List<Bundle> results = new ArrayList<Bundle>();
    private final List<Thread> threads = new ArrayList<Thread>();

    private void start(String file, String json) throws Exception {
        Files.write(new File(tmp.getRoot(), file).toPath(), json.getBytes("UTF-8"));
        server = LocalApiServer.start(0, tmp.getRoot());
        System.setProperty("octopus.api.base", server.getBaseUrl());
    }

    @Before
    public void freshProcess() throws Exception {
        // The singletons keep the first test's Application; each test starts as a new process.
        for (Class<?> c : new Class<?>[] {RequestManager.class, OperationFactory.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Bundle send(HttpRequest request) throws InterruptedException {
        // n is the index the next result will land at, so results from earlier calls do not end
        // the wait.
        int n = results.size();
        RequestManager.getInstance(RuntimeEnvironment.getApplication()).sendRequest(request, new RequestListener() {
            public void onSuccess(HttpRequest r, Bundle data) {
                // The callback thread is recorded so the test can check delivery on the main
                // thread.
                threads.add(Thread.currentThread());
                results.add(data);
            }

            public void onFailure(HttpRequest r, Bundle data, int status, int type) {
                // A failure is stored as null so the wait ends and the caller sees a null bundle.
                results.add(null);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (results.size() == n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If 10 s pass with no callback, results.get(n) throws IndexOutOfBoundsException and fails
        // the test.
        return results.get(n);
    }

    @Test
    public void scriptListIsParsedOnMainThreadAndCached() throws Exception {
        // The nanoTime suffix gives each run a new app name, so cached rows from earlier runs do
        // not match.
        String app = "Game" + System.nanoTime(); // the cache table outlives a test
        // Only the first entry's appName matches, so scriptId 8 under Other must be filtered out.
        start("scripts.json", "[{\"scriptId\":7,\"scriptName\":\"Farm\",\"appName\":\"" + app + "\",\"screen\":\"720x1280\","
                + "\"scriptVersion\":3,\"isRoot\":1},{\"scriptId\":8,\"scriptName\":\"X\",\"appName\":\"Other\"}]");
        // The second round must come from the cache, because the server sees only one /script.list
        // request.
        for (int i = 0; i < 2; i++) {
            ArrayList<ScriptEntry> list = send(RequestFactory.createScriptListRequest(app, "com.game", "1.0", 1,
                    "key", 0, 200, "zh")).getParcelableArrayList("bundle_script_projects");
            assertSame(Looper.getMainLooper().getThread(), threads.get(i));
            assertEquals(1, list.size());
            ScriptEntry e = list.get(0);
            assertEquals(7, e.scriptId);
            assertEquals("Farm", e.scriptName);
            assertEquals("720x1280", e.screen);
            assertEquals(3, e.scriptVersion);
            // pkgName comes from the request's package argument, not from the JSON.
            assertEquals("com.game", e.pkgName);
            // isRoot 1 in the JSON sets the bit with value 4 in flags.
            assertEquals(4, e.flags & 4);
        }
        assertEquals(1, server.received("/script.list").size());
    }

    @Test
    public void sdkUpdateDownloadsApk() throws Exception {
        new File(tmp.getRoot(), "files").mkdir();
        // These are the bytes the server hands out as sdk2.apk.
        Files.write(new File(tmp.getRoot(), "files/sdk2.apk").toPath(), "APK2".getBytes("UTF-8"));
        start("sdk_update.json", "{\"update\":1,\"file\":\"sdk2.apk\"}");
        // The download lands under the app's files dir at ApiConfig's update path.
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), ApiConfig.getSdkUpdateApkPath());
        // update 1 in sdk_update.json makes bundle_sdk_update true, and the APK bytes must be on
        // disk by the time success is reported.
        assertTrue(send(RequestFactory.createUpdateRequest("key")).getBoolean("bundle_sdk_update"));
        assertEquals("APK2", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }
}
