package raltetia.AntiCaps.mlib.data.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Watches the DIRECTORIES of bound config files (so saves by rename are seen)
 * and hands debounced change events to the binder.
 */
public class ConfigWatcher implements AutoCloseable {

	// Debounce window: one editor save fires a burst of events.
	private static final long DEBOUNCE_MS = 250;

	private final ConfigBinder binder;
	private final ScheduledExecutorService scheduler;
	private final Consumer<String> logger;

	// Null until started, or when unavailable: hot-reload off.
	private WatchService watchService;
	// Null until started.
	private Thread thread;
	private final Map<Path, WatchKey> watchedDirs = new ConcurrentHashMap<>();
	private final Map<Path, ScheduledFuture<?>> debounce = new ConcurrentHashMap<>();
	private volatile boolean closed;

	public ConfigWatcher(ConfigBinder binder, ScheduledExecutorService scheduler,
			Consumer<String> logger) {
		this.binder = binder;
		this.scheduler = scheduler;
		this.logger = logger;
	}

	/**
	 * Starts watching. If no WatchService can be created, logs one line and runs
	 * without hot-reload; the reload command still works.
	 */
	public synchronized void start() {
		if (thread != null) return;
		try {
			watchService = FileSystems.getDefault().newWatchService();
		} catch (IOException e) {
			logger.accept("Config hot-reload unavailable (WatchService failed: "
					+ e.getMessage() + ") - the reload command still works");
			return;
		}
		refreshRegistrations();
		thread = new Thread(this::run, "MLib-ConfigWatcher");
		thread.setDaemon(true);
		thread.start();
	}

	/** Registers watches for every currently-bound file's directory. */
	public void refreshRegistrations() {
		if (watchService == null) return;
		for (File file : binder.boundFiles()) {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent == null) continue;
			Path dir = parent.toPath();
			watchedDirs.computeIfAbsent(dir, d -> {
				try {
					return d.register(watchService,
							StandardWatchEventKinds.ENTRY_MODIFY,
							StandardWatchEventKinds.ENTRY_CREATE);
				} catch (IOException e) {
					logger.accept("Cannot watch " + d + ": " + e.getMessage());
					return null;
				}
			});
		}
	}

	private void run() {
		while (!closed) {
			WatchKey key;
			try {
				key = watchService.take();
			} catch (InterruptedException | ClosedWatchServiceException e) {
				return;
			}
			Path dir = (Path) key.watchable();
			for (WatchEvent<?> event : key.pollEvents()) {
				if (!(event.context() instanceof Path)) continue;
				Path changed = dir.resolve((Path) event.context());
				// Collapse the event burst into one reload per file.
				ScheduledFuture<?> previous = debounce.put(changed, scheduler.schedule(() -> {
					debounce.remove(changed);
					try {
						binder.onFileChanged(changed.toFile());
					} catch (RuntimeException e) {
						logger.accept("Config reload of " + changed.getFileName()
								+ " failed: " + e.getMessage());
					}
				}, DEBOUNCE_MS, TimeUnit.MILLISECONDS));
				if (previous != null) previous.cancel(false);
			}
			if (!key.reset()) watchedDirs.values().remove(key);
		}
	}

	@Override
	public synchronized void close() {
		closed = true;
		if (watchService != null) {
			try {
				watchService.close();
			} catch (IOException ignored) {
			}
		}
		if (thread != null) thread.interrupt();
	}
}
