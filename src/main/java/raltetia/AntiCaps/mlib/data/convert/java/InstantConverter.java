/*
 * Stores an Instant as a long count of epoch milliseconds and rebuilds it with
 * Instant.ofEpochMilli.
 */
package raltetia.AntiCaps.mlib.data.convert.java;

import java.time.Instant;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;

/**
 * Converts an {@link Instant} as epoch milliseconds.
 */
public class InstantConverter implements TypeConverter<Instant> {

	@Override
	public Class<Instant> type() {
		return Instant.class;
	}

	@Override
	public Node serialize(Instant value, DataMapper mapper) {
		// Sub-millisecond precision is dropped, and an instant too far from the epoch to fit in a
		// long of milliseconds throws ArithmeticException.
		return Node.of(value.toEpochMilli());
	}

	@Override
	public Instant deserialize(Node node, DataMapper mapper) {
		return Instant.ofEpochMilli(node.asLong());
	}

}
