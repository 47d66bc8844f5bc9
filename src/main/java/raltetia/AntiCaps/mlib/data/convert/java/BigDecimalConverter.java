/*
 * Round-trips a BigDecimal through a string node: serialize writes toPlainString and deserialize
 * parses that text with the BigDecimal string constructor.
 */
package raltetia.AntiCaps.mlib.data.convert.java;

import java.math.BigDecimal;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;

/**
 * Converts a {@link BigDecimal} as its exact plain string, so no precision is
 * lost the way it is in a {@code double}.
 */
public class BigDecimalConverter implements TypeConverter<BigDecimal> {

	@Override
	public Class<BigDecimal> type() {
		return BigDecimal.class;
	}

	@Override
	public Node serialize(BigDecimal value, DataMapper mapper) {
		// Plain form avoids exponent notation, e.g. 1E+3 is written as "1000", which reads back
		// with scale 0 and so compares equal but is not equals() to the original.
		return Node.of(value.toPlainString());
	}

	@Override
	public BigDecimal deserialize(Node node, DataMapper mapper) {
		return new BigDecimal(node.asString());
	}

}
