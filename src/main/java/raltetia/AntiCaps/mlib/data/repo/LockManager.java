package raltetia.AntiCaps.mlib.data.repo;

/**
 * Key-level exclusion. {@link LocalLockManager} is the in-process implementation
 * for single-instance servers; {@link MongoLockManager} and
 * {@link RedisLockManager} provide leases shared between instances.
 */
public interface LockManager extends AutoCloseable {

	/**
	 * Blocks until the lease on {@code key} is held (or {@code timeoutMs} elapses).
	 * {@code ttlMs} is the lease lifetime for backends that expire leases.
	 *
	 * @throws LockTimeoutException when the lease cannot be acquired in time
	 */
	DataLock acquire(String key, long ttlMs, long timeoutMs);

	@Override
	void close();

	class LockTimeoutException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public LockTimeoutException(String message) {
			super(message);
		}
	}
}
