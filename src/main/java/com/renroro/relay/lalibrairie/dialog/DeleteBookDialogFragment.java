/*
 * Asks the user to confirm removing one book and, on OK, passes the book id with the hosting
 * activity to LibraryHelper.deleteBook. The id comes from setBookId and is restored from the saved
 * state when the dialog is rebuilt.
 */
package com.renroro.relay.lalibrairie.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.db.LibraryHelper;

public class DeleteBookDialogFragment extends SherlockDialogFragment {
	
	private static final String STATE_BOOK_ID = "book_id";
	
	private long mBookId;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only a recreated fragment has saved state; on first creation mBookId keeps the value
		// given to setBookId, or 0 if it was never called.
		if (savedInstanceState != null) {
			mBookId = savedInstanceState.getLong(STATE_BOOK_ID);
		}
		LayoutInflater factory = LayoutInflater.from(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(factory.inflate(R.layout.dialog_delete_book_layout, null));
		builder
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Runs when OK is pressed and reads mBookId at that moment; Cancel has no listener
				// and only closes the dialog.
				LibraryHelper.deleteBook(getActivity(), mBookId, true);
			}
		})
		.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(STATE_BOOK_ID, mBookId);
	}
	
	/**
	 * Must be called before OK is pressed. The id is kept in the saved state, so a fragment
	 * rebuilt by the system still deletes this book.
	 */
	public void setBookId(long bookId) {
		mBookId = bookId;
	}
	
}
