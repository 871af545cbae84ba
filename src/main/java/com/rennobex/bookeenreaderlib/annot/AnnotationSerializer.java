/*
 * Turns an AnnotationSet into one XML string that the parser in this package reads back.
 * Publication-level dc metadata goes inside the publication element, and each entry is rendered
 * from a fixed template, all appended after the publication. Every value passes through escape
 * first. Elements whose value is null are left out, except the fragment's start and end
 * attributes, which are always written.
 */
package com.rennobex.bookeenreaderlib.annot;

import android.text.TextUtils;

/**
 * Writes {@link AnnotationSet} to a string
 * 
 */
public final class AnnotationSerializer {

	/**
	 * Tabs separate elements and no newlines are written; the first placeholder takes the
	 * publication metadata and the second takes all annotation elements.
	 */
	private final static String SET_TEMPLATE = "<annotationSet xmlns:xhtml=\"http://www.w3.org/1999/xhtml\""
			+ "\txmlns:dc=\"http://purl.org/dc/elements/1.1/\""
			+ "\txmlns=\"http://ns.adobe.com/digitaleditions/annotations\">"
			+ "\t<publication>%s</publication>"
			+ "\t%s</annotationSet>";

	/**
	 * Placeholders in order: annotation metadata, start, end, fragment text element, content
	 * children.
	 */
	private final static String ANNOTATION_TEMPLATE = "<annotation>"
			+ "\t%s"
			+ "\t<target>"
			+ "\t\t<fragment start=\"%s\" end=\"%s\">"
			+ "\t\t\t%s"
			+ "\t\t</fragment>"
			+ "\t</target>"
			+ "\t<content>"
			+ "\t\t%s"
			+ "\t</content></annotation>";

	private AnnotationSerializer() {
		// Nothing;
	}

	/**
	 * Writes {@link AnnotationSet} to a string
	 * 
	 * @param aSet the annotation set to write
	 * 
	 * @return String representation of the annotation set.
	 */
	public static String serialize(AnnotationSet aSet) {
		StringBuilder sb = new StringBuilder();

		if (aSet.getDcIdentifier() != null) {
			sb.append(String.format("<dc:identifier>%s</dc:identifier>",
					escape(aSet.getDcIdentifier())));
		}
		if (aSet.getDcTitle() != null) {
			sb.append(String.format("<dc:title>%s</dc:title>", escape(aSet.getDcTitle())));
		}
		if (aSet.getDcCreator() != null) {
			sb.append(String.format("<dc:creator>%s</dc:creator>",
					escape(aSet.getDcCreator())));
		}

		StringBuffer annotationsBuffer = new StringBuffer();
		for (AnnotationEntry anAnnotation : aSet.getAnnotations()) {
			StringBuilder aSb = new StringBuilder();
			if (anAnnotation.getAnnotIdentifier() != null) {
				aSb.append(String.format("<dc:identifier>%s</dc:identifier>",
						escape(anAnnotation.getAnnotIdentifier())));
			}
			if (anAnnotation.getAnnotDate() != null) {
				aSb.append(String.format("<dc:date>%s</dc:date>",
						escape(anAnnotation.getAnnotDate())));
			}
			if (anAnnotation.getAnnotCreator() != null) {
				aSb.append(String.format("<dc:creator>%s</dc:creator>",
						escape(anAnnotation.getAnnotCreator())));
			}

			// Without quoted text the fragment element is written with no child.
			String fragment = "";
			if (anAnnotation.getFragmentText() != null) {
				fragment = String.format("<text>%s</text>",
						escape(anAnnotation.getFragmentText()));
			}

			StringBuilder fragmentSb = new StringBuilder();
			// A dc:date inside content is what the parser stores as the content date, while one
			// before target becomes the annotation date.
			if (anAnnotation.getContentDate() != null) {
				fragmentSb.append(String.format("<dc:date>%s</dc:date>",
						escape(anAnnotation.getContentDate())));
			}
			if (anAnnotation.getContentText() != null) {
				fragmentSb.append(String.format("<text>%s</text>",
						escape(anAnnotation.getContentText())));
			}

			// A null location is rendered by String.format as the text null.
			String annotationString = String.format(ANNOTATION_TEMPLATE,
					aSb.toString(),
					escape(anAnnotation.getFragmentStartLocation()), escape(anAnnotation.getFragmentEndLocation()),
					fragment,
					fragmentSb.toString());
			annotationsBuffer.append(annotationString);
		}

		return String.format(SET_TEMPLATE, sb.toString(),
				annotationsBuffer.toString());
	}

	/**
	 * Escapes a value for XML text or a quoted attribute; null stays null.
	 */
	private static String escape(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

}
