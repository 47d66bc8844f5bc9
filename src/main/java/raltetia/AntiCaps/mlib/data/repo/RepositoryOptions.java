package raltetia.AntiCaps.mlib.data.repo;

import lombok.Builder;
import lombok.Getter;

/** Per-repository tuning. Build via the builder; read on the owning repository. */
@Builder
public class RepositoryOptions {

    /** In-memory caching behaviour. */
    @Builder.Default
    @Getter
    private final CachePolicy cache = CachePolicy.cacheAll();

    /** Interval of the write-behind flusher. */
    @Builder.Default
    @Getter
    private final long writeBehindMillis = 5000L;

    /** Lock lease TTL. */
    @Builder.Default
    @Getter
    private final long lockTtlMillis = 10000L;

    /** How long to wait for a lock lease. */
    @Builder.Default
    @Getter
    private final long lockTimeoutMillis = 5000L;

    public static RepositoryOptions defaults() {
        return builder().build();
    }

}
