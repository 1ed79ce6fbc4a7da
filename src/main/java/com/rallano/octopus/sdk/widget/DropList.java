/*
 * Provides a drop-down form field: a header row shows the selected item's text and an arrow, and a
 * click opens a full-window popup listing the items. The items come from a '|'-separated "list"
 * attribute and the initial selection from "listindex". A tapped TextView in ListPanel reports its
 * text through ItemSelectListener.onSelect to the header, which updates its label and index.
 * getValue reports that index as a string, and restoreState returns to the parsed index.
 */
package com.rallano.octopus.sdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.xml.sax.Attributes;

import com.rallano.octopus.sdk.engine.UIManager;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.style.widget.DropDownItemStyle;
import com.rallano.octopus.sdk.style.widget.DropListStyle;
import com.rallano.octopus.sdk.style.widget.StyleManager;
import com.rallano.octopus.sdk.ui.util.UiUtils;

public class DropList extends XmlViewBuilder implements FormItem {
	/**
	 * The index as parsed from "listindex", before clamping; restoreState clamps it again through
	 * setSelectedIndex.
	 */
	private String savedIndex;
	private DropListHeader header;

	public DropList(Context context, Attributes attributes) {
		super(attributes);
		DropListStyle itemStyle = StyleManager.getInstance().getStyles().dropListStyle;

		header = new DropListHeader(context, itemStyle);
		parseAttributes();
	}

	public void parseAttributes() {
		int index = 0;
		int len = attributes.getLength();
		for (int i = 0; i < len; i++) {
			String qName = attributes.getQName(i);
			String value = attributes.getValue(i);
			if ("list".equalsIgnoreCase(qName)) {
				setItems(value);
			} else if ("listindex".equalsIgnoreCase(qName)) {
				index = UiUtils.parseInt(value);
			} else {
	            applyAttribute(header, qName, value);
			}
		}
		// The selection is applied after the loop so the item count is known, whatever order
		// "list" and "listindex" appear in. Example: listindex="5" with three items selects 0,
		// while savedIndex stays "5", so restoring also yields 0.
		setSelectedIndex(index);
		savedIndex = String.valueOf(index);
	}

	private void setItems(String items) {
		// A missing or empty list leaves the header's empty array in place.
		if (TextUtils.isEmpty(items))
			return;
		String[] itemList = null;
		// The pipe is escaped because split takes a regex. "a|b|c" gives three items; as with any
		// String.split, trailing empty parts are dropped, so "a|b|" gives two.
		if (items.contains("|")) {
			itemList = items.split("\\|");
		} else {
			itemList = new String[] { items };
		}
		header.setItems(itemList);
	}

	@Override
	public View createView() {
		return header;
	}

	@Override
	public String getValue() {
		return String.valueOf(header.getSelectedIndex());
	}

	@Override
	public void restoreState() {
		this.setSelectedIndex(UiUtils.parseInt(savedIndex));
	}

	@Override
	public String getName() {
		return nameValue;
	}

	public void setSelectedIndex(int index) {
		if (null != header) {
			// Out-of-range indexes, negatives included, fall back to the first item.
			if (index < 0 || index >= header.getItemCount()) {
				index = 0;
			}
			header.setSelectedIndex(index);
		}
	}

	/**
	 * The header view: it holds the items and the selected index, draws the label and arrow, and
	 * owns the popup, which it creates on the first click.
	 */
	class DropListHeader extends RelativeLayout implements View.OnClickListener, ItemSelectListener {
		private ImageView arrow;
		private TextView label;
		private PopupWindow popup;
		private ListPanel panel;
		private String[] items = new String[0];
		private int selectedIndex;
		private DropListStyle style;

		public DropListHeader(Context context, DropListStyle style) {
			super(context);
			this.style = style;
			initViews();
			setOnClickListener(this);
		}

		private void initViews() {
			label = new TextView(getContext());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(CENTER_VERTICAL);
			params.addRule(ALIGN_PARENT_LEFT);
			label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			label.setTextColor(style.textColor);
			label.setTextSize(style.textSize);
			label.setSingleLine(true);
			addView(label, params);

			arrow = new ImageView(getContext());
			LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowParams.addRule(CENTER_VERTICAL);
			arrowParams.addRule(ALIGN_PARENT_RIGHT);
			arrowParams.leftMargin = style.padding;
			arrowParams.width = style.getArrowWidth();
			arrowParams.height = style.getArrowHeight();

			addView(arrow, arrowParams);
			arrow.setImageDrawable(style.arrowDrawable);
		}

		/**
		 * Writes the enclosing DropList's layoutParams, not this layout's own, sizing the field to
		 * the measured text plus the arrow and padding. Example: text 120 px wide, an arrow of 24
		 * and padding of 8 give a width of 152.
		 */
		public void updateLabel(String text) {
			label.setText(text);

			int[] part = UiUtils.measureText(label.getPaint(), text);
			layoutParams.width = part[0] + style.getArrowWidth() + style.padding;
			layoutParams.height = LayoutParams.WRAP_CONTENT;

			ConsoleLogger.debug("%s OctDropList.this.mLayoutParams = [%d,%d]", "octui#",
					layoutParams.width, layoutParams.height);
			this.requestLayout();
		}

		public void setItems(String[] items) {
			this.items = items;
		}

		public int getItemCount() {
			return null != items ? items.length : 0;
		}

		public void setSelectedIndex(int index) {
			selectedIndex = index;
			// A list without items (no or an empty "list") keeps an empty label.
			if (selectedIndex < getItemCount()) {
				updateLabel(items[selectedIndex]);
			}
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		@Override
		public void onClick(View v) {
			if (null == popup) {
				createPopup();
			}
			// The popup and its panel are built once, from the items present at the first click,
			// and reused afterwards; each opening moves the tick to the current selection.
			popup.showAtLocation(this, Gravity.CENTER, 0, 0);
			panel.highlight(selectedIndex);
		}

		private void createPopup() {
			panel = new ListPanel(mContext, items, style.dropDownStyle, this);

			int windowWidth = UIManager.getInstance().getWidth(getContext());
			int windowHeight = UIManager.getInstance().getHeight(getContext());
			// The popup covers the whole window with a translucent backdrop and is focusable (last
			// argument); the panel centers the list inside it.
			popup = new PopupWindow(panel, windowWidth, windowHeight, true);
			popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55000000")));
			popup.setOutsideTouchable(true);
			// The panel keeps the popup so that PopupDismissListener can close it.
			panel.setPopup(popup);
		}

		@Override
		public void onSelect(String item) {
			updateLabel(item);
			popup.dismiss();
			// The index is recovered by text equality, so with duplicate texts the first match
			// wins.
			for (int i = 0; i < items.length; i++) {
				if (item.equals(items[i])) {
					selectedIndex = i;
					break;
				}
			}
		}

	}

	interface ItemSelectListener {
		void onSelect(String item);
	}

	/**
	 * The popup content: a centered ScrollView holding one row per item, each row followed by a
	 * divider, sized by populate.
	 */
	class ListPanel extends LinearLayout implements android.view.View.OnClickListener {
		private ArrayList<TextView> items;
		public ListPanel(Context context, String[] itemTexts, DropDownItemStyle theme, ItemSelectListener listener) {
			super(context);
			items = new ArrayList<TextView>();
			this.context = context;
			this.theme = theme;
			this.listener = listener;
			// This caps the list height at 80% of the window height.
			maxHeight = (int) (UIManager.getInstance().getHeight(getContext()) * 0.8F);
			scroll = new ScrollView(context);
			scroll.setBackgroundDrawable(new PaintDrawable(theme.bgColor));
			content = new LinearLayout(context);
			content.setOrientation(VERTICAL);
			content.setGravity(Gravity.CENTER);
			scroll.addView(content);
			// populate must run after maxHeight is set, since it caps the height with it, and
			// before the layout params below, which use the width and height it computes.
			populate(itemTexts);
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(width, height);
			lps.gravity = Gravity.CENTER;
			setGravity(Gravity.CENTER);
			addView(scroll, lps);
			// Touch events delivered to the panel itself dismiss the popup.
			setOnTouchListener(new PopupDismissListener(this, DropList.this));
		}

		private int width;
		private int height;
		private int maxHeight;
		private Context context;
		public DropDownItemStyle theme;
		private LinearLayout content;
		private ScrollView scroll;
		private ItemSelectListener listener;
		PopupWindow popup;

		private void populate(String[] items) {
			LinearLayout.LayoutParams itemParams = itemParams();
			LinearLayout.LayoutParams dividerParams = dividerParams();
			for (String item : items) {
				View view = createItem(item);
				content.addView(view, itemParams);

				View divider = createDivider();
				content.addView(divider, dividerParams);
			}
			// Two extra rows of room. For example, (40 + 1) * (5 + 2) = 287 px, capped at
			// maxHeight.
			height = (theme.itemMinHeight + theme.dividerHeight) * (items.length + 2);
			if (height >= maxHeight) {
				height = maxHeight;
			}
			// The width is fixed by the theme, whatever the lengths of the texts.
			width = theme.itemMaxWidth;
		}

		private LinearLayout.LayoutParams itemParams() {
			return new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, theme.itemMinHeight);
		}

		private LinearLayout.LayoutParams dividerParams() {
			return new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, theme.dividerHeight);
		}

		/**
		 * Each TextView is wrapped in a RelativeLayout so HighlightTouchListener can color the
		 * whole row while the text keeps its padding.
		 */
		private RelativeLayout createItem(String text) {
			RelativeLayout item = new RelativeLayout(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = theme.itemPadding;
			params.rightMargin = theme.itemPadding;
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			TextView tv = createTextView(item, text);
			item.addView(tv, params);
			return item;
		}

		private TextView createTextView(RelativeLayout layout, String text) {
			TextView textView = new TextView(context);
			textView.setText(text);
			textView.setTextColor(theme.itemTextColor);
			textView.setTextSize(theme.itemTextSize);
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textView.setSingleLine(true);
			textView.setOnClickListener(this);
			textView.setOnTouchListener(new HighlightTouchListener(this, layout));
			// TextViews are stored in creation order, so a list position matches the item index
			// that highlight uses.
			items.add(textView);
			return textView;
		}

		private View createDivider() {
			View divider = new View(context);
			divider.setBackgroundColor(theme.dividerColor);
			return divider;
		}

		/**
		 * Shows the tick on entry i and clears it everywhere else; an index outside the list
		 * clears every tick.
		 */
		public void highlight(int i) {
			int count = items.size();
			for (int j = 0; j < count; j++) {
				if (j == i) {
					items.get(j).setCompoundDrawablesWithIntrinsicBounds(null, null, theme.tickDrawable, null);
				} else {
					items.get(j).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
			}

		}

		@Override
		public void onClick(View v) {
			// Only the item TextViews register this listener, so the cast holds; the item's text
			// is reported, not its position.
			TextView item = (TextView) v;
			listener.onSelect(item.getText().toString());
		}

		public void setPopup(PopupWindow p) {
			popup = p;
		}
	}
}
