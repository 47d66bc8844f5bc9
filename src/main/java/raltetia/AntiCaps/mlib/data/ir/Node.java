package raltetia.AntiCaps.mlib.data.ir;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A serialization-format-agnostic value node. A {@code Node} is either a
 * scalar ({@link NodeType#NULL null} / BOOL / INT / DEC / STR / BYTES), an
 * ordered LIST, or a MAP with string keys.
 * 
 * {@link #list(List)} and {@link #map(Map)} copy their argument and wrap the
 * copy unmodifiable; BYTES payloads are cloned on the way in and out.
 * Immutable by construction, safe to share across threads.
 */
public final class Node {

	/**
	 * Closed set of node kinds. INT and DEC are kept apart so integral values
	 * stay exact longs while decimals stay doubles.
	 */
	public enum NodeType {
		NULL, BOOL, INT, DEC, STR, BYTES, LIST, MAP
	}

	private static final Node NULL_NODE = new Node(NodeType.NULL, null);
	private static final Node TRUE_NODE = new Node(NodeType.BOOL, Boolean.TRUE);
	private static final Node FALSE_NODE = new Node(NodeType.BOOL, Boolean.FALSE);

	private final NodeType type;
	/**
	 * Payload by type: null / Boolean / Long / Double / String / byte[] /
	 * List&lt;Node&gt; / Map&lt;String,Node&gt;. Collections are stored
	 * unmodifiable.
	 */
	private final Object value;

	private Node(NodeType type, Object value) {
		this.type = type;
		this.value = value;
	}

	// --- factories -------------------------------------------------------

	public static Node ofNull() {
		return NULL_NODE;
	}

	public static Node of(boolean value) {
		return value ? TRUE_NODE : FALSE_NODE;
	}

	/**
	 * Integral value, stored as a {@code Long}.
	 */
	public static Node of(long value) {
		return new Node(NodeType.INT, Long.valueOf(value));
	}

	public static Node of(double value) {
		return new Node(NodeType.DEC, Double.valueOf(value));
	}

	/**
	 * Null-tolerant: a null string becomes {@link #ofNull()} so string-keyed branches
	 * never poison a map with a null payload.
	 */
	public static Node of(String value) {
		return value == null ? NULL_NODE : new Node(NodeType.STR, value);
	}

	/**
	 * Raw bytes, defensively cloned. A null array becomes {@link #ofNull()}.
	 */
	public static Node of(byte[] value) {
		return value == null ? NULL_NODE : new Node(NodeType.BYTES, value.clone());
	}

	/**
	 * The input list is copied into a new unmodifiable list, so later mutation of
	 * the argument does not leak in.
	 */
	public static Node list(List<Node> nodes) {
		return new Node(NodeType.LIST, Collections.unmodifiableList(new ArrayList<Node>(nodes)));
	}

	/**
	 * The input map is copied into a new insertion-ordered unmodifiable map, so
	 * later mutation of the argument does not leak in, and key order mirrors the
	 * argument's iteration order.
	 */
	public static Node map(Map<String, Node> entries) {
		return new Node(NodeType.MAP, Collections.unmodifiableMap(new LinkedHashMap<String, Node>(entries)));
	}

	// --- inspection ------------------------------------------------------

	public NodeType getType() {
		return type;
	}

	public boolean isNull() {
		return type == NodeType.NULL;
	}

	public boolean is(NodeType t) {
		return type == t;
	}

	/**
	 * @throws IllegalStateException if not BOOL
	 */
	public boolean asBoolean() {
		require(NodeType.BOOL);
		return (Boolean) value;
	}

	/** @throws IllegalStateException if not INT */
	public long asLong() {
		require(NodeType.INT);
		return (Long) value;
	}

	/**
	 * @throws IllegalStateException if out of int range or not INT
	 */
	public int asInt() {
		long l = asLong();
		if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
			throw new IllegalStateException("INT value " + l + " out of int range");
		return (int) l;
	}

	/**
	 * INT widens to double for tolerance.
	 * 
	 * @throws IllegalStateException if not INT/DEC
	 */
	public double asDouble() {
		if (type == NodeType.INT)
			return ((Long) value).longValue();
		require(NodeType.DEC);
		return (Double) value;
	}

	/** @throws IllegalStateException if not STR */
	public String asString() {
		require(NodeType.STR);
		return (String) value;
	}

	/**
	 * Returns a defensive copy - mutating it cannot corrupt this node.
	 * 
	 * @throws IllegalStateException if not BYTES
	 */
	public byte[] asBytes() {
		require(NodeType.BYTES);
		return ((byte[]) value).clone();
	}

	/**
	 * @throws IllegalStateException if not LIST
	 */
	@SuppressWarnings("unchecked")
	public List<Node> asList() {
		require(NodeType.LIST);
		return (List<Node>) value;
	}

	/**
	 * Insertion-ordered - the map is a {@link LinkedHashMap}.
	 * 
	 * @throws IllegalStateException if not MAP
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Node> asMap() {
		require(NodeType.MAP);
		return (Map<String, Node>) value;
	}

	private void require(NodeType expected) {
		if (type != expected)
			throw new IllegalStateException("Expected " + expected + " node, got " + type
					+ (type == NodeType.STR ? " (\"" + value + "\")" : ""));
	}

	// --- equality --------------------------------------------------------

	/** Byte arrays compare by content; everything else by logical equality. */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Node))
			return false;
		Node other = (Node) o;
		if (type != other.type)
			return false;
		if (type == NodeType.BYTES)
			return Arrays.equals((byte[]) value, (byte[]) other.value);
		return Objects.equals(value, other.value);
	}

	/** Consistent with {@link #equals(Object)} for BYTES nodes. */
	@Override
	public int hashCode() {
		if (type == NodeType.BYTES)
			return type.hashCode() * 31 + Arrays.hashCode((byte[]) value);
		return type.hashCode() * 31 + Objects.hashCode(value);
	}

	/**
	 * Diagnostic form - not a JSON round-trip.
	 */
	@Override
	public String toString() {
		switch (type) {
		case NULL:
			return "null";
		case STR:
			return "\"" + value + "\"";
		case BYTES:
			return "bytes(" + Base64.getEncoder().encodeToString(Arrays.copyOf((byte[]) value, Math.min(12, ((byte[]) value).length))) + "...,"
					+ ((byte[]) value).length + "b)";
		default:
			return String.valueOf(value);
		}
	}

	/**
	 * UTF-8 byte length of a string.
	 */
	public static int utf8Length(String s) {
		return s.getBytes(StandardCharsets.UTF_8).length;
	}
}
