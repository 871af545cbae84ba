/*
 * Extends Spinner so that both setSelection overloads, after the normal selection, call a
 * separately registered listener with the position, even when it did not change.
 */
package com.renroro.relay.lalibrairie.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A Spinner that reports every pick to its listener, even a pick of the item already selected.
 */
public class CustomSpinner extends Spinner {

	private AdapterView.OnItemSelectedListener listener;

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		notifyListener(position);
	}

	@Override
	public void setSelection(int position, boolean animate) {
		super.setSelection(position, animate);
		notifyListener(position);
	}

	private void notifyListener(int position) {
		if (listener != null) {
			// The selected view and item id are read after the super call, so the listener sees
			// the newly selected ones.
			listener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
		}
	}
}
