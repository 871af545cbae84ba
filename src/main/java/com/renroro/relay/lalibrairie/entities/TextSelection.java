/*
 * An overlay view that draws two selection-handle bitmaps and lets the user drag them. showPickers
 * places both and switches the view on; clearSelection switches it off. While on, a touch grabs
 * the picker under the finger, and moving keeps the left picker above the right. The
 * OnTextSelection listener is told of each move and of the release, and it must be set before any
 * drag.
 */
package com.renroro.relay.lalibrairie.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renroro.relay.lalibrairie.R;

public class TextSelection extends View {
	
	public class Picker {
		
		private Bitmap bitmap;
		private float x, y;
		private int width, height;
		
		/**
		 * The distance from the picker's top-left corner to the touch point, recorded by
		 * isActionInside so that move keeps that point under the finger.
		 */
		private float xOffset, yOffset;
		
		public Picker(Bitmap bitmap) {
			this.bitmap = bitmap;
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
		}
		
		/**
		 * Copies position and size only; the bitmap and grab offsets stay unset.
		 */
		public Picker(Picker picker) {
			x = picker.getX();
			y = picker.getY();
			width = picker.getWidth();
			height = picker.getHeight();
		}
		
		public float calculateBelow(float y, Picker over) {
			
			float newY;
			
			// Keeps the right picker's top below the left picker's bottom, or else returns the y
			// that move turns into exactly that bottom. For example, with the left picker at 100
			// and height 40, offset 10 and finger at 145: 135 is not past 140, so 150 is returned
			// and the top becomes 140.
			if (y - yOffset > over.getY() + over.getHeight()) {
				newY = y;
			} else {
				newY = over.getY() + over.getHeight() + yOffset;
			}
				
			return newY;
			
		}
		
		public float calculateOver(float y, Picker below) {
			
			float newY;
			
			// Keeps the left picker's bottom above the right picker's top. Otherwise its top lands
			// one right-picker height above that top. For example, with the right picker at 300
			// and height 40, offset 10 and finger at 295: 325 is not below 300, so 270 is returned
			// and the top becomes 260.
			if (height - yOffset + y < below.getY()) {
				newY = y;
			} else {
				newY = below.getY() - below.getHeight() + yOffset;
			}
				
			return newY;
			
		}
		
		public void move(float x, float y) {
			this.x = x - xOffset;
			this.y = y - yOffset;
		}
		
		public boolean isActionInside(float x, float y) {
			boolean isInside = false;
			
			// The bounds are strict, so a touch exactly on an edge misses; the offsets change only
			// on a hit.
			if (this.x < x && x < this.x + width &&
					this.y < y && y < this.y + height) {
				xOffset = x - this.x;
				yOffset = y - this.y;
				isInside = true;
			}
				
			return isInside;
		}
		
		public void setXY(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
		
		
	}
	
	private Picker leftPicker, rightPicker;
	private Picker movedPicker;
	private OnTextSelection onTextSelectionListener;
	private boolean enabled;
	
	public interface OnTextSelection {
		
		public void onPickerStoped(Picker leftPicker, Picker rightPicker);
		public void onPickerMoved(Picker leftPicker, Picker rightPicker);
		
	}
	
	public TextSelection(Context context) {
		super(context);
		init(context);
	}

	public TextSelection(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public TextSelection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		leftPicker = new Picker(BitmapFactory.decodeResource(context.getResources(), R.drawable.select_picker_left));
		rightPicker = new Picker(BitmapFactory.decodeResource(context.getResources(), R.drawable.select_picker_right));
	}

	@Override
	synchronized protected void onDraw(Canvas canvas) {
		
		if (enabled) {
			
			canvas.drawBitmap(leftPicker.getBitmap(), leftPicker.getX(), leftPicker.getY(), null);
			canvas.drawBitmap(rightPicker.getBitmap(), rightPicker.getX(), rightPicker.getY(), null);
			
		}
	}
	
	public void clearSelection() {
		enabled = false;
		
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (!enabled) {
			return false;
		}
		
		// Left is tested first, so where the pickers overlap the left one wins.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
			if (leftPicker.isActionInside(event.getX(), event.getY())) {
				
				movedPicker = leftPicker;
				invalidate();
				return true;
				
			} else if (rightPicker.isActionInside(event.getX(), event.getY())) {
				
				movedPicker = rightPicker;
				invalidate();
				return true;
				
			} else {
				
				// A touch off both pickers ends with false, so the rest of that gesture is not
				// sent to this view.
				movedPicker = null;
				
			}
			
		}
		
		if (event.getAction() == MotionEvent.ACTION_MOVE && movedPicker != null) {
			
			float y;
			
			if (movedPicker == leftPicker) {
				
				y = movedPicker.calculateOver(event.getY(), rightPicker);
				
			} else {
				
				y = movedPicker.calculateBelow(event.getY(), leftPicker);
				
			}
			
			movedPicker.move(event.getX(), y);
			onTextSelectionListener.onPickerMoved(leftPicker, rightPicker);
			
			invalidate();
			return true;
			
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP && movedPicker != null) {
			
			onTextSelectionListener.onPickerStoped(leftPicker, rightPicker);
			
			return true;
		}
		
		return false;
	}

	public void setOnTextSelectionListener(OnTextSelection onTextSelectionListener) {
		this.onTextSelectionListener = onTextSelectionListener;
	}
	
	/**
	 * Show pickers
	 * 
	 * @param leftX - bottom-right x of the left picker
	 * @param leftY - bottom-right y of the left picker
	 * @param rightX - top-left x of the right picker
	 * @param rightY - top-left y of the right picker
	 */
	public void showPickers(float leftX, float leftY, float rightX, float rightY) {
		
		// For example, a 40 by 40 left picker with leftX 200 and leftY 150 gets its top-left
		// corner at 160, 110.
		leftPicker.setXY(leftX - leftPicker.getWidth(), leftY - leftPicker.getHeight());
		rightPicker.setXY(rightX, rightY);
		enabled = true;
		
		invalidate();
		
	}
	
	/**
	 * Reads left x, left y, right x, right y; shorter arrays are ignored and extra entries unused.
	 */
	public void showPickers(int[] areaCoordinates) {
		
		if (areaCoordinates.length >= 4) {
		
			showPickers(areaCoordinates[0], areaCoordinates[1], areaCoordinates[2], areaCoordinates[3]);
			
		}
		
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	
}
