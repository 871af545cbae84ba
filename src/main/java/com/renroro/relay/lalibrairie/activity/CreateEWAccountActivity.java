/*
 * Shows the shared create-account screen with a security question spinner and an answer field, or
 * the no-network view when offline. The question spinner is set up with its header and an error
 * image, and validate() checks it again through the same views before anything is sent. If every
 * check passes, an AccountTask receives the fields, the country code, the device language, the
 * chosen question's number, the answer and the newsletter flag, and is started.
 */
package com.renroro.relay.lalibrairie.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.http.HttpRequestManager;
import com.renroro.relay.lalibrairie.user.AccountTask;
import com.renroro.relay.lalibrairie.utils.CustomSpinner;

import java.util.Locale;

public class CreateEWAccountActivity extends CreateAccountActivity {

	private EditText email;
	private EditText password;
	private EditText confirm;
	private EditText firstname;
	private EditText lastname;
	private Spinner country;
	private EditText answer;
	private TextView questionHeader ;
	private CustomSpinner questions;

	private String newsletter ="0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Offline, no content view is set and the button listener is never added.
		if (!HttpRequestManager.isNetworkConection(this)) {
			showNoNetwork();
		} else {
			setContentView(R.layout.activity_create_account);

			LinearLayout layoutFields = (LinearLayout) findViewById(R.id.fields);
			View fields = getLayoutInflater().inflate(
					R.layout.activity_create_account_ew, null);
			layoutFields.addView(fields);

			email = (EditText) findViewById(R.id.editText_login);
			password = (EditText) findViewById(R.id.editText_password);
			confirm = (EditText) findViewById(R.id.editText_confirm_password);
			firstname = (EditText) findViewById(R.id.editText_firstname);
			lastname = (EditText) findViewById(R.id.editText_lastname);
			country = (Spinner) findViewById(R.id.spinner_country);
			questions = (CustomSpinner) findViewById(R.id.spinner_select_question);
			questionHeader = (TextView)findViewById(R.id.textView_header_question);
			answer = (EditText) findViewById(R.id.editText_answer);
			setUpCountrySpinner(country);

			// The header text and error image passed here are passed again to isValidQuestion in
			// validate(), so the two calls work on the same views.
			setUpQuestionSpinner(questions, questionHeader,(ImageView) findViewById(R.id.wrong_question_image));

			findViewById(R.id.button_create_account).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if (validate()) {
								prepareCreatingAccount(CreateEWAccountActivity.this);

								// The question is sent as a one-based number: the spinner position
								// plus one, so the third entry, at position 2, is sent as 3.
								createAccount = new AccountTask(
										CreateEWAccountActivity.this,
										email.getText().toString(),
										password.getText().toString(),
										firstname.getText().toString(),
										lastname.getText().toString(),
										countries.get(
												country.getSelectedItemPosition())
												.getCountryCode(),
										Locale.getDefault().getLanguage().toUpperCase(Locale.getDefault()),
										questions.getSelectedItemPosition()+ 1,
										answer.getText().toString(),
										newsletter,
										getResources()
												.getString(
														R.string.creating_new_account),
										onCreateSucces(CreateEWAccountActivity.this,
												email,
												password));
								createAccount.setActivity(parentMainActivity);
								createAccount.execute();
								// Clears the reference after start; the task was already started
								// on the line above.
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
				// The flag stays "0" unless the box is checked, and it is read only when the task
				// is built.
				newsletter = "0";			}
			break;

		}
	}


	/**
	 * This method validates the field from user
	 * @return returns True for validated data else false
	 */
	private boolean validate() {
		// Every check is evaluated into its own variable, so all of them run on one tap instead of
		// stopping at the first false.
		boolean isValidanswer = isNotEmptyEdit(answer,getResources().getString(R.string.empty_answer));
		boolean isValidquestion = isValidQuestion(questionHeader, questions,(ImageView) findViewById(R.id.wrong_question_image));
		boolean isValidFirstName = isNotEmptyEdit(firstname,getResources().getString(R.string.error_empty_firstname));
		boolean isValidLastName = isNotEmptyEdit(lastname,getResources().getString(R.string.error_empty_lastname));
		boolean isPassSame = isPasswordsSame(password,confirm);
		// The password is checked twice: once for being non-empty and once by isPasswordLong, and
		// both must pass.
		boolean isValidpass = isNotEmptyEdit(password,getResources().getString(R.string.pass_incorrect));
		boolean isPassLong = isPasswordLong(password);
		boolean isValidemal= isEmailValid(email);

		return 		isValidanswer && isValidquestion &&  isValidFirstName && isValidLastName && isPassSame && isValidpass && isPassLong && isValidemal;
	}

	/**
	 * Only delegates to the superclass; no views or fields are rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
