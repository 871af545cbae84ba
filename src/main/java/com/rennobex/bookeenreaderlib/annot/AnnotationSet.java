/*
 * Holds a publication's identifier, title and creator strings plus its annotation entries behind
 * plain getters and setters. Only the annotation list gets special handling, so callers can add to
 * getAnnotations() without a null check.
 */
package com.rennobex.bookeenreaderlib.annot;

import java.util.ArrayList;
import java.util.List;

/**
 * A publication's metadata and its annotations; the annotation list is never null.
 */
public class AnnotationSet {

    private String dcIdentifier;
    private String dcTitle;
    private String dcCreator;
    /**
     * Starts as an empty ArrayList, and getAnnotations returns this same instance, so callers add
     * entries to it directly.
     */
    private List<AnnotationEntry> annotations = new ArrayList<AnnotationEntry>();

    public String getDcIdentifier() {
        return dcIdentifier;
    }

    public void setDcIdentifier(String value) {
        dcIdentifier = value;
    }

    public String getDcTitle() {
        return dcTitle;
    }

    public void setDcTitle(String value) {
        dcTitle = value;
    }

    public String getDcCreator() {
        return dcCreator;
    }

    public void setDcCreator(String value) {
        dcCreator = value;
    }

    public List<AnnotationEntry> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<AnnotationEntry> value) {
        // A null argument is replaced with a fresh empty list to keep the never-null rule; any
        // other list is stored as given, not copied.
        annotations = value == null ? new ArrayList<AnnotationEntry>() : value;
    }
}
