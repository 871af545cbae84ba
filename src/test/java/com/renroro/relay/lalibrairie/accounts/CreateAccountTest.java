/*
 * Exercises the account-creation form reached from the welcome screen's create button. openForm
 * follows that click to the next activity, and fill types all six text fields through
 * Accounts.type. error reads the inline error an EditText shows, or null when none is set. The
 * first test creates a new account and expects it stored with the login token, with the activation
 * screen opened next. The second test checks each field's message, the question warning, and the
 * dialog for an email that already exists.
 */
package com.renroro.relay.lalibrairie.accounts;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.ActivateAdobeAccountActivity;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.CreateEWAccountActivity;
import com.renroro.relay.lalibrairie.utils.CustomSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
	private static Activity openForm() {
		Activity welcome = Accounts.start();
		welcome.findViewById(R.id.button_create_account).performClick();
		Activity form = Host.current(welcome);
		assertEquals(CreateEWAccountActivity.class, form.getClass());
		return form;
	}

	private static void fill(Activity form, String email, String password, String confirm, String first, String last,
			String answer) {
		Accounts.type(form, R.id.editText_login, email);
		Accounts.type(form, R.id.editText_password, password);
		Accounts.type(form, R.id.editText_confirm_password, confirm);
		Accounts.type(form, R.id.editText_firstname, first);
		Accounts.type(form, R.id.editText_lastname, last);
		Accounts.type(form, R.id.editText_answer, answer);
	}

	private static String error(Activity form, int id) {
		CharSequence e = ((EditText) form.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	@Test
	public void newAccountIsLoggedInThenOpensTheActivationScreen() {
		Host.start();
		// System.nanoTime makes the email differ between runs, so the creation is not rejected as
		// an existing account.
		String email = "new" + System.nanoTime() + "@example.com";
		Activity form = openForm();
		fill(form, email, "secret12", "secret12", "Ann", "Reader", "Rex");
		((CustomSpinner) form.findViewById(R.id.spinner_select_question)).setSelection(0);
		// The click waits until the form is finishing, which is how a successful creation shows up
		// here.
		Accounts.click(form, R.id.button_create_account, form::isFinishing);
		Activity next = Host.current(form);
		assertEquals(ActivateAdobeAccountActivity.class, next.getClass());
		// Index 0 relies on the created account being the only one of this type.
		assertEquals(email, AccountManager.get(next).getAccountsByType(BaseActivity.ACCOUNT_TYPE)[0].name);
		assertEquals(BaseActivity.getLoginToken(), AccountManager.get(next).peekAuthToken(
				AccountManager.get(next).getAccountsByType(BaseActivity.ACCOUNT_TYPE)[0], "authtoken"));
	}

	@Test
	public void formChecksEachFieldAndAKnownEmailGetsTheAlreadyExistsDialog() {
		Host.start();
		String known = Accounts.newUser();
		Activity form = openForm();
		// Each value is meant to trip a different check: the email, a three-character password, a
		// confirmation that differs by one letter, and three empty fields.
		fill(form, "reader@nowhere", "abc", "abd", "", "", "");
		form.findViewById(R.id.button_create_account).performClick();
		assertEquals(form.getString(R.string.email_incorrect), error(form, R.id.editText_login));
		assertEquals(form.getString(R.string.error_pass_long), error(form, R.id.editText_password));
		assertEquals(form.getString(R.string.passwords_not_the_same), error(form, R.id.editText_confirm_password));
		assertEquals(form.getString(R.string.error_empty_firstname), error(form, R.id.editText_firstname));
		assertEquals(form.getString(R.string.error_empty_lastname), error(form, R.id.editText_lastname));
		assertEquals(form.getString(R.string.empty_answer), error(form, R.id.editText_answer));
		assertTrue(form.findViewById(R.id.wrong_question_image).isShown());
		assertTrue(form.findViewById(R.id.textView_header_question).isShown());

		CustomSpinner question = form.findViewById(R.id.spinner_select_question);
		// Selecting the current item again counts as a choice and hides both question warnings, so
		// no particular question has to be picked.
		question.setSelection(question.getSelectedItemPosition());
		assertFalse(form.findViewById(R.id.wrong_question_image).isShown());
		assertFalse(form.findViewById(R.id.textView_header_question).isShown());

		fill(form, known, "secret12", "secret12", "Ann", "Reader", "Rex");
		// Waits until the latest dialog is no longer the progress dialog, so the dialog checked
		// next is the answer to the creation.
		Accounts.click(form, R.id.button_create_account,
				() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(form.getString(R.string.message_error_already_exists),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(form.isFinishing());
		// A rejected creation stores no account and leaves the form open.
		assertEquals(0, AccountManager.get(form).getAccountsByType(BaseActivity.ACCOUNT_TYPE).length);
	}
}
