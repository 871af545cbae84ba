/*
 * Shows a password prompt for a protected document and signals completion through a Semaphore
 * taken from the arguments. Either button releases the semaphore once, so a thread blocked on
 * acquire wakes and reads getPassword. It gets the typed text after OK, or null after Cancel.
 */
package com.renroro.relay.lalibrairie.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import com.renroro.relay.lalibrairie.R;

import java.util.concurrent.Semaphore;

public class PickPasswordDialogFragment extends DialogFragment {

	public static final String SEMAPHORE = "semaphore";

	private EditText mPassEdit;
	private String mPassword;
	/**
	 * Shared with the waiting thread; this dialog only releases it and never acquires it.
	 */
	private Semaphore mSema;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mSema = (Semaphore) getArguments().getSerializable(SEMAPHORE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_MainTheme_Dialog));
		View v = getActivity().getLayoutInflater().inflate(R.layout.pick_password_dialog, null);
		mPassEdit = (EditText) v.findViewById(R.id.passwordEdit);

		builder.setView(v);
		builder.setTitle(R.string.document_is_protected);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public synchronized void onClick(DialogInterface dialog, int id) {
				mPassword = mPassEdit.getText().toString();
				mSema.release();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public synchronized void onClick(DialogInterface dialog, int id) {
				mPassword = null;
				getDialog().cancel();
				mSema.release();
			}
		});

		return builder.create();
	}
	
	/**
	 * Meaningful only after the semaphore has been released; before any button is pressed it is
	 * null.
	 */
	public String getPassword(){
		return mPassword;
	}
}
