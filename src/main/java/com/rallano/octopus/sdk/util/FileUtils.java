/*
 * Static helpers for local files: existence checks, making and emptying folders, copying asset
 * trees, indexing files by suffix and unpacking zip streams. All byte copying goes through the
 * private copy, which streams 8 KB blocks and always closes its output. Failures are logged and
 * reported as false rather than thrown. cleanDir ignores delete results, so leftovers go
 * unreported.
 */
package com.rallano.octopus.sdk.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    public static boolean exists(String path) {
        // A null path gives false instead of a NullPointerException.
        return path != null && new File(path).exists();
    }

    /**
     * Creates the folder and its parents; clean empties it when it is there already.
     */
    public static boolean createDir(String path, boolean clean) {
        File dir = new File(path);
        // Emptying happens before mkdirs; clean on a missing folder does nothing.
        if (clean && dir.exists()) {
            cleanDir(path);
        }
        // mkdirs returns false when the folder already exists, so isDirectory turns that case into
        // true. It is false only when the path is a file or cannot be created.
        return dir.mkdirs() || dir.isDirectory();
    }

    /** Deletes everything inside the folder; the folder stays. */
    public static void cleanDir(String path) {
        // listFiles returns null when the path is not a readable folder, and then nothing is
        // deleted.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Children are emptied first because File.delete fails on a non-empty folder.
                    cleanDir(f.getAbsolutePath());
                }
                f.delete();
            }
        }
    }

    /**
     * Copies the asset folder assetDir (recursively) into destDir. A missing asset folder copies
     * nothing; errors are logged.
     */
    public static boolean copyAssets(Context context, String assetDir, String destDir) {
        try {
            AssetManager am = context.getAssets();
            String[] names = am.list(assetDir);
            if (names == null) {
                return true;
            }
            // Reached even for an empty listing, so destDir is created though nothing is copied.
            new File(destDir).mkdirs();
            for (String name : names) {
                String src = assetDir + "/" + name;
                String[] children = am.list(src);
                // Assets have no directory flag, so only a name with children counts as a folder.
                // An empty asset folder is opened as a file, and its failure makes the call return
                // false.
                if (children != null && children.length > 0) {
                    copyAssets(context, src, destDir + File.separator + name);
                } else {
                    InputStream in = am.open(src);
                    try {
                        copy(in, new File(destDir, name));
                    } finally {
                        // The asset stream is closed even when copy throws.
                        IoUtils.closeQuietly(in);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            ConsoleLogger.error(e);
            return false;
        }
    }

    /**
     * Looks through files and their sub-folders for names ending in one of the suffixes: file name
     * without the suffix -> path of its folder. A later file of the same name replaces an earlier.
     */
    public static HashMap<String, String> findFilesBySuffix(File[] files, String[] suffixes) {
        HashMap<String, String> found = new HashMap<String, String>();
        // Covers a folder whose listFiles returned null in the recursive call: it adds nothing.
        if (files == null) {
            return found;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Sub-folder results are merged as met, so a same-named file found later in
                // listFiles order replaces the earlier entry.
                found.putAll(findFilesBySuffix(f.listFiles(), suffixes));
            } else {
                String name = f.getName();
                // The first matching suffix wins. E.g. "a.tar.gz" with {".gz", ".tar.gz"} gives
                // key "a.tar", because ".gz" is tested first.
                for (String suffix : suffixes) {
                    if (name.endsWith(suffix)) {
                        found.put(name.substring(0, name.length() - suffix.length()), f.getParent());
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Unpacks the zip stream into destDir (created if needed). overwrite false keeps files that
     * are already there. The stream is not closed.
     */
    public static boolean unzip(InputStream in, File destDir, boolean overwrite) {
        try {
            // Not closed, because closing it would close the caller's stream.
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry entry;
            destDir.mkdirs();
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else if (overwrite || !out.exists()) {
                    out.getParentFile().mkdirs();
                    // copy stops when the ZipInputStream's read returns -1, which marks the end of
                    // the current entry, not of the whole archive.
                    copy(zin, out);
                }
                zin.closeEntry();
            }
            return true;
        } catch (Exception e) {
            ConsoleLogger.error(e);
            return false;
        }
    }

    private static void copy(InputStream in, File dest) throws IOException {
        // Creates or truncates dest. The input stream is left open for the caller, while out is
        // closed in finally even after a read error.
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
