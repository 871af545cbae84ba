/*
 * Shows the shared create-account screen with an extra customer field and two consent checkboxes,
 * or the no-network view when offline. The checkbox handler keeps two string flags, newsletter and
 * data, each "1" or "0". On the create button, validate() must pass before an AccountTask is built
 * from the fields, the selected country's code, the upper-cased device language, the customer text
 * and both flags, and then started.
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
 * This Activity allows to create a CK account.
 *
 */
public class CreateCKAccountActivity extends CreateAccountActivity {

	private EditText email;
	private EditText password;
	private EditText confirm;
	private EditText firstname;
	private EditText lastname;
	private Spinner country;
	private EditText customer;

	private String newsletter ="0";
	private String data ="0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Offline, no layout is inflated and no button listener is set, so none of the fields
		// below are ever assigned.
		if (!HttpRequestManager.isNetworkConection(this)) {
			showNoNetwork();
		} else {
			setContentView(R.layout.activity_create_account);

			LinearLayout layoutFields = (LinearLayout) findViewById(R.id.fields);
			View fields = getLayoutInflater().inflate(
					R.layout.activity_create_account_ck, null);
			layoutFields.addView(fields);

			email = (EditText) findViewById(R.id.editText_login);
			password = (EditText) findViewById(R.id.editText_password);
			confirm = (EditText) findViewById(R.id.editText_confirm_password);
			firstname = (EditText) findViewById(R.id.editText_firstname);
			lastname = (EditText) findViewById(R.id.editText_lastname);
			country = (Spinner) findViewById(R.id.spinner_country);
			customer = (EditText) findViewById(R.id.editText_customer);
			setUpCountrySpinner(country);

			findViewById(R.id.button_create_account).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if (validate()) {
								prepareCreatingAccount(CreateCKAccountActivity.this);

								// The customer text is passed as typed, even when empty, because
								// validate() does not check it. The country code comes from
								// countries at the spinner's position, and the language is
								// upper-cased, e.g. "en" becomes "EN".
								createAccount = new AccountTask(
										CreateCKAccountActivity.this,
										email.getText().toString(),
										password.getText().toString(),
										firstname.getText().toString(),
										lastname.getText().toString(),
										countries.get(
												country.getSelectedItemPosition())
												.getCountryCode(),
										Locale.getDefault().getLanguage().toUpperCase(Locale.getDefault()),
										customer.getText().toString(),
										newsletter,
										data,
										getResources()
												.getString(
														R.string.creating_new_account),
										onCreateSucces(CreateCKAccountActivity.this, 
												email,
												password));
								createAccount.setActivity(parentMainActivity);
								createAccount.execute();
								// Clears the field right after the task is started; the running
								// task is not affected by this line.
								createAccount = null;
							}
						}
					});
		}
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
				newsletter = "1";
			}else{
				newsletter = "0";
			}
			break;
		// Both flags start at "0", so a box the user never touches is sent as "0".
		case R.id.checkbox_data:
			if (checked) {
				data = "1";
			}else{
				data ="0";
			}
			break;
		}
	}

	// Validate Fields
	/**
	 * This method validates the field from user
	 * @return returns True for validated data else false
	 */
	private boolean validate() {
		// All five checks run before they are combined, so each failing field can show its error
		// on the same tap.
		boolean isValidLastName = isNotEmptyEdit(lastname,getResources().getString(R.string.error_empty_lastname));
		boolean isValidFirstName = isNotEmptyEdit(firstname,getResources().getString(R.string.error_empty_firstname));
		boolean isPassSame = isPasswordsSame(password,confirm);
		boolean isValidpass = isPasswordLongCK(password);
		boolean isValidemal= isEmailValid(email);

		return 		isValidemal && isValidpass && isPassSame && isValidFirstName && isValidLastName ;
	}
}
