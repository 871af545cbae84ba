/*
 * Robolectric test that a card registered through the form after the activation screen is
 * confirmed by a toast, leads home, and is then listed in full in My Account.
 */
package com.renroro.relay.lalibrairie.payment;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.activity.MyAccountActivity;
import com.renroro.relay.lalibrairie.activity.RegisterCreditCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardTest extends PaymentBase {
	@Test
	public void cardRegisteredAfterActivationShowsInMyAccount() throws Exception {
		login();
		go(R.id.layout_skip);
		until(RegisterCreditCardActivity.class);
		fillCard("4111111111111111");
		click(R.id.button_register_credit_card);
		assertTrue(toast("Credit card added"));
		until(HomeActivity.class);
		menu(R.id.action_my_account);
		until(MyAccountActivity.class);
		// The condition never holds, so this is a half-second pause for My Account to load before
		// the number is read.
		Host.waitFor(() -> false, 500);
		assertEquals("4111111111111111", text(R.id.credit_card_number));
	}
}
