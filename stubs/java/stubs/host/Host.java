// Stand-in for the Android host's part that Robolectric leaves out: a connected Wi-Fi network,
// started services run through their real classes, bound services bound, loopers idled, frames drawn.
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.service.RenroroService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;

	/** Starts the store server stand-in, reports a connected Wi-Fi network and a mounted SD card, binds RenroroService. */
	public static void start() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // Android reports a selection only on change
		// A new process per test: the app's event bus forgets the previous test's services and screens.
		ReflectionHelpers.setStaticField(com.renroro.relay.lalibrairie.RenroroApplication.class, "bus",
				new com.squareup.otto.Bus(com.squareup.otto.ThreadEnforcer.ANY));
		stubs.server.StoreServer.ensureStarted();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		services.clear();
		setNetwork(true);
		Application app = RuntimeEnvironment.getApplication();
		Service renroro = service(RenroroService.class, null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RenroroService.class),
				renroro.onBind(new Intent(app, RenroroService.class)));
	}

	public static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).clearAllNetworks();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
	}

	/** Launches the manifest's MAIN/LAUNCHER activity, as Android does. */
	public static ActivityController<Activity> launch(Intent data) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = data != null ? data : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (intent.getComponent() == null) {
			intent.setComponent(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent());
		}
		try {
			@SuppressWarnings("unchecked")
			Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<Activity> c = Robolectric.buildActivity(cls, intent).setup();
			pump();
			return c;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the services that were started, then idles the main looper and draws the resumed activities' windows
	 * as Android's frames do (Ion starts a cover's load when its view is drawn), until nothing is left. */
	public static void pump() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 50; i++) {
			Intent next = app.getNextStartedService();
			if (next == null) {
				shadowOf(Looper.getMainLooper()).idle();
				for (Activity a : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
						.getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED)) {
					frame(a);
				}
				if ((next = app.getNextStartedService()) == null) return;
			}
			try {
				service(Class.forName(next.getComponent().getClassName()), next);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Service service(Class<?> cls, Intent intent) {
		ServiceController<? extends Service> c = services.get(cls);
		if (c == null) {
			services.put(cls, c = Robolectric.buildService((Class<? extends Service>) cls, intent).create());
		}
		if (intent != null) {
			c.withIntent(intent).startCommand(0, ++startId);
		}
		return c.get();
	}

	/** Lets time pass (the main looper's clock with it) until the condition holds; false on time-out. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			pump();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The activity now showing: the last one started that has not finished. */
	public static Activity current(Activity from) {
		Intent next;
		Activity a = from;
		while ((next = shadowOf(a).getNextStartedActivity()) != null) {
			a = Robolectric.buildActivity(activityClass(next), next).setup().get();
			pump();
		}
		return a;
	}

	/** Android's singleTask launch: the intent that `from` started goes to the running `target`'s onNewIntent. */
	public static Activity newIntent(Activity from, Activity target) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (!next.getComponent().getClassName().equals(target.getClass().getName())) throw new IllegalStateException(next.toString());
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(target, next);
		pump();
		return target;
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> activityClass(Intent i) {
		try {
			return (Class<Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the visible text views on the activity's screen, in layout order. */
	public static java.util.List<String> texts(Activity a) {
		java.util.List<String> out = new java.util.ArrayList<>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(android.view.View v, java.util.List<String> out) {
		if (!v.isShown()) return;
		if (v instanceof android.widget.TextView) {
			CharSequence t = ((android.widget.TextView) v).getText();
			if (t != null && t.length() > 0) out.add(t.toString());
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	/** Draws the activity's window into a bitmap, as one frame. */
	private static android.graphics.Bitmap frame(Activity a) {
		android.view.View root = a.getWindow().getDecorView();
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()),
				Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(b));
		return b;
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity a, File file) throws java.io.IOException {
		android.graphics.Bitmap b = frame(a);
		file.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
