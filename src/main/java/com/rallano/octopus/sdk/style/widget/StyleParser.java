/*
 * A SAX handler that routes each XML element to the matching style object in a WidgetStyles.
 * Top-level widget elements hand their own attributes to their style. TextView and DropList also
 * record themselves in currentElement, so unrecognized elements after them go to the text styles
 * or the drop-down list. Their end tag clears that scope.
 */
package com.rallano.octopus.sdk.style.widget;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StyleParser extends DefaultHandler {

	private WidgetStyles styles;
	/**
	 * Holds TextView or DropList while one of them is open and null otherwise. Nesting is not
	 * tracked, so closing either one clears it.
	 */
	private String currentElement;
	
	public StyleParser(WidgetStyles styles) {
		this.styles = styles;
	}
	
	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Names match in any case. A TextView element's own attributes are not read; only its
		// children are.
		if ("TextView".equalsIgnoreCase(qName)) {
			currentElement = qName;
		} else if ("DropList".equalsIgnoreCase(qName)) {
			styles.dropListStyle.parse(attributes);
			currentElement = qName;
		} else if ("CheckBox".equalsIgnoreCase(qName)) {
			styles.checkBoxStyle.parse(attributes);
		} else if ("InputBox".equalsIgnoreCase(qName)) {
			styles.inputBoxStyle.parse(attributes);
		} else if ("FeedbackView".equalsIgnoreCase(qName)) {
			styles.feedbackStyle.parse(attributes);
		} else if ("Line".equalsIgnoreCase(qName)) {
			styles.lineStyle.parse(attributes);
		} else if ("Button".equalsIgnoreCase(qName)) {
			styles.buttonStyle.parse(attributes);
		} else {
			// Any other element is treated as a child of the TextView or DropList still open.
			parseChild(qName, attributes);
		}
    }
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Other end tags leave the scope as it is, so a CheckBox closing inside a TextView does
		// not end the TextView scope.
		if ("TextView".equalsIgnoreCase(qName) || "DropList".equalsIgnoreCase(qName)) {
			currentElement = null;
		}
	}
	
	private void parseChild(String name, Attributes attributes) {
		// With no scope open, currentElement is null, both checks are false and the element is
		// dropped.
		if ("TextView".equalsIgnoreCase(currentElement)) {
			styles.textStyles.parse(name, attributes);
		} else if ("DropList".equalsIgnoreCase(currentElement)) {
			styles.dropListStyle.parseElement(name, attributes);
		}
	}

}
