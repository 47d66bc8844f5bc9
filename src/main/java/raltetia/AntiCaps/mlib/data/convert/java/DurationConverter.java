/*
 * Stores a Duration as a long millisecond count and rebuilds it with Duration.ofMillis, using the
 * same millisecond unit as the Instant converter.
 */
package raltetia.AntiCaps.mlib.data.convert.java;

import java.time.Duration;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;

/**
 * Converts a {@link Duration} as a whole number of milliseconds — the same unit
 * {@code InstantConverter} uses, so a duration and an {@link java.time.Instant}
 * round-trip on one scale.
 */
public class DurationConverter implements TypeConverter<Duration> {

	@Override
	public Class<Duration> type() {
		return Duration.class;
	}

	@Override
	public Node serialize(Duration value, DataMapper mapper) {
		// toMillis drops anything below a millisecond, so 1.5 ms is stored as 1 and reads back as
		// 1 ms; a duration too large for a long of milliseconds throws ArithmeticException.
		return Node.of(value.toMillis());
	}

	@Override
	public Duration deserialize(Node node, DataMapper mapper) {
		return Duration.ofMillis(node.asLong());
	}

}
