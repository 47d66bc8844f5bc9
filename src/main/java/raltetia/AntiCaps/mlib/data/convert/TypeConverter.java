package raltetia.AntiCaps.mlib.data.convert;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.ir.Node;

/**
 * Bidirectional mapping between a Java type and the IR.
 */
public interface TypeConverter<T> {

	/** The exact type this converter handles (or the supertype when {@link #handlesSubtypes()}). */
	Class<T> type();

	/** Whether {@code type()} also covers its subtypes. */
	default boolean handlesSubtypes() {
		return false;
	}

	Node serialize(T value, DataMapper mapper);

	T deserialize(Node node, DataMapper mapper);

}
