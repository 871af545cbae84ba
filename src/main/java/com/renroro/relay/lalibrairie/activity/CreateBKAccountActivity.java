/*
 * Shows the shared create-account screen with its own field layout inflated into it, or the
 * no-network view when there is no connection. On the create button, validate() runs the inherited
 * field checks; if they all pass, an AccountTask is built from the typed values, the selected
 * country's code, the newsletter flag and the device language, and then started. The newsletter
 * flag is a string field that the checkbox handler updates and that is read only when the task is
 * built.
 */
package com.renroro.relay.lalibrairie.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.http.HttpRequestManager;
import com.renroro.relay.lalibrairie.user.AccountTask;

import java.util.Locale;

/**
 * This Activity allows to create a BK account.
 *
 */
public class CreateBKAccountActivity extends CreateAccountActivity {

	private EditText email;
	private EditText password;
	private EditText confirm;
	private EditText firstname;
	private EditText lastname;
	private Spinner country;
	private String newsletter ="0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a network no content view is set, so the fields stay null and no click handler
		// is installed.
		if (!HttpRequestManager.isNetworkConection(this)) {
			showNoNetwork();
		} else {
			setContentView(R.layout.activity_create_account);

			LinearLayout layoutFields = (LinearLayout) findViewById(R.id.fields);
			View fields = getLayoutInflater().inflate(
					R.layout.activity_create_account_bk, null);
			layoutFields.addView(fields);

			email = (EditText) findViewById(R.id.editText_login);
			password = (EditText) findViewById(R.id.editText_password);
			confirm = (EditText) findViewById(R.id.editText_confirm_password);
			firstname = (EditText) findViewById(R.id.editText_firstname);
			lastname = (EditText) findViewById(R.id.editText_lastname);
			country = (Spinner) findViewById(R.id.spinner_country);

			setUpCountrySpinner(country);

			findViewById(R.id.button_create_account).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if (validate()) {
								prepareCreatingAccount(CreateBKAccountActivity.this);

								// The country code is read from countries at the spinner's
								// position, which relies on setUpCountrySpinner filling the
								// spinner in the same order. The language is the device's,
								// upper-cased, so "fr" becomes "FR".
								createAccount = new AccountTask(
										CreateBKAccountActivity.this,
										email.getText().toString(),
										password.getText().toString(),
										firstname.getText().toString(),
										lastname.getText().toString(),
										countries.get(
												country.getSelectedItemPosition())
												.getCountryCode(),
										newsletter,
										Locale.getDefault().getLanguage().toUpperCase(Locale.getDefault()),
										getResources()
												.getString(
														R.string.creating_new_account),
										onCreateSucces(
												CreateBKAccountActivity.this, email,
												password));
								createAccount.setActivity(parentMainActivity);
								createAccount.execute();
								// Only the field reference is cleared; the task was already
								// started on the line above.
								createAccount = null;

							}
						}
					});
		}
	}

	/**
	 * This method validates the field from user
	 * @return returns True for validated data else false
	 */
	private boolean validate() {
		// Each result is stored before combining, so every check runs and can flag its own field
		// on one tap, where a single && chain would stop at the first failure.
		boolean isValidLastName = isNotEmptyEdit(lastname,getResources().getString(R.string.error_empty_lastname));
		boolean isValidFirstName = isNotEmptyEdit(firstname,getResources().getString(R.string.error_empty_firstname));
		boolean isPassSame = isPasswordsSame(password,confirm);
		boolean isValidpass = isPasswordLongCK(password);

		boolean isValidEmail = isEmailValid(email);

		return 		isValidEmail && isValidpass && isPassSame && isValidFirstName && isValidLastName ;
	}


	/**
	 * This method allows to get Newsletter Option from user checkbox.
	 * @param view (checkbox)
	 */
	public void onCheckboxClicked(View view) {
		final boolean checked = ((CheckBox) view).isChecked();
		switch (view.getId()) {
		case R.id.checkbox_newsletter:
			if (checked) {
				// Sent as "1" or "0"; the value held when the create button is tapped is the one
				// passed to the task.
				newsletter = "1";
			}else{
				newsletter = "0";			}
			break;

		}
	}
}
