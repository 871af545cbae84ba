/*
 * Shared base for the account creation forms. It fills a country spinner and a recovery question
 * spinner, checks form fields, and runs the steps around a successful creation. The text checks
 * return a boolean; on failure they focus the field, set an error with the shared icon, and add a
 * watcher that clears the error on the next edit. After creation succeeds, the callback from
 * onCreateSucces logs in through OAuthTask with the entered email and password. Only a successful
 * login closes the form, opens the account activation screen and clears cached purchase and shelf
 * data. getCreateAccountClass picks the concrete form from an application property.
 */
package com.renroro.relay.lalibrairie.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.authenticator.OAuthTask;
import com.renroro.relay.lalibrairie.db.LibraryHelper;
import com.renroro.relay.lalibrairie.user.AccountTask;
import com.renroro.relay.lalibrairie.utils.CustomSpinner;
import com.renroro.relay.lalibrairie.utils.LastPurchasesUtils;
import com.renroro.relay.lalibrairie.utils.ShelfCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CreateAccountActivity extends BaseWelcomeActivity {
	/**
	 * Filled by setUpCountrySpinner and sorted by display name in the same order as the spinner
	 * labels, so a spinner position indexes this list directly.
	 */
	protected ArrayList<Country> countries;
	/**
	 * True until the user picks a question; onConfigurationChanged restores the header visibility
	 * from it.
	 */
	private boolean isVisibleHeader = true;
	private TextView headerQuestion; 
	private CustomSpinner question;
	/**
	 * Last picked question position, applied to the spinner again in onConfigurationChanged.
	 */
	private int indexQuestion;
	/**
	 * Icon shared by every check. setError with a drawable uses the drawable's own bounds, so
	 * onCreate sets them before any check runs.
	 */
	protected Drawable error_indicator;
	protected AccountTask createAccount;
	/**
	 * Pairs the region code of a Locale with the region's name in the default locale.
	 */
	protected class Country {
		private String countryCode;
		private String countryDisplay;

		public Country(String countryCode, String countryDisplay) { 
			super();
			this.countryCode = countryCode;
			this.countryDisplay = countryDisplay;
		}

		/**
		 * @return the countryCode
		 */
		public String getCountryCode() {
			return countryCode;
		}


		/**
		 * @return the countryDisplay
		 */
		public String getCountryDisplay() {
			return countryDisplay;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Uses the usual factor 31 over the outer activity, the code and the display name.
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((countryCode == null) ? 0 : countryCode.hashCode());
			result = prime * result
					+ ((countryDisplay == null) ? 0 : countryDisplay.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) { 
			// Two countries are equal when their display names match, whatever their codes;
			// setUpCountrySpinner relies on this through contains to drop repeated names.
			if(countryDisplay.equals(((Country) obj).getCountryDisplay())){
				return true;
			}else{ 
				return false;	
			}
		} 
		private CreateAccountActivity getOuterType() {
			return CreateAccountActivity.this;
		}
	}
	/**
	 * handle the countrySpinner
	 * @param countrySpinner
	 */
	protected void setUpCountrySpinner(Spinner countrySpinner) {
		// Each available locale gives a candidate. Locales with no region have an empty display
		// name and are skipped. Locales sharing a region give the same name, so only the first is
		// kept.
		Locale[] locales = Locale.getAvailableLocales(); 
		Country france = null;
		countries = new ArrayList<Country>();
		Country countrytemp ;
		for (Locale locale : locales) {
			// The fr_FR locale is kept separately; its display name is looked up after sorting to
			// choose the default selection.
			if(locale.equals(Locale.FRANCE)){
				france = new Country(locale.getCountry(), locale.getDisplayCountry());
			}
			countrytemp = new Country(locale.getCountry(), locale.getDisplayCountry());
			if(countrytemp.getCountryDisplay().trim().length() > 0 && !countries.contains(countrytemp)){
				countries.add(countrytemp);
			} 
		}
		// Plain String.compareTo order compares character codes, not a locale collation, so a name
		// starting with "É" sorts after one starting with "Z".
		Collections.sort(countries, new Comparator<Country>() {
			@Override
			public int compare(Country lhs, Country rhs) { 
				if(lhs.getCountryDisplay().compareTo(rhs.getCountryDisplay()) > 0){
					return 1;
				}else if(lhs.getCountryDisplay().compareTo(rhs.getCountryDisplay()) < 0 ){
					return -1;
				}else{
					return 0; 
				}
			}
		});
		// Labels are built in sorted order, so spinner item i is countries.get(i).
		ArrayList<String> adapterString = new ArrayList<String>();
		for (int i = 0; i < countries.size(); i++) {
			adapterString.add(countries.get(i).getCountryDisplay());
		}

		ArrayAdapter<String>      adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, adapterString); 
		countrySpinner.setAdapter(adapter);  
		int positionFrance = 0; 
		// Stops at France, or at the last entry when France is not found
		for (; positionFrance < countries.size() - 1
				&& !countries.get(positionFrance).getCountryDisplay().equals(france.getCountryDisplay()); positionFrance++) {
		}
		countrySpinner.setSelection(positionFrance);
	} 

	protected static Activity parentMainActivity = null;
	public static Activity welcome = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		error_indicator = getResources().getDrawable(R.drawable.ic_error);
		error_indicator.setBounds(new Rect(0, 0, error_indicator.getIntrinsicWidth(), error_indicator.getIntrinsicHeight()));
	}
	
	/**
	 * The listener is set from a posted Runnable, so it is attached only after the current message
	 * has been handled. Picking any item, even the one already shown, hides the header and the
	 * error icon and records the position.
	 */
	protected void setUpQuestionSpinner(final CustomSpinner question,final TextView header, final ImageView wrongImage ){
		ArrayAdapter<CharSequence> adapterQuestion = ArrayAdapter.createFromResource(this, R.array.recovery_question,
				android.R.layout.simple_spinner_item);
		this.question =question;	
		this.headerQuestion = header;
    	question.setAdapter(adapterQuestion);
		question.post(new Runnable() {
			@Override
			public void run() {
				question.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						wrongImage.setVisibility(View.GONE);
						header.setVisibility(View.GONE);
						// Clearing this and hiding the header is what makes isValidQuestion pass,
						// since that check reads the header visibility.
						isVisibleHeader = false;
						indexQuestion=position;
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {			
					}
				});
			}
		});
		// The header copies the text size and hint colour of the login field, so that field must
		// exist in the current layout when this runs.
		header.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((EditText)findViewById(R.id.editText_login)).getTextSize());
		header.setTextColor(((EditText)findViewById(R.id.editText_login)).getHintTextColors());
	}

	
	protected boolean isEmailValid(EditText email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email.getText();

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		if (!isValid) {
			email.requestFocus();
			email.setError(getResources().getString(R.string.email_incorrect), error_indicator);
			// Each failed check adds another watcher to the field, and every watcher only clears
			// the error on the next edit.
			email.addTextChangedListener(new ErrorInputTextWatcher(email));
		}
		return isValid;
	}

	protected boolean isNotEmptyEdit(EditText editText, String errorMessage) {
		boolean isValid = false;
		if (editText.getText().length() > 0) {
			isValid = true;
		} else {
			editText.requestFocus();
			editText.setError(errorMessage, error_indicator);
			editText.addTextChangedListener(new ErrorInputTextWatcher(editText));
		}
		return isValid;
	}

	protected boolean isValidQuestion(TextView headerQuestion, Spinner question, ImageView wrongImage) {
		boolean isValid = true;
		// The question counts as chosen only once the header is GONE. On failure only the icon is
		// shown, with no error text and no focus change.
		if (headerQuestion.getVisibility() != View.GONE) {
			isValid = false;
			wrongImage.setVisibility(View.VISIBLE);
		} 
		return isValid;
	}
	
	protected boolean isPasswordLong(EditText pass ){
		boolean isValid = false;
		// At least 6 characters with no upper limit; isPasswordLongCK below also caps the length
		// at 12 and shows the same message, so 12 characters pass there and 13 fail.
		if (pass.getText().length() >= 6) {
			isValid = true;
		} else {
			pass.requestFocus();
			pass.setError(getResources().getString(R.string.error_pass_long), error_indicator);
			pass.addTextChangedListener(new ErrorInputTextWatcher(pass));
		}
		return isValid;
	}
	
	protected boolean isPasswordLongCK(EditText pass ){
		boolean isValid = false;
		if ((pass.getText().length() >= 6) && (pass.getText().length() <= 12) ) {
			isValid = true;
		} else {
			pass.requestFocus();
			pass.setError(getResources().getString(R.string.error_pass_long), error_indicator);
			pass.addTextChangedListener(new ErrorInputTextWatcher(pass));
		}
		return isValid;
	}
	
	protected boolean isCodePostalLong(EditText codepostal ){
		boolean isValid = false;
		// Checks length only: exactly 5 characters, so "7500A" passes and "750" fails.
		if (codepostal.getText().length()  ==  5) {
			isValid = true;
		} else {
			codepostal.requestFocus();
			codepostal.setError(getResources().getString(R.string.error_codepostal_long), error_indicator);
			codepostal.addTextChangedListener(new ErrorInputTextWatcher(codepostal));
		}
		return isValid;
	}

	protected boolean isPasswordsSame(EditText pass, EditText confirm) {
		boolean isValid = false;
		// Exact, case-sensitive comparison; the error is put on the confirmation field, not on the
		// first one.
		if (pass.getText().toString().equals(confirm.getText().toString())) {
			isValid = true;
		} else {
			confirm.requestFocus();
			confirm.setError(getResources().getString(R.string.passwords_not_the_same), error_indicator);
			confirm.addTextChangedListener(new ErrorInputTextWatcher(confirm));
		}
		return isValid;
	}
 
	protected boolean isEmailSame(EditText email, EditText emailconfirm) {
		boolean isValid = false;
		if (email.getText().toString().equals(emailconfirm.getText().toString())) {
			isValid = true;
		} else {
			emailconfirm.requestFocus();
			emailconfirm.setError(getResources().getString(R.string.Emails_not_the_same), error_indicator);
			emailconfirm.addTextChangedListener(new ErrorInputTextWatcher(emailconfirm)); 
		}
		return isValid;
	}

	public static Class<?> getCreateAccountClass(Context context) {
		// The property is matched without regard to case: CK, EW, BK and MT each pick their own
		// form, and any other value falls back to the EW form.
		return RenroroApplication.getProperty("string_for_creation_form").equalsIgnoreCase("CK") ? CreateCKAccountActivity.class
				: RenroroApplication.getProperty("string_for_creation_form").equalsIgnoreCase("EW") ? CreateEWAccountActivity.class
						: RenroroApplication.getProperty("string_for_creation_form").equalsIgnoreCase("BK") ? CreateBKAccountActivity.class
								: RenroroApplication.getProperty("string_for_creation_form").equalsIgnoreCase("MT") ? CreateMTAccountActivity.class : CreateEWAccountActivity.class;
	} 


	/**
	 * This function called after create account success
	 * @param context
	 */
	protected void onSucces(Activity context){
		// Finishes the given form, opens activation, shows a notification, clears cached last
		// purchases and shelf data, and flags LoginActivity to synchronize.
		context.finish();
		Intent activate = new Intent(context, ActivateAdobeAccountActivity.class);
		startActivity(activate);	
		notification(getResources().getString(R.string.account_created));
		LastPurchasesUtils.clearLastPurchases(context);
		ShelfCache.clearUserCache(context);

		LoginActivity.isNeedToSynch = true ;

		// If a welcome activity is stored in the static field, it is finished and the field
		// cleared, so the static no longer references it.
		if(welcome != null){
			welcome.finish();
			welcome = null;
		}
	}
	/**
	 * It's cleaning the previous accounts asociated
	 * @param context
	 */
	protected void prepareCreatingAccount(Activity context){
		// Every account of this app's type is removed with no callback, so the removal is not
		// awaited, and all cloud books are deleted from the local library.
		closeKeyboard();
		// Account operations 
		AccountManager am =  AccountManager.get(context);
		Account[] ac = am.getAccounts();
		for (int i = 0; i < ac.length; i++) {
			if (ac[i].type.intern()=="com.renroro.relay.lalibrairie") // That means that an account exists 
				am.removeAccount(ac[i], null, null);
		}
		// Delete all the cloud books
		LibraryHelper.deleteAllCloudBooks(context);	
	} 
 
	/**
	 * The returned callback reads email and password at the moment creation succeeds, not when
	 * this method is called, and onSucces runs only if that login also succeeds.
	 */
	protected onCreateAccout onCreateSucces(final Activity context,final EditText email,final EditText password){
		return new  onCreateAccout() {  
			@Override
			public void onSuccess() {
				OAuthTask authTask = new OAuthTask(context, email.getText().toString(), password.getText().toString(),getResources().getString(R.string.login) , 
						new BaseActivity.OnAuthenticationResult() {
					@Override
					public void onSuccess() { onSucces(context);  
					}
				});
				authTask.execute();
			}
		};
	}

	public interface onCreateAccout {
		public abstract void onSuccess();
	}
	
	/**
	 * Stores the activity in a static field, which keeps a reference to it until it is replaced.
	 */
	public static void setParentActivity(Activity activity) {
		parentMainActivity = activity;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the header visibility and question selection again after a configuration change
		// handled without recreating the activity; setUpQuestionSpinner must have run first to set
		// headerQuestion and question.
		if(this.isVisibleHeader){
			headerQuestion.setVisibility(View.VISIBLE);
		}else{
			headerQuestion.setVisibility(View.GONE); 
			question.setSelection(indexQuestion);
		} 
	} 
	/**
	 * Clears the field's error on any edit and stays attached afterwards.
	 */
	private class ErrorInputTextWatcher implements TextWatcher {
		EditText editText;
		ErrorInputTextWatcher(EditText et) {
			editText = et;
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
