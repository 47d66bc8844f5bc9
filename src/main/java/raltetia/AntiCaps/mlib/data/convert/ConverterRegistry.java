package raltetia.AntiCaps.mlib.data.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Type to converter lookup: exact type index first, then subtype handlers.
 */
public class ConverterRegistry {

	private final Map<Class<?>, TypeConverter<?>> exact = new ConcurrentHashMap<>();
	// Ordered scan for the handlesSubtypes() converters; the most recently
	// registered comes first.
	private final List<TypeConverter<?>> subtypeHandlers = new CopyOnWriteArrayList<>();

	public void register(TypeConverter<?> converter) {
		exact.put(converter.type(), converter);
		if (converter.handlesSubtypes()) {
			// Re-registering the same family replaces it rather than stacking.
			List<TypeConverter<?>> replaced = new ArrayList<>();
			for (TypeConverter<?> existing : subtypeHandlers) {
				if (existing.type() == converter.type()) replaced.add(existing);
			}
			subtypeHandlers.removeAll(replaced);
			// Subtype converters go to the FRONT of the ordered scan, so the
			// latest registration takes precedence.
			subtypeHandlers.add(0, converter);
		}
	}

	/** Resolves a converter for a field type, or null if none is registered. */
	@SuppressWarnings("unchecked")
	public <T> TypeConverter<T> lookup(Class<T> type) {
		TypeConverter<?> direct = exact.get(type);
		if (direct != null) return (TypeConverter<T>) direct;
		for (TypeConverter<?> handler : subtypeHandlers) {
			if (handler.type().isAssignableFrom(type)) return (TypeConverter<T>) handler;
		}
		return null;
	}

	public boolean has(Class<?> type) {
		return lookup(type) != null;
	}

}
