/*
 * SAX handler that turns layout XML into Android views. The first LinearLayout becomes the root,
 * and leaf elements are added to the current nested layout or else to the root. Buttons and form
 * fields are kept in lists. Form fields are prefilled from a name=value file read in the
 * constructor, and saveValues writes them back in that same format. Callers construct it, run it
 * through a SAX parser, then call buildRoot; saveValues, restoreValues and the getters act on what
 * the parse collected.
 */
package com.rallano.octopus.sdk.ui.layout;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rallano.octopus.sdk.ui.util.UiUtils;
import com.rallano.octopus.sdk.widget.ButtonItem;
import com.rallano.octopus.sdk.widget.CheckBoxItem;
import com.rallano.octopus.sdk.widget.DividerElement;
import com.rallano.octopus.sdk.widget.DropList;
import com.rallano.octopus.sdk.widget.FormItem;
import com.rallano.octopus.sdk.widget.ImageElement;
import com.rallano.octopus.sdk.widget.InputElement;
import com.rallano.octopus.sdk.widget.LinearElement;
import com.rallano.octopus.sdk.widget.LinkElement;
import com.rallano.octopus.sdk.widget.ScrollContainer;
import com.rallano.octopus.sdk.widget.TextElement;
import com.rallano.octopus.sdk.widget.XmlViewBuilder;
import com.rallano.octopus.sdk.util.FileUtils;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LayoutParser extends DefaultHandler {

	private Context context;

	private List<FormItem> widgets = new ArrayList<FormItem>();
	/**
	 * Maps a field name to its saved text. It is filled once in the constructor, is never null,
	 * and is empty when no file could be read.
	 */
	private Map<String, String> persisted;

	/**
	 * Only one nesting level is tracked. A LinearLayout opened while this is null becomes it;
	 * deeper LinearLayouts are added to it without replacing it; and any LinearLayout end tag
	 * clears it. For root > A > B, the children of B land in A, and the siblings after B's end tag
	 * land in root.
	 */
	private ViewGroup currentParent;

	private LinearLayout root;

	/**
	 * Reset at each LinearLayout start and set by any leaf element. It tells whether a leaf
	 * followed the most recent LinearLayout start tag, not whether the whole layout has any
	 * leaves.
	 */
	private boolean widgetsAdded;

	/**
	 * Created only when the first Button appears, so getButtons returns null for a layout with no
	 * buttons.
	 */
	private List<ButtonItem> buttons;

	public LayoutParser(Context context, String persistPath) {
		this.context = context;
		this.persisted = loadPersisted(persistPath);
	}

	// External entities are never loaded.
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Every external entity resolves to an empty stream, so a DTD or entity reference adds no
		// content.
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		ConsoleLogger.debug("%s startElement >>>>>" + qName, "octui#");
		if ("LinearLayout".equalsIgnoreCase(qName)) {
			widgetsAdded = false;
			// create a new LinearElement,
			LinearElement mTmpLinear = new LinearElement(context, atts);
			// check if the root has been created.
			if (this.root == null) {
				// if the root is still null, the element is the root of the whole layout
				this.root = (LinearLayout) mTmpLinear.createView();
				// set the layout param.
				root.setLayoutParams(mTmpLinear.getLayoutParams());
			} else {
				if (currentParent == null) {
					ConsoleLogger.debug("%s mTmpParent == null >>>>>" + qName, "octui#");
					// if the mTmpParent is null and root is not null, the LinearLayout is a independent
					// LinearLayout, use the LinearLayout as the tmp parent,
					if (mTmpLinear.createView() instanceof ViewGroup) {
						currentParent = (ViewGroup) mTmpLinear.createView();
					}
					// and add the mTmpLinear to the root layout.
					root.addView(mTmpLinear.createView(), mTmpLinear.getLayoutParams());
				} else {
					// currentParent !=null, add the LinearLayout to the currentParent.
					ConsoleLogger.debug("%s mTmpParent.addView >>>>>" + qName, "octui#");
					currentParent.addView(mTmpLinear.createView(), mTmpLinear.getLayoutParams());
				}

			}
		} else if ("TextView".equalsIgnoreCase(qName)) {
			this.widgetsAdded = true;
			TextElement mTmpStaticText = new TextElement(context, atts);
			// Before any LinearLayout has opened, root is null and addView throws, which ends the
			// parse with an exception.
			addToParent(currentParent == null ? root : currentParent, mTmpStaticText);
		} else if ("Link".equalsIgnoreCase(qName)) {
			this.widgetsAdded = true;
			LinkElement mTmpLinkView = new LinkElement(context, atts);
			addToParent(currentParent == null ? root : currentParent, mTmpLinkView);
		} else if ("InputBox".equalsIgnoreCase(qName)) {
			this.widgetsAdded = true;
			InputElement mTmpInputBox = new InputElement(context, atts);
			addToParent(currentParent == null ? root : currentParent, mTmpInputBox);
			// Only the three form field types are added to widgets and looked up in persisted,
			// keyed by their name.
			this.widgets.add(mTmpInputBox);

			if (this.persisted.containsKey(mTmpInputBox.getName())) {
				String value = this.persisted.get(mTmpInputBox.getName());
				ConsoleLogger.debug("%s InputBox hit persist {%s == %s}", "octui#", mTmpInputBox.getName(), value);
				((EditText) mTmpInputBox.createView()).setText(value);
			}
		} else if ("Droplist".equalsIgnoreCase(qName)) {
			this.widgetsAdded = true;
			DropList mTmpDropList = new DropList(context, atts);
			addToParent(currentParent == null ? root : currentParent, mTmpDropList);
			this.widgets.add(mTmpDropList);
			if (persisted.containsKey(mTmpDropList.getName())) {
				String value = this.persisted.get(mTmpDropList.getName());
				ConsoleLogger.debug("%s Droplist hit persist {%s == %s}", "octui#", mTmpDropList.getName(), value);
				// A result of -1 leaves the list on its default selection.
				int index = UiUtils.parseInt(value);
				if (-1 != index) {
					mTmpDropList.setSelectedIndex(index);
				}
			}
		} else if ("CheckBox".equalsIgnoreCase(qName)) {
			this.widgetsAdded = true;
			CheckBoxItem mTmpCheckBox = new CheckBoxItem(context, atts);
			addToParent(currentParent == null ? root : currentParent, mTmpCheckBox);
			widgets.add(mTmpCheckBox);
			if (this.persisted.containsKey(mTmpCheckBox.getName())) {
				String value = this.persisted.get(mTmpCheckBox.getName());
				ConsoleLogger.debug("%s CheckBox hit persist {%s == %s}", "octui#", mTmpCheckBox.getName(), value);
				// Only the exact text 1 checks the box; any other saved value, including an empty
				// one, unchecks it.
				mTmpCheckBox.setChecked("1".equals(value));
			}

		} else if ("ImageView".equalsIgnoreCase(qName)) {
			this.widgetsAdded = true;
			ImageElement mTmpImageView = new ImageElement(context, atts);
			addToParent(currentParent == null ? root : currentParent, mTmpImageView);
		} else if ("Line".equalsIgnoreCase(qName)) {
			this.widgetsAdded = true;
			DividerElement mTmpLine = new DividerElement(context, atts);
			addToParent(currentParent == null ? root : currentParent, mTmpLine);
		} else if ("Button".equalsIgnoreCase(qName)) {
			this.widgetsAdded = true;
			if (buttons == null) {
				buttons = new ArrayList<ButtonItem>();
			}
			ButtonItem mTmpButton = new ButtonItem(context, atts);
			buttons.add(mTmpButton);
			addToParent(currentParent == null ? root : currentParent, mTmpButton);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("LinearLayout".equalsIgnoreCase(qName)) {
			currentParent = null;
		}
	}

	private void addToParent(ViewGroup parent, XmlViewBuilder elem) {
		parent.addView(elem.createView(), elem.getLayoutParams());
	}

	/***
	 * Get the final root container
	 * 
	 */
	public ScrollContainer buildRoot() {
		// The handler itself is passed to the container. If no LinearLayout was parsed, the
		// container has no content set.
		ScrollContainer container = new ScrollContainer(context, this);
		if (root != null) {
			container.setContent(root);
		}
		return container;
	}

	public void saveValues(String persistPath) throws Exception {
		// With no form fields the file is left untouched, so earlier saved values stay in it.
		if (widgets.size() == 0) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		for (FormItem widget : widgets) {
			// Values are trimmed and written one name=value pair per line. A value containing = or
			// a line break will not read back as written, because loadPersisted drops lines that
			// split into more than two parts or contain no =.
			String value = widget.getValue().trim();
			sb.append(widget.getName()).append("=").append(value).append("\n");
		}
		ConsoleLogger.debug("%s saveOctWidgetValues >>>> \n %s", "octui#", sb.toString());
		writeFile(persistPath, sb.toString());
	}

	private void writeFile(String path, String content) throws Exception {
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}

			// FileWriter without append replaces the whole file, so fields no longer in the layout
			// lose their saved values.
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
				bw.write(content);
				bw.flush();
			}
		} catch (Exception e) {
			throw e;
		}
	}

	// reads the persisted name=value pairs
	private Map<String, String> loadPersisted(String persistPath) {
		Map<String, String> persisted = new HashMap<String, String>();
		// A null or empty path, or one that FileUtils.exists rejects, gives an empty map. A read
		// error midway keeps the pairs read so far.
		if (!TextUtils.isEmpty(persistPath) && FileUtils.exists(persistPath)) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(persistPath)))) {
				String line = null;

				while ((line = br.readLine()) != null) {
					if (line.contains("=")) {
						// String.split drops trailing empty strings. So "name=" gives one part and
						// maps name to "", "name=x" gives two parts, and "name=a=b" gives three
						// and is skipped. A repeated name keeps its last value.
						String[] split = line.split("=");
						if (split.length == 1) {
							persisted.put(split[0], "");
						} else if (split.length == 2) {
							persisted.put(split[0], split[1]);
						}
					}
				}
			} catch (Exception e) {
				ConsoleLogger.error(e);
			}
		}
		return persisted;
	}

	public void restoreValues() {
		// Each tracked form field restores its own state, in document order.
		for (FormItem formItem : widgets) {
			formItem.restoreState();
		}
	}

	public List<ButtonItem> getButtons() {
		return buttons;
	}

	public boolean hasWidgets() {
		return widgetsAdded;
	}

}
