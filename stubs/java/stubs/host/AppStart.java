// The start command (README): starts the store server stand-in, launches the app as Android does,
// lets the splash run, then prints the activity that shows with its texts and writes a screenshot.
package stubs.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host.start();
		Activity splash = Host.launch(null).get();
		Host.waitFor(() -> splash.isFinishing(), 5000);
		Activity shown = Host.current(splash);
		Host.waitFor(() -> false, 1000);
		File png = new File("target/start.png");
		Host.screenshot(shown, png);
		System.out.println("Showing: " + shown.getClass().getName());
		System.out.println("Texts: " + Host.texts(shown));
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
