/*
 * Robolectric tests of the card registration form. The first test checks the error shown on each
 * empty field and that typing into a field clears its error. It then checks that a card the server
 * refuses ends in a dialog while the form stays open, and that a card already saved on the server
 * pre-fills a fresh form with its controls disabled. The second test checks that skipping the form
 * without touching any field leads home.
 */
package com.renroro.relay.lalibrairie.payment;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.activity.RegisterCreditCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardFormTest extends PaymentBase {
	/**
	 * Error text set on an EditText of the shown screen, or null when there is none; getError
	 * returns a CharSequence, so it is turned into a String for assertEquals.
	 */
	static String error(int id) {
		CharSequence e = ((EditText) shown.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	@Test
	public void formChecksServerRefusalAndSavedCardPreFill() throws Exception {
		login();
		go(R.id.layout_skip);
		until(RegisterCreditCardActivity.class);
		RegisterCreditCardActivity form = (RegisterCreditCardActivity) shown;
		click(R.id.button_register_credit_card);
		assertEquals("Enter first name", error(R.id.editText_first_name));
		assertEquals("Enter last name", error(R.id.editText_last_name));
		assertEquals("Card number not valid", error(R.id.editText_card_number));
		assertEquals("Security code not valid", error(R.id.editText_security_code));
		assertEquals("Select a card type", error(R.id.editText_card_type));
		type(R.id.editText_first_name, "Ann");
		assertNull(error(R.id.editText_first_name));
		// An invalid form starts no other screen.
		assertNull(shadowOf(form).getNextStartedActivity());

		// A four-digit card number, which the test expects to end in the could-not-add dialog with
		// the form still showing and not finishing.
		fillCard("1234");
		click(R.id.button_register_credit_card);
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("Could not add your card"), 10000));
		assertSame(form, Host.current(form));
		assertFalse(form.isFinishing());

		assertEquals(200, post("/api/payment/card?store-id=3&oauth-token=" + BaseActivity.getLoginToken(), "firstname=Bob&lastname=Stone"
				+ "&cardNumber=5555444433331111&cardType=MASTERCARD&expirationDateMonth=4&expirationDateYear=2031&cvx=321"));
		// A fresh form with REDIRECT_HOME_IF_EXISTS set to false, so it stays open and shows the
		// saved card instead of leaving.
		shown = Host.launch(new Intent(RuntimeEnvironment.getApplication(), RegisterCreditCardActivity.class)
				.putExtra(RegisterCreditCardActivity.REDIRECT_HOME_IF_EXISTS, false)).get();
		assertTrue(toast("Your credit card was found"));
		assertEquals("Bob", text(R.id.editText_first_name));
		assertEquals("XXXXXXXXXXXX1111", text(R.id.editText_card_number));
		assertFalse(shown.findViewById(R.id.button_card_mastercard).isEnabled());
		assertFalse(shown.findViewById(R.id.button_register_credit_card).isEnabled());
		DatePicker date = shown.findViewById(R.id.datePicker1);
		assertEquals(2031, date.getYear());
		// DatePicker months count from zero, so expiration month 4 from the server shows as 3.
		assertEquals(3, date.getMonth());
	}

	@Test
	public void skipWithNoFieldTouchedGoesHome() throws Exception {
		login();
		go(R.id.layout_skip);
		until(RegisterCreditCardActivity.class);
		go(R.id.layout_skip);
		until(HomeActivity.class);
	}
}
