// Stand-in for the device's inotify behind android.os.FileObserver (registered as a Robolectric
// shadow): Robolectric's own reports no CLOSE_WRITE, so a file that stops changing is reported
// closed after writing, as Android does when its writer closes it.
package stubs.host;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.file.StandardWatchEventKinds.*;

@Implements(FileObserver.class)
public class HostFileObserver {
	private static final long QUIET_MS = 150;
	@RealObject private FileObserver real;
	private File dir;
	private int mask;
	private WatchService watcher;

	@Implementation
	protected void __constructor__(String path, int mask) {
		this.dir = new File(path);
		this.mask = mask;
	}

	@Implementation
	protected void __constructor__(List<File> files, int mask) {
		// Only the list's first file is watched, while Android's FileObserver watches each one.
		this.dir = files.get(0);
		this.mask = mask;
	}

	@Implementation
	protected synchronized void startWatching() {
		// A path that is not a directory is never watched here, while Android's FileObserver can
		// also watch a single file.
		if (watcher != null || !dir.isDirectory()) return;
		try {
			watcher = FileSystems.getDefault().newWatchService();
			// Unlike Android, OPEN, ACCESS, ATTRIB and move events are never reported, since only
			// these three kinds are watched.
			dir.toPath().register(watcher, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
		} catch (Exception e) {
			return;
		}
		final WatchService w = watcher;
		Thread t = new Thread(() -> watch(w), "FileObserver " + dir);
		t.setDaemon(true);
		t.start();
	}

	@Implementation
	protected synchronized void stopWatching() {
		if (watcher == null) return;
		try {
			watcher.close();
		} catch (Exception ignored) {
		}
		watcher = null;
	}

	private void watch(WatchService w) {
		Map<String, Long> writing = new HashMap<>();
		try {
			while (true) {
				WatchKey key = w.poll(QUIET_MS / 3, java.util.concurrent.TimeUnit.MILLISECONDS);
				if (key != null) {
					for (WatchEvent<?> e : key.pollEvents()) {
						if (e.kind() == OVERFLOW) continue;
						String name = ((Path) e.context()).toString();
						if (e.kind() == ENTRY_DELETE) {
							writing.remove(name);
							send(FileObserver.DELETE, name);
						} else {
							if (e.kind() == ENTRY_CREATE) send(FileObserver.CREATE, name);
							else send(FileObserver.MODIFY, name);
							writing.put(name, System.currentTimeMillis());
						}
					}
					key.reset();
				}
				long now = System.currentTimeMillis();
				writing.entrySet().removeIf(en -> {
					if (now - en.getValue() < QUIET_MS) return false;
					if (new File(dir, en.getKey()).isFile()) send(FileObserver.CLOSE_WRITE, en.getKey());
					return true;
				});
			}
		} catch (InterruptedException | ClosedWatchServiceException e) {
			// stopped
		}
	}

	private void send(int event, String name) {
		if ((mask & event) != 0) real.onEvent(event, name);
	}
}
