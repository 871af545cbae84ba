// Stand-in for Android's ResultReceiver.send (registered as a Robolectric shadow): the result runs on
// the receiver's Handler, as Android does; Robolectric's own runs it at once on the sender's thread.
package stubs.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@Implements(ResultReceiver.class)
public class HostResultReceiver {
	@RealObject private ResultReceiver real;

	@Implementation
	protected void send(int code, Bundle data) {
		Handler handler = ReflectionHelpers.getField(real, "mHandler");
		Runnable r = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult", from(int.class, code), from(Bundle.class, data));
		if (handler == null) r.run();
		else handler.post(r);
	}
}
