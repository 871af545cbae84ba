/*
 * Builds a confirmation AlertDialog with the log-out message. The positive button calls logOut on
 * the host activity, and the negative button has no listener, so it only closes the dialog.
 */
package com.renroro.relay.lalibrairie.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.MyAccountActivity;

/**
 * Confirms the log-out; OK logs out through MyAccountActivity, Cancel only dismisses.
 */
public class LogOutDialogFragment extends SherlockDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host activity must be a MyAccountActivity, or the cast in the OK handler throws
		// ClassCastException when the button is pressed.
		return new AlertDialog.Builder(getActivity())
		.setMessage(R.string.log_out)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				((MyAccountActivity) getActivity()).logOut();
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create();
	}
}
