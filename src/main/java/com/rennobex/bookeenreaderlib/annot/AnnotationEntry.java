/*
 * Holds one annotation's metadata, its target fragment (start and end locations plus quoted text)
 * and an optional note, and works out its kind from which of these are set. The XML parser fills
 * entries through the setters, and the serializer reads them back through the getters. Setting one
 * location through its setter also fills the other location when that one is still null.
 */
package com.rennobex.bookeenreaderlib.annot;

import org.xml.sax.Attributes;

/**
 * Represents highlight target, its surrounding content etc.
 */
public class AnnotationEntry {

    public enum AnnotationType {
        BOOKMARK, HIGHLIGHT, COMMENT, UNKNOWN
    }

    private String annotCreator = null;
    private String annotDate = null;
    private String annotIdentifier = null;
    private String contentDate = null;
    private String contentText = null;
    private String fragmentText = null;
    private String fragmentEnd = null;
    private String fragmentStart = null;

    public void setAnnotCreator(String value) {
        annotCreator = value;
    }

    public void setAnnotDate(String value) {
        annotDate = value;
    }

    public void setAnnotIdentifier(String value) {
        annotIdentifier = value;
    }

    public void setContentDate(String value) {
        contentDate = value;
    }

    public void setContentText(String value) {
        contentText = value;
    }

    /**
     * Reads the fragment element's attributes by local name and keeps only start and end. Unlike
     * the location setters, it does not fill in a missing bound.
     */
    void setFragmentAttr(Attributes attrs) {
        for (int i = 0; i < attrs.getLength(); i++) {
            String tmp = attrs.getLocalName(i);
            if (tmp.equals("start")) {
                fragmentStart = attrs.getValue(i);
            } else if (tmp.equals("end")) {
                fragmentEnd = attrs.getValue(i);
            }
        }
    }

    public void setFragmentText(String value) {
        fragmentText = value;
    }
    
    /**
     * If no start is known yet, the end also becomes the start. For example, setting only end "x"
     * gives start "x" and end "x", which classifies as a bookmark.
     */
    public void setFragmentEndLocation(String value) {
    	fragmentEnd = value;
    	if (fragmentStart == null) {
    		fragmentStart = value;
    	}
    }
    
    public void setFragmentStartLocation(String value) {
    	fragmentStart = value;
    	if (fragmentEnd == null) {
    		fragmentEnd = value;
    	}
    }

    public String getAnnotCreator() {
        return annotCreator;
    }

    public String getAnnotDate() {
        return annotDate;
    }

    public String getAnnotIdentifier() {
        return annotIdentifier;
    }

    public String getContentDate() {
        return contentDate;
    }

    public String getContentText() {
        return contentText;
    }

    public String getFragmentEndLocation() {
        return fragmentEnd;
    }

    public String getFragmentStartLocation() {
        return fragmentStart;
    }

    public String getFragmentText() {
        return fragmentText;
    }
    
    /**
     * Copies field by field; all fields are immutable Strings, so the copy shares no mutable state
     * with this entry.
     */
    public AnnotationEntry copy() {
    	AnnotationEntry copy = new AnnotationEntry();
    	
    	copy.annotCreator = annotCreator;
    	copy.annotDate = annotDate;
    	copy.annotIdentifier = annotIdentifier;
    	copy.contentDate = contentDate;
    	copy.contentText = contentText;
    	copy.fragmentText = fragmentText;
    	copy.fragmentEnd = fragmentEnd;
    	copy.fragmentStart = fragmentStart;
    	
    	return copy;
    }

    /**
     * Checks in priority order: any content text makes a COMMENT even when locations are set,
     * equal start and end make a BOOKMARK, and two different non-null locations make a HIGHLIGHT.
     * For example, start "a", end "b" and no note gives HIGHLIGHT.
     */
    public AnnotationType getAnnotationType() {
    	return contentText != null ? AnnotationType.COMMENT
    			: (fragmentStart != null && fragmentStart.equals(fragmentEnd)) ? AnnotationType.BOOKMARK
    					: (fragmentStart != null && fragmentEnd != null) ? AnnotationType.HIGHLIGHT
    							: AnnotationType.UNKNOWN;
    }
    
}
