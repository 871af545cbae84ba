/*
 * A SeekBar that, while showThumb(true) is in effect, draws a bitmap of an inflated layout above
 * the thumb. The layout shows "page X of Y" and the chapter title for the current progress.
 * setContent turns TOC records into a BookContent list, and getChapterFromPage walks that list in
 * order to choose a title. Each draw updates both texts, measures and lays out the layout again,
 * snapshots it through the drawing cache and draws the snapshot at the top edge.
 */
package com.renroro.relay.lalibrairie.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.rennobex.bookeenreaderlib.DocumentInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RenroroSeekbar extends SeekBar {

	private LayoutInflater layoutInflater;
	private LinearLayout thumbView;
	private TextView pageCounter, chapter;
	private boolean isRenroroThumbShow;
	private Bitmap thumbBitmap;
	private List<BookContent> bookContentList;

	/**
	 * Scales the thumb offset that onDraw adds to the overlay's x position.
	 */
	private final double THUMB_OFFSET_MULTIPLIER = 1.1875;
	/**
	 * The overlay is always drawn at the top edge of the seek bar.
	 */
	private final int y = 0;
	protected Paint textPaint;
	protected String overlayText;

	public RenroroSeekbar(Context context) {
		super(context);
		initSeekerLayout(context);
	}

	public RenroroSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSeekerLayout(context);
	}

	public RenroroSeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSeekerLayout(context);
	}

	/**
	 * Inflates the overlay layout once and finds its two text views. It is measured here so it has
	 * a size before the first draw.
	 */
	private void initSeekerLayout(Context context) {
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thumbView = (LinearLayout) layoutInflater.inflate(R.layout.seeker_layout, null);
		pageCounter = (TextView) thumbView.findViewById(R.id.text_page_counter);
		chapter = (TextView) thumbView.findViewById(R.id.text_chapter);

		thumbView.setDrawingCacheEnabled(true);
		measureThumbView();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isRenroroThumbShow) {
			canvas.save();
			// Place the overlay above the current thumb position
			int width = this.getWidth() - getPaddingLeft() - getPaddingRight();
			int progress = this.getProgress();
			int max = this.getMax();
			double progressPercent = (double) progress / max;

			int thumbOffset = this.getThumbOffset();

			int middleOfThumbControl = (int) (width * progressPercent);
			int x = (int) (middleOfThumbControl - getPaddingLeft() + thumbOffset * THUMB_OFFSET_MULTIPLIER);
			chapter.setText(getChapterFromPage(this.getProgress()));

			pageCounter.setText("page " + this.getProgress() + " of " + this.getMax());

			// The texts just changed, so the layout is measured and laid out again before the
			// snapshot; the bitmap therefore matches the new text size.
			measureThumbView();
			thumbView.setDrawingCacheEnabled(true);
			thumbView.buildDrawingCache(true);
			thumbBitmap = thumbView.getDrawingCache();
			canvas.drawBitmap(thumbBitmap, x, y, null);
			canvas.restore();
			// Turning the cache off discards the cached bitmap, so the next frame builds a fresh
			// one with the new text.
			thumbView.setDrawingCacheEnabled(false);
		}
	}

	private void measureThumbView() {
		thumbView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		thumbView.layout(0, 0, thumbView.getMeasuredWidth(), thumbView.getMeasuredHeight());
	}

	/**
	 * Replaces any previous list on each call and skips records whose level is 0 or less. rec must
	 * not be null.
	 */
	public void setContent(DocumentInfo.TOCRecord[] rec) {
		bookContentList = new ArrayList<BookContent>();
		for (DocumentInfo.TOCRecord tocRecord : rec) {
			if (tocRecord.getLevel() > 0) {
				BookContent bookContent = new BookContent(tocRecord.getTitle(), tocRecord.getLevel(), 0, 0, 0, tocRecord.getBookmark(), tocRecord.getPage());
				bookContentList.add(bookContent);
			}
		}
	}

	/**
	 * Worked example with pages 1, 10 and 25 titled A, B and C. Progress 0 or 5 gives A, progress
	 * 10 gives B, and progress 30 falls past every range, so the last title C is returned. A null
	 * or empty list gives "". Results follow page ranges only when the list's pages ascend.
	 */
	private CharSequence getChapterFromPage(int progress) {
		String chapterTitle = "";
		if (bookContentList == null)
			return chapterTitle;

		int lastPageMarker = 0;
		String lastTitle = "";
		Iterator<BookContent> iterator = bookContentList.iterator();
		if (bookContentList.size() > 0) {
			lastTitle = bookContentList.get(0).getChapterTitle();
			chapterTitle = bookContentList.get(bookContentList.size() - 1).getChapterTitle();
		}

		while (iterator.hasNext()) {
			BookContent chapter = iterator.next();
			if (lastPageMarker <= progress && progress < chapter.getPage()) {
				return lastTitle;
			} else if (chapter.getPage() == progress) {
				return chapter.getChapterTitle();
			} else {
				lastTitle = chapter.getChapterTitle();
				lastPageMarker = chapter.getPage();
			}
		}
		return chapterTitle;
	}

	/**
	 * Only sets the flag; nothing here triggers a redraw, so the overlay appears or disappears on
	 * the next draw.
	 */
	public void showThumb(boolean show) {
		isRenroroThumbShow = show;
	}
}
