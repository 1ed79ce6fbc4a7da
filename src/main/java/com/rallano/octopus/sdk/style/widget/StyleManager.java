/*
 * Provides one process-wide holder of the widget styles. init builds WidgetStyles with its
 * defaults. If the asset oct_style/oct_style.xml can be opened, init runs it through a SAX parser,
 * with StyleParser writing straight into those styles. getStyles returns null until init has run.
 */
package com.rallano.octopus.sdk.style.widget;

import android.content.Context;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.util.IoUtils;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class StyleManager {

	/**
	 * Declared volatile so the double-checked lock in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile StyleManager instance;
	private WidgetStyles styles;
	
	private StyleManager() {
	}
	
	public static StyleManager getInstance() {
		if (instance == null) {
			synchronized (StyleManager.class) {
				if (instance == null) {
					instance = new StyleManager();
				}
			}
		}
		
		return instance;
	}
	
	public void init(Context context) {
		// Only the first call does any work. Later calls, even with another Context, keep the
		// styles already built.
		if (styles == null) {
			styles = new WidgetStyles(context);
			InputStream in = openStyleStream(context) ;
			// When the asset cannot be opened, the error is logged and the styles keep their
			// built-in defaults.
			if (in != null) {
				parseStream(in);
				IoUtils.closeQuietly(in);
			}
		}
	}
	
	private InputStream openStyleStream(Context context) {
		InputStream in = null;
		try {
			in = context.getAssets().open("oct_style/oct_style.xml");
		} catch (Exception e) {
			ConsoleLogger.error(e);
		}
		
		return in;
	}
	
	private void parseStream(InputStream in) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
	        SAXParser parser = factory.newSAXParser();
			// A parse error is logged and ends parsing, but values applied before the error stay
			// in place.
			parser.parse(in, new StyleParser(styles));
		} catch (Exception e) {
			ConsoleLogger.error(e);
		}
	}
	
	public WidgetStyles getStyles() { 
		return styles;
	}
}
