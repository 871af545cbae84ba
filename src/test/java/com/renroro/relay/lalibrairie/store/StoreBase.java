package com.renroro.relay.lalibrairie.store;

import android.app.Activity;
import android.view.View;

import com.renroro.relay.lalibrairie.R;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
