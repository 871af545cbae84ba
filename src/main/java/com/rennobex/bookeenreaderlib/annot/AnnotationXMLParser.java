/*
 * Parses an annotation XML file with SAX during construction and builds an AnnotationSet from it.
 * The inner handler tracks open elements through boolean fields of the outer class and collects
 * character data into tmpValue. On each closing tag it stores that text into the set or the
 * current entry, depending on whether a publication, annotation or content element encloses it.
 * I/O, SAX and configuration errors are only logged, so the constructor returns normally and the
 * result may be partial.
 */
package com.rennobex.bookeenreaderlib.annot;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills an {@link AnnotationSet} object from an XML file
 */
public class AnnotationXMLParser {
	private final String TAG = "errorParser";
	/**
	 * Open-element flags shared with the handler; only publication, annotation, fragment and
	 * content are read to decide where text goes, and the rest are only set and cleared.
	 */
	private boolean publication, identifier, title, creator, date, annotation,
	target, fragment, text, content;
	final AnnotationSet currentSet = new AnnotationSet();
	/**
	 * Reset to empty at every start tag and set to null after each stored value.
	 */
	private String tmpValue = "";

	/**
	 * Instantiates a new parser for the passed XML file.
	 * @param inputXmlFile the XML file to parse
	 */
	public AnnotationXMLParser(File inputXmlFile){
		SAXParser saxParser;
		SAXParserFactory factory;
		XMLHandler hndl;

		try{
			factory = SAXParserFactory.newInstance();
			// Do not resolve external entities; ignored where the parser does not support it
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			saxParser = factory.newSAXParser();
			hndl = new XMLHandler();
			// The whole parse runs inside this call, and the handler writes into currentSet.
			saxParser.parse(inputXmlFile, hndl);
		} catch (IOException e) {
			Log.e(TAG, "XMLParserUpd" + e.getMessage());
		} catch (SAXException e) {
			Log.e(TAG, "XMLParserUpd" + e.getMessage());
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "XMLParserUpd" + e.getMessage());
		}
	}

	/**
	 * Gets the result object, parsed from the file.
	 * @return {@link AnnotationSet} object or <code>null</code> if parsing
	 * stopped inside an annotation.
	 */
	public AnnotationSet getResult(){
		// The annotation flag is still true only when parsing stopped between an annotation's
		// start and end tags.
		return annotation ? null : currentSet;
	}

	private class XMLHandler extends DefaultHandler {
		private static final String IDENTIFIER = "dc:identifier";
		private static final String TITLE = "dc:title";
		private static final String CREATOR = "dc:creator";
		private static final String DATE = "dc:date";
		private static final String ANNOTATION_SET = "annotationSet";
		private static final String PUBLICATION = "publication";
		private static final String ANNOTATION = "annotation";
		private static final String TARGET = "target";
		private static final String FRAGMENT = "fragment";
		private static final String TEXT = "text";
		private static final String CONTENT = "content";

		private List<AnnotationEntry> entries = new ArrayList<AnnotationEntry>();
		private AnnotationEntry currentEntry;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Matching uses the qualified name, so dc elements are recognized only with the dc
			// prefix exactly as in the constants.
			localName = qName;
			tmpValue = "";
			if (localName.equals(PUBLICATION)) {
				publication = true;
			} else if (localName.equals(IDENTIFIER)) {
				identifier = true;
			} else if (localName.equals(TITLE)) {
				title = true;
			} else if (localName.equals(CREATOR)) {
				creator = true;
			} else if (localName.equals(ANNOTATION)) {
				annotation = true;
				currentEntry = new AnnotationEntry();
			} else if (localName.equals(DATE)) {
				date = true;
			} else if (localName.equals(TARGET)) {
				target = true;
			} else if (localName.equals(FRAGMENT)) {
				fragment = true;
				currentEntry.setFragmentAttr(attributes);
			} else if (localName.equals(TEXT)) {
				text = true;
			} else if (localName.equals(CONTENT)) {
				content = true;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may deliver one text node in several calls, so chunks are appended rather than
			// assigned.
			tmpValue += new String(ch, start, length);
		}

		@Override
		public void endElement(String namespaceURI, String localName,
				String qName) throws SAXException {
			localName = qName;
			if (localName.equals(PUBLICATION)) {
				publication = false;
			} else if (localName.equals(IDENTIFIER)) {
				identifier = false;
				// An identifier inside publication belongs to the set; any other belongs to the
				// current annotation.
				if (publication) {
					currentSet.setDcIdentifier(tmpValue);
				} else {
					currentEntry.setAnnotIdentifier(tmpValue);
				}
				tmpValue = null;
			} else if (localName.equals(TITLE)) {
				title = false;
				currentSet.setDcTitle(tmpValue);
				tmpValue = null;
			} else if (localName.equals(CREATOR)) {
				creator = false;
				if (publication) {
					currentSet.setDcCreator(tmpValue);
				} else {
					currentEntry.setAnnotCreator(tmpValue);
				}
				tmpValue = null;
			} else if (localName.equals(ANNOTATION)) {
				annotation = false;
				entries.add(currentEntry);
			} else if (localName.equals(DATE)) {
				date = false;
				// Dates outside any annotation are dropped; inside one, a date within content is
				// the note's date and any other is the annotation's date.
				if (annotation) {
					if (content) {
						currentEntry.setContentDate(tmpValue);
					} else {
						currentEntry.setAnnotDate(tmpValue);
					}
				}
				tmpValue = null;
			} else if (localName.equals(TARGET)) {
				target = false;
			} else if (localName.equals(FRAGMENT)) {
				fragment = false;
			} else if (localName.equals(TEXT)) {
				text = false;
				// Text under fragment is the quoted passage and text under content is the note;
				// the two checks are independent.
				if (fragment) {
					currentEntry.setFragmentText(tmpValue);
				}
				if (content) {
					currentEntry.setContentText(tmpValue);
				}
				tmpValue = null;
			} else if (localName.equals(CONTENT)) {
				content = false;
			} else if (localName.equals(ANNOTATION_SET)) {
				// Entries reach the set only here, so a file that ends before annotationSet closes
				// leaves them out.
				currentSet.setAnnotations(entries);
			}
		}
	}
}
