/*
 * Hands out one MigrationChain per class, creating it on first request so that later callers share
 * it.
 */
package raltetia.AntiCaps.mlib.data.migrate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per-class migration chains. */
public class MigrationRegistry {

	private final Map<Class<?>, MigrationChain> chains = new ConcurrentHashMap<>();

	public MigrationChain chain(Class<?> type) {
		return this.chains.computeIfAbsent(type, k -> new MigrationChain());
	}
}
