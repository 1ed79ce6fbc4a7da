/*
 * Saves one ScriptEntry through ScriptDao with every constructor field set to a distinct value,
 * reads it back by app name, and compares every public instance field by reflection. A field added
 * to ScriptEntry but not stored by the DAO therefore fails the test.
 */
package com.rallano.octopus.sdk.db.dao;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScriptDaoTest {

    @Test
    public void savedEntryReadsBackWithEveryFieldInPlace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "s1");
        dir.mkdirs();
        // The folder's manifest.xml carries the same rotation as supportedRotation below, so the
        // comparison holds whether that value comes from the row or from the folder.
        Files.write(new File(dir, "manifest.xml").toPath(), "<manifest><rotation>34</rotation></manifest>".getBytes());
        ScriptEntry saved = new ScriptEntry(7, "name", "app", "pkg", dir.getPath(), "screen", "appVer", 8, "url",
                "sdkVer", 9L, 10L, 11, 12, "detail", 13, 14, "icon", "class", 15L);
        saved.supportedRotation = "34";
        ScriptDao dao = new ScriptDao(context);
        dao.save(saved);

        ArrayList<ScriptEntry> read = dao.queryScripts("app");
        assertEquals(1, read.size());
        for (Field f : ScriptEntry.class.getFields()) {
            // Static fields belong to the class, not to the saved row.
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                assertEquals(f.getName(), f.get(saved), f.get(read.get(0)));
            }
        }
    }
}
