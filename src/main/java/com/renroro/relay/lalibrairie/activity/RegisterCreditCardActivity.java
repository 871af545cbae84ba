/*
 * Collects credit card details (owner names, number, security code, a card type picked with one of
 * three buttons, and an expiry month and year from a date picker whose day field is hidden) and
 * sends them to the store service. Unless a new card was explicitly requested, it first asks the
 * service for an existing card and then either goes home or fills the form from it. Submitting
 * runs checkInputs, stores the card in RenroroStoreRestService, then calls
 * EntitesController.createCreditCard, whose receiver either finishes or reports an error. The
 * chosen type lives in currCardType, which only switchCard sets.
 */
package com.renroro.relay.lalibrairie.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.entities.CreditCard;
import com.renroro.relay.lalibrairie.service.RenroroStoreRestService;

import java.lang.reflect.Field;

public class RegisterCreditCardActivity extends BaseAdobeAccountActivity {

	private EditText firstName, lastName;
	private EditText cardNumber;
	private EditText securityCode;
	private EditText cardType;
	private Button buttonMastercard, buttonVisa, buttonCB;
	private DatePicker datePicker;
	/**
	 * Stays null until a type button is pressed or a found card is loaded, and checkInputs refuses
	 * to submit while it is null.
	 */
	private CardType currCardType;
	private ProgressDialog dialog;
	private View buttonSkipStep;
	private Drawable error_indicator;
	/**
	 * When true, the lookup of an existing card is skipped, the skip link is hidden, and the
	 * outcome goes back through setResult instead of opening the home screen.
	 */
	private boolean requestNewCard;
	
	/* credit card being registered or returned by the store service */
	private CreditCard card;

	public final static String REQUEST_NEW_CARD = "create_new_card";
	public final static String REDIRECT_HOME_IF_EXISTS = "redirect_home_if_exists";
	
	private boolean redirectHomeIfExists;
	private final String TAG = "RegisterCreditCardActiv";
	
	public enum CardType { VISA, MASTERCARD, CB }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_credit_card);

		// A new-card request forces redirectHomeIfExists off; otherwise the extra defaults to
		// true, so an existing card sends the user straight home.
		requestNewCard = getIntent().getBooleanExtra(REQUEST_NEW_CARD, false);
		if (requestNewCard) {
			redirectHomeIfExists = false;
		} else {
			redirectHomeIfExists = getIntent().getBooleanExtra(REDIRECT_HOME_IF_EXISTS, true);
		}

		firstName = (EditText) findViewById(R.id.editText_first_name);
		lastName = (EditText) findViewById(R.id.editText_last_name);
		cardNumber = (EditText) findViewById(R.id.editText_card_number);
		securityCode = (EditText) findViewById(R.id.editText_security_code);
		cardType = (EditText) findViewById(R.id.editText_card_type);
		buttonMastercard = (Button) findViewById(R.id.button_card_mastercard);
		buttonVisa = (Button) findViewById(R.id.button_card_visa);
		buttonCB = (Button) findViewById(R.id.button_card_cb);
		buttonSkipStep = findViewById(R.id.layout_skip);

		/* Used to change active cardType */
		OnClickListener cardSelector = new OnClickListener() {
			public void onClick(View v) {
				switchCard(v);
			}
		};

		buttonMastercard.setOnClickListener(cardSelector);
		buttonVisa.setOnClickListener(cardSelector);
		buttonCB.setOnClickListener(cardSelector);

		buttonSkipStep.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before leaving so it does not stay open over the home
				// screen.
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				startActivity(new Intent(getApplicationContext(), HomeActivity.class));
				finish();

			}
		});

		findViewById(R.id.button_register_credit_card).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkInputs()) {

					// Skip is disabled while the request runs so the user cannot leave
					// mid-creation; the receiver re-enables it on every result.
					buttonSkipStep.setEnabled(false);

					final ProgressDialog dialog = new ProgressDialog(RegisterCreditCardActivity.this);
					dialog.setMessage(getString(R.string.creating_card));
					dialog.setCancelable(false);
					dialog.show();

					// DatePicker months are 0-based, so +1 stores them as 1 to 12 (June, index 5,
					// is stored as 6); the year is stored as the picker's full year.
					card = new CreditCard(firstName.getText().toString(), lastName.getText().toString(), cardNumber
							.getText().toString(), currCardType.name(), (datePicker.getMonth() + 1),
							datePicker.getYear(), securityCode.getText().toString(), null);

					// The card is placed in the service before the create request, and every
					// failure path below resets it to null.
					RenroroStoreRestService.setCreditCard(card);

					EntitesController.createCreditCard(RegisterCreditCardActivity.this, new ResultReceiver(new Handler()) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {

							buttonSkipStep.setEnabled(true);

							if (dialog != null)
								dialog.dismiss();

							// Only resultCode 1 can succeed. Other codes close the dialog, clear the
							// unsaved card and re-enable skip.
							if (resultCode == 1) {

								// A bundle holding RESULT_ERROR_CODE counts as a failure even when
								// resultCode is 1, and a null bundle does too.
								if (resultData != null && !resultData.containsKey("RESULT_ERROR_CODE")) {

									buttonSkipStep.setVisibility(View.GONE);

									// The local card is replaced with the service's current card
									// after creation succeeds.
									card = RenroroStoreRestService.getCurrentCreditCard();

									InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);

									// A caller that asked for a new card only gets RESULT_OK; the
									// toast and the home screen are used only for the normal
									// registration flow.
									if (requestNewCard) {
										setResult(RESULT_OK);
										finish();
									} else {

										Toast toast = Toast.makeText(RegisterCreditCardActivity.this,
												getString(R.string.credit_card_added), Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();

										startActivity(new Intent(RegisterCreditCardActivity.this, HomeActivity.class));
										finish();

									}
								} else {
									RenroroStoreRestService.setCreditCard(null);
									if (resultData != null)
										Log.d(TAG, resultData.getString("RESULT_ERROR_MESSAGE"));
									if (requestNewCard) {
										setResult(RESULT_CANCELED);
									}
									showRetryContactUsAlertDialog(RegisterCreditCardActivity.this, getString(R.string.error_create_card));
								}

							} else
								RenroroStoreRestService.setCreditCard(null);

						}
					});
				}
			}
		});

		datePicker = (DatePicker) findViewById(R.id.datePicker1);

		/* Removing the day selection from the datepicker layout */
		try {

			// From Lollipop on, the day spinner is found by its framework id "day". getIdentifier
			// returns 0 when no such id exists, and then the picker is left as is.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
				if (daySpinnerId != 0) {
					View daySpinner = datePicker.findViewById(daySpinnerId);
					if (daySpinner != null) {
						daySpinner.setVisibility(View.GONE);
					}
				}
			} else {
				// On older versions, the private mDayPicker or mDaySpinner field is read by
				// reflection and its view hidden, leaving only month and year.
				Field f[] = datePicker.getClass().getDeclaredFields();
				for (Field field : f) {
					if (field.getName().equals("mDayPicker") || field.getName().equals("mDaySpinner")) {
						field.setAccessible(true);
						Object dayPicker = field.get(datePicker);
						((View) dayPicker).setVisibility(View.GONE);
					}
				}
			}

		} catch (SecurityException e) {

		} catch (IllegalArgumentException e) {

		} catch (IllegalAccessException e) {

		}
		error_indicator = getResources().getDrawable(R.drawable.ic_error);
		// A drawable passed to setError with a Drawable needs bounds set; here they are its
		// intrinsic size.
		error_indicator.setBounds(new Rect(0, 0, error_indicator.getIntrinsicWidth(), error_indicator
				.getIntrinsicHeight()));

		// A lookup for an existing card is skipped when a new card is requested.
		if (requestNewCard)
			buttonSkipStep.setVisibility(View.INVISIBLE);
		else
			checkCreditCard();
	}

	/**
	 * Getting credit card to check if exists or not
	 */
	private void checkCreditCard() {

		// The dialog is kept in the field so the receiver can dismiss it.
		dialog = new ProgressDialog(RegisterCreditCardActivity.this);
		dialog.setMessage(getString(R.string.getting_card));
		dialog.show();

		EntitesController.getCreditCard(this, new ResultReceiver(new Handler()) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {

				if (dialog.isShowing())
					dialog.dismiss();

				// Success needs resultCode 1, a non-null bundle and no error code. A
				// RESULT_MESSAGE of "no_card" means nothing is stored, so the empty form stays.
				if (resultCode == 1 && resultData != null
						&& !resultData.containsKey("RESULT_ERROR_CODE")) {
					if (!resultData.getString("RESULT_MESSAGE").equals("no_card")) {
						CreditCard card = RenroroStoreRestService.getCurrentCreditCard();
						if (card != null) {
							if (redirectHomeIfExists) {
								startActivity(new Intent(getApplicationContext(), HomeActivity.class));

								finish();
							} else {
								/* filling parameters */
								Toast.makeText(RegisterCreditCardActivity.this, getString(R.string.your_credit_card_found), Toast.LENGTH_SHORT).show();
								
								if (!requestNewCard)
									findViewById(R.id.button_register_credit_card).setEnabled(false);

								firstName.setText(card.getCardOvnerFirstName());
								lastName.setText(card.getCardOvnerLastName());
								cardNumber.setText(card.getCardNumber());
								
								// The stored type string selects the matching button; any other
								// value leaves no type selected.
								if (card.getCardType().equals("VISA")) {
									switchCard(buttonVisa);
								} else if (card.getCardType().equals("MASTERCARD")) {
									switchCard(buttonMastercard);
								} else if (card.getCardType().equals("CB")) {
									switchCard(buttonCB);
								}

								// The stored year gets 2000 added and the 1-based month becomes
								// 0-based (stored 6 becomes index 5); the day is fixed at 1
								// because it is hidden.
								datePicker.updateDate(card.getExpirationDateYear() + 2000,
										card.getExpirationDateMonth() - 1, 1);

							}
						}
					}
				}
			}

		});
	}

	/**
	 * Listener - the active cardType.
	 * 
	 * @param view
	 *            view on which accessed
	 */
	protected void switchCard(View view) {

		// All buttons are re-enabled first, so only the chosen one ends up disabled, which marks
		// it as selected.
		buttonMastercard.setEnabled(true);
		buttonVisa.setEnabled(true);
		buttonCB.setEnabled(true);
		cardType.setError(null);

		// An id matching none of the three buttons leaves all enabled and currCardType unchanged.
		switch (view.getId()) {
		case R.id.button_card_visa:
			buttonVisa.setEnabled(false);
			currCardType = CardType.VISA;
			break;
		case R.id.button_card_cb:
			buttonCB.setEnabled(false);
			currCardType = CardType.CB;
			break;
		case R.id.button_card_mastercard:
			buttonMastercard.setEnabled(false);
			currCardType = CardType.MASTERCARD;
			break;
		}
	}

	/**
	 * verify if inputs are valids or not
	 * 
	 * @return true if valids, else false
	 */
	public boolean checkInputs() {

		// Every field is checked instead of stopping at the first failure, so each empty field
		// shows its error at once; only emptiness is tested, not content.
		boolean result = true;

		if (firstName.getText().length() <= 0) {
			firstName.setError(getString(R.string.enter_first_name), error_indicator);
			result = false;
			// The watcher clears this field's error as soon as the user edits it.
			firstName.addTextChangedListener(new ErrorInputTextWatcher(firstName));
		}

		if (lastName.getText().length() <= 0) {
			lastName.setError(getString(R.string.enter_last_name), error_indicator);
			result = false;
			lastName.addTextChangedListener(new ErrorInputTextWatcher(lastName));
		}

		if (cardNumber.getText().length() <= 0) {
			cardNumber.setError(getString(R.string.card_number_not_valid), error_indicator);
			result = false;
			cardNumber.addTextChangedListener(new ErrorInputTextWatcher(cardNumber));
		}

		if (securityCode.getText().length() <= 0) {
			securityCode.setError(getString(R.string.security_code_not_valid), error_indicator);
			result = false;
			securityCode.addTextChangedListener(new ErrorInputTextWatcher(securityCode));
		}

		// The card type error is cleared by switchCard rather than by a watcher.
		if (currCardType == null) {
			cardType.setError(getString(R.string.celect_card_type), error_indicator);
			result = false;
		}

		return result;

	}

	/**
	 * Clears the error on its EditText after any text change; the other two callbacks do nothing.
	 */
	public class ErrorInputTextWatcher implements TextWatcher {

		EditText editText;

		ErrorInputTextWatcher(EditText editText) {
			this.editText = editText;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			editText.setError(null);
		}
	};
}
