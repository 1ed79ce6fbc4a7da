package com.rallano.octopus.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzippedScriptsAreFoundBySuffixInSubFolders() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String name : new String[] {"a/farm.lua", "b/c/fish.oct", "b/readme.txt"}) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(name.getBytes());
        }
        zip.close();
        File root = tmp.getRoot();

        assertTrue(FileUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), root, true));
        assertEquals("b/c/fish.oct", new String(Files.readAllBytes(new File(root, "b/c/fish.oct").toPath())));

        HashMap<String, String> found = FileUtils.findFilesBySuffix(root.listFiles(), new String[] {".lua", ".oct"});
        assertEquals(2, found.size());
        assertEquals(new File(root, "a").getPath(), found.get("farm"));
        assertEquals(new File(root, "b/c").getPath(), found.get("fish"));
    }
}
