/*
 * Tests LayoutInflater2, which builds a scrolling settings page from a layout XML file and an
 * optional values file, together with the page's submit and reset. Each test writes its layout to
 * a temporary folder and inflates it into a fresh activity, with StyleManager initialised
 * beforehand. It then finds widgets by type and text to edit them. submit writes one name=value
 * line per named widget, in layout order, which the tests read back.
 */
package com.rallano.octopus.sdk.ui.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rallano.octopus.sdk.style.widget.StyleManager;
import com.rallano.octopus.sdk.widget.ScrollContainer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LayoutInflater2Test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        StyleManager.getInstance().init(activity);
    }

    private String write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        // The text is only compared when one is given, and then the match must be a TextView; the
        // search is depth-first and returns the first hit.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private ScrollContainer inflate(String layout, String values) {
        ScrollContainer page = new LayoutInflater2().inflate(activity, layout, values);
        // Setting the page as the content view attaches it, so clicks and the drop-list popup
        // work.
        activity.setContentView(page);
        return page;
    }

    @Test
    public void settingsAreSavedReadBackAndReset() throws Exception {
        String layout = write("script_setting.xml", "<LinearLayout orientation=\"vertical\" width=\"match_parent\">\n"
                + "<LinearLayout><TextView text=\"Speed\"/><InputBox name=\"speed\" text=\"10\" type=\"0\" width=\"80\"/></LinearLayout>\n"
                + "<LinearLayout><TextView text=\"Mode\"/><Droplist name=\"mode\" list=\"Easy|Normal|Hard\" listindex=\"1\"/></LinearLayout>\n"
                + "<CheckBox name=\"auto\" label=\"Auto revive\" value=\"1\"/>\n<Line/>\n<Button name=\"ok\" text=\"OK\"/>\n</LinearLayout>");
        String values = new File(tmp.getRoot(), "main.value").getPath();

        ScrollContainer page = inflate(layout, values);
        assertTrue(page.canSubmit());
        // Surrounding spaces are trimmed on save, so " 25 " gives speed=25.
        find(page, EditText.class, null).setText(" 25 ");
        ((View) find(page, TextView.class, "Auto revive").getParent()).performClick();
        ((View) find(page, TextView.class, "Normal").getParent()).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // Hard is at index 2 in Easy|Normal|Hard, hence mode=2.
        find(popup.getContentView(), TextView.class, "Hard").performClick();
        page.submit(values);
        assertEquals("speed=25\nmode=2\nauto=0\n", read(values));

        // Inflating with the same values file shows the saved values instead of the layout's
        // defaults.
        ScrollContainer again = inflate(layout, values);
        assertEquals("25", find(again, EditText.class, null).getText().toString());
        again.submit(tmp.getRoot() + "/copy.value");
        assertEquals(read(values), read(tmp.getRoot() + "/copy.value"));

        // reset puts the layout defaults back into the widgets but leaves the file alone; only the
        // next submit writes 10, 1 and 1.
        again.reset();
        assertEquals("speed=25\nmode=2\nauto=0\n", read(values));
        again.submit(values);
        assertEquals("speed=10\nmode=1\nauto=1\n", read(values));
    }

    @Test
    public void droplistWithoutListKeepsTheRestOfThePage() throws Exception {
        String layout = write("nolist.xml", "<LinearLayout><Droplist name=\"mode\"/><InputBox name=\"a\" text=\"1\"/></LinearLayout>");
        String values = new File(tmp.getRoot(), "nolist.value").getPath();
        // A Droplist with no list submits 0, and the InputBox after it is still built; with a null
        // values file, only the layout defaults apply.
        inflate(layout, null).submit(values);
        assertEquals("mode=0\na=1\n", read(values));
    }

    @Test
    public void widgetBeforeFirstLinearLayoutGivesEmptyPage() throws Exception {
        // The TextView comes before any LinearLayout, so the whole page is dropped, not just that
        // widget.
        String layout = write("bad.xml", "<Page><TextView text=\"early\"/><LinearLayout><InputBox name=\"a\"/></LinearLayout></Page>");
        ScrollContainer page = inflate(layout, null);
        assertTrue(page.isEmpty());
        assertEquals(0, page.getChildCount());
        assertFalse(page.canSubmit());
    }
}
