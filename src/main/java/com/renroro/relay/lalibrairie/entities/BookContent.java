/*
 * Holds one table-of-contents entry: a title, nesting level, page, bookmark string, three separate
 * annotation counters and an optional list of annotations. Values come in through the constructor
 * or setters and are read back unchanged, with no checks. The annotation list is the only field
 * the constructor leaves unset.
 */
package com.renroro.relay.lalibrairie.entities;

import java.util.List;

/**
 * Table-of-contents entry for one chapter. RenroroSeekbar creates these with all three annotation
 * counts at 0 and uses only the title and page to look up chapters.
 */
public class BookContent {
	private String chapterTitle;
	private int level;
	private int annotationCount1;
	private int annotationCount2;
	private int annotationCount3;
	private String bookmark;
	/**
	 * Has a getter but no setter, so it is fixed once constructed; RenroroSeekbar compares it
	 * against the seek bar progress to pick a chapter.
	 */
	private int page;
	
	/**
	 * Not filled by the constructor, so getChapterAnnotationList returns null until
	 * setChapterAnnotationList runs; the setter stores the caller's list reference itself.
	 */
	private List<BookAnnotation> chapterAnnotationList;
	    
	
	/**
	 * Stores every argument as given with no range checks, so negative levels, counts or pages
	 * pass through unchanged.
	 */
	public BookContent(String chapterTitle, int level, int annotationCount1, int annotationCount2, int annotationCount3, String bookmark, int page) {
		super();
		this.chapterTitle = chapterTitle;
		this.level = level;
		this.annotationCount1 = annotationCount1;
		this.annotationCount2 = annotationCount2;
		this.annotationCount3 = annotationCount3;
		this.bookmark = bookmark;
		this.page = page;
	}
	
	public String getChapterTitle() {
		return chapterTitle;
	}
	
	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
	}
	
	public int getAnnotationCount1() {
		return annotationCount1;
	}
	public void setAnnotationCount1(int annotationCount1) {
		this.annotationCount1 = annotationCount1;
	}
	public int getAnnotationCount2() {
		return annotationCount2;
	}
	public void setAnnotationCount2(int annotationCount2) {
		this.annotationCount2 = annotationCount2;
	}
	public int getAnnotationCount3() {
		return annotationCount3;
	}
	public void setAnnotationCount3(int annotationCount3) {
		this.annotationCount3 = annotationCount3;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}

	public String getBookmark() {
		return bookmark;
	}

	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}

	public int getPage() {
		return page;
	}

	public List<BookAnnotation> getChapterAnnotationList() {
		return chapterAnnotationList;
	}

	public void setChapterAnnotationList(List<BookAnnotation> chapterAnnotationList) {
		this.chapterAnnotationList = chapterAnnotationList;
	}

}
