/*
 * Builds a scrollable view tree from an XML layout file by running a SAX parser with a
 * LayoutParser handler, which is first given the saved field values from persistPath. A failure
 * while parsing or building gives an empty container instead of an exception.
 */
package com.rallano.octopus.sdk.ui.layout;

import android.content.Context;

import com.rallano.octopus.sdk.widget.ScrollContainer;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class LayoutInflater2 {

	/**
	 * Parses the layout file; an empty container is returned when parsing fails.
	 */
	public ScrollContainer inflate(Context context, String layoutpath, String persistPath) {

		ScrollContainer container = null;

		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			SAXParser parser = parserFactory.newSAXParser();
			LayoutParser layoutParser = new LayoutParser(context, persistPath);
			File inputFile = new File(layoutpath);

			parser.parse(inputFile, layoutParser);

			container = layoutParser.buildRoot();

		} catch (Exception e) {
			ConsoleLogger.debug("%s inflate exception >>>>>>%s", "octui#", e.getMessage());
			// The null second argument means this fallback container has no parser attached.
			container = new ScrollContainer(context, null);
		}

		return container;
	}

}
