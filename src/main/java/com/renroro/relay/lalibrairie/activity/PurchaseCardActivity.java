/*
 * Lets the user pick how to pay for a book whose EAN comes from the launching intent: either the
 * card already stored for the account, or a new card typed into an inline form. On each start,
 * getCard first reads the current card from RenroroStoreRestService. If none is held there, it
 * asks EntitesController to fetch one, then shows either the card summary with a next button or
 * only the entry form. Submitting the form validates the fields, builds a CreditCard from them and
 * from the month/year picker, stores it in the service and asks EntitesController to create it.
 * Results arrive through ResultReceiver callbacks posted to a Handler made on the UI thread, and
 * the next button forwards the EAN to PurchaseActivity.
 */
package com.renroro.relay.lalibrairie.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.RegisterCreditCardActivity.CardType;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.entities.CreditCard;
import com.renroro.relay.lalibrairie.service.RenroroStoreRestService;

import java.lang.reflect.Field;

public class PurchaseCardActivity extends BaseActivity {
	private final String TAG = "PurchaseActivity";
	private RadioButton radioAnotherCard, radioMyCard;
	private Button buttonGoNext;
	private LinearLayout creditCardForm;
	private TextView creditCardText;
	private EditText firstName, lastName, cardNumber, securityCode, cardType;
	/**
	 * The card being shown; it is re-read from the service after each successful lookup or
	 * creation, and replaced by the form's values just before a create request.
	 */
	private CreditCard card;
	/**
	 * Read from the "ean_extra" extra and passed on unchanged to PurchaseActivity; null if the
	 * extra is absent.
	 */
	private String ean;
	private static final int REQUEST_NEW_CARD = 101;
	/**
	 * Shown in onCreate and dismissed by getCard, whether the card is found in the service or
	 * comes back from the fetch callback.
	 */
	private ProgressDialog dialog;
	private ActionBar actionBar;
	private Button buttonMastercard, buttonVisa, buttonCB, buttonCreate;
	/**
	 * Null until a brand button is tapped; checkInputs rejects the form while it is null.
	 */
	private CardType currCardType;
	/**
	 * Icon passed to setError with each validation message.
	 */
	private Drawable error_indicator;
	private DatePicker datePicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_card);
		actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_book);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.payment_method));

		radioAnotherCard = (RadioButton) findViewById(R.id.radio_button_another_card);
		radioMyCard = (RadioButton) findViewById(R.id.radio_button_my_card);
		buttonGoNext = (Button) findViewById(R.id.button_go_next);
		creditCardForm = (LinearLayout) findViewById(R.id.credit_card_form);
		creditCardText = (TextView) findViewById(R.id.text_credit_card_number);
		firstName = (EditText) findViewById(R.id.editText_first_name);
		lastName = (EditText) findViewById(R.id.editText_last_name);
		cardNumber = (EditText) findViewById(R.id.editText_card_number);
		securityCode = (EditText) findViewById(R.id.editText_security_code);
		cardType = (EditText) findViewById(R.id.editText_card_type);
		buttonMastercard = (Button) findViewById(R.id.button_card_mastercard);
		buttonVisa = (Button) findViewById(R.id.button_card_visa);
		buttonCB = (Button) findViewById(R.id.button_card_cb);
		buttonCreate = (Button) findViewById(R.id.button_register_credit_card);
		error_indicator  = getResources().getDrawable(R.drawable.ic_error);
		datePicker = (DatePicker)findViewById(R.id.datePicker1);
		// Hide the day selector so that only month and year can be picked
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    // On Lollipop and later the day spinner is found by the framework's own "day" id;
		    // getIdentifier returns 0 when no such id exists, and the view is hidden only if both
		    // lookups succeed.
		    int id = Resources.getSystem().getIdentifier("day", "id", "android");
		    if(id != 0){
		         View picker = datePicker.findViewById(id);
		          if(picker != null){
		              picker.setVisibility(View.GONE);
		          }
		    }
		}
		else {
		    // On older releases the day picker is a private DatePicker field reached by
		    // reflection; both field names are tried because either may be present.
		    Field f[] = datePicker.getClass().getDeclaredFields();
		    for (Field field : f) {
		        if(field.getName().equals("mDayPicker") || field.getName().equals("mDaySpinner")){
		            field.setAccessible(true);
		            Object dayPicker = new Object();
		             try {
		                  dayPicker = field.get(datePicker);
		              } catch (IllegalArgumentException e) {
		                   e.printStackTrace();
		              } catch (IllegalAccessException e) {
		                   e.printStackTrace();
		             }
		             ((View) dayPicker).setVisibility(View.GONE);
		          }
		     }
		}		

		// Not cancelable, so it covers the screen until getCard dismisses it.
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.finding_credit_card));
		dialog.show();
		ean = getIntent().getStringExtra("ean_extra");
		OnClickListener cardSelector = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchCard(v);
			}
		};
		
		OnClickListener createCard = new OnClickListener() {

			@Override
			public void onClick(View v) {
			}

			
		};

		// Both radio buttons are set explicitly so that exactly one stays checked, even when the
		// click lands on the label view that shares this listener.
		OnClickListener chooseMyCardListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				creditCardForm.setVisibility(View.GONE);
				buttonGoNext.setVisibility(View.VISIBLE);
				radioMyCard.setChecked(true);
				radioAnotherCard.setChecked(false);
			}
		};
		// Mirror of the stored-card choice: the form is shown and the next button hidden until the
		// card is created.
		OnClickListener chooseAnotherListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				creditCardForm.setVisibility(View.VISIBLE);
				buttonGoNext.setVisibility(View.GONE);
				radioMyCard.setChecked(false);
				radioAnotherCard.setChecked(true);
			}
		};
		// Only the EAN goes into the intent; the chosen card is not put in it.
		OnClickListener goNextListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PurchaseCardActivity.this, PurchaseActivity.class);
				intent.putExtra("ean_extra", ean);
				startActivity(intent);
			}
		};
		radioAnotherCard.setOnClickListener(chooseAnotherListener);
		radioMyCard.setOnClickListener(chooseMyCardListener);
		findViewById(R.id.text_button_my_card).setOnClickListener(chooseMyCardListener);
		findViewById(R.id.text_button_another_card).setOnClickListener(chooseAnotherListener);
		buttonGoNext.setOnClickListener(goNextListener);
		buttonMastercard.setOnClickListener(cardSelector);
		buttonVisa.setOnClickListener(cardSelector);
		buttonCB.setOnClickListener(cardSelector);
		buttonCreate.setOnClickListener(createCard);
		// This is the same view as buttonCreate, and a View keeps a single click listener, so this
		// registration replaces the empty one set just above.
		findViewById(R.id.button_register_credit_card).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (checkInputs()){
					// This local dialog shadows the field, so it is separate from the lookup
					// dialog, and only this callback closes it.
					final ProgressDialog dialog = new ProgressDialog(PurchaseCardActivity.this);
					dialog.setMessage(getString(R.string.creating_card));
					dialog.setCancelable(false);
					dialog.show();
					// DatePicker months are zero-based, so picking March gives getMonth() 2 and
					// stores month 3; the year is used as picked.
					card = new CreditCard(firstName.getText().toString(), 
							lastName.getText().toString(), 
							cardNumber.getText().toString(), 
							currCardType.name(), 
							datePicker.getMonth()+1, 
							datePicker.getYear(), 
							securityCode.getText().toString(), 
							null);
					// The card is put into the service before the request; every failure path
					// resets it to null, so a later getCard won't show an unsaved card.
					RenroroStoreRestService.setCreditCard(card);
					EntitesController.createCreditCard(PurchaseCardActivity.this, new ResultReceiver(new Handler()){

						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							if (dialog!=null)
								dialog.dismiss();
							// Only result code 1 can succeed, and success also needs a non-null
							// bundle without RESULT_ERROR_CODE. Any other code closes the dialog
							// and clears the unsaved card.
							if (resultCode == 1){
								// On success the card is re-read from the service rather than kept
								// from the form, and the keyboard is hidden before the summary
								// replaces the form.
								if (resultData!=null && resultData.containsKey("RESULT_ERROR_CODE")==false){
									card = RenroroStoreRestService.getCurrentCreditCard();
									InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
									displayCardInfo();
								}else{
									RenroroStoreRestService.setCreditCard(null);
									//Display error dialog
									if (resultData!=null) {
										Log.d(TAG, resultData.getString("RESULT_ERROR_MESSAGE"));
										Toast.makeText(PurchaseCardActivity.this, resultData.getString("RESULT_ERROR_MESSAGE"), Toast.LENGTH_SHORT).show();
									}
									setResult(RESULT_CANCELED);
									BaseActivity.showRetryContactUsAlertDialog(PurchaseCardActivity.this, getString(R.string.error_create_card));
								}
							} else
								RenroroStoreRestService.setCreditCard(null);
										
						}
								
					});
				}
			}
		});

	}

	/**
	 * Checks every field without stopping at the first failure, so all errors show at once; only
	 * emptiness is tested. Each failing text field gets a watcher that clears its error on the
	 * next edit, and each failed check adds one more watcher. The card type gets no watcher
	 * because switchCard clears its error.
	 */
	public boolean checkInputs(){
		boolean result = true;
		if (firstName.getText().length()<=0){
			firstName.setError(getString(R.string.enter_first_name), error_indicator);
			result=false;
			firstName.addTextChangedListener(new ErrorInputTextWatcher(firstName));
		}
		if (lastName.getText().length()<=0){
			lastName.setError(getString(R.string.enter_last_name),error_indicator);
			result=false;
			lastName.addTextChangedListener(new ErrorInputTextWatcher(lastName));
		}
		if (cardNumber.getText().length()<=0){
			cardNumber.setError(getString(R.string.card_number_not_valid),error_indicator);
			result=false;
			cardNumber.addTextChangedListener(new ErrorInputTextWatcher(cardNumber));
		}
		if (securityCode.getText().length()<=0){
			securityCode.setError(getString(R.string.security_code_not_valid),error_indicator);
			result=false;
			securityCode.addTextChangedListener(new ErrorInputTextWatcher(securityCode));
		}
		if (currCardType==null){
			cardType.setError(getString(R.string.celect_card_type),error_indicator);
			result=false;
		}
		return result;
	}
	
	/**
	 * Re-enables all three brand buttons, then disables the tapped one, so the disabled button
	 * marks the current type. Any other view id still clears the type error but leaves
	 * currCardType unchanged.
	 */
	protected void switchCard(View v) {
		buttonMastercard.setEnabled(true);
		buttonVisa.setEnabled(true);
		buttonCB.setEnabled(true);
		cardType.setError(null);
		switch(v.getId()){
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button closes the screen; true is returned for every item, including unhandled
		// ones.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		// On RESULT_OK the card is re-read and the payment layout shown; RESULT_CANCELED only
		// shows a toast; any other code is ignored.
		if (requestCode==REQUEST_NEW_CARD && resultCode==RESULT_OK){
			getCard();
			findViewById(R.id.layout_payment_methods).setVisibility(View.VISIBLE);
		}else if (requestCode==REQUEST_NEW_CARD && resultCode==RESULT_CANCELED){
			Toast.makeText(this, getString(R.string.new_card_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the service cache first and starts a fetch only when it holds no card. A fetch result
	 * code other than 1 closes the dialog and leaves the layouts unchanged.
	 */
	private void getCard(){
		Log.d(TAG, "getCard");
		card = RenroroStoreRestService.getCurrentCreditCard();
		if (card !=null){
			displayCardInfo();
			// Guarded because getCard also runs from onActivityResult and on every later onStart,
			// after the dialog is already gone.
			if (dialog.isShowing())
				dialog.dismiss();
			
		}else{
			EntitesController.getCreditCard(this ,new ResultReceiver(new Handler()){

				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					Log.d(TAG, "getCard onReceiveResult");
					if (dialog.isShowing())
						dialog.dismiss();
					if (resultCode == 1){
						if (resultData!=null && resultData.containsKey("RESULT_ERROR_CODE")==false){
							card = RenroroStoreRestService.getCurrentCreditCard();
							Log.d(TAG, "getCard card "+card);
							if (card !=null){
								displayCardInfo();
							}else{
								// A successful fetch with no card on file leaves only the entry
								// form, with the radio choice hidden.
								displayOnlyCardForm();
							}
						}else{
							// There was error so inform user
							if (resultData!=null) {
								Log.e(TAG,resultData.getString("RESULT_ERROR_MESSAGE"));
								Toast.makeText(PurchaseCardActivity.this, resultData.getString("RESULT_ERROR_MESSAGE"), Toast.LENGTH_SHORT).show();
							} else
								Log.e(TAG,"Error in onReceiveResult");
						}
					}
								
				}
						
			});
		}
	}

	
	private void displayOnlyCardForm(){
		findViewById(R.id.layout_payment_methods).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_choose_credit_card).setVisibility(View.GONE);
		buttonGoNext.setVisibility(View.GONE);
		creditCardForm.setVisibility(View.VISIBLE);
	}
	/**
	 * Needs card to be non-null. The text is the localized label directly followed by the type,
	 * then a space and the formatted number; the locals shadow the fields of the same names.
	 */
	private void displayCardInfo() {
		final String cardNumber = card.getFormatedCardNumber();
		final String cardType = getString(R.string.credit_card_type)+card.getCardType();
		String composed = cardType + " "+ cardNumber;
		creditCardText.setText(composed);
		findViewById(R.id.layout_payment_methods).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_choose_credit_card).setVisibility(View.VISIBLE);
		creditCardForm.setVisibility(View.GONE);
		buttonGoNext.setVisibility(View.VISIBLE);
		radioMyCard.setChecked(true);
	}

	@Override
	protected void onStart() {
		// Runs on every start, including returns from PurchaseActivity, so the display is
		// refreshed from the service each time.
		super.onStart();
		getCard();
	}

	/**
	 * Clears the error on the field it was built for after any edit, whatever the new text is.
	 */
	public class ErrorInputTextWatcher implements TextWatcher{

		EditText editText;
		ErrorInputTextWatcher(EditText editText){
			this.editText = editText;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			editText.setError(null);
			
		}
		
	}
}
