/*
 * Robolectric test that a card saved directly on the server appears masked in My Account, and that
 * its Delete button removes it, shows a toast and switches the row to No card registered with an
 * Add card button.
 */
package com.renroro.relay.lalibrairie.payment;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.activity.MyAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeleteCardTest extends PaymentBase {
	@Test
	public void savedCardFromTheServerIsDeletedInMyAccount() throws Exception {
		login();
		post("/api/payment/card?store-id=3&oauth-token=" + BaseActivity.getLoginToken(), "firstname=Ann&lastname=Reader&cardNumber=5555444433331111"
				+ "&cardType=MASTERCARD&expirationDateMonth=4&expirationDateYear=2031&cvx=321");
		go(R.id.layout_skip);
		until(HomeActivity.class);
		menu(R.id.action_my_account);
		until(MyAccountActivity.class);
		// The card is loaded from the server after the screen opens, so the masked number is
		// waited for rather than read at once.
		assertTrue(Host.waitFor(() -> text(R.id.credit_card_number).equals("XXXXXXXXXXXX1111"), 10000));
		assertEquals("Delete", text(R.id.button_credit_card));
		click(R.id.button_credit_card);
		assertTrue(toast("Card deleted"));
		assertEquals("No card registered", text(R.id.credit_card_number));
		assertEquals("Add card", text(R.id.button_credit_card));
	}
}
