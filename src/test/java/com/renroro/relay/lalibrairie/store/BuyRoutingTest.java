/*
 * Checks where a logged-in tap on buy leads. The test creates a user and stores an access token
 * from the stub server in BaseActivity. Then buy opens each card, waits for its buy button, taps
 * it and returns the class name of the activity started.
 */
package com.renroro.relay.lalibrairie.store;

import android.app.Activity;

import com.google.gson.JsonParser;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.accounts.Accounts;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.PurchaseActivity;
import com.renroro.relay.lalibrairie.activity.PurchaseCardActivity;

import org.junit.Test;


import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BuyRoutingTest extends StoreBase {
	@Test
	public void loggedInBuyGoesToPurchaseForAFreeBookAndToTheCardChoiceForAPaidOne() throws Exception {
		Host.start();
		Accounts.post("/api/user/create", "api-key=stub-api-key&email=route@example.com&password=secret1&firstname=A&lastname=B");
		// The token is the access_token field of the JSON reply to the password grant.
		BaseActivity.setToken(new JsonParser().parse(Accounts.post("/oauth2/requestAccess",
				"api-key=stub-api-key&grant_type=password&username=route@example.com&password=secret1")).getAsJsonObject().get("access_token").getAsString());
		// The free ean leads to PurchaseActivity, and the 9.99€ one leads to PurchaseCardActivity.
		assertEquals(PurchaseActivity.class.getName(), buy("9782900000035"));
		assertEquals(PurchaseCardActivity.class.getName(), buy("9782900000011"));
	}

	static String buy(String ean) {
		Activity card = card(ean);
		until(() -> card.findViewById(R.id.book_card_button_buy).isShown());
		card.findViewById(R.id.book_card_button_buy).performClick();
		return shadowOf(card).getNextStartedActivity().getComponent().getClassName();
	}
}
