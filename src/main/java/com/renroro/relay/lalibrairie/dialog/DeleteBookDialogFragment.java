package com.renroro.relay.lalibrairie.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.db.LibraryHelper;

/**
 * Confirmation dialog. OK deletes the book whose id was given to setBookId, and Cancel only
 * dismisses.
 */
public class DeleteBookDialogFragment extends SherlockDialogFragment {
	
	private long mBookId;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(factory.inflate(R.layout.dialog_delete_book_layout, null));
		builder
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				LibraryHelper.deleteBook(getActivity(), mBookId, true);
			}
		})
		.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
	
	/**
	 * Must be called before OK is pressed. The id is held only in this field, so a fragment
	 * rebuilt by the system holds 0.
	 */
	public void setBookId(long bookId) {
		mBookId = bookId;
	}
	
}
