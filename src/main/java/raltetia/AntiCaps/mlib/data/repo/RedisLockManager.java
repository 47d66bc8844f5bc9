package raltetia.AntiCaps.mlib.data.repo;

import java.util.Collections;
import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.params.SetParams;

/**
 * Single-Redis lease for multi-instance networks: {@code SET key token NX PX
 * ttl} to acquire, token-checked Lua (compare-and-delete) to release. Explicitly
 * NOT the Redlock multi-master algorithm — one Redis, best-effort exclusion.
 * Jedis must be on the classpath; its absence is reported at construction.
 */
public class RedisLockManager implements LockManager {

	private static final String RELEASE_SCRIPT =
			"if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

	private final JedisPool pool;
	private final String ownerPrefix = UUID.randomUUID().toString();

	public RedisLockManager(String host, int port, String password) {
		try {
			Class.forName("redis.clients.jedis.JedisPool");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Jedis not on the classpath - add redis.clients:jedis"
					+ " to mlib-libraries in plugin.yml", e);
		}

		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(4);
		this.pool = (password == null || password.isEmpty())
				? new JedisPool(config, host, port, 2000)
				: new JedisPool(config, host, port, 2000, password);

		// Fail fast: a Redis that cannot be reached at construction is a config error.
		try (Jedis jedis = this.pool.getResource()) {
			jedis.ping();
		} catch (RuntimeException e) {
			this.pool.close();
			throw e;
		}
	}

	@Override
	public DataLock acquire(String key, long ttlMs, long timeoutMs) {
		String redisKey = "mlib:lock:" + key;
		String token = this.ownerPrefix + ":" + UUID.randomUUID();
		long deadline = System.currentTimeMillis() + timeoutMs;

		while (true) {
			try (Jedis jedis = this.pool.getResource()) {
				String result = jedis.set(redisKey, token,
						SetParams.setParams().nx().px(ttlMs));
				if ("OK".equals(result)) {
					return () -> release(redisKey, token);
				}
			}
			if (System.currentTimeMillis() >= deadline)
				throw new LockTimeoutException("Could not acquire Redis lease " + key
						+ " within " + timeoutMs + "ms");
			try {
				Thread.sleep(75L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new LockTimeoutException("Interrupted acquiring Redis lease " + key);
			}
		}
	}

	private void release(String redisKey, String token) {
		try (Jedis jedis = this.pool.getResource()) {
			jedis.eval(RELEASE_SCRIPT, Collections.singletonList(redisKey),
					Collections.singletonList(token));
		} catch (RuntimeException ignored) {
			// The lease expires via its TTL if the release call fails.
		}
	}

	@Override
	public void close() {
		this.pool.close();
	}
}
