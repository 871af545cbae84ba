package com.renroro.relay.lalibrairie;

import android.app.Activity;

import com.renroro.relay.lalibrairie.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsWelcomeAfterTheSplashWithoutAccount() {
		Host.start();
		Activity splash = Host.launch(null).get();
		assertTrue(Host.waitFor(splash::isFinishing, 5000));
		Activity shown = Host.current(splash);
		assertEquals(WelcomeActivity.class, shown.getClass());
		assertTrue(shown.findViewById(R.id.button_try_app).isShown());
		assertTrue(shown.findViewById(R.id.button_create_account).isShown());
		assertTrue(shown.findViewById(R.id.button_login).isShown());
	}
}
