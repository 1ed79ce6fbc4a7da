/*
 * Exercises RetinaManager end to end against a LocalApiServer that serves files from a temp
 * folder. setUp writes a retina_config.json with thresholds, points the octopus.api.base property
 * at the server and sets lastUploadTime to now. Tests create folders of small files, start
 * watching them, wait until the upload worker empties them, and then compare the bodies the server
 * recorded under /retina.upload. Waiting polls in real time because Robolectric's shadow clock
 * only moves when advanced. tearDown destroys the manager and then stops the server.
 */
package com.rallano.octopus.retina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rallano.octopus.retina.prefs.RetinaPrefs;
import com.rallano.octopus.retina.trigger.FileCountTrigger;
import com.rallano.octopus.retina.trigger.FileSizeTrigger;
import com.rallano.octopus.sdk.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.LocalApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RetinaManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalApiServer server;
    private Context ctx;
    private File data;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data");
        // The size trigger must stay off for two 2-byte files and fire once a 1024-byte file is
        // added. The count trigger fires at 3 files.
        write(new File(data, "retina_config.json"), "[{\"key\":\"countUploadTrigger\",\"val\":\"3\"},"
                + "{\"key\":\"dataUploadTrigger\",\"val\":\"1\"},{\"key\":\"timeUploadTrigger\",\"val\":\"86400\"}]");
        server = LocalApiServer.start(0, data);
        System.setProperty("octopus.api.base", server.getBaseUrl());
        ctx = RuntimeEnvironment.getApplication();
        AppConfig.appId = "key1";
        // Setting lastUploadTime to now keeps the 86400-second time trigger from firing, so only
        // count and size decide in these tests.
        RetinaPrefs.setLong(ctx, "lastUploadTime", System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        RetinaManager.destroy();
        server.stop();
    }

    @Test
    public void initStoresServerThresholdsAndTriggersReadThem() throws Exception {
        RetinaManager.init(ctx);
        // init stores the config asynchronously, and the test treats the last entry being stored
        // as the sign that the whole list is stored.
        await(() -> RetinaPrefs.getInt(ctx, "timeUploadTrigger") == 86400);
        assertEquals(3, RetinaPrefs.getInt(ctx, "countUploadTrigger"));
        File dir = folder("d", 2);
        FileCountTrigger count = new FileCountTrigger(dir.getPath());
        FileSizeTrigger size = new FileSizeTrigger(dir.getPath());
        count.refresh(ctx);
        size.refresh(ctx);
        // Two files of 2 bytes each are below a count of 3 and below the size threshold.
        assertFalse(count.shouldUpload() || size.shouldUpload());
        // new char[1024] is 1024 NUL characters, which UTF-8 writes as 1024 bytes. This file makes
        // the folder hold 3 files.
        write(new File(dir, "big"), new String(new char[1024]));
        // No refresh happens after the write, so shouldUpload must read the folder itself on each
        // call.
        assertTrue(count.shouldUpload() && size.shouldUpload());
    }

    @Test
    public void emptyOrOversizedConfigValueDoesNotStopTheRest() throws Exception {
        // This holds an empty value and one beyond int range, and the later timeUploadTrigger
        // entry must still be stored.
        write(new File(data, "retina_config.json"), "[{\"key\":\"countUploadTrigger\",\"val\":\"\"},"
                + "{\"key\":\"dataUploadTrigger\",\"val\":\"99999999999\"},{\"key\":\"timeUploadTrigger\",\"val\":\"86400\"}]");
        RetinaManager.init(ctx);
        await(() -> RetinaPrefs.getInt(ctx, "timeUploadTrigger") == 86400);
        // The oversized value is kept as its original string rather than dropped.
        assertEquals("99999999999", RetinaPrefs.getStringOrDefault(ctx, "dataUploadTrigger", null));
    }

    @Test
    public void folderAtCountThresholdIsUploadedAndEmptied() throws Exception {
        RetinaManager.init(ctx);
        File dir = folder("d", 3);
        RetinaManager.start(dir.getPath());
        awaitEmpty(dir);
        List<String> got = new ArrayList<String>(server.received("/retina.upload"));
        Collections.sort(got);
        // Each file's content is the body the server records, so the sorted bodies name exactly
        // the three uploaded files.
        assertEquals(Arrays.asList("d0", "d1", "d2"), got);
    }

    @Test
    public void belowEveryThresholdNothingIsSent() throws Exception {
        RetinaManager.init(ctx);
        File below = folder("a", 2);
        RetinaManager.start(below.getPath());
        File full = folder("b", 3); // checked after "a" on the same worker
        RetinaManager.start(full.getPath());
        // Waiting for b to empty shows the worker has already passed a, which must still hold its
        // 2 files. Only b's three files reach the server.
        awaitEmpty(full);
        assertEquals(2, files(below));
        assertEquals(3, server.received("/retina.upload").size());
    }

    @Test
    public void afterStopNothingMoreIsSent() throws Exception {
        RetinaManager.init(ctx);
        File dir = folder("a", 3);
        RetinaManager.start(dir.getPath());
        awaitEmpty(dir);
        // Refilling a after stop and moving the clock past the periodic check would upload a again
        // if stop left its watcher running.
        RetinaManager.stop(dir.getPath());
        folder("a", 3);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61)); // past the next periodic check
        File other = folder("b", 3);
        RetinaManager.start(other.getPath());
        awaitEmpty(other);
        // a keeps its three new files. The six uploads are the first round of a plus the three
        // from b.
        assertEquals(3, files(dir));
        assertEquals(6, server.received("/retina.upload").size());
    }

    @Test
    public void destroyTwiceIsHarmlessAndInitWorksAgain() throws Exception {
        // destroy before any init must not throw.
        RetinaManager.destroy();
        RetinaManager.init(ctx);
        RetinaManager.destroy();
        RetinaManager.destroy();
        RetinaManager.init(ctx);
        File dir = folder("d", 3);
        RetinaManager.start(dir.getPath());
        awaitEmpty(dir);
    }

    private File folder(String name, int n) throws Exception {
        File dir = new File(tmp.getRoot(), name);
        dir.mkdirs();
        for (int i = 0; i < n; i++) {
            write(new File(dir, "f" + i), name + i);
        }
        return dir;
    }

    private static int files(File dir) {
        // Only regular files are counted, so subfolders do not keep a folder from reading as
        // empty.
        return dir.listFiles(File::isFile).length;
    }

    private static void awaitEmpty(File dir) throws Exception {
        await(() -> files(dir) == 0);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) { // up to 10 s of real time (the shadow clock stands still)
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
        }
    }

    private static void write(File f, String s) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes("UTF-8"));
        }
    }
}
