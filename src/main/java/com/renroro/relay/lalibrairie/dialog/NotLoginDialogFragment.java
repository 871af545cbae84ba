package com.renroro.relay.lalibrairie.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.LoginActivity;

/**
 * Asks a logged-out user to log in. Log in opens LoginActivity, which then reopens the card of the
 * book given to setRedirectEan; Cancel only dismisses.
 */
public class NotLoginDialogFragment extends SherlockDialogFragment {

	private String mRedirectEan;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		.setMessage(R.string.login_first)
		.setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				LoginActivity.redirectEan = mRedirectEan;
				startActivity(new Intent(getActivity(), LoginActivity.class));
				getActivity().finish();
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();
	}

	public void setRedirectEan(String ean) {
		mRedirectEan = ean;
	}
}
