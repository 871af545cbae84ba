package com.renroro.relay.lalibrairie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.entities.BookContent;
import com.rennobex.bookeenreaderlib.DocumentInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SeekBar that, when showThumb(true) is set, draws a label above the thumb with the chapter title
 * and "page X of Y". It does this by rendering an inflated view to a bitmap on every draw.
 */
public class RenroroSeekbar extends SeekBar {
	
	private TextView chapter;
	private TextView pageCounter;
	protected Paint textPaint;
	protected String overlayText;
	
	private Bitmap thumbBitmap;
	
	private LinearLayout thumbView;
	
	/**
	 * Scales getThumbOffset() when placing the label horizontally. Changing it shifts the label
	 * relative to the thumb.
	 */
	private final double THUMB_OFFSET_MULTIPLIER = 1.1875 ;
	
	private final int y = 0;
	private LayoutInflater layoutInflater;
	private List<BookContent> bookContentList;
	private boolean isRenroroThumbShow;

	public RenroroSeekbar(Context context) {
		super(context);
		initSeekerLayout(context);
	}

	public RenroroSeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSeekerLayout(context);

	}

	public RenroroSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSeekerLayout(context);
	}


	private void initSeekerLayout(Context context) {

		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so it is never attached to a window. It must be measured and
		// laid out by hand before it can be drawn to a bitmap.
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
			// Adjust the position of the text.
			int width = getWidth() - getPaddingLeft() - getPaddingRight();

			int progress = getProgress();
			int max = getMax();

		    // Calculate the text's start position,  
		    // which is the progress the thumb has moved so far on the 
		    // progress bar multiply with the progress bar length (width)
		    // minus the offset from the starting position of the progress bar (getPaddingLeft())
		    // plus the scaled thumb offset, which is returned by getThumbOffset()

			double percentProgress = ((double) progress) / max;

			int thumbOffset = getThumbOffset();

			// my init x value
			int middleOfThumbControl = (int) (width * percentProgress);

			// Example: width 400, progress 50, max 200 gives 100. With padding 10 and thumb offset
			// 16, x = 100 - 10 + 19 = 109.
			int x = (int) (middleOfThumbControl - getPaddingLeft() + thumbOffset
					* THUMB_OFFSET_MULTIPLIER);

			chapter.setText(getChapterFromPage(getProgress()));

			pageCounter.setText("page "+getProgress()+" of "+getMax());

			// Re-measured after the texts change, so the bitmap size fits their current length.
			measureThumbView();

			// get the thumb view bitmap
			thumbView.setDrawingCacheEnabled(true);
			thumbView.buildDrawingCache(true);
			thumbBitmap = thumbView.getDrawingCache();
			// display the view
			canvas.drawBitmap(thumbBitmap, x, y, null);
			canvas.restore();

			// Turning the cache off drops the bitmap, so the next draw builds a fresh one from the
			// updated texts.
			thumbView.setDrawingCacheEnabled(false);
		}
	}
	
	private void measureThumbView(){

		thumbView.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		thumbView.layout(0, 0, thumbView.getMeasuredWidth(),
				thumbView.getMeasuredHeight());
	}
	
	/**
	 * Builds the chapter list from the table of contents entries above level 0
	 * @param contents table of contents records
	 */
	public void setContent(DocumentInfo.TOCRecord[] contents) {
		// Replaces any earlier list. Level-0 entries are dropped and source order is kept;
		// getChapterFromPage relies on that order ascending by page.
		bookContentList = new ArrayList<BookContent>();
		for(DocumentInfo.TOCRecord record : contents){
			if(record.getLevel()>0){
				bookContentList.add(new BookContent(record.getTitle(), record.getLevel(), 0,0,0, record.getBookmark(), record.getPage()));
			}
		}
	}

	/**
	 * Returns the title of the last chapter starting at or before pageNumber. Before the first
	 * chapter it gives the first title, past all starts the last one, and "" when there is no
	 * content. Example: chapters at 5 and 12 give the first title for page 8 and the second for
	 * page 12 or 30.
	 */
	private CharSequence getChapterFromPage(int pageNumber) {
		
		String chapterTitle = "";
		
		int currentPageNumber = 0;

		if (bookContentList !=null) {

			Iterator<BookContent> iterator = bookContentList.iterator();
			String previousChapterTitle="";
			
			if(bookContentList.size()>0){
				previousChapterTitle = bookContentList.get(0).getChapterTitle();
				chapterTitle =bookContentList.get(bookContentList.size() - 1).getChapterTitle();
			}	
			
			while (iterator.hasNext()) {

				BookContent item = iterator.next();
				
				if((currentPageNumber <= pageNumber) && (pageNumber < item.getPage())){
					
					chapterTitle=previousChapterTitle;
					break;

				}else if(item.getPage() == pageNumber){
					
					chapterTitle = item.getChapterTitle();
					break;

				}
				
				previousChapterTitle = item.getChapterTitle();
				currentPageNumber = item.getPage();
			}
		}
		
		return chapterTitle;
		
	}

	/**
	 * If false then renroro thumb should not be shown 
	 * @param thumbNailShow
	 */
	public void showThumb(boolean thumbNailShow){
		isRenroroThumbShow = thumbNailShow;
	}

}
