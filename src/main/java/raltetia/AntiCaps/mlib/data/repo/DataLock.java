package raltetia.AntiCaps.mlib.data.repo;

/** A held lease on one storage key. {@link #close()} releases it. */
public interface DataLock extends AutoCloseable {

	@Override
	void close();
}
