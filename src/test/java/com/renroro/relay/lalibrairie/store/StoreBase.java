package com.renroro.relay.lalibrairie.store;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.host.Host;

import static org.junit.Assert.assertTrue;

/** Shared steps: from the launcher through Welcome's "try the app" to the store home. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreBase {
	static Activity home() {
		Host.start();
		Activity splash = Host.launch(null).get();
		assertTrue(Host.waitFor(splash::isFinishing, 5000));
		Activity welcome = Host.current(splash);
		welcome.findViewById(R.id.button_try_app).performClick();
		Activity home = Host.current(welcome);
		until(() -> Host.texts(home).contains("Summer crime"));
		return home;
	}

	/** The card as the store's cells open it (ean_extra). */
	static Activity card(String ean) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BookCardActivity.class).putExtra("ean_extra", ean);
		Activity card = Host.launch(i).get();
		until(() -> ((TextView) card.findViewById(R.id.book_card_ean)).getText().toString().equals(ean));
		return card;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void until(BooleanSupplier c) {
		assertTrue(Host.waitFor(c, 8000));
	}

	static Activity click(Activity a, View v) {
		assertTrue(v.performClick());
		return Host.current(a);
	}

	static boolean shows(Activity a, String text) {
		return Host.texts(a).contains(text);
	}
}
