/*
 * Shows a plain dialog whose only content is the book-update layout, with no buttons or handlers
 * of its own.
 */
package com.renroro.relay.lalibrairie.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

import com.renroro.relay.lalibrairie.R;

public class UpdateDialogFragment extends DialogFragment{

    /**
     * The empty public constructor lets the fragment manager re-create the dialog after a
     * configuration change.
     */
    public UpdateDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(getActivity());

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
        alt_bld.setView(factory.inflate(R.layout.dialog_update_book_layout, null));

        return alt_bld.create();

    }

}
