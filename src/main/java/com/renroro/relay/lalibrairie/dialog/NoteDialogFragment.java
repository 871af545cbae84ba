/*
 * Collects a note about highlighted text. Callers set the highlighted text, the starting note and
 * an OK listener before the dialog is shown, and onCreateDialog builds an EditText pre-filled with
 * the note. The listener then reads the edited value back through getNoteText.
 */
package com.renroro.relay.lalibrairie.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Shows the highlighted text above an editable note; OK calls the listener, which reads
 * getNoteText().
 */
public class NoteDialogFragment extends SherlockDialogFragment {

	private String mHighlightedText;
	private String mNoteText;
	private DialogInterface.OnClickListener mListener;
	private EditText mNoteEdit;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getNoteText may only be called after this has run, since mNoteEdit stays null until the
		// dialog is built; each rebuild replaces it with a new EditText.
		mNoteEdit = new EditText(getActivity());
		mNoteEdit.setText(mNoteText);
		return new AlertDialog.Builder(getActivity())
		.setMessage(mHighlightedText)
		.setView(mNoteEdit)
		.setPositiveButton(android.R.string.ok, mListener)
		.setNegativeButton(android.R.string.cancel, null)
		.create();
	}

	public void setHighlightedText(String text) {
		mHighlightedText = text;
	}

	public void setNoteText(String text) {
		mNoteText = text;
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mListener = listener;
	}

	public String getNoteText() {
		return mNoteEdit.getText().toString();
	}
}
