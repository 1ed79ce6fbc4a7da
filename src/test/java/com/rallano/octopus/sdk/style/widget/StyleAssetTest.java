/*
 * Checks that the style sheet in src/main/assets, parsed by StyleParser into WidgetStyles, loads
 * the drop-list arrow and tick images and two check box images that differ. The assets are first
 * zipped into an APK-like file and added to the application's AssetManager, then parsed, and the
 * resulting styles are inspected directly.
 */
package com.rallano.octopus.sdk.style.widget;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StyleAssetTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    @SuppressWarnings("deprecation")
    public void styleAssetLoadsTheFourDrawablesWithDistinctCheckStates() throws Exception {
        // Robolectric takes app assets only from a built resource APK: src/main/assets is zipped
        // as one and added to the application's AssetManager, as the host APK would carry it.
        File apk = tmp.newFile("assets.apk");
        Path root = Paths.get("src/main");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
             Stream<Path> files = Files.walk(root.resolve("assets"))) {
            // The cast lets a for loop walk the filtered stream through its iterator, and only
            // regular files are zipped.
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to src/main, so they start with assets/ as in an APK,
                // and they use forward slashes whatever the platform's separator.
                zip.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(p));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // addAssetPath is deprecated, hence the suppression on the method.
        app.getAssets().addAssetPath(apk.getPath());

        // What StyleManager.init does with the host's Context.
        WidgetStyles styles = new WidgetStyles(app);
        SAXParserFactory.newInstance().newSAXParser()
                .parse(app.getAssets().open("oct_style/oct_style.xml"), new StyleParser(styles));

        assertNotNull(styles.dropListStyle.arrowDrawable);
        assertNotNull(styles.dropListStyle.dropDownStyle.tickDrawable);
        CheckBoxStyle box = styles.checkBoxStyle;
        // Comparing the centre pixel of both bitmaps shows the checked and unchecked images are
        // different pictures.
        int mid = box.checkedDrawable.getIntrinsicWidth() / 2;
        assertNotEquals(box.checkedDrawable.getBitmap().getPixel(mid, mid),
                box.uncheckedDrawable.getBitmap().getPixel(mid, mid));
    }
}
