/*
 * Checks MyAccountActivity for a logged-in user with a saved card; Accounts.storeAccount returns
 * the value that Accounts.addCard takes, so the card is attached before any screen opens. The
 * first test reads the email, the last-sync date, the unlinked-account labels, the auto-sync
 * switch and the masked card, then deletes the card. The second test confirms log-out, checks that
 * the account and token are cleared, and logs in a second user, who must see no card.
 */
package com.renroro.relay.lalibrairie.accounts;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Switch;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.activity.LoginActivity;
import com.renroro.relay.lalibrairie.activity.MyAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void myAccountShowsTheAccountSyncSwitchCardAndAdobeSection() {
		Host.start();
		String email = Accounts.newUser();
		Accounts.addCard(Accounts.storeAccount(email));
		// commit writes last_sync before the screen opens, and the screen shows the string as it
		// is, after the label and a space.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("last_sync", "12/17/26").commit();
		Activity home = Accounts.start();
		assertEquals(HomeActivity.class, home.getClass());
		Activity account = Accounts.menu(home, R.id.action_my_account);
		assertEquals(MyAccountActivity.class, account.getClass());
		assertEquals(email, text(account, R.id.account_email));
		assertEquals(account.getString(R.string.library_bottom_menu_latest_sync) + " 12/17/26", text(account, R.id.latest));
		assertEquals(account.getString(R.string.no_account_linked), text(account, R.id.adobe_id_email));
		assertEquals(account.getString(R.string.add_account), text(account, R.id.button_logout_adobe));

		// The switch starts checked, and one click must store false under auto_synch; reading it
		// with a default of true makes a missing key fail.
		Switch sync = account.findViewById(R.id.auto_synch_switch);
		assertTrue(sync.isChecked());
		sync.performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(account).getBoolean("auto_synch", true));

		// The card number appears only after a wait, and it must show twelve X characters followed
		// by 1111.
		assertTrue(Host.waitFor(() -> text(account, R.id.credit_card_number).endsWith("1111"), 10000));
		assertEquals("XXXXXXXXXXXX1111", text(account, R.id.credit_card_number));
		assertEquals(account.getString(R.string.delete), text(account, R.id.button_credit_card));
		// With a card saved the button reads delete; pressing it leaves no_register_card in the
		// field and add_card on the button.
		account.findViewById(R.id.button_credit_card).performClick();
		assertTrue(Host.waitFor(() -> text(account, R.id.credit_card_number)
				.equals(account.getString(R.string.no_register_card)), 10000));
		assertEquals(account.getString(R.string.add_card), text(account, R.id.button_credit_card));
		assertEquals(account.getString(R.string.card_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logOutConfirmedRemovesTheAccountAndTheNextUserSeesNoCard() {
		Host.start();
		String first = Accounts.newUser(), second = Accounts.newUser();
		Accounts.addCard(Accounts.storeAccount(first));
		Activity account = Accounts.menu(Accounts.start(), R.id.action_my_account);
		// Waits for the card so that log-out happens with it shown; the result is not asserted
		// here.
		Host.waitFor(() -> text(account, R.id.credit_card_number).endsWith("1111"), 10000);

		// The confirmation fragment tagged log_out_tag is looked up only after Host.pump.
		account.findViewById(R.id.button_logout).performClick();
		Host.pump();
		DialogFragment confirm = (DialogFragment) ((FragmentActivity) account).getSupportFragmentManager()
				.findFragmentByTag("log_out_tag");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump();
		assertTrue(account.isFinishing());
		assertEquals(account.getString(R.string.success_logout), ShadowToast.getTextOfLatestToast());
		assertEquals(0, AccountManager.get(account).getAccountsByType(BaseActivity.ACCOUNT_TYPE).length);
		// Log-out also clears the token that BaseActivity holds.
		assertNull(BaseActivity.getLoginToken());

		Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(account, LoginActivity.class)).setup().get();
		Accounts.type(login, R.id.editText_login, second);
		Accounts.type(login, R.id.editText_password, Accounts.PASSWORD);
		Accounts.click(login, R.id.button_login, login::isFinishing);
		// A new account screen for the second user must show no card, so the first user's card
		// does not carry over.
		Activity next = Robolectric.buildActivity(MyAccountActivity.class, new Intent(login, MyAccountActivity.class)).setup().get();
		assertTrue(Host.waitFor(() -> text(next, R.id.credit_card_number)
				.equals(next.getString(R.string.no_register_card)), 10000));
		assertEquals(second, text(next, R.id.account_email));
	}
}
