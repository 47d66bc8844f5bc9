package raltetia.AntiCaps.mlib.data;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import raltetia.AntiCaps.mlib.data.convert.ConverterRegistry;
import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.meta.EntityMetamodel;

/**
 * Reflection-driven structural mapper between Java objects and {@link Node} trees.
 *
 * <p>Converters are looked up in the {@link ConverterRegistry}; other objects are handled
 * through {@link EntityMetamodel}, with support for nested objects, collections, maps,
 * arrays, enums, and {@link Optional}. Structural mismatches surface as
 * {@link MappingException}.</p>
 *
 * <p>The declared type passed to {@code toNode} and {@code fromNode} supplies the generic
 * arguments used for container elements and map keys.</p>
 */
public class DataMapper {

  /** A guard against cyclic or degenerate object graphs. */
  private static final int MAX_DEPTH = 128;

  private final ConverterRegistry registry;
  private final Map<Class<?>, EntityMetamodel<?>> pojoModels = new ConcurrentHashMap<>();
  private final Consumer<String> warnLogger;

  /**
   * Per-thread identity set of objects currently being serialized - breaks cycles by
   * surfacing a clean {@link MappingException} rather than a StackOverflowError.
   */
  private final ThreadLocal<IdentityHashMap<Object, Boolean>> serializing =
      ThreadLocal.withInitial(IdentityHashMap::new);

  /** Per-thread serialization depth counter - the non-cyclic degenerate-graph guard. */
  private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

  public DataMapper(ConverterRegistry registry, Consumer<String> warnLogger) {
    this.registry = registry;
    this.warnLogger = warnLogger != null ? warnLogger : message -> { };
  }

  /** @return this mapper's converter registry. */
  public ConverterRegistry getRegistry() {
    return registry;
  }

  /** Emits a non-fatal warning through the logger supplied at construction. */
  public void warn(String message) {
    warnLogger.accept(message);
  }

  // ------------------------------------------------------------------ serialize

  /** Serializes {@code value}, borrowing {@code declaredType}'s generics to resolve elements. */
  public Node toNode(Object value, Type declaredType) {
    if (value == null) {
      return Node.ofNull();
    }
    int[] d = depth.get();
    if (++d[0] > MAX_DEPTH) {
      d[0]--; // undo this level; the enclosing levels undo theirs on the way out
      throw new MappingException(
          "Serialization deeper than " + MAX_DEPTH + " levels - cyclic or degenerate object graph");
    }
    try {
      return toNodeInner(value, declaredType);
    } finally {
      d[0]--;
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Node toNodeInner(Object value, Type declaredType) {
    Class<?> cls = value.getClass();

    // --- built-in scalar / special fast paths ---
    if (value instanceof String s) {
      return Node.of(s);
    }
    if (value instanceof Boolean b) {
      return Node.of(b.booleanValue());
    }
    if (value instanceof Integer || value instanceof Long
        || value instanceof Short || value instanceof Byte) {
      return Node.of(((Number) value).longValue());
    }
    if (value instanceof Double || value instanceof Float) {
      return Node.of(((Number) value).doubleValue());
    }
    if (value instanceof Character ch) {
      return Node.of(String.valueOf(ch.charValue()));
    }
    if (value instanceof byte[] bytes) {
      return Node.of(bytes);
    }
    if (value instanceof UUID uuid) {
      return Node.of(uuid.toString());
    }
    if (cls.isEnum()) {
      return Node.of(((Enum<?>) value).name());
    }

    // --- registered converter ---
    TypeConverter<Object> converter = lookupConverter(cls);
    if (converter != null) {
      return converter.serialize(value, this);
    }

    // --- containers: java.util + arrays ---
    if (value instanceof Optional<?> opt) {
      Type inner = typeArgument(declaredType, 0);
      return opt.map(v -> toNode(v, inner)).orElseGet(Node::ofNull);
    }
    if (value instanceof Collection<?> collection) {
      Type elementType = typeArgument(declaredType, 0);
      List<Node> out = new ArrayList<>();
      for (Object element : collection) {
        out.add(toNode(element, elementType));
      }
      return Node.list(out);
    }
    if (value instanceof Map<?, ?> map) {
      Type keyType = typeArgument(declaredType, 0);
      Type valueType = typeArgument(declaredType, 1);
      LinkedHashMap<String, Node> out = new LinkedHashMap<>();
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        out.put(keyToString(entry.getKey(), keyType), toNode(entry.getValue(), valueType));
      }
      return Node.map(out);
    }
    if (cls.isArray()) {
      int length = Array.getLength(value);
      Type componentType = cls.getComponentType();
      List<Node> out = new ArrayList<>(length);
      for (int i = 0; i < length; i++) {
        out.add(toNode(Array.get(value, i), componentType));
      }
      return Node.list(out);
    }

    // --- POJO fallback, guarded against cycles ---
    IdentityHashMap<Object, Boolean> stack = serializing.get();
    if (stack.put(value, Boolean.TRUE) != null) {
      stack.remove(value);
      throw new MappingException("Cycle detected serializing " + cls.getName());
    }
    try {
      return pojoModel(cls).toNode(cast(value), this);
    } finally {
      stack.remove(value);
    }
  }

  // ----------------------------------------------------------------- deserialize

  /**
   * Deserializes {@code node} to {@code declaredType}. Element, key and value types of
   * containers are taken from its generic arguments; a null node yields {@code null}, or an
   * empty {@link Optional} for an {@code Optional} type.
   */
  public Object fromNode(Node node, Type declaredType) {
    Class<?> raw = rawClass(declaredType);

    if (node == null || node.isNull()) {
      return raw == Optional.class ? Optional.empty() : null;
    }

    if (raw == String.class) {
      return node.is(Node.NodeType.STR) ? node.asString() : scalarToString(node);
    }
    if (raw == boolean.class || raw == Boolean.class) {
      return node.asBoolean();
    }
    if (raw == int.class || raw == Integer.class) {
      return rangeChecked(node.asLong(), Integer.MIN_VALUE, Integer.MAX_VALUE, "int").intValue();
    }
    if (raw == long.class || raw == Long.class) {
      return node.asLong();
    }
    if (raw == short.class || raw == Short.class) {
      return rangeChecked(node.asLong(), Short.MIN_VALUE, Short.MAX_VALUE, "short").shortValue();
    }
    if (raw == byte.class || raw == Byte.class) {
      return rangeChecked(node.asLong(), Byte.MIN_VALUE, Byte.MAX_VALUE, "byte").byteValue();
    }
    if (raw == double.class || raw == Double.class) {
      return node.asDouble();
    }
    if (raw == float.class || raw == Float.class) {
      return (float) node.asDouble();
    }
    if (raw == char.class || raw == Character.class) {
      String s = node.asString();
      if (s.length() != 1) {
        throw new MappingException("Expected single character, got \"" + s + "\"");
      }
      return s.charAt(0);
    }
    if (raw == byte[].class) {
      return node.asBytes();
    }
    if (raw == UUID.class) {
      try {
        return UUID.fromString(node.asString());
      } catch (IllegalArgumentException e) {
        throw new MappingException("Invalid UUID \"" + node.asString() + "\"", e);
      }
    }
    if (raw.isEnum()) {
      return enumValue(raw, node.asString());
    }

    // Registered converter takes precedence over container/POJO handling.
    TypeConverter<Object> converter = lookupConverter(raw);
    if (converter != null) {
      return converter.deserialize(node, this);
    }

    if (raw == Optional.class) {
      return Optional.ofNullable(fromNode(node, typeArgument(declaredType, 0)));
    }
    if (List.class.isAssignableFrom(raw) || raw == Collection.class) {
      Type elementType = requiredTypeArgument(declaredType, 0, "List");
      List<Object> out = container(raw, ArrayList::new, null);
      for (Node child : node.asList()) {
        out.add(fromNode(child, elementType));
      }
      return out;
    }
    if (Set.class.isAssignableFrom(raw)) {
      Type elementType = requiredTypeArgument(declaredType, 0, "Set");
      Set<Object> out = container(raw, LinkedHashSet::new, TreeSet::new);
      for (Node child : node.asList()) {
        out.add(fromNode(child, elementType));
      }
      return out;
    }
    if (Map.class.isAssignableFrom(raw)) {
      Type keyType = requiredTypeArgument(declaredType, 0, "Map");
      Type valueType = requiredTypeArgument(declaredType, 1, "Map");
      Map<Object, Object> out = container(raw, LinkedHashMap::new, TreeMap::new);
      for (Map.Entry<String, Node> entry : node.asMap().entrySet()) {
        out.put(keyFromString(entry.getKey(), keyType), fromNode(entry.getValue(), valueType));
      }
      return out;
    }
    if (raw.isArray()) {
      Class<?> componentType = raw.getComponentType();
      List<Node> list = node.asList();
      Object array = Array.newInstance(componentType, list.size());
      for (int i = 0; i < list.size(); i++) {
        Array.set(array, i, fromNode(list.get(i), componentType));
      }
      return array;
    }

    // POJO.
    EntityMetamodel<Object> model = cast(pojoModel(raw));
    Object instance = model.newInstance();
    model.bind(node, instance, this);
    return instance;
  }

  // --------------------------------------------------------------------- helpers

  /**
   * The container for a declared collection or map type: the insertion-ordered one where it fits,
   * else the sorted one, else a new instance of the declared class (e.g. a LinkedList).
   */
  private static <C> C container(Class<?> raw, Supplier<C> ordered, Supplier<C> sorted) {
    C insertionOrdered = ordered.get();
    if (raw.isInstance(insertionOrdered)) {
      return insertionOrdered;
    }
    C sortedContainer = sorted != null ? sorted.get() : null;
    if (raw.isInstance(sortedContainer)) {
      return sortedContainer;
    }
    try {
      return cast(raw.getDeclaredConstructor().newInstance());
    } catch (ReflectiveOperationException e) {
      throw new MappingException("Cannot create container " + raw.getName(), e);
    }
  }

  private TypeConverter<Object> lookupConverter(Class<?> cls) {
    return cast(registry.lookup(cls));
  }

  /** Returns and lazily builds the cached POJO model for {@code cls}. */
  @SuppressWarnings("unchecked")
  public <T> EntityMetamodel<T> pojoModel(Class<T> cls) {
    return (EntityMetamodel<T>) pojoModels.computeIfAbsent(cls,
        c -> EntityMetamodel.build(c, EntityMetamodel.Mode.POJO));
  }

  @SuppressWarnings("unchecked")
  private static <T> T cast(Object o) {
    return (T) o;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object enumValue(Class<?> enumClass, String name) {
    for (Object constant : enumClass.getEnumConstants()) {
      if (((Enum) constant).name().equals(name)) {
        return constant;
      }
    }
    throw new MappingException("Unknown " + enumClass.getSimpleName() + " constant \"" + name + "\"");
  }

  private static Long rangeChecked(long value, long min, long max, String typeName) {
    if (value < min || value > max) {
      throw new MappingException("Value " + value + " out of " + typeName + " range");
    }
    return value;
  }

  /** Lenient scalar-to-string used when a String field meets a non-STR scalar node. */
  private static String scalarToString(Node node) {
    return switch (node.getType()) {
      case INT -> String.valueOf(node.asLong());
      case DEC -> String.valueOf(node.asDouble());
      case BOOL -> String.valueOf(node.asBoolean());
      default -> node.asString();
    };
  }

  private String keyToString(Object key, Type keyType) {
    if (key instanceof String s) {
      return s;
    }
    if (key instanceof UUID || key instanceof Integer || key instanceof Long) {
      return key.toString();
    }
    if (key instanceof Enum<?> e) {
      return e.name();
    }
    throw new MappingException("Map keys must be String, UUID, enum, or integral - got "
        + (key == null ? "null" : key.getClass().getName()));
  }

  private Object keyFromString(String key, Type keyType) {
    Class<?> raw = rawClass(keyType);
    if (raw == String.class || raw == Object.class) {
      return key;
    }
    try {
      if (raw == UUID.class) {
        return UUID.fromString(key);
      }
      if (raw == Integer.class) {
        return Integer.parseInt(key);
      }
      if (raw == Long.class) {
        return Long.parseLong(key);
      }
    } catch (IllegalArgumentException e) {
      throw new MappingException("Invalid " + raw.getSimpleName() + " map key \"" + key + "\"", e);
    }
    if (raw.isEnum()) {
      return enumValue(raw, key);
    }
    throw new MappingException("Unsupported map key type " + raw.getName());
  }

  /** @return the raw {@link Class} backing {@code type} (erasure). */
  public static Class<?> rawClass(Type type) {
    if (type instanceof Class<?> c) {
      return c;
    }
    if (type instanceof ParameterizedType pt) {
      return (Class<?>) pt.getRawType();
    }
    if (type instanceof GenericArrayType gat) {
      Class<?> component = rawClass(gat.getGenericComponentType());
      return Array.newInstance(component, 0).getClass();
    }
    throw new MappingException("Cannot resolve raw class of type " + type);
  }

  /** Returns the {@code index}-th type argument of {@code type}, or {@code Object.class}. */
  private static Type typeArgument(Type type, int index) {
    if (type instanceof ParameterizedType pt) {
      Type[] args = pt.getActualTypeArguments();
      if (index < args.length) {
        return args[index];
      }
    }
    return Object.class;
  }

  /** As {@link #typeArgument}, but raw containers are not allowed (elements unknowable). */
  private static Type requiredTypeArgument(Type type, int index, String container) {
    Type arg = typeArgument(type, index);
    if (arg == Object.class && !(type instanceof ParameterizedType)) {
      throw new MappingException("Raw " + container + " fields are unsupported - declare the generic type");
    }
    return arg;
  }
}
