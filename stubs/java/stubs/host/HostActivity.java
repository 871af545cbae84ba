// Stand-in for Android's focus report (registered as a Robolectric shadow): Robolectric's own
// getCurrentFocus returns only a view it is told of; Android's returns the window's focused view
// (with the app's target SDK, the screen's first field when it opens).
package stubs.host;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
	@Implementation
	protected View getCurrentFocus() {
		return realActivity.getWindow().getCurrentFocus();
	}
}
