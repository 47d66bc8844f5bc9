/*
 * Locks keys inside one process. Each key gets a ReentrantLock on first use, and that lock stays
 * in the map; the returned lease unlocks it on close, and ttlMs is not used.
 */
package raltetia.AntiCaps.mlib.data.repo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** In-process key locks for single-instance servers. */
public class LocalLockManager implements LockManager {

	private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

	@Override
	public DataLock acquire(String key, long ttlMs, long timeoutMs) {
		ReentrantLock lock = this.locks.computeIfAbsent(key, k -> new ReentrantLock());
		try {
			if (!lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS))
				throw new LockTimeoutException("Could not acquire local lock " + key
						+ " within " + timeoutMs + "ms");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new LockTimeoutException("Interrupted acquiring local lock " + key);
		}
		// ReentrantLock.unlock throws IllegalMonitorStateException on any other thread, so close
		// must run on the thread that acquired the lock.
		return lock::unlock;
	}

	@Override
	public void close() {
		// Nothing to release — there is no connection.
	}
}
