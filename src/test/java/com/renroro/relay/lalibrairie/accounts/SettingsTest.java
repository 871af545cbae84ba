/*
 * Checks the hand choice on SettingsActivity. Right is checked by default, and each hand button
 * checks its radio button and stores navigation_mode in shared_preferences: 0 for left, 1 for
 * right. A newly opened screen must show the stored choice.
 */
package com.renroro.relay.lalibrairie.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The reader's tap zones reading this choice are checked by the reader's TurnPagesTest. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static Activity open() {
		return Robolectric.buildActivity(SettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
	}

	private static boolean checked(Activity a, int id) {
		return ((RadioButton) a.findViewById(id)).isChecked();
	}

	@Test
	public void handChoiceIsShownSavedAndShownAgain() {
		Host.start();
		Activity settings = open();
		assertTrue(checked(settings, R.id.radioButton_right_hand));
		assertFalse(checked(settings, R.id.radioButton_left_hand));
		settings.findViewById(R.id.button_left_hand).performClick();
		assertTrue(checked(settings, R.id.radioButton_left_hand));
		assertFalse(checked(settings, R.id.radioButton_right_hand));
		// Reading with a default of 1 means only a stored 0 passes, not a missing key.
		assertEquals(0, settings.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).getInt("navigation_mode", 1));

		settings = open();
		assertTrue(checked(settings, R.id.radioButton_left_hand));
		settings.findViewById(R.id.button_right_hand).performClick();
		// Here the default is 0, so only a stored 1 passes.
		assertEquals(1, settings.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).getInt("navigation_mode", 0));
		assertTrue(checked(open(), R.id.radioButton_right_hand));
	}
}
