/*
 * Describes what a repository keeps on the heap as a mode plus a quit grace in milliseconds. The
 * constructor is private, so instances come only from the static factories.
 */
package raltetia.AntiCaps.mlib.data.repo;

import lombok.Getter;

/** What a Repository keeps on the heap. */
@Getter
public class CachePolicy {

	public enum Mode {
		ALL,
		PLAYER_BOUND,
		NONE
	}

	private final Mode mode;
	private final long quitGraceMillis;

	private CachePolicy(Mode mode, long quitGraceMillis) {
		this.mode = mode;
		this.quitGraceMillis = quitGraceMillis;
	}

	public static CachePolicy cacheAll() {
		return new CachePolicy(Mode.ALL, 0L);
	}

	/** Player-bound with the default 30s quit grace. */
	public static CachePolicy playerBound() {
		// The default grace is 30_000 ms, which is 30 s; ALL and NONE always carry a grace of 0.
		return new CachePolicy(Mode.PLAYER_BOUND, 30_000L);
	}

	public static CachePolicy playerBound(long quitGraceMillis) {
		return new CachePolicy(Mode.PLAYER_BOUND, quitGraceMillis);
	}

	public static CachePolicy none() {
		return new CachePolicy(Mode.NONE, 0L);
	}
}
