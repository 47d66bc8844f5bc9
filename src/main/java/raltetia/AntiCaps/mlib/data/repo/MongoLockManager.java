/*
 * Keeps leases as documents in the mlib_locks collection, keyed by _id and holding a random owner
 * token and an expires_at time in epoch millis. acquire calls tryAcquire every 150 ms until it
 * wins or the deadline passes. The lease it returns deletes the document only while the token
 * still matches.
 */
package raltetia.AntiCaps.mlib.data.repo;

import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.util.UUID;

import org.bson.Document;

/**
 * Simple Mongo lease collection for multi-instance networks: an expired lease is
 * taken over by update, a missing one is created by insert, and a duplicate-key
 * failure means another holder owns it.
 */
public class MongoLockManager implements LockManager {

	private final MongoCollection<Document> locks;

	public MongoLockManager(MongoClient client, String database) {
		this.locks = client.getDatabase(database).getCollection("mlib_locks");
	}

	@Override
	public DataLock acquire(String key, long ttlMs, long timeoutMs) {
		String token = UUID.randomUUID().toString();
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (!tryAcquire(key, ttlMs, token)) {
			// The deadline is checked only after a failed attempt, so a timeoutMs of 0 still makes
			// one attempt.
			if (System.currentTimeMillis() >= deadline)
				throw new LockTimeoutException("Could not acquire Mongo lease " + key + " within " + timeoutMs + "ms");
			try {
				Thread.sleep(150L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new LockTimeoutException("Interrupted acquiring Mongo lease " + key);
			}
		}
		return () -> release(key, token);
	}

	private boolean tryAcquire(String key, long ttlMs, String token) {
		long now = System.currentTimeMillis();
		try {
			// First take over a lease for this key whose expires_at has already passed. If no
			// document matched, insert a new one. When a live lease exists, the insert hits a
			// duplicate _id and the MongoWriteException reports the key as busy.
			Document result = this.locks.findOneAndUpdate(
					Filters.and(Filters.eq("_id", key), Filters.lt("expires_at", now)),
					Updates.combine(Updates.set("owner", token), Updates.set("expires_at", now + ttlMs)));
			if (result != null)
				return true;
			this.locks.insertOne(new Document("_id", key).append("owner", token).append("expires_at", now + ttlMs));
			return true;
		} catch (MongoWriteException duplicate) {
			return false;
		}
	}

	private void release(String key, String token) {
		this.locks.deleteOne(Filters.and(Filters.eq("_id", key), Filters.eq("owner", token)));
	}

	@Override
	public void close() {
		// The MongoClient is not closed here.
	}
}
