/*
 * Shows a non-cancelable alert whose text is either a string set through setMessage or a string
 * resource from the arguments. When the arguments carry a PendingIntent, a neutral button finishes
 * the activity and fires it, and the positive button becomes Cancel. The positive button also
 * finishes the activity when IS_TO_FINISH_ACTIVITY is true.
 */
package com.renroro.relay.lalibrairie.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.renroro.relay.lalibrairie.R;

public class ErrorDialogFragment extends SherlockDialogFragment {

	protected static final String TAG = "ErrorDialogFragment";
	public static final String ERROR_MESSAGE_ID="message_id";
	public static final String PENDING_INTENT="pending_intent";
	public static final String IS_TO_FINISH_ACTIVITY="is_to_finish_activity";
	public static final String INTET_MESSAGE="intet_message";
	
	private String m_labelMessage;
	private PendingIntent pendingIntent;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments() is used without a null check here and in the listeners, so the fragment
		// must be given arguments before it is shown.
		pendingIntent=getArguments().getParcelable(PENDING_INTENT);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A non-empty setMessage string wins; otherwise the ERROR_MESSAGE_ID resource is used,
		// defaulting to document_contains_errors. The string is not put in the saved state, so a
		// rebuilt dialog falls back to the argument.
		if(m_labelMessage!=null && !m_labelMessage.isEmpty())
			builder.setMessage(m_labelMessage);
		else
			builder.setMessage(getArguments().getInt(ERROR_MESSAGE_ID,R.string.document_contains_errors));
        builder.setCancelable(false);
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		// finishes the activity and fires the pending intent
		if(pendingIntent!=null)
			builder.setNeutralButton(getArguments().getInt(INTET_MESSAGE,R.string.empty_string), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						try {
							// The activity is finished before send, and a cancelled PendingIntent
							// is only logged.
							getActivity().finish();
							pendingIntent.send();
						} catch (PendingIntent.CanceledException e) {
							Log.w(TAG,"",e);
						}
				}
			});
		builder.setPositiveButton(pendingIntent==null?android.R.string.ok:android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getDialog().cancel();
						boolean isToFinish = getArguments().getBoolean(IS_TO_FINISH_ACTIVITY);
						if (isToFinish) {
							getActivity().finish();
						}
					}
				});
		return builder.create();
	}

	public void setMessage(String sMsg) {
		m_labelMessage = sMsg;
	}

}
