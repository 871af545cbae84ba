// Stand-in for Android's ResultReceiver delivery (registered as a Robolectric shadow): Robolectric's own
// calls onReceiveResult on the sender's thread; with no method here, Android's code posts it to the receiver's Handler.
package stubs.host;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

@Implements(ResultReceiver.class)
public class HostResultReceiver {
}
