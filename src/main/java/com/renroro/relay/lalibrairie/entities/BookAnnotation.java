/*
 * Pairs an AnnotationEntry with the page number it ends on, both fixed by the constructor and
 * exposed only through getters.
 */
package com.renroro.relay.lalibrairie.entities;

import com.rennobex.bookeenreaderlib.annot.AnnotationEntry;

/**
 * An annotation with the 0-based page it ends on.
 */
public class BookAnnotation {
	private AnnotationEntry annotationEntry;
	private int page;

	public BookAnnotation(AnnotationEntry annotationEntry, int page) {
		this.annotationEntry = annotationEntry;
		this.page = page;
	}

	public AnnotationEntry getAnnotationEntry() {
		return annotationEntry;
	}

	public int getPage() {
		return page;
	}
}
