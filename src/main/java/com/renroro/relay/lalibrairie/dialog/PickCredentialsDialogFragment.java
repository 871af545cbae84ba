/*
 * Collects a user name and password for a protected document and hands them, with the AUTHORITY
 * argument, to RMSDKSettings.runPassHash. It then finishes the current activity and starts the
 * intent returned by BookActivity.getLastIntent. Cancel only closes the dialog and finishes the
 * activity.
 */
package com.renroro.relay.lalibrairie.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.rennobex.bookeenreaderlib.RMSDKSettings;

public class PickCredentialsDialogFragment extends DialogFragment {
	
	public static final String AUTHORITY = "authority";
	
	private EditText mPassEdit;
	private EditText mUserEdit;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View v = getActivity().getLayoutInflater().inflate(R.layout.pick_credentials_dialog, null);

		// The views are kept in fields so the OK listener reads whatever text they hold when it is
		// pressed.
		mPassEdit = (EditText) v.findViewById(R.id.passwordEdit);
		mUserEdit = (EditText) v.findViewById(R.id.userEdit);
		
		builder.setView(v);
		builder.setTitle(R.string.document_is_protected);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public synchronized void onClick(DialogInterface dialog, int id) {
				String password = mPassEdit.getText().toString();
				String user = mUserEdit.getText().toString();
				// AUTHORITY must be in the arguments; a missing key passes null.
				RMSDKSettings.runPassHash(user, password, true,getArguments().getString(AUTHORITY));
				getActivity().finish();
				startActivity(BookActivity.getLastIntent());
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public synchronized void onClick(DialogInterface dialog, int id) {
				getDialog().cancel();
				getActivity().finish();
			}
		});
		return builder.create();
	}
}
